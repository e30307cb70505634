package ufpa.asr.hmm.adaptation;

/** 
 * The <code>GaussianPDFAccumulator</code> accumulates the data for calculate 
 * Gaussian Component distribution at regression-tree nodes
 * (Mainly Implemented for MLLR) 
 */
public class GaussianPDFAccumulator {
	
	float[] sum;  //sum of feature vectors
	float[] sqr;  //sum of squares of feature vectors
	float occ;    //occupation probability
	
	/**
	 * Both sums get one slot per feature dimension and start at zero, as does occ.
	 */
	public GaussianPDFAccumulator (int fsize) {
		sum = new float[fsize];
		sqr = new float[fsize];
	}
}
