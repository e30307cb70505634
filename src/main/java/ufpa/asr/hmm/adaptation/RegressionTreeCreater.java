package ufpa.asr.hmm.adaptation;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

import ufpa.asr.hmm.GaussianPDF;
import ufpa.asr.hmm.MixtureOfGaussianPDFs;
import ufpa.asr.hmm.SetOfSharedContinuousHMMs;
import ufpa.asr.util.End;
import ufpa.asr.util.Print;
import ufpa.math.GeneralMath;

/**
 * Class that constructs the Regression Tree for MLLR adaptation
 * using Regression Class Trees.
 *
 */
public class RegressionTreeCreater {

	/** Maximum number of iterations that a clustering solution 
	 * can fail to converge */
	private static final int MAX_ITER = 500;

	/** Integer which defines the verbose level: 0=silent, 1=low, 2=high*/
	int m_nverbose;

	/** The SetOfSharedContinuousHMMs loaded for adaptation */
	SetOfSharedContinuousHMMs m_set;

	/** Table of accumulated state occupation stats, in the format
	 * m_fstats[physicalHMMIndex][stateIndexInPhysicalHMM] */
	float [][] m_fstats;

	/** The RegTree created as result of the tree construction */
	RegTree regTree;

	String treefile;
	String baseclassfile;

	/**
	 * Test harness for RegressionTreeCreator
	 * @param args Unused
	 */
	public static void main(String[] args) {
		String strStatsFile = "/home/user/adapterTest/stats";
		String strHMMsFile =  "/home/user/adapterTest/AModels/setOfSharedHMMs.data";
		String strTreeFile = "/home/user/adapterTest/regtreeCreated";
		String strBaseclassFile = "/home/user/adapterTest/baseclassCreated";
		SetOfSharedContinuousHMMs set =
			SetOfSharedContinuousHMMs.readSetOfSharedContinuousHMMsObjectFromFile(strHMMsFile);
		RegressionTreeCreater rtc = new RegressionTreeCreater(set,
				strStatsFile, strTreeFile, strBaseclassFile, 4);
		rtc.createRegressionTree(64);
		RegTree rt = rtc.getRegTree();
		rt.printTree();
		RegTree.writeRegTreeInHTKFormat(rt, strTreeFile, strBaseclassFile);
		Baseclass.writeBaseclasseInHTKFormat(rtc.regTree.bclass, strBaseclassFile);
	}

	/**
	 * Constructor
	 * @param set SetOfSharedContinuousHMMs loaded for adaptation
	 * @param statsFile File with state occupation stats
	 * @param treefile Regression tree file to be created
	 * @param baseclassfile Baseclass file (in expanded mode) to be created
	 * @param nverbose Verbose level (0=SILENT, 1=LOW, 2=HIGH)
	 */
	public RegressionTreeCreater(SetOfSharedContinuousHMMs set,
			String statsFile, String treefile, String baseclassfile, int nverbose) {
		m_nverbose = nverbose;
		m_set = set;
		// readStatsFile reads m_set and m_nverbose, so both must be assigned before this call.
		m_fstats = readStatsFile(statsFile);
		this.treefile = treefile;
		this.baseclassfile = baseclassfile;
	}

