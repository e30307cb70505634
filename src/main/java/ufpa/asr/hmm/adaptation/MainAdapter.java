/*
 * Command-line entry point that adapts a set of shared continuous HMMs to adaptation data. It
 * parses options and loads the models from an MMF file and an HMM list. It then builds base
 * classes from a regression tree, from a base-class file, or as one global class covering every
 * Gaussian, and runs the adapter. Afterwards it can write the adapted models and the estimated
 * transforms. With -g and TREE adaptation, a global pass runs first on the same models before the
 * tree-based pass.
 */
package ufpa.asr.hmm.adaptation;

import gnu.getopt.Getopt;

import java.util.ArrayList;

import ufpa.asr.hmm.MixtureOfGaussianPDFs;
import ufpa.asr.hmm.SetOfSharedContinuousHMMs;
import ufpa.asr.util.End;
import ufpa.asr.util.HTKInterfacer;
import ufpa.asr.util.MMFReader;
import ufpa.asr.util.Print;

public class MainAdapter {

	/** 
	 * Main Program	 
	 *     
	 * @param  args Command line parameters
	 */

	public static void main(String[] args) {

		AdaptConfigurations conf = null;
		String  mmfin, hmmList, adaptpat, transcripList, regTreeFile, baseclassFile, xformFile, mmfout;
		mmfin = hmmList = adaptpat = transcripList = regTreeFile = baseclassFile = xformFile = mmfout = null;
		boolean accumBeforeAdapt = false, overwriteMMF = false;
		AdaptConfigurations.AdaptationKind adaptKind = null;
		// Options L, H, C, P, T, B, R, A and X take an argument; s and g are flags.
		Getopt g = new Getopt(null, args, "L:H:C:P:T:B:R:A:X:sg");
		int op;
		try {
			while ((op = g.getopt()) != -1)
				switch (op) {
				case 'C':
					// A later -C replaces this configuration entirely.
					conf = AdaptConfigurations.readAdaptConf(g.getOptarg());
					break;
				case 'L':                                       
					hmmList = g.getOptarg();
					break;
				case 'H':
					mmfin = g.getOptarg();
					break;
				case 'P':
					adaptpat = g.getOptarg();
					break;
				case 'R':
					regTreeFile = g.getOptarg();
					break;
				case 'B':
					baseclassFile = g.getOptarg();
					break;
				case 'T':
					transcripList = g.getOptarg();
					break;
				case 'X':
					xformFile = g.getOptarg();
					break;
				case 's':
					// -s overwrites the input MMF once all options are read; a later -A replaces
					// this output path.
					overwriteMMF = true;
					mmfout = null;
					break;
				case 'g':
					accumBeforeAdapt = true;
					break;
				case 'A':
					mmfout = g.getOptarg();
					break;
				}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		// Only these four inputs are required; the tree, base-class, transform and output files
		// are optional.
		if( adaptpat == null || transcripList == null || hmmList == null  || mmfin == null ) {
			End.throwError("Missing one of the essencial parameters:\n" +
					"pattern list, transcription list, hmm list or MMF file" );
		}

		if( conf == null )
			conf = new AdaptConfigurations();
		// Overwriting turns off keepSIModels and, unless -A came after -s, sends output back to
		// the input MMF.
		if( overwriteMMF ){
			conf.keepSIModels = false;
			if( mmfout == null )
				mmfout = mmfin;
		}
		ArrayList<Baseclass> bClass = null;
		
		if(conf.verbose >= 1)
			Print.dialog("Reading HMMS from MMF file " + mmfin + "...");
		SetOfSharedContinuousHMMs readHMM = MMFReader.createSetOfSharedContinuousHMMsFromFiles(mmfin, hmmList);
		SetOfSharedContinuousHMMsBeingAdapted adaptedHMM = new SetOfSharedContinuousHMMsBeingAdapted(readHMM);
		SetOfSharedContinuousHMMsAdapter adaptHMM;

		RegTree regTree = null;
		adaptKind = conf.adaptationKind;

		// In this branch the base-class file comes only from -B, while the tree file may also come
		// from the configuration.
		if(adaptKind == AdaptConfigurations.AdaptationKind.TREE){
			//Read baseclasses and regression file
			if(regTreeFile == null){
				if( conf.regtreeFile != null)
					regTreeFile 	= conf.regtreeFile;
				else
					End.throwError("Especified adaptationKind = TREE, but no regression tree file was given.");
			}

			regTree = RegTree.readRegTreeFile(regTreeFile, adaptedHMM, conf.splitThreshold);
			bClass = Baseclass.readBaseclassFile(baseclassFile, adaptedHMM);
		} 
		else{
			// -B takes precedence over the configuration's base-class file; with neither, one
			// global class is built.
			if( (baseclassFile == null) && (conf.baseclassFile != null) )
				baseclassFile = conf.baseclassFile;
			
			if( baseclassFile != null ){
				bClass = Baseclass.readBaseclassFile(baseclassFile, adaptedHMM); 
			}
			else
				bClass = createGlobalBaseclass( adaptedHMM, conf.useBias, conf.transformKind);
		}

		// The pre-pass uses a cloned configuration switched to BASE with no tree and a global
		// class, working on the same adaptedHMM object the tree pass then uses; without TREE, -g
		// has no effect.
		if( accumBeforeAdapt ){
			if( adaptKind == AdaptConfigurations.AdaptationKind.TREE ){
				AdaptConfigurations gConf = conf.clone();
				gConf.adaptationKind = AdaptConfigurations.AdaptationKind.BASE;
				ArrayList<Baseclass> gBClass = createGlobalBaseclass( adaptedHMM, gConf.useBias, gConf.transformKind);
				adaptHMM = new SetOfSharedContinuousHMMsAdapter( adaptedHMM, gConf, gBClass, null);
				adaptHMM.adaptSetOfHMMs(adaptpat, transcripList);
			}
		}

		adaptHMM = new SetOfSharedContinuousHMMsAdapter( adaptedHMM, conf, bClass, regTree);
		adaptHMM.adaptSetOfHMMs(adaptpat, transcripList);		

		if( mmfout != null ){
			if(conf.verbose >= 1)
				Print.putString("\nWriting adapted models to file " + mmfout + "... ");
			// The models written are adaptedHMM, the object both adapter passes worked on.
			HTKInterfacer.writeSetOfSharedHMMs(adaptedHMM, mmfout, conf.patternType.toString(), adaptedHMM.getSpaceDimension());
			if(conf.verbose >= 1)
				Print.putString("OK.\n");
		}

		if( xformFile != null ){
			if(conf.verbose >= 1)
				Print.putString("\nWriting linear transforms to file " + xformFile + "... ");
			ArrayList<LinearTransform> linTransf = adaptHMM.m_linearTransforms;
			// No transform was estimated when the models could not be adapted.
			if( linTransf == null )
				linTransf = new ArrayList<LinearTransform>();
			// baseclassFile is still null here when a global class was created.
			LinearTransform.writeLinearTransformsToFile(xformFile, adaptKind, conf.transformKind, baseclassFile, bClass, linTransf);
			if(conf.verbose >= 1)
				Print.putString("OK.\n");
		}

		return;
	}

	/**
	 * Builds one base class numbered 1 that links every non-null Gaussian of every mixture, each
	 * identified by its index n within its mixture.
	 */
	private static ArrayList<Baseclass> createGlobalBaseclass(SetOfSharedContinuousHMMs hmms, 
			boolean useBias, AdaptConfigurations.TransformKind kind){
		
		ArrayList<Baseclass> bClassVec = new ArrayList<Baseclass>();
		
		Baseclass globalBaseclass = new Baseclass(1, hmms.getSpaceDimension(), useBias, kind);
		
		MixtureOfGaussianPDFs[] mpSet = hmms.m_mixturesOfGaussianPDFs; 
		for(int m = 0; m < mpSet.length; m++){ //Visiting each mixture
			MixtureOfGaussianPDFs mp = mpSet[m];
			
			for(int n = 0; n < mp.getNumberOfGaussians(); n++){ //Visiting each index of the codebook
				if(mp.getSpecificGaussian(n) != null){
					globalBaseclass.addClusterLink(new ClusterLink(n, mp));
				}
			}
		}
		bClassVec.add(globalBaseclass);
		return bClassVec;
	}

}
