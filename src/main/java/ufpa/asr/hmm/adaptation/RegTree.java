package ufpa.asr.hmm.adaptation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import ufpa.asr.hmm.SetOfSharedContinuousHMMs;
import ufpa.asr.util.End;

/**
 * Class that defines a tree used in MLLR Regression Class
 * adaptation, according to the HTK specification.
 *
 */
public class RegTree {
	/** The root RegNode of the tree*/
	public RegNode root;
	/** List of baseclasses defined on the leaf nodes of the tree */
	public ArrayList<Baseclass> bclass;
	/** The threshold used in the creation of the tree, in average
	 * number of adaptation data frames per gaussian. For an example,
	 * value 500 means that approximately 500 frames of adaptation data
	 * for each gaussian is expected when using the tree */ 
	public float thresh;
	
	/**
	 * Main constructor. Creates a tree with a single root node.
	 * @param info The NodeInfo structure to be used
	 */
	public RegTree(NodeInfo info)
	{
		// readRegTreeFile passes a null NodeInfo here; that placeholder root is replaced when the
		// first <NODE> line is read.
		root = new RegNode(info);
		bclass = null;
		thresh = 0.0f;
	}
	
	/**
	 * Counts the number of regression nodes in the tree.
	 * @return The number of regression nodes
	 */
	public int getNumberOfNodes()
	{
		return root.getNumberOfNodes();
	}
	
	/**
	 * Finds a RegNode in the tree.
	 * @param nodeIndex The index of the RegNode
	 * @return The reference to the RegNode if the node was found.
	 * Otherwise, returns null
	 */
	public RegNode findNode(int nodeIndex)
	{
		return root.findNode(nodeIndex);
	}
	
	/**
	 * Prints the regression tree to the standard output
	 */
	public void printTree()
	{
		root.printTree(0);
	}
	
	/**
	 * Reads a file with a regression tree definition using the HTK specification.
	 * @param treeDefFile The file with tree definition
	 * @param set The SetOfSharedContHMMs that will be adapted using the tree
	 * @param threshold The threshold applied for the creation of the regression tree
	 * @return The regression tree read from the file
	 */
	public static RegTree readRegTreeFile(String treeDefFile,
			SetOfSharedContinuousHMMs set, float threshold)
	{
		// The root stays a placeholder built from a null NodeInfo until a <NODE> line appears.
		RegTree rt = new RegTree(null);
		rt.thresh = threshold;
		Scanner scanner = null;
		boolean createRoot = true;
		int lineNumber = 0;
		try
		{
			scanner = new Scanner(new File(treeDefFile));
			while(scanner.hasNextLine())
			{
				lineNumber++;
				String line = scanner.nextLine().trim();
				// The header lines carry no tree structure and are skipped, so the baseclass file
				// they reference is not read here.
				if(line.equals("") || //empty line
						line.startsWith("~r") || // HTK tag
						line.startsWith("<BASECLASS>")) //HTK tag
				{
					// do nothing
				}
				else if(line.startsWith("<NODE>"))
				{
					// Drops everything up to the first '>'. The numbers must be separated by
					// single spaces, because repeated spaces give empty tokens and fail the count
					// check.
					line = line.substring(line.indexOf(">") + 1).trim();
					String [] splitedLine = line.split(" ");
					if(splitedLine.length != 4)
					{
						End.throwError("Error while reading NODE in regression tree" +
								"at line " + lineNumber + ": Node definition must " +
								"contain exactly 4 numbers (nodeIndex, numChild, child1, " +
								"child2)");
					}
					int nodeIndex = Integer.valueOf(splitedLine[0]);
					int numberOfChildren = Integer.valueOf(splitedLine[1]);
					if( numberOfChildren != 2)
					{
						End.throwError("Error while reading NODE in regression tree" +
								"at line " + lineNumber + ": Node must have exactly 2 children");
					}
					int [] children = new int[2];
					children[0] = Integer.valueOf(splitedLine[2]);
					children[1] = Integer.valueOf(splitedLine[3]);
					// The first <NODE> line defines the root. Every later <NODE> or <TNODE> index
					// must already exist as a child, so parents have to come before their children
					// in the file.
					if(createRoot)
					{
						rt.root = new RegNode(nodeIndex);
						createRoot = false;
					}
					rt.addChildrenToNode(nodeIndex, children);
				}
				else if(line.startsWith("<TNODE>"))
				{
					line = line.substring(line.indexOf(">") + 1).trim();
					String [] splitedLine = line.split(" ");
					if(splitedLine.length != 3)
					{
						End.throwError("Error while reading TNODE regression tree" +
								"at line " + lineNumber + ": TNode definition must " +
								"contain exactly 3 numbers (nodeIndex, numClasses, classIndex)");
					}
					int nodeIndex = Integer.valueOf(splitedLine[0]);
					int numberOfClasses = Integer.valueOf(splitedLine[1]);
					if(numberOfClasses != 1)
					{
						End.throwError("Error while reading TNODE regression tree" +
								"at line " + lineNumber + ": TNode must be associated to exactly 1 baseclass");
					}
					int classIndex = Integer.valueOf(splitedLine[2]);
					rt.setClassNumberForNode(nodeIndex, classIndex);
				}
				else
				{
					End.throwError("Error while reading regression tree file at line " +
							lineNumber + ": Line starting with unexpected sequence of carcteres");
				}
			}
			scanner.close();
		}
		catch(FileNotFoundException e)
		{
			End.throwError("It was not possible to open regression tree file " + treeDefFile);
			e.printStackTrace();
		}
		return rt;
	}
	
