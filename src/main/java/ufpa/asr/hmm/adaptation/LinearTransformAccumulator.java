/*
 * Allocates the statistics for estimating one linear transform: an ndim by width Z matrix and, per
 * row, a triangular G matrix whose row c holds c+1 entries.
 */
package ufpa.asr.hmm.adaptation;

public class LinearTransformAccumulator {
    
	boolean m_ouseBias;
	AdaptConfigurations.TransformKind m_xkind;
	int m_ndim;
	
    double m_docc;
    double [][] m_dZ;
    double [][][] m_dG;
    double[] m_dD;

    public LinearTransformAccumulator(AdaptConfigurations.TransformKind xkind, int ndim, double stats, boolean oUseBias ){
    	
    	m_ouseBias = oUseBias;
        m_xkind = xkind;
        m_ndim = ndim;
        m_docc = stats;
        m_dD = null;
        int sz;
        // With bias each vector gets one extra term, e.g. ndim 39 gives width 40.
        if( m_ouseBias ) //adjust feature dimension with bias
        	sz = m_ndim + 1;
        else
        	sz = m_ndim;
            
        m_dZ = new double[m_ndim][sz];
		m_dG = new double[m_ndim][sz][];
		for(int r = 0; r < m_ndim; r++)
			for(int c = 0; c < sz; c++)
				m_dG[r][c] = new double[(c + 1)];
    }
}
