/*
 * Command-line entry point that builds a regression tree over the Gaussians of a set of HMMs and
 * writes it with its base classes. It reads the models from an MMF file and an HMM list and hands
 * them, with the statistics file, to RegressionTreeCreater. It grows the tree using the tau
 * parameter, then writes the tree and the base classes held by that tree, both in HTK format.
 */
package ufpa.asr.hmm.adaptation;

import gnu.getopt.Getopt;

import java.util.ArrayList;

import ufpa.asr.hmm.SetOfSharedContinuousHMMs;
import ufpa.asr.util.End;
import ufpa.asr.util.MMFReader;
import ufpa.asr.util.Print;

public class MainRegressionTreeCreater {

    public static void main(String[] args) {

    	String regFile,hmmList, mmfIn;
    	hmmList = mmfIn = regFile = null;
        int  op, verb;
        String baseclassFile, statsFile;
        baseclassFile = statsFile = null;
        // Used when -t is absent and passed unchanged to createRegressionTree.
        int tau = 64;
        verb = 0;

        // L, H, B, R, S, t and v take an argument; a non-numeric -t or -v makes Integer.valueOf
        // throw, which stops option parsing and is printed by the catch below.
        Getopt g = new Getopt(null,args,"L:H:B:R:S:t:v:");
        try {
            while ((op = g.getopt()) != -1) {
                switch(op){
                case 'L':
                    hmmList = g.getOptarg();
                    break;
                case 'H':
                    mmfIn = g.getOptarg();
                    break;
                case 'R':
                    regFile = g.getOptarg();
                    break;
                case 'B':
                    baseclassFile = g.getOptarg();
                    break;
                case 'S':
                    statsFile = g.getOptarg();
                    break;
                case 'v':
                	verb = Integer.valueOf(g.getOptarg()).intValue();
                    break;
                case 't':
                	tau = Integer.valueOf(g.getOptarg()).intValue();
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // All five paths are required, including the output files for the tree and the base
        // classes.
        if (hmmList == null || mmfIn  == null || regFile == null || 
        		baseclassFile == null || statsFile == null)
        {
            End.throwError("Missing one of the parameters:\n" +
            				"hmmlist, mmf, regtreefile, baseclassfile or statsfile");
        }

        if(verb >= 1)
			Print.dialog("Reading HMMs from MMF file " + mmfIn + "...");
		SetOfSharedContinuousHMMs hmms = MMFReader.createSetOfSharedContinuousHMMsFromFiles(mmfIn,hmmList);
		if(verb >= 1){
			Print.dialog("# of logical HMMs = " + hmms.m_tableOfLabels.getTotalNumberOfLabels());
			Print.dialog("# of physical HMMs = " + hmms.getNumberOfPhysicalHMMs());
		}
				
		/* Creates Regression Tree */
		RegressionTreeCreater regTreeCreater = new RegressionTreeCreater(hmms, statsFile, regFile, baseclassFile, verb);
		regTreeCreater.createRegressionTree(tau);
					
		/* Writes Regression Tree */
		RegTree regTree = regTreeCreater.regTree;
		// Unlike the earlier messages, these progress lines print regardless of the verbosity
		// level.
		Print.dialog("\nWriting regression to file " + regFile + "...");
		// The tree is written first and receives the base-class file name; the base classes
		// themselves follow.
		RegTree.writeRegTreeInHTKFormat(regTree, regFile, baseclassFile);
		
		/* Writes Baseclasses */
		ArrayList<Baseclass> baseClassVec = regTreeCreater.regTree.bclass;
		Print.dialog("Writing baseclasses to file " + baseclassFile + "...");
		Baseclass.writeBaseclasseInHTKFormat(baseClassVec, baseclassFile);
		Print.dialog("Done.");
        
        return;
    }
}
