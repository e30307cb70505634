/*
 * Holds the speaker-adaptation settings as public fields with defaults, filled from a text file of
 * "KEY: value" lines by readAdaptConf. The reader starts from a default instance and overwrites
 * only the keys it finds, so settings missing from the file keep their defaults. Keys are matched
 * without regard to case, blank lines and lines starting with '#' are skipped, and unrecognised
 * keys are silently ignored. clone gives an independent copy, and printAdaptConfigurations logs
 * the values.
 */
package ufpa.asr.hmm.adaptation;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

import ufpa.asr.frontend.Pattern;
import ufpa.asr.util.End;
import ufpa.asr.util.Print;

public class AdaptConfigurations {

	// Constants
	// *********
	public enum AdaptationKind {BASE, TREE};
	public enum TransformKind {MLLRMEAN};
	public enum BaseKind {MIXBASE};
	
	public Pattern.Type patternType = Pattern.Type.MFCC_E_D_A_Z; // Default: MFCC_E_D_A_Z;
	
	public String regtreeFile = null; 
	
	public String baseclassFile = null;

	public float splitThreshold = 1000.0f;

	public AdaptationKind adaptationKind = AdaptationKind.BASE;

	public TransformKind transformKind = TransformKind.MLLRMEAN;

	public BaseKind baseKind = BaseKind.MIXBASE;

	public float pruningThreshold = 5000;

	public float pruningIncrement = 0;

	/**
	 * Field initialisers run in declaration order, so this copies the default threshold already
	 * assigned above, making the default limit 5000 and the default increment 0.
	 */
	public float pruningLimit = pruningThreshold;

	public float minOccupation = 0.0f;

	public boolean useBias = true;

	public boolean keepSIModels = true;

	public int verbose = 0;

	
	
	public static AdaptConfigurations readAdaptConf(String conf_file) {
		
		AdaptConfigurations conf = new AdaptConfigurations();
		
		try {
			File adapt_file = new File(conf_file);
			Scanner sc = new Scanner(adapt_file);

			while (sc.hasNextLine()) {
				String line = sc.nextLine().trim();

				if (line.equals("") || line.startsWith("#"))
					continue;

				// Each line must split into exactly two parts: a value that itself contains a
				// colon gives three parts, and "KEY:" with nothing after it gives one part,
				// because split drops trailing empty strings; both are rejected.
				String[] splitted = line.split(":");
				
				if(splitted.length != 2)
					End.throwError("Error when reading configuration file.\nIt must contain exactly one parameter and one value per line");
								
				// Upper-casing and trimming the key lets "patternType : x" and "PATTERNTYPE:x"
				// select the same branch.
				String par = splitted[0].toUpperCase().trim();

				if (par.equals("PATTERNTYPE")) {
					// Enum values are upper-cased before valueOf, so "mfcc_e_d_a_z" is accepted;
					// any other spelling throws IllegalArgumentException, which is caught and
					// reported with the offending value.
					String value = splitted[1].toUpperCase().trim();
					try {
						conf.patternType = Pattern.Type.valueOf(value);
					} catch (IllegalArgumentException t) {
						End.throwError("The value " + value + " is not a valid pattern type.");
					} 
				} else if(par.equals("ADAPTATIONKIND")) {
					String value = splitted[1].toUpperCase().trim();
					try {
						conf.adaptationKind = AdaptationKind.valueOf(value);
					} catch (IllegalArgumentException t) {
						End.throwError("The value " + value + " is not a valid adaptation kind.");
					} 
				} else if(par.equals("TRANSFORMKIND")) {
					String value = splitted[1].toUpperCase().trim();
					try {
						conf.transformKind = TransformKind.valueOf(value);
					} catch (IllegalArgumentException t) {
						End.throwError("The value " + value + " is not a valid transform kind.");
					} 
				} else if(par.equals("BASEKIND")) {
					String value = splitted[1].toUpperCase().trim();
					try {
						conf.baseKind = BaseKind.valueOf(value);
					} catch (IllegalArgumentException t) {
						End.throwError("The value " + value + " is not a valid base kind.");
					} 
				} else if(par.equals("REGTREEFILE")) 
					conf.regtreeFile = splitted[1].trim();					
				else if (par.equals("BASECLASSFILE")) 					
					conf.baseclassFile = splitted[1].trim();				
				else if (par.equals("SPLITTHRESHOLD")) 					
					conf.splitThreshold = Float.valueOf(splitted[1]);				
				else if(par.equals("PRUNINGTHRESHOLD")){
					// One number sets a fixed threshold with increment 0 and limit equal to it;
					// three numbers such as "300 100 1000" give threshold 300, increment 100 and
					// limit 1000. Any other count is rejected.
					String[] vals = splitted[1].trim().split(" ");
					
					if(vals.length == 1){
						conf.pruningThreshold = Float.valueOf(vals[0]);
						conf.pruningIncrement = 0;
						conf.pruningLimit = conf.pruningThreshold;
					}else if(vals.length == 3){
						conf.pruningThreshold = Float.valueOf(vals[0]);
						conf.pruningIncrement = Float.valueOf(vals[1]);
						conf.pruningLimit = Float.valueOf(vals[2]);
					}else
						End.throwError("Error while reading adaptation configurations: Pruning information must have exactly 1 or 3 numbers (pruning threshold, pruning increment, pruning limit)");
				}else if (par.equals("MINOCCUPATION")) 					
					conf.minOccupation = Float.valueOf(splitted[1]);				
				else if (par.equals("USEBIAS")) 					
					conf.useBias = Boolean.valueOf(splitted[1].trim());				
				else if (par.equals("KEEPSIMODELS")) 					
					conf.keepSIModels = Boolean.valueOf(splitted[1].trim());				
				else if (par.equals("VERBOSE")) 					
					conf.verbose = Integer.valueOf(splitted[1].trim());				
				
			} // end while
			sc.close();

		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			End.throwError("Adapt configuration file was not found.");
			// Reached only if End.throwError returns to its caller; the caller then receives null
			// instead of a configuration.
			return null;
		}
		
		return conf;
	}
	