	/**
	 * Reads the stats file and store its content to a state occupation table
	 * @param statsFile The stats file to read
	 * @return The table with state occupation stats
	 */
	private float [][] readStatsFile(String statsFile)
	{
		int id = 0;
		// Rows are indexed by physical HMM index. A model missing from the stats file keeps a null
		// row.
		float [][] fstats = new float[m_set.getNumberOfPhysicalHMMs()][];
		Scanner scanner = null;
		double totalocc = 0.0;
		long nmodels = 0;
		
		try {
			scanner = new Scanner(new File(statsFile));
			if(m_nverbose >= 1)
				Print.dialog("\nLoading state occupation stats...");
			
			// Each record holds an index, a quoted HMM name, a state count, and one occupation
			// value per emitting state.
			while(scanner.hasNextInt())
			{
				id++;
				scanner.nextInt();
				if(!scanner.hasNext())
				{
					End.throwError("Format error in file " + statsFile + ", line " + id);
				}
				String hmmname = scanner.next();
				// Removes the first and last characters (the quotes), so "\"aa\"" becomes "aa".
				hmmname = hmmname.substring(1, hmmname.length() - 1);
				if(!scanner.hasNextInt())
				{
					End.throwError("Format error in file " + statsFile + " line "+ id);
				}
				//The number of states is taken from the model, not from the file
				scanner.nextInt();
				int i = m_set.m_tableOfLabels.getEntry(hmmname);
				if(i < 0)
				{
					End.throwError("HMM label " + hmmname + " not found");
				}
				// The model has entry and exit states that do not emit, so a 5-state model reads 3
				// values.
				int nstates = m_set.m_physicalHMMs[i].getNumberOfStates();
				fstats[i] = new float[nstates - 2];
				for (int j = 0; j < nstates - 2; j++) {
					float stats = Float.valueOf(scanner.next());
					fstats[i][j] = stats;
					totalocc += stats;
					nmodels++;
				}
			}
			scanner.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			End.throwError("The stats file " + statsFile + " was not found");
		}
		if(m_nverbose >= 1)
			Print.dialog(" Stats loaded for " + id + " models");
		if(m_nverbose >= 2)
			Print.dialog(" Mean occupation count = " + (totalocc/nmodels));
		return fstats;
	}

	/**
	 * Creation of a regression tree, according to
	 * the Regression Class Trees technique.
	 * @param maxNodes The maximum desired number of
	 * leaf nodes in the tree
	 */
	public void createRegressionTree(int maxNodes)
	{
		if(m_nverbose >= 1)
			Print.dialog("\nBuilding regression tree with " + maxNodes + " nodes...");
		
		// The order is fixed. initRegTree creates the accumulators and the root info that the
		// splitting needs, and baseclasses can only be assigned once the tree is final.
		initRegTree();
		buildRegClusters(regTree.root, maxNodes, false);
		setBaseclasses();
	}
	
	/**
	 * Initializes a regression tree containing
	 * only a single root node. The root node is characterized
	 * by a NodeInfo with all state mixture components of the
	 * HMM set which have a non-null accumulator on the given
	 * state occupation stats
	 */
	private void initRegTree()
	{
		ArrayList<ClusterLink> clusterLinks = new ArrayList<ClusterLink>();
		int numClusterNodes = 0;
		int numberOfPhysicalHMMs = m_set.getNumberOfPhysicalHMMs();
		
		for (int i = 0; i < numberOfPhysicalHMMs; i++) {
			SetOfSharedContinuousHMMs.PhysicalHMM model = m_set.m_physicalHMMs[i];
			String strHMMName = m_set.m_tableOfLabels.getFirstLabel(i);
			int numberOfEmittingStates = model.getNumberOfStates() - 2;
			
			for (int j = 0; j < numberOfEmittingStates; j++) {
				int mcompIndex = model.getMixtureIndexOfGivenState(j+1);
				MixtureOfGaussianPDFs mixture = m_set.m_mixturesOfGaussianPDFs[mcompIndex];
				// Every physical HMM needs a row in the stats file; otherwise m_fstats[i] is null
				// here.
				float stat = m_fstats[i][j];
				// An accumulator is only created when a Gaussian has none yet. A Gaussian shared
				// by several states therefore keeps the statistic of the first state that reaches
				// it.
				initTreeAccs(stat, mixture);
				for (int k = 0; k < mixture.getNumberOfGaussians(); k++) {
					GaussianPDF mp = mixture.getSpecificGaussian(k);
					// Because of the visited flag, a shared Gaussian enters the root list only
					// once. The flag is never cleared here.
					if(!mp.visited)
					{
						mp.visited = true;
						clusterLinks.add(new ClusterLink(strHMMName, j+1, k, mixture));
						numClusterNodes++;
					}
				}
			}
		}
		
		int spaceDim = m_set.getSpaceDimension();
		NodeInfo info = new NodeInfo(spaceDim, clusterLinks);
		// The root is index 1 and children are numbered from 2 upward, which keeps indices
		// contiguous for setBaseclasses and the HTK writer.
		info.nodeIndex = 1;
		info.calcClusterDistribution();
		info.calcNodeScore();
		regTree = new RegTree(info);
	}
	
