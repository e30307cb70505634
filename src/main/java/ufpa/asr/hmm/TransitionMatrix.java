package ufpa.asr.hmm;

import java.io.Serializable;

import ufpa.asr.util.CheckValues;
import ufpa.asr.util.End;
import ufpa.asr.util.Print;
import ufpa.math.LogDomainCalculator;

/**
 * Transition probabilities of one HMM, stored as natural logs. Entries at or below -5.0e9 are
 * treated as absent transitions by the duration code.
 */
public class TransitionMatrix implements Serializable {

	private static final long serialVersionUID = 1L;

	// Data members
	// ************

	/** Minimum duration in time, in slots */
	protected short m_sminimumDuration;

	protected float[][] m_fmatrix;

	/**
	 * Creates a transition matrix with 'n' number of states, including the last
	 * state (which is the exit one with no acoustic vectors belonging to it).
	 * Only self-loops and transitions to the next state are allowed.
	 */
	public TransitionMatrix (int n) {
		// A linear HMM is assumed here
		
		m_fmatrix=new float[n][n];
				
		// Fewer than 3 states is not supported
		if (n<3)
			End.throwError("Number of states = " + n + " is < 3!");
		
		// The entry state moves to state 1 with probability 1. The exit state loops on itself with
		// 1. This keeps both rows summing to 1, as the check below requires.
		m_fmatrix[0][1]=1f;
		m_fmatrix[n-1][n-1]=1f;
		System.out.println("TransitionMatrix n= "+1f);

		// The other states 
		float slf_loop_prob=0.6f;
		float fwd_prob=0.4f;
		// Each inner row is 0.6 + 0.4 = 1.0. For n = 4 the rows are {0,1,0,0}, {0,.6,.4,0},
		// {0,0,.6,.4} and {0,0,0,1}.
		for (int ii=1; ii<n-1; ii++) {
			m_fmatrix[ii][ii]=slf_loop_prob;
			m_fmatrix[ii][ii+1]=fwd_prob;
		}

		//Calculating the log of the elements
		m_fmatrix = LogDomainCalculator.calculateLog(m_fmatrix);
		
		// Runs after the log step, so the exp(log) round trip is checked too.
		if (! isTransitionMatrixOk())
			End.throwError("Error in logic!");
	}

	/**
	 * Creates a transition matrix given some matrix.
	 * 
	 * @param matrix
	 */
	public TransitionMatrix(float[][] matrix) {
				
		// The input must be in the linear domain. It is validated before the log is taken, and a
		// failing matrix never reaches the field.
		if(!isTransitionMatrixOk(matrix))
			End.throwError("Transition matrix does not pass test.");
		
		this.m_fmatrix = LogDomainCalculator.calculateLog(matrix);
	}
	
	public float[][] getMatrix() {

		// This is a new linear-domain matrix rebuilt from the stored logs.
		return LogDomainCalculator.calculateExp(m_fmatrix);
	}
	
	public float[][] getMatrixInLogDomain() {		
		return m_fmatrix.clone();
	}

	public int getNumberOfStates() {
		return m_fmatrix.length;
	}
	
	@Override
	public boolean equals(Object o) {
		
		if(!(o instanceof TransitionMatrix))
			return false;
		
		TransitionMatrix tr = (TransitionMatrix) o;
		
		// The comparison is done on the exp'd matrices, not on the stored logs.
		return CheckValues.areMatricesEqual(tr.getMatrix(), this.getMatrix());		
	}

	/**
	 * equals allows a tolerance, so only the number of states can go into the hash.
	 */
	@Override
	public int hashCode() {
		return m_fmatrix.length;
	}

	private boolean isTransitionMatrixOk() {

		float[][] A_matrix = LogDomainCalculator.calculateExp(this.m_fmatrix);
			
		for (int ii = 0; ii < m_fmatrix.length; ii++) {
			
			float row_sum = 0;
			
			// The column count is taken from row 0, so the rows are assumed to be equal in length.
			for (int jj = 0; jj < m_fmatrix[0].length; jj++) {
				
				if(Float.isNaN(A_matrix[ii][jj] )|| Float.isInfinite(A_matrix[ii][jj])){
					Print.error("Transition matrix A: element " + ii + ", " + jj +" = " + A_matrix[ii][jj]);
					return false;
				}
				
				row_sum += A_matrix[ii][jj];
			}
			
			// The tolerance is 0.01 per row. A sum of 0.995 passes and 0.98 fails.
			if( Math.abs(row_sum - 1.0) > 0.01){
				Print.error("Transition matrix A: Sum of line " + ii + " = " + row_sum);
				return false;
			}
		}
		
		return true;			
	}
	