	@Override
	public AdaptConfigurations clone(){
		
		// Starts from a default instance and overwrites every field. All the fields are enums,
		// primitives or Strings, so nothing mutable is shared with the original. A new field must
		// also be copied here, or clones will silently keep its default.
		AdaptConfigurations cloned = new AdaptConfigurations();
		
		cloned.patternType = this.patternType;
		cloned.regtreeFile = this.regtreeFile ;
		cloned.baseclassFile = this.baseclassFile ;
		cloned.splitThreshold = this.splitThreshold ;
		cloned.adaptationKind = this.adaptationKind ;
		cloned.transformKind = this.transformKind ;
		cloned.baseKind = this.baseKind ;
		cloned.pruningThreshold = this.pruningThreshold ;
		cloned.pruningIncrement = this.pruningIncrement ;
		cloned.pruningLimit = this.pruningLimit ;
		cloned.minOccupation = this.minOccupation ;
		cloned.useBias = this.useBias ;
		cloned.keepSIModels = this.keepSIModels ;
		cloned.verbose = this.verbose ;
		
		return cloned;
	}
	
	/**
	 * Writes one "name : value" line per setting through Print.dialog; c must not be null.
	 */
	public static void printAdaptConfigurations(AdaptConfigurations c){
		
		Print.dialog("patternType : " + c.patternType);
		Print.dialog("regtreeFile : " + c.regtreeFile );
		Print.dialog("baseclassFile : " + c.baseclassFile);
		Print.dialog("splitThreshold : " + c.splitThreshold);
		Print.dialog("adaptationKind : " + c.adaptationKind);
		Print.dialog("transformKind : " + c.transformKind);
		Print.dialog("baseKind : " + c.baseKind);
		Print.dialog("pruningThreshold : " + c.pruningThreshold);
		Print.dialog("minOccupation : " + c.minOccupation);
		Print.dialog("useBias : " + c.useBias);
		Print.dialog("keepSIModels : " + c.keepSIModels);
		Print.dialog("verbose : " + c.verbose);
	}
}