	/**
	 * Initializes the GaussianPDFAccumulator occupation
	 * of all mixtures the Gaussian PDFs, based on a given
	 * state statistic
	 * @param stat The state occupation statistic
	 * @param mixture The mixture to have its Gaussian
	 * PDF accumulators initialized
	 */
	private void initTreeAccs(float stat, MixtureOfGaussianPDFs mixture ) {
		int spaceDim = mixture.getSpaceDimension();
		float [] weights = mixture.getComponentsWeights();
		int ngaus = mixture.getNumberOfGaussians();
		
		//For each gaussian in the mixture, creates an accumulator
		for (int i = 0; i < ngaus; i++) {
			GaussianPDF mp = mixture.getSpecificGaussian(i);
			if(mp.getGaussianPDFAccumulator() == null)
			{
				float[] mean = mp.getMean();
				float[] variances = mp.getVariances();
				float weight = weights[i];
				GaussianPDFAccumulator acc = new GaussianPDFAccumulator(spaceDim);
				// The accumulator stores occupation, the first moment and the second moment. For
				// stat 100, weight 0.25, mean 2 and variance 1, this gives occ 25, sum 50 and sqr
				// 125.
				acc.occ = stat * weight;
				for (int j = 0; j < spaceDim; j++) {
					acc.sum[j] = mean[j] * acc.occ;
					acc.sqr[j] = (variances[j] + mean[j]*mean[j]) * acc.occ;
				}
				mp.setAccSum(acc);
			}
		}
	}
	
	/**
	 * Creates the tree nodes by repeated binary clustering of the terminal
	 * node with greatest score. The algorithm used in clustering is K-Means, and
	 * splitting stops when the maximum number of nodes is reached or no node
	 * is left to split
	 * @param parent The RegNode whose subtree is split
	 * @param MAX_NODES Max number to nodes in the graph, used as
	 * a stop criteria.
	 * @param dest If true, node numbering starts at 4 instead of 2
	 * @return The index of the last node created
	 */
	private int buildRegClusters(RegNode parent, int MAX_NODES, boolean dest)
	{
		int spaceDim = m_set.getSpaceDimension();
		// numNodes is the next index to hand out. Each pass splits one leaf, so with dest false
		// and MAX_NODES 64 there are 63 splits, giving 64 leaves and 127 nodes.
		int numNodes = dest? 4 : 2;
		
		for (int i = numNodes/2; i < MAX_NODES; i++)
		{
			float score = 0.0f;
			NodeInfo workingResult;
			
			//Creates two working clusterNodes and clusters the two
			//children from the leaf cluster with greatest score
			NodeInfo workingCluster[] = new NodeInfo[2];
			workingCluster[0] = new NodeInfo(spaceDim, null);
			workingCluster[1] = new NodeInfo(spaceDim, null);
			RegNode bestNode = parent.findBestTerminal(spaceDim, null);
			if((i > 1 || score == 0.0F) && bestNode == null)
			{
				Print.dialog("No more nodes to split...");
				break;
			}
			score = bestNode.info.clusterScore;
			workingResult = bestNode.info;
			if(m_nverbose >= 2)
				Print.dialog("Splitting Node " + workingResult.nodeIndex + ", score " + score);
			
			//Creates two children, being a perturbed copy of
			//the clustered node
			float[] mean = workingResult.aveMean;
			// The means are cloned so that perturbing a child's centre leaves the parent's mean
			// untouched.
			workingCluster[0].aveMean = mean.clone();
			workingCluster[1].aveMean = mean.clone();
			float[] covar = workingResult.aveCovar;
			workingCluster[0].aveCovar = covar.clone();
			workingCluster[1].aveCovar = covar.clone();
			// The opposite offsets start the two centres apart. Identical centres would send every
			// link to the second child, since ties go to the else branch.
			workingCluster[0].perturbMean(0.2F);
			workingCluster[1].perturbMean(-0.2F);
			clusterChildren(workingResult, workingCluster[0], workingCluster[1], spaceDim);
			bestNode.numChild = 2;
			bestNode.child = new RegNode[2];
			// Children take consecutive indices; the first split creates nodes 2 and 3.
			workingCluster[0].nodeIndex = numNodes++;
			bestNode.child[0] = new RegNode(workingCluster[0]);
			workingCluster[1].nodeIndex = numNodes++;
			bestNode.child[1] = new RegNode(workingCluster[1]);
		}
		return numNodes - 1;
	}
	
