package ufpa.asr.hmm.adaptation;

import ufpa.asr.util.Print;

/** 
 * The <code>RegNode</code> represents nodes of Regression Tree,
 * Implemented for MLLR.
 * @see RegTree
 * @see RegressionTreeCreater
 *   
 */
public class RegNode {
		
	NodeInfo info;
	int numChild;
	RegNode[] child;
	float nodeOcc;	
	int classNumber;
	int nodeIndex;
	
	/* Constructor */
	public RegNode (NodeInfo ni) {
		info = ni;
		numChild = 0;
		child = null;
		nodeOcc = 0.0f;
		classNumber = -1;
		nodeIndex = (ni!=null) ? ni.nodeIndex : -1;
	}

	public RegNode (int nodeIndex) {
		info = null;
		numChild =0;
		child = null;
		nodeOcc = 0.0f;
		classNumber = -1;
		this.nodeIndex = nodeIndex;
	}

	/**
	 * Finds a node by its node index on a tree
	 * @param index The index of the child
	 * @return The <code>RegNode</code> object 
	 */ 
	public RegNode findNode(int index) {
		RegNode node0 = null;
		RegNode sub0, sub1;

		if(nodeIndex == index)
		{ //found node of given index	
			node0 = this;
		
		} else { 
			// Expects exactly two children whenever there are any; the search is depth-first, left
			// before right, and the first match wins.
			if (numChild > 0) {

				sub0 = child[0].findNode(index);//search the left branch
				if (sub0 != null) //Found!		
					return sub0; 

				sub1 = child[1].findNode(index);//search the right branch
				if(sub1 != null) //Found!		
					return sub1;
			}
		}
		return node0;
	}

	/**
	 * Find terminal nodes with a Greedy approach
	 * @param nc The number of mixtures
	 * @return The best <code>RegNode</code>  
	 */
	public RegNode findBestTerminal(int nc, RegNode terminalBest) {
		NodeInfo ni;
		float x0,x1;
		RegNode returnTerm = terminalBest;

		if (numChild > 0) {
			for(int m=0; m < numChild; m++)
				returnTerm = child[m].findBestTerminal(nc, returnTerm);
		} 
		else {
			ni = this.info;
		  // Leaves must carry info, or this fails.
		  x0 = ni.clusterScore;
		  if (returnTerm == null)
		  	x1 = 0.0f;
		  else
		  	x1 = returnTerm.info.clusterScore;

		  // Keeps the leaf with the strictly highest score among leaves with more than 3*nc
		  // components; with nc 2 a leaf needs at least 7. Starting from null, a score of 0 or
		  // less is never chosen.
		  if ((x1 < x0) && (ni.getNumberOfComponents() > 3*nc)) {
		  	x1 = x0;
		  	returnTerm = this;
		  }
		}
		return returnTerm;
	}
	
	/**
	 * It returns the number of nodes in the subtree rooted at this node
	 * @return Number of nodes, this node included
	 */	
	public int getNumberOfNodes() {
		if (numChild == 0)
			return 1;
		else {
			int nc=0;
			for (int m=0; m < numChild; m++)
				nc += child[m].getNumberOfNodes();
			// Counts this node plus all of its descendants.
			return nc + 1;
		}
	}

	/**
   * Works recursively to print each node index,
   * prefixed by one '-' per tree level.
	 * @param depth The level of the tree
	 * @see RegNode
	 */
	public void printTree(int depth) {
		// Depth 0 prints one dash, depth 1 prints two.
		for (int i=0;i<=depth; i++)
			Print.putString("-");
		Print.putString(" " + nodeIndex + "\n");
		if (numChild > 0)
			for (int m=0; m < numChild; m++)
				child[m].printTree(depth+1);
	}

  /**
   * Adds child nodes to a regression node
	 * @param childIndex The indices of the child nodes
	 * @see RegNode
   */
	public void addChildren(int[] childIndex) {
		// Replaces any existing children; the new nodes carry only an index and no info.
		numChild = childIndex.length;
		child = new RegNode[numChild];
		for (int m=0;m<numChild;m++)
			child[m] = new RegNode(childIndex[m]);
	}

}
