package ufpa.asr.hmm.adaptation;

import java.io.Serializable;

import ufpa.asr.hmm.SetOfSharedContinuousHMMs;

/**
 * Class that represents a specialized SetOfSharedContinuousHMMs that store
 * context information for MLLR adaptation (for instance: adaptation matrix) 
 *
 */
public class SetOfSharedContinuousHMMsBeingAdapted extends SetOfSharedContinuousHMMs implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param hmmSet The SetOfSharedContinuousHMMs to be copied
	 */
	public SetOfSharedContinuousHMMsBeingAdapted(
			SetOfSharedContinuousHMMs hmmSet) {
		
		super();
		// These tables are the same objects as in hmmSet, so a change to one shows in both sets.
		// Only the mixture array is rebuilt.
		m_physicalHMMs = hmmSet.m_physicalHMMs;
		m_tableOfLabels = hmmSet.m_tableOfLabels;
		m_transitionMatrices = hmmSet.m_transitionMatrices;
		m_tableOfTransitionMatrices = hmmSet.m_tableOfTransitionMatrices;
		m_tableOfMixtures = hmmSet.m_tableOfMixtures;
		m_patternGenerator = hmmSet.getPatternGenerator();
		int numberOfMixtures = hmmSet.m_mixturesOfGaussianPDFs.length;
		// The array's runtime type is the subclass, which is why the cast in
		// getMixturesOfGaussianPDFsBeingAdapted succeeds. Storing a plain MixtureOfGaussianPDFs in
		// it would throw ArrayStoreException.
		m_mixturesOfGaussianPDFs = new MixtureOfGaussianPDFsBeingAdapted[numberOfMixtures];
		for (int i = 0; i < numberOfMixtures; i++) {
			m_mixturesOfGaussianPDFs[i] = new MixtureOfGaussianPDFsBeingAdapted(hmmSet.m_mixturesOfGaussianPDFs[i]);
		}
	}

	/**
	 * Zeros the accumulators of all state mixture components
	 */
	public void zeroAccumulatorsOfAllMixtureComponents() {
		int nMixtures = m_mixturesOfGaussianPDFs.length;
		// Every entry is a MixtureOfGaussianPDFsBeingAdapted, because the constructor fills the
		// array only with that type.
		for (int i = 0; i < nMixtures; i++) {
			((MixtureOfGaussianPDFsBeingAdapted)m_mixturesOfGaussianPDFs[i]).
				zeroAccumulatorsOfMixtureComponents();
		}
	}
	
	/**
	 * Get the state Mixtures of this object in the
	 * MixtureOfGaussianPDFs data type
	 * @return The mixtures with specialized mixtures
	 */
	public MixtureOfGaussianPDFsBeingAdapted [] getMixturesOfGaussianPDFsBeingAdapted()
	{
		return (MixtureOfGaussianPDFsBeingAdapted [])m_mixturesOfGaussianPDFs;
	}
}