	/**
	 * Clusters the children nodes of the given parent cluster node. In
	 * HTK implementation is recursive but here it was made iterative. When 
	 * the following is not verified:
	 * (score0 - score > epsilon || iterations == 1) && ++iterations < MAX_ITER
	 * algorithm stops. Inside the loop the algorithm works like K-means.
	 * @param parent The parent node containing the list with ClusterLinks to be
	 * assigned to the two children clusters
	 * @param child1 The first child cluster
	 * @param child2 The second child cluster
	 * @param spaceDim The dimension of each Gaussian definition
	 */
	private void clusterChildren(NodeInfo parent, NodeInfo child1, NodeInfo child2, int spaceDim)
	{
		float epsilon = 1.0E-12F;
		int iterations = 0;
		float score=0.0F, score0=0.0F;
		boolean flag = true;
		
		// The pre-increment allows at most MAX_ITER - 1 passes, that is 499.
		while(flag && ++iterations < MAX_ITER)
		{
			calcDistance(parent.list, child1, child2, spaceDim);
			// On the first pass score0 is set to score + epsilon + 1, so a second pass always
			// runs. After that the loop continues only while the mean distance per unit of
			// occupation falls by more than epsilon.
			score0 = iterations != 1?
					score:
					((child1.clusterScore + child2.clusterScore) 
							/ (child1.clustAcc + child2.clustAcc))+epsilon+1.0F;
			//clusterScore/clusterAccum
			score = (child1.clusterScore + child2.clusterScore) /
						(child1.clustAcc + child2.clustAcc);
			flag = (score0 - score) > epsilon;
			if(m_nverbose >= 3)
			{
				if(iterations == 1)
					Print.dialog(" Iteration " + iterations + ": Distance = " + score);
				else
					Print.dialog(" Iteration " + iterations + ": Distance = " + score 
							+ ", Delta = " + (score0 - score));
			}
		}
		
		if(m_nverbose >= 2)
		{
			Print.dialog(" Cluster 1: Score " + child1.clusterScore + ", Occ " + child1.clustAcc);
			Print.dialog(" Cluster 2: Score " + child2.clusterScore + ", Occ " + child2.clustAcc);
		}
		// The final assignment uses the centres computed in the last calcDistance pass.
		createChildNodes(parent.list, child1, child2, spaceDim);
	}
	
