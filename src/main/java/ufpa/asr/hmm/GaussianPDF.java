package ufpa.asr.hmm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import Jama.CholeskyDecomposition;
import cymeria.mmf.sintatica.CovInfo;
import cymeria.mmf.sintatica.MeanInfo;
import ufpa.asr.hmm.adaptation.GaussianPDFAccumulator;
import ufpa.asr.util.CheckValues;
import ufpa.asr.util.IO;
import ufpa.math.GeneralMath;

/**
 * Multivariate Gaussian with a full covariance matrix. DiagonalCovarianceGaussianPDF keeps only
 * the variances. Probabilities are natural logs.
 */
public class GaussianPDF implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum CovarianceType {
		FULL, DIAGONAL
	};

	protected static final double m_dLOG_2PI = Math.log(2.0 * Math.PI);

	protected float[] m_fmean;

	/** Full covariance; null in the diagonal subclass. */
	protected float[][] m_fcovariance;

	/** Inverse of m_fcovariance; null when the covariance is not positive definite. */
	private double[][] m_dinverseCovariance;

	/** dim * log(2 pi) + log of the covariance determinant, as HTK's GCONST. */
	protected double m_dgConst;

	/** Marks a Gaussian already taken by a walk over a set that shares Gaussians. */
	public boolean visited;

	/** Regression-tree statistics; kept out of the serialized form. */
	private transient GaussianPDFAccumulator m_accumulator;

	public GaussianPDF(float[] mean, float[][] covariance) {
		m_fmean = mean;
		m_fcovariance = covariance;
		if (covariance != null) {
			double[][] cov = new double[covariance.length][covariance.length];
			for (int i = 0; i < cov.length; i++)
				for (int j = 0; j < cov.length; j++)
					cov[i][j] = covariance[i][j];
			CholeskyDecomposition chol = new Jama.Matrix(cov).chol();
			if (chol.isSPD()) {
				m_dinverseCovariance = chol.solve(Jama.Matrix.identity(cov.length, cov.length)).getArray();
				double[][] l = chol.getL().getArray();
				m_dgConst = cov.length * m_dLOG_2PI;
				for (int i = 0; i < cov.length; i++)
					m_dgConst += 2.0 * Math.log(l[i][i]);
			}
		}
	}

	public int getSpaceDimension() {
		return m_fmean.length;
	}

	public float[] getMean() {
		return m_fmean;
	}

	public void setMean(float[] mean) {
		m_fmean = mean;
	}

	/** The diagonal of the covariance. */
	public float[] getVariances() {
		float[] variances = new float[m_fcovariance.length];
		for (int i = 0; i < variances.length; i++)
			variances[i] = m_fcovariance[i][i];
		return variances;
	}

	public float[] getInverseVariances() {
		return GeneralMath.invertVector(getVariances());
	}

	public CovarianceType getCovarianceType() {
		return CovarianceType.FULL;
	}

	public boolean isDiagonalCovariance() {
		return getCovarianceType() == CovarianceType.DIAGONAL;
	}

	public boolean isMeanOk() {
		if (m_fmean == null)
			return false;
		for (int i = 0; i < m_fmean.length; i++) {
			if (Float.isNaN(m_fmean[i]) || Float.isInfinite(m_fmean[i]))
				return false;
		}
		return true;
	}

	public boolean isCovarianceOk() {
		return m_dinverseCovariance != null;
	}

	public float calculateLogProbability(float[] x) {
		return (float) calculateLogProbabilityAsDouble(x);
	}

	public double calculateLogProbabilityAsDouble(float[] x) {
		int dim = m_fmean.length;
		double[] d = new double[dim];
		for (int i = 0; i < dim; i++)
			d[i] = x[i] - m_fmean[i];
		double q = 0;
		for (int i = 0; i < dim; i++)
			for (int j = 0; j < dim; j++)
				q += d[i] * m_dinverseCovariance[i][j] * d[j];
		return -0.5 * (m_dgConst + q);
	}

	/** The density of each dimension taken alone, with its variance. */
	public void getProbabilityPerElement(float[] x, float[] ans) {
		float[] variances = getVariances();
		for (int i = 0; i < variances.length; i++) {
			double d = x[i] - m_fmean[i];
			ans[i] = (float) Math.exp(-0.5 * (m_dLOG_2PI + Math.log(variances[i]) + d * d / variances[i]));
		}
	}

	/** A Gaussian caches no probability; the mixtures above it do. */
	public void resetTimeForWhichProbabilityIsValid() {
	}

	public void writeToStream(DataOutputStream out) throws IOException {
		writeFloats(out, m_fmean);
		for (int i = 0; i < m_fcovariance.length; i++)
			writeFloats(out, m_fcovariance[i]);
	}

	/** Reads a Gaussian of this one's kind, as writeToStream wrote it. */
	public GaussianPDF readFromStream(DataInputStream in, int dim) throws IOException {
		float[] mean = readFloats(in, dim);
		float[][] covariance = new float[dim][];
		for (int i = 0; i < dim; i++)
			covariance[i] = readFloats(in, dim);
		return new GaussianPDF(mean, covariance);
	}

	protected static void writeFloats(DataOutputStream out, float[] values) throws IOException {
		for (int i = 0; i < values.length; i++)
			out.writeFloat(values[i]);
	}

	protected static float[] readFloats(DataInputStream in, int n) throws IOException {
		float[] values = new float[n];
		for (int i = 0; i < n; i++)
			values[i] = in.readFloat();
		return values;
	}

	/**
	 * Two diagonal Gaussians whose means are moved by +0.2 and -0.2 standard deviations; the
	 * variances are kept.
	 */
	public DiagonalCovarianceGaussianPDF[] split() {
		float[] variances = getVariances();
		float[] mean1 = new float[m_fmean.length];
		float[] mean2 = new float[m_fmean.length];
		for (int i = 0; i < m_fmean.length; i++) {
			float delta = 0.2f * (float) Math.sqrt(variances[i]);
			mean1[i] = m_fmean[i] + delta;
			mean2[i] = m_fmean[i] - delta;
		}
		return new DiagonalCovarianceGaussianPDF[] {
				new DiagonalCovarianceGaussianPDF(mean1, variances.clone()),
				new DiagonalCovarianceGaussianPDF(mean2, variances.clone()) };
	}

	@Override
	public String toString() {
		return "Mean: " + IO.getPartOfVectorAsString(m_fmean, m_fmean.length) + IO.m_NEW_LINE
				+ "Variances (" + getCovarianceType() + " covariance): "
				+ IO.getPartOfVectorAsString(getVariances(), m_fmean.length);
	}

	/** The mean and variances as the MMF parser's own macros write them, then the GCONST. */
	public String toStringAsInHTK() {
		return new MeanInfo(null, m_fmean).toStringAsInHTK() + new CovInfo(null, getVariances()).toStringAsInHTK()
				+ "<GCONST> " + (float) m_dgConst;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GaussianPDF))
			return false;
		GaussianPDF other = (GaussianPDF) o;
		return other.getCovarianceType() == getCovarianceType()
				&& CheckValues.areVectorsEqual(other.m_fmean, m_fmean)
				&& CheckValues.areVectorsEqual(other.getVariances(), getVariances())
				&& CheckValues.areMatricesEqual(other.m_fcovariance, m_fcovariance);
	}

	public GaussianPDFAccumulator getGaussianPDFAccumulator() {
		return m_accumulator;
	}

	public void setAccSum(GaussianPDFAccumulator accumulator) {
		m_accumulator = accumulator;
	}
}
