package ufpa.asr.frontend;

/**
 * The parameter vectors (frames) of one utterance.
 */
public class Pattern {

	/** Parameter kinds a configuration may name. */
	public enum Type {
		MFCC, MFCC_E, MFCC_E_D, MFCC_E_D_A, MFCC_E_D_A_Z, MFCC_0_D_A, MFCC_0_D_A_Z
	};

	private float[][] m_fparameters;

	public Pattern(float[][] parameters) {
		m_fparameters = parameters;
	}

	public int getNumberOfFrames() {
		return m_fparameters.length;
	}

	public float[] getParametersOfGivenFrame(int frame) {
		return m_fparameters[frame];
	}
}