	/**
	 * Assigns each mixture component in the parent node to one of the two children
	 * @param mixList The list of ClusterLinks of the parent node
	 * @param child1 The first child node
	 * @param child2 The second child node
	 * @param spaceDim The dimension of each Gaussian definition
	 */
	private void calcDistance(ArrayList<ClusterLink> mixList, NodeInfo child1, NodeInfo child2, int spaceDim)
	{
		float[] sum0 = new float[spaceDim];
		float[] sum1 = new float[spaceDim];
		
		//Set to zero all info accumulators in children
		child2.clusterScore = 0.0F;
		// These totals are reset on each call because clusterChildren calls this method once per
		// iteration.
		child1.clusterScore = 0.0F;
		child2.clustAcc = 0.0F;
		child1.clustAcc = 0.0F;
		
		//Iterates over the ClusterLink list
		for (int i = 0; i < mixList.size(); i++) {
			ClusterLink link = mixList.get(i);
			GaussianPDF mp = link.mp;
			float dist0, dist1;
			float [] mean = mp.getMean();
			GaussianPDFAccumulator acc = mp.getGaussianPDFAccumulator();
			
			//Calculates the distance of the mean of the GaussianPDF to each
			//child center of mean
			dist0 = GeneralMath.calculateEuclidianDistance(mean, child1.aveMean);
			dist1 = GeneralMath.calculateEuclidianDistance(mean, child2.aveMean);
			
			//Cluster the links to the closer children
			if(dist0 < dist1)
			{
				// A link without an accumulator is still compared but adds nothing to occupation,
				// score or the new centre.
				if(acc != null)
				{
					child1.clustAcc += acc.occ;
					child1.clusterScore += acc.occ * dist0;
					for (int j = 0; j < spaceDim; j++) {
						sum0[j] += acc.sum[j];
					}
				}
			} else if(acc != null)
			{
				child2.clustAcc += acc.occ;
				child2.clusterScore += acc.occ * dist1;
				for (int j = 0; j < spaceDim; j++) {
					sum1[j] += acc.sum[j];	
				}
			}
		}
		
		//Updates the mean of the two children clusters
		for (int i = 0; i < spaceDim; i++) {
			// The new centre is the occupation-weighted mean of the assigned means, since sum
			// holds mean times occ. If a child receives no occupation, 0/0 makes its centre NaN.
			child1.aveMean[i] = sum0[i] / child1.clustAcc;
			child2.aveMean[i] = sum1[i] / child2.clustAcc;
		}
		
	}
	
	/**
	 * Moves each link from the parent node to one of the two children nodes
	 * after the clustering operation
	 * @param mixList The list of ClusterLinks of the parent node
	 * @param child1 The first child node
	 * @param child2 The second child node
	 * @param spaceDim The dimension of each Gaussian definition
	 */
	private void createChildNodes(ArrayList<ClusterLink> mixList, NodeInfo child1, NodeInfo child2, int spaceDim)
	{
		int child2Links = 0, child1Links = 0;
		
		//Moves all links from the parent node list to one of its children lists
		for (int i = 0; i < mixList.size(); i++) {
			ClusterLink link = mixList.get(i);
			GaussianPDF mp = link.mp;
			float [] mean = mp.getMean();
			float dist0 = GeneralMath.calculateEuclidianDistance(mean, child1.aveMean);
			float dist1 = GeneralMath.calculateEuclidianDistance(mean, child2.aveMean);
			
			// Ties go to child2, the same rule as in calcDistance, so the lists match the final
			// clustering.
			if(dist0 < dist1)
			{
				if(child1.list == null)
					child1.list = new ArrayList<ClusterLink>();
				child1.list.add(link);
				child1Links++;
			} else
			{
				if(child2.list == null)
					child2.list = new ArrayList<ClusterLink>();
				child2.list.add(link);
				child2Links++;
			}
		}
		
		// Each child's distribution and score are computed from its new link list.
		// findBestTerminal compares these when choosing the next split.
		child1.calcClusterDistribution();
		child2.calcClusterDistribution();
		child1.calcNodeScore();
		child2.calcNodeScore();
	}
	
	/**
	 * Set all leaf nodes as baseclasses
	 */
	public void setBaseclasses()
	{
		int totalNodes = regTree.getNumberOfNodes();
		int numLeaves = 0;
		ArrayList<Baseclass> baseClasses = new ArrayList<Baseclass>();
		for (int i = 1; i <= totalNodes; i++) //nodes are indexed from 1
		{
			RegNode rn = regTree.findNode(i);
			if(rn == null)
				End.throwError("Node not found while setting baseclasses for regression tree");
			if(rn.numChild == 0) //Leaf
			{
				numLeaves++;
				// Leaves are numbered in ascending node-index order, so class numbers run from 1
				// to the leaf count.
				rn.classNumber = numLeaves;
				Baseclass bc = new Baseclass(numLeaves);
				// The baseclass shares the leaf's link list rather than holding a copy.
				bc.clist = rn.info.list;
				baseClasses.add(bc);
			}
		}
		regTree.bclass = baseClasses;
	}
	
	/**
	 * Get the regression tree created
	 * @return The regression tree
	 */
	public RegTree getRegTree()
	{
		return regTree;
	}
	
}
