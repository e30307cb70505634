package ufpa.asr.hmm.adaptation;

import ufpa.asr.hmm.DiagonalCovarianceGaussianPDF;
import ufpa.asr.hmm.MixtureOfGaussianPDFs;
import ufpa.asr.util.End;

/**
 * A mixture whose components are replaced by adaptable copies carrying accumulators.
 */
public class MixtureOfGaussianPDFsBeingAdapted extends MixtureOfGaussianPDFs {

	private static final long serialVersionUID = 1L;
	protected PDFBeingAdapted [] m_PDFsBeingAdapted;
	
	public MixtureOfGaussianPDFsBeingAdapted(MixtureOfGaussianPDFs existingMix){
		setThisMixture(existingMix);
	}
	
	private void setThisMixture(MixtureOfGaussianPDFs existingMix) {

		// Only diagonal components are copied; the cast below depends on this check.
		if( !existingMix.allGaussiansAreDiagonal() )
			End.throwError("Adaptation only supports mixture with diagonal convariance gaussian PDFs.");

		int numOfComps = existingMix.getNumberOfGaussians();
		m_gaussianPDFs = new DiagonalCovarianceGaussianPDFBeingAdapted [numOfComps];
		for (int n = 0; n < numOfComps; n++)
		{
			DiagonalCovarianceGaussianPDF copyDCGPDF = (DiagonalCovarianceGaussianPDF) existingMix.getSpecificGaussian(n);
			
			m_gaussianPDFs[n] = new DiagonalCovarianceGaussianPDFBeingAdapted(copyDCGPDF);
		}
		
		//Cast can be done safely as it was already created as a DiagonalCovariance
		m_PDFsBeingAdapted = (DiagonalCovarianceGaussianPDFBeingAdapted[]) m_gaussianPDFs;
	
		// The weights are cloned, so changes here do not reach the source mixture.
		m_flogWeights = existingMix.getComponentsWeightsInLogDomain().clone();
	}
	
	public void zeroAccumulatorsOfMixtureComponents(){
		for( int n = 0; n < m_PDFsBeingAdapted.length; n += 1)
		{
			m_PDFsBeingAdapted[n].zeroAccumulators();
		}
	}

	/**
	 * It accumulates the necessary statistics for MLLR adaptation.
	 * @param n Index of the Gaussian component
	 * @param dStateComponentOccupationProbability Occupation probability of Gaussian component
	 * @param pattern	Acoustical-Feature pattern
	 */
	public void updateStatisticsOfGivenGaussian( int n, double dStateComponentOccupationProbability, 
			float pattern[]){

		// Both sums get the same probability; they are kept and read as a pair for each component.
		m_PDFsBeingAdapted[n].accumulateOccupationProbability(dStateComponentOccupationProbability);
		m_PDFsBeingAdapted[n].calculateAndAccumulateProductPatternXOccProb(dStateComponentOccupationProbability, pattern);

	}
}
