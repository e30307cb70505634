package ufpa.math;

/**
 * Arithmetic in the natural-log domain. Log zero is -1E10, and any value at or below -5E09
 * counts as zero.
 */
public class LogDomainCalculator {

	public static final double m_dLOG_ZERO = -1E10;
	public static final double m_dLOG_ZERO_THRESHOLD = -5E09;

	public static double calculateLog(double x) {
		return (x > 0) ? Math.log(x) : m_dLOG_ZERO;
	}

	public static float calculateLog(float x) {
		return (float) calculateLog((double) x);
	}

	public static float[] calculateLog(float[] x) {
		float[] out = x.clone();
		convertToLog(out);
		return out;
	}

	public static float[][] calculateLog(float[][] x) {
		float[][] out = new float[x.length][];
		for (int i = 0; i < x.length; i++)
			out[i] = calculateLog(x[i]);
		return out;
	}

	/** Converts the array to the log domain in place. */
	public static void convertToLog(float[] x) {
		for (int i = 0; i < x.length; i++)
			x[i] = calculateLog(x[i]);
	}

	public static double calculateExp(double x) {
		return (x <= m_dLOG_ZERO_THRESHOLD) ? 0.0 : Math.exp(x);
	}

	public static float[] calculateExp(float[] x) {
		float[] out = new float[x.length];
		for (int i = 0; i < x.length; i++)
			out[i] = (float) calculateExp(x[i]);
		return out;
	}

	public static float[][] calculateExp(float[][] x) {
		float[][] out = new float[x.length][];
		for (int i = 0; i < x.length; i++)
			out[i] = calculateExp(x[i]);
		return out;
	}

	/** log(e^a + e^b), computed without leaving the log domain. */
	public static double add(double a, double b) {
		if (a <= m_dLOG_ZERO_THRESHOLD)
			return (b <= m_dLOG_ZERO_THRESHOLD) ? m_dLOG_ZERO : b;
		if (b <= m_dLOG_ZERO_THRESHOLD)
			return a;
		double max = Math.max(a, b);
		return max + Math.log1p(Math.exp(Math.min(a, b) - max));
	}

	public static float add(float a, float b) {
		return (float) add((double) a, (double) b);
	}
}
