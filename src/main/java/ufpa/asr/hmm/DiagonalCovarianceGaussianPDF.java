/*
 * Evaluates a Gaussian with a diagonal covariance as a sum over dimensions, without the inverse
 * matrix the parent builds. The constructor computes the log normaliser once, so each
 * log-probability only adds the variance-scaled squared distances; a stream holds the mean and
 * then the variances, dim floats each.
 */
package ufpa.asr.hmm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Gaussian whose covariance is diagonal, kept as its vector of variances.
 */
public class DiagonalCovarianceGaussianPDF extends GaussianPDF {

	private static final long serialVersionUID = 1L;

	protected float[] m_fvariances;

	/** Zero mean, every variance equal to the given one. */
	public DiagonalCovarianceGaussianPDF(int dim, float variance) {
		this(new float[dim], filledVector(dim, variance));
	}

	public DiagonalCovarianceGaussianPDF(float[] mean, float[] variances) {
		super(mean, null);
		m_fvariances = variances;
		// super was given a null covariance, so the parent left m_dgConst unset; it is filled here
		// as dim * log(2 pi) plus the sum of log variances, e.g. dim 2 with variances 1 and e
		// gives 3.6758 + 0 + 1 = 4.6758.
		m_dgConst = variances.length * m_dLOG_2PI;
		for (int i = 0; i < variances.length; i++)
			m_dgConst += Math.log(variances[i]);
	}

	private static float[] filledVector(int dim, float value) {
		float[] v = new float[dim];
		java.util.Arrays.fill(v, value);
		return v;
	}

	@Override
	public float[] getVariances() {
		return m_fvariances;
	}

	@Override
	public CovarianceType getCovarianceType() {
		return CovarianceType.DIAGONAL;
	}

	@Override
	public boolean isCovarianceOk() {
		if (m_fvariances == null || m_fvariances.length != m_fmean.length)
			return false;
		for (int i = 0; i < m_fvariances.length; i++) {
			// The negated test also rejects NaN, which fails every comparison, and zero, whose log
			// would make the constant infinite.
			if (!(m_fvariances[i] > 0) || Float.isInfinite(m_fvariances[i]))
				return false;
		}
		return true;
	}

	@Override
	public double calculateLogProbabilityAsDouble(float[] x) {
		double q = 0;
		for (int i = 0; i < m_fmean.length; i++) {
			double d = x[i] - m_fmean[i];
			q += d * d / m_fvariances[i];
		}
		return -0.5 * (m_dgConst + q);
	}

	@Override
	public void writeToStream(DataOutputStream out) throws IOException {
		writeFloats(out, m_fmean);
		writeFloats(out, m_fvariances);
	}

	@Override
	public GaussianPDF readFromStream(DataInputStream in, int dim) throws IOException {
		// The mean is read before the variances, the order writeToStream uses.
		float[] mean = readFloats(in, dim);
		return new DiagonalCovarianceGaussianPDF(mean, readFloats(in, dim));
	}
}
