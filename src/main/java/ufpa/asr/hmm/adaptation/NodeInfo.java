package ufpa.asr.hmm.adaptation;

import java.util.ArrayList;

import ufpa.asr.hmm.GaussianPDF;
import ufpa.asr.util.End;
import ufpa.math.GeneralMath;

/** 
 * The <code>NodeInfo</code> class stores Gaussian Components distribution
 * at regression-tree nodes. Mainly Implemented for MLLR.
 * A node's info consists of the following variables:
 * <ul>
 * <li>    clusterScore;</li>
 * <li/>   aveMean: Average mean of the components (list) assigned to a node.
 * <li/>   aveCovar: Average variance of the components (list) assigned to a node.
 * <li/>   list: Array of gaussian components belonging to the given node.
 * <li/>   nodeIndex: The index of the node.
 *   
 */
public class NodeInfo {
	
	float [] aveMean;
	float [] aveCovar;
	ArrayList<ClusterLink> list;
	float clusterScore;
	float clustAcc;
	int nodeIndex;
	
	/** Constructs a node info with entry vector list  */
	public NodeInfo(int szVec, ArrayList<ClusterLink> clusterList) { 
		aveMean = new float[szVec];
		aveCovar = new float[szVec];			
		list = clusterList;
		clusterScore = 0.0f;
		nodeIndex = -1;
	}
	 	
	/**
	 * Calculates nodes cluster distribution (mean and variance)
	 */
	public void calcClusterDistribution() {

		int vectSize = aveMean.length;
		float[] sum = new float[vectSize];  //sum of feature vectors
		float[]	sqr = new float[vectSize];  //sum of squares of feature vectors

		// An empty list or zero total occupation makes every average below NaN or infinite.
		float totalOcc = 0.0f;

		for (int i=0;i < list.size(); i++) {
			GaussianPDF curMp = list.get(i).mp;
			GaussianPDFAccumulator acc = curMp.getGaussianPDFAccumulator();
			if (acc != null) {
				for (int j=0; j < vectSize; j++) {
					sum[j] += acc.sum[j];
					sqr[j] += acc.sqr[j];
				}
				totalOcc += acc.occ;
			} else
				End.throwError("Error when calculating cluster distribution: Accumulates are non existant for given gaussian.");
		}
		for (int j=0;j < vectSize; j++){
			aveMean[j] = sum[j]/totalOcc;
			// Variance is sqr/occ minus the squared mean: with sum 6, sqr 20 and occ 2, the mean
			// is 3 and the variance is (20 - 18)/2 = 1.
			aveCovar[j] = (sqr[j] - sum[j]*sum[j]/totalOcc)/totalOcc;
		}
		clustAcc = totalOcc;
	}

	/**
	 * When calling this method, be sure that Gaussian's have 
	 * data information. 
	 * @see GaussianPDF
	 */
	public void calcNodeScore() {
		float score = 0;
		for (int i=0; i < list.size(); i++) {
			GaussianPDF curMp = list.get(i).mp;
			float gaussMean[] = curMp.getMean();
			GaussianPDFAccumulator acc = curMp.getGaussianPDFAccumulator();
			if (acc != null) 
				score += GeneralMath.calculateEuclidianDistance(gaussMean, aveMean)*acc.occ;
			else
				End.throwError("Error when calculating node score: Accumulates are non existant for given gaussian.");
		}
		clusterScore = score;
	}
	
	public void perturbMean(float littleBit) {
		int vectSize = aveMean.length;
		for (int i=0; i < vectSize; i++) {
			// Each dimension moves in proportion to its variance; a negative littleBit moves the
			// mean the other way.
			float delta = littleBit*aveCovar[i];
			aveMean[i] += delta;
		}
	}

	/**
	 * @return Number of Gaussian Mixture belonging to a node
	 */
	public int getNumberOfComponents() {
		return list.size(); 
	}

}
