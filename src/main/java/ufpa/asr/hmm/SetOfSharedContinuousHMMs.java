package ufpa.asr.hmm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import ufpa.asr.util.End;
import ufpa.asr.util.TableOfLabels;

/**
 * A set of continuous HMMs whose states (mixtures) and transition matrices may be shared. Each
 * physical HMM points into m_mixturesOfGaussianPDFs and m_transitionMatrices by index, and
 * m_tableOfLabels maps every logical and physical name to its physical HMM.
 */
public class SetOfSharedContinuousHMMs implements Serializable {

	private static final long serialVersionUID = 1L;

	public PhysicalHMM[] m_physicalHMMs;
	public TableOfLabels m_tableOfLabels;
	public TransitionMatrix[] m_transitionMatrices;
	/** Names of the shared (~t) transition matrices, by index in m_transitionMatrices. */
	public TableOfLabels m_tableOfTransitionMatrices;
	/** Names of the shared (~s) states, by index in m_mixturesOfGaussianPDFs. */
	public TableOfLabels m_tableOfMixtures;
	public MixtureOfGaussianPDFs[] m_mixturesOfGaussianPDFs;
	/** The pattern type the models were trained on, e.g. MFCC_E_D_A_Z. */
	public String m_patternGenerator;

	public SetOfSharedContinuousHMMs() {
	}

	public String getPatternGenerator() {
		return m_patternGenerator;
	}

	public int getSpaceDimension() {
		return m_mixturesOfGaussianPDFs[0].getSpaceDimension();
	}

	public int getNumberOfPhysicalHMMs() {
		return m_physicalHMMs.length;
	}

	/** Reads a set written with Java serialization. */
	public static SetOfSharedContinuousHMMs readSetOfSharedContinuousHMMsObjectFromFile(String fileName) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName));
			SetOfSharedContinuousHMMs set = (SetOfSharedContinuousHMMs) in.readObject();
			in.close();
			return set;
		} catch (IOException | ClassNotFoundException e) {
			End.throwError("It was not possible to read the set of HMMs from file " + fileName + ": " + e);
			return null;
		}
	}

	/**
	 * One HMM: the mixture index of each state (entry and exit, which emit nothing, have -1) and
	 * its transition matrix.
	 */
	public static class PhysicalHMM implements Serializable {

		private static final long serialVersionUID = 1L;

		private int[] m_nmixtureIndices;
		private int m_ntransitionMatrixIndex;
		private TransitionMatrix m_transitionMatrix;

		public PhysicalHMM(int[] mixtureIndices, int transitionMatrixIndex, TransitionMatrix transitionMatrix) {
			m_nmixtureIndices = mixtureIndices;
			m_ntransitionMatrixIndex = transitionMatrixIndex;
			m_transitionMatrix = transitionMatrix;
		}

		/** Number of states, the non-emitting entry and exit included. */
		public int getNumberOfStates() {
			return m_nmixtureIndices.length;
		}

		/** s counts from 0 (the entry), so emitting states are 1..N-2. */
		public int getMixtureIndexOfGivenState(int s) {
			return m_nmixtureIndices[s];
		}

		public int getTransitionMatrixIndex() {
			return m_ntransitionMatrixIndex;
		}

		public TransitionMatrix getTransitionMatrix() {
			return m_transitionMatrix;
		}
	}
}
