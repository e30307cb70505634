/*
 * Wraps a diagonal-covariance Gaussian with two running sums used in adaptation: the total
 * occupation probability and, per dimension, the occupation-weighted sum of observed patterns.
 * Callers add to both for each frame and read them through getOccupation and getProductOccXObs.
 * They reset both through zeroAccumulators.
 */
package ufpa.asr.hmm.adaptation;

import ufpa.asr.hmm.DiagonalCovarianceGaussianPDF;

public class DiagonalCovarianceGaussianPDFBeingAdapted extends DiagonalCovarianceGaussianPDF implements PDFBeingAdapted {

	private static final long serialVersionUID = 1L;

	private double m_dOccupationProbability;
	private double[] m_dProductPatternXOccProb;

	public DiagonalCovarianceGaussianPDFBeingAdapted(DiagonalCovarianceGaussianPDF dcGaussianPDF) {
		super(dcGaussianPDF.getMean(), dcGaussianPDF.getVariances());
		m_dOccupationProbability = 0.0;
		// Sized by the mean length, so a pattern longer than the mean makes the accumulation loop
		// throw, and a shorter one leaves the tail entries unchanged.
		m_dProductPatternXOccProb = new double[m_fmean.length];
	}

	@Override
	public void accumulateOccupationProbability(double occupationProbability){
		m_dOccupationProbability += occupationProbability;
	}

	@Override
	public void calculateAndAccumulateProductPatternXOccProb(double occupationProbability, float[] pattern) {
		for (int i = 0; i < pattern.length; i++) {
			m_dProductPatternXOccProb[i] += occupationProbability * pattern[i];
		}
	}

	@Override
	public void zeroAccumulators() {
		m_dOccupationProbability = 0.0;
		for (int i = 0; i < m_dProductPatternXOccProb.length; i++) {
			m_dProductPatternXOccProb[i] = 0.0f;
		}
	}

	@Override
	public double getOccupation() {
		return m_dOccupationProbability;
	}

	@Override
	public double[] getProductOccXObs() {
		// The live array is returned, so later accumulation or zeroing changes what a caller
		// already holds.
		return m_dProductPatternXOccProb;
	}

}
