/*
 * Contract for a Gaussian whose occupation sum and occupation-weighted observation sum accumulate
 * during adaptation, together with the mean, inverse variances and covariance type needed to use
 * them.
 */
package ufpa.asr.hmm.adaptation;

import ufpa.asr.hmm.GaussianPDF;

public interface PDFBeingAdapted {

	void accumulateOccupationProbability(double occupationProbability);
	
	void calculateAndAccumulateProductPatternXOccProb(double occupationProbability, float pattern[]);
	
	void zeroAccumulators();
	
	double getOccupation();
	
	public double[] getProductOccXObs();
	
	public GaussianPDF.CovarianceType getCovarianceType();
	
	public float [] getMean();
	
	public float [] getInverseVariances();
}