	/**
	 * Only the length of row 0 is compared with the number of rows.
	 */
	public static void verifyIfSquareMatrixAndExitIfNot(float[][] mat){
		int lines = mat.length;
		int columns = mat[0].length;
		
		if(lines != columns)
			End.throwError("Transition matrix is not square: " + lines + " lines and " + columns + " columns.");
	}
	
	public static boolean isTransitionMatrixOk(float[][] A_matrix) {	
			
		for (int ii = 0; ii < A_matrix.length; ii++) {
			
			float row_sum = 0;
			
			for (int jj = 0; jj < A_matrix[0].length; jj++) {
				
				if(Float.isNaN(A_matrix[ii][jj] )|| Float.isInfinite(A_matrix[ii][jj])){
					Print.error("Transition matrix A: element " + ii + ", " + jj +" = " + A_matrix[ii][jj]);
					return false;
				}
				
				row_sum += A_matrix[ii][jj];
			}
			
			if( Math.abs(row_sum - 1.0) > 0.01){
				Print.error("Transition matrix A: Sum of line " + ii + " = " + row_sum);
				return false;
			}
		}
		
		return true;			
	}

	/**
 	* The following calculates the minimum duration allowed for this HMM
 	* by counting the minimum number of frames that must be spent in states 
 	* before considering that the HMM is final.
	 */
	public void setMinimumDuration() {
		
		// Must be called explicitly. Until then m_sminimumDuration stays 0.
		int sizeF = m_fmatrix.length;

		// First find ordering of states (0 being the first one). If there are
		// cycles, then the ordering can't be found! However the algorithm can
		// still be used
		int[] order=new int[1];
		int[] Fstates=new int[sizeF];
		int[] Forder=new int[sizeF];
		int ii;
		order[0]=0;
		for (ii=0; ii<sizeF; ++ii) {
			Fstates[ii]=-1;
			Forder[ii]=-1;
		}

		// Depth-first walk backwards from the exit state through predecessors. Each reached state
		// gets a post-order rank.
		findStateOrder(Fstates,sizeF-1, order);
		// Inverts the ranks, so Forder[rank] = state. In a linear HMM the ranks match the state
		// indices.
		for (ii=0; ii<order[0]; ++ii)
			Forder[Fstates[ii]]=ii;

		// Set "Forder" as the order wherein the states are reached.
		// Note the process starts with the last state, which is the exit one
		// because of the way "findStateOrder" works
		for (ii=0; ii<sizeF; ++ii)
			Fstates[ii]=sizeF;
		// Fstates is reused as the fewest frames needed to reach each state. sizeF stands for "not
		// reached yet", and the entry state costs 0.
		Fstates[0]=0;
		for (ii=0; ii<order[0]; ++ii) {
			int iq=Forder[ii];
			if ((iq<0) || (iq>sizeF-1)) continue;
			for (int i1=0; i1<sizeF-1; ++i1) {
				if (m_fmatrix[i1][iq]>LogDomainCalculator.m_dLOG_ZERO_THRESHOLD) {
					// Entering any state adds one frame, except the non-emitting exit state. With
					// 5 linear states, states 1..3 cost 1, 2 and 3, and the exit also costs 3.
					int the_state=Fstates[i1]+(iq==sizeF-1?0:1);
					if (the_state<Fstates[iq])
						Fstates[iq]=the_state;
				}
			} // i1
		} // ii

		if (order[0] != sizeF)
			End.throwError("SetMinDurs: HMM with unreachable states.");
		// The result must lie in 0..sizeF-2. A value of sizeF means the exit was never reached.
		if ((Fstates[sizeF-1]>=0) && (Fstates[sizeF-1]<sizeF-1))
			m_sminimumDuration=(short) Fstates[sizeF-1];
		else
			End.throwError("SetMinDurs: Transition matrix with discontinuity");

	} // setMinimumDuration


	/**
	 * Recursively find a suitable ordering of the states.
	 */
	private void findStateOrder(int[] Fstates,int j, int[] order) {

		int sizeF = m_fmatrix.length;
		// Marks j as visited before recursing, so self-loops and cycles do not recurse forever.
		Fstates[j]=0;
		// Row sizeF-1, the exit, is never treated as a predecessor.
		for (int jj=0; jj<sizeF-1; ++jj) {
			if ((m_fmatrix[jj][j]>LogDomainCalculator.m_dLOG_ZERO_THRESHOLD) && (jj!=j) && (Fstates[jj]<0))
				findStateOrder(Fstates,jj,order);
		}

		Fstates[j]=order[0];
		order[0]++;
	}

	public short getMinimumDuration(){
		return this.m_sminimumDuration;
	}
}