	/**
	 * Adds two children to a given node of the tree.
	 * @param nodeNumber The node to which the children will be added
	 * @param children An array of two integers representing the indices 
	 * of the Nodes to be added
	 */
	public void addChildrenToNode(int nodeNumber, int [] children)
	{
		RegNode rn = root.findNode(nodeNumber);
		if(rn != null)
		{
			rn.addChildren(children);
		}
		else
		{
			End.throwError("Error while adding children to node " + nodeNumber +
					" in regression tree: Node not found");
		}
	}
	
	/**
	 * Sets the class number for a given node of the tree
	 * @param nodeNumber The node to be defined as a baseclass
	 * @param classNumber The number of the baseclass.
	 */
	public void setClassNumberForNode(int nodeNumber, int classNumber)
	{
		RegNode rn = root.findNode(nodeNumber);
		if(rn != null)
		{
			rn.classNumber = classNumber;
		}
		else
		{
			End.throwError("Error while setting class number to node " +
					nodeNumber + " in regression tree: Node not found");
		}
	}
	
	/**
	 * Prints a RegTree to a file in the HTK format.
	 * @param rt The regression tree to be written
	 * @param outputFile The name of the file to be written.
	 * @param baseclassFile The name of the baseclass file referenced by the tree
	 */
	public static void writeRegTreeInHTKFormat(RegTree rt, String outputFile, String baseclassFile)
	{
		FileWriter fw = null;
		try
		{
			fw = new FileWriter(new File(outputFile));
			// These two header lines are the same ones readRegTreeFile skips, so a written tree
			// can be read back.
			fw.write("~r \"" + outputFile + "\"\n");
			fw.write("<BASECLASS>~b \"" + baseclassFile + "\"\n");
			
			int numberOfNodes = rt.getNumberOfNodes();
			// Nodes are written by index from 1 to the node count, so indices must be contiguous
			// from 1. A leaf with index 5 and class 3 becomes "<TNODE> 5 1 3".
			for (int i = 1; i <= numberOfNodes; i++) {
				RegNode rn = rt.root.findNode(i);
				if(rn == null)
				{
					End.throwError("Node not found");
				}
				if(rn.numChild == 2)
				{
					fw.write("<NODE> " + i + " 2 " + rn.child[0].nodeIndex + " " +
							rn.child[1].nodeIndex + "\n");
				}
				else if(rn.numChild == 0)
				{
					fw.write("<TNODE> " + i + " 1 " + rn.classNumber + "\n");
				}
				else
				{
					End.throwError("Number of children of a node must be 0 or 2");
				}
			}
			
			fw.flush();
			fw.close();
		}
		catch(IOException e)
		{
			End.throwError("It was not possible to create the regression tree file");
			e.printStackTrace();
		}
	}
}
