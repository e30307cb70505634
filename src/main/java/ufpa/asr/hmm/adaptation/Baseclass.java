package ufpa.asr.hmm.adaptation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Scanner;
import java.util.Set;

import ufpa.asr.hmm.GaussianPDF;
import ufpa.asr.hmm.MixtureOfGaussianPDFs;
import ufpa.asr.hmm.SetOfSharedContinuousHMMs;
import ufpa.asr.util.End;
import ufpa.asr.util.Print;

/**
 * One adaptation class: its number, the Gaussians it groups (clist), and an optional accumulator
 * and transform.
 */
public class Baseclass {

	private int m_nclassNumber;
	ArrayList<ClusterLink> clist;
	LinearTransformAccumulator m_transformAccumulator;
	LinearTransform m_linearTransform;

	
	public Baseclass(int class_number,int space_dim,boolean _with_bias,AdaptConfigurations.TransformKind transformKind) {
		this.m_nclassNumber = class_number;
		this.clist=null;
		// An accumulator exists only when the dimension is positive and a transform kind is given.
		// Otherwise it stays null.
		if ((space_dim>0) && (transformKind!=null))
			m_transformAccumulator=new LinearTransformAccumulator(transformKind,space_dim,0.0,_with_bias);
		else
			m_transformAccumulator=null;
		this.m_linearTransform=null;
	}
	
	public Baseclass(int class_number) {
		this.m_nclassNumber = class_number;
		this.clist=null;
		this.m_transformAccumulator=null;
		this.m_linearTransform=null;
	}
	
	public void addClusterLink(ClusterLink cluster_link) {
		if (clist==null) clist=new ArrayList<ClusterLink>();
		clist.add(cluster_link);
	}
	
	public int getClassNumber(){
		return m_nclassNumber;
	}
	
	/**
	 * Reads the Baseclass file given a set of shared HMMs (SIHMMs).
	 * 
	 * @param baseclass_filename
	 * @param sihmms
	 * @return the list of baseclasses defined in the file
	 */
	public static ArrayList<Baseclass> readBaseclassFile( String baseclass_filename, SetOfSharedContinuousHMMs sihmms) {
				
		int the_state ;
		// Only index 0 of these arrays is used.
		int[] sbegin=new int[2];
		int[] send=new int[2];
		int[] mbegin=new int[2];
		int[] mend=new int[2];
		
		//Line counter
		int nline_num =0;
		//Number of classes
		int ncls_number =0;
		//The list of Baseclasses defined in the Baseclass file. Each entry corresponds
		//to one class.
		ArrayList<Baseclass> blist = new ArrayList<Baseclass>();

		try {
			Scanner sc = new Scanner(new File(baseclass_filename));
			//Used to store a single line to be analyzed while scrolling the file
			String tmp_line;

			while(sc.hasNextLine()){
				tmp_line = sc.nextLine().trim();
				nline_num++;

				// These header lines match what writeBaseclasseInHTKFormat emits, so files written
				// by this class read back. Any other unrecognized line is an error.
				if(tmp_line.equals("") || //Empty line
						tmp_line.startsWith("~b") ||
						tmp_line.startsWith("<MMFIDMASK>") ||
						tmp_line.startsWith("<PARAMETERS>")){
					continue;
				} else if( tmp_line.startsWith("<NUMCLASSES>")){
					//Getting the number of classes present in the file
					String tmp = tmp_line.substring(tmp_line.indexOf(">")+1).trim();				
					// Throws NumberFormatException if the count is not an integer.
					ncls_number = Integer.valueOf(tmp);		
				} else if (tmp_line.startsWith("<CLASS>")){
					//At each <CLASS> tag a new Baseclass is created 
					
					//This is a local linked list to be used to get all the elements of
					//each Baseclass;
					ArrayList<ClusterLink> local_clist = null;
					//This is the class number which is located right after the <CLASS>
					//tag on the same line;
					int nclass_number = -1;
					//Gets the substring starting right after the ">" character;
					String tmp_line2=tmp_line.substring(tmp_line.indexOf(">")+1).trim();
					//Creates a temporary scanner to get the class number
					Scanner sc2 = new Scanner(tmp_line2);
								
					if( sc2.hasNextInt() ){
						nclass_number = sc2.nextInt();
					}
					else
						End.throwError("Error when reading baseclass file at line "+nline_num+
								": Class number not defined");

					//Getting the tags { and } to know the range to be scrolled to find all the mixtures in each class
					int tmp_ind1 = tmp_line2.indexOf("{");
					// The first '{' and the first '}' are used. The whole member list must sit on
					// this one line, and text after '}' is ignored.
					int tmp_ind2 = tmp_line2.indexOf("}");

					//If it was not possible to find the delimiters exit the program
					if(tmp_ind1<0 || tmp_ind2<0)
						End.throwError("Error when reading baseclass file at line "+nline_num+
								": one of the deliminators { } was not found");
					
					//Splitting the mixtures separated by commas eg <CLASS> 1 {lab.state[2].mix[1], lab.state[2].mix[2]}
					String[] tmp_elems = tmp_line2.substring(tmp_ind1+1,tmp_ind2).trim().split(",");

					local_clist = new ArrayList<ClusterLink>();
					// A Gaussian of a state that several HMMs share is linked once, or it would be
					// accumulated and adapted once per link.
					Set<GaussianPDF> linked = Collections.newSetFromMap(new IdentityHashMap<GaussianPDF, Boolean>());

					for (int i = 0; i < tmp_elems.length; i++) {
						String tmp_elem= tmp_elems[i].trim();
						//Skip empty entries
						if(tmp_elem.equals(""))
							continue;
						
						// Each element is name.state[..].mix[..]. An HMM name containing '.' gives
						// more than three parts and is rejected.
						String[] mix = split(tmp_elem,".");

						if(mix == null || mix.length != 3)
							End.throwError("Error when reading baseclass file at line "+nline_num+
							": HMM inside a baseclass must have exactly three elements (name, state, mix)");
						
						//get HMM  name
						String hmm_name = mix[0].trim();
						//Get the HMM state
						String state = mix[1].trim();
						//Get the HMM mixture
						String mixture = mix[2].trim();
						
						//An array of HMMs booked as all HMMs if hmm_name is an asterisk
						SetOfSharedContinuousHMMs.PhysicalHMM[]  physicalHMMs;
						
						// "*" selects every physical HMM, and each link stores its own HMM's name.
						if("*".equals(hmm_name)){
							physicalHMMs = sihmms.m_physicalHMMs;	
						}else{
							physicalHMMs = new SetOfSharedContinuousHMMs.PhysicalHMM[]{null};
							int lab_pos = sihmms.m_tableOfLabels.getEntry(hmm_name);

							// getEntry returns a negative index for an unknown label.
							if (lab_pos<0)
								End.throwError("Error when reading baseclass file at line "+nline_num+
										": " + "HMM " + hmm_name +" not found");

							//Finding the physical HMM with the right name
							physicalHMMs[0] = sihmms.m_physicalHMMs[lab_pos];
						}
				
						if (state.startsWith("state[") && state.endsWith("]")){
							
							// Takes the text between the first '[' and the first ']'. For example,
							// "2-4" becomes states 2 to 4 inclusive.
							String tmp_state = state.substring(state.indexOf("[")+1, state.indexOf("]")).trim();
							//since there may be state ranges, such as state[2-4], we must verify
							String[] tmp_state2 = tmp_state.split("-");
														
							if(tmp_state2.length == 1){
								// A single index is a range of one.
								sbegin[0]=send[0]=Integer.valueOf(tmp_state2[0]);
							}else if ( tmp_state2.length == 2 ){
								sbegin[0] = Integer.valueOf( tmp_state2[0]);
								send[0] = Integer.valueOf( tmp_state2[1]);
								if(sbegin[0]>send[0])
									End.throwError("Error when reading baseclass file at line "+nline_num+
											": State range must be in increasing order. " +
											"Here, sbegin="+sbegin[0]+", send="+send[0]);
							}
							else
								End.throwError("Error when reading baseclass file at line "+nline_num+
										": State definition must be in either the form 'S0-S1'" +
									" or 'S0', where S0 and S1 are integers");
								
						}else
							End.throwError("Error when reading baseclass file at line "+nline_num+
									": State definition must be between []");
						
						if (mixture.startsWith("mix[") && mixture.endsWith("]")){
							
							String tmp_mix = mixture.substring(mixture.indexOf("[")+1, mixture.indexOf("]")).trim();
							//since there may be mixture ranges, such as mix[2-4], we must verify
							String[] tmp_mix2 = tmp_mix.split("-");

							if(tmp_mix2.length == 1){
								mbegin[0]=mend[0]=Integer.valueOf(tmp_mix2[0]);
							}else if ( tmp_mix2.length == 2 ){
								mbegin[0] = Integer.valueOf( tmp_mix2[0]);
								mend[0] = Integer.valueOf( tmp_mix2[1]);
								if(mbegin[0]>mend[0])
									End.throwError("Error when reading baseclass file at line "+nline_num+
											": Mix range must be in incresing order. " + 
											"Here, M0="+mbegin[0]+", M1="+mend[0]);
							}
							else
								End.throwError("Error when reading baseclass file at line "+nline_num+
										": Mix definition must be in either the form 'M0-M1'" +
									" or 'M0', where M0 and M1 are integers");
								
						}else
							End.throwError("Error when reading baseclass file at line "+nline_num+
									": Mix definition must be between []");
																
						//State/Gaussian range
						for (int h2 = 0; h2 < physicalHMMs.length; h2++) {
							SetOfSharedContinuousHMMs.PhysicalHMM tmp_physical_hmm = physicalHMMs[h2];
							
							// File indices are 1-based and are stored 0-based. For example,
							// state[2-3].mix[1] yields states 1 and 2, each with mix 0.
							for(int s = sbegin[0] ; s<=send[0] ; s++){
								                               
								// Maps the state to its index in the shared mixture array.
								the_state = tmp_physical_hmm.getMixtureIndexOfGivenState(s - 1);

								MixtureOfGaussianPDFs tmp_mog = sihmms.m_mixturesOfGaussianPDFs[the_state];

								for (int m = mbegin[0]; m <= mend[0]; m++) {
									ClusterLink cl = new ClusterLink("*".equals(hmm_name) ? sihmms.m_tableOfLabels.getFirstLabel(h2) : hmm_name,
											s-1, m-1, tmp_mog);
									if (linked.add(cl.mp))
										local_clist.add(cl);
								}
							}
						}

					}
					
					//Now, all the mixtures were read and the next step is to copy the
					//cluster link list to a baseclass
					Baseclass tmp_class = new Baseclass(nclass_number);
					// Empty braces give a class with an empty, non-null list.
					tmp_class.clist = local_clist;
					
					blist.add(tmp_class);
				}else{
					End.throwError("Error when reading baseclass file at line "+nline_num+
							": Line starting with unexpected sequence of caracteres");
				}
			}
			sc.close();
							
		} catch (FileNotFoundException fne) {
			End.throwError("Baseclass file "+baseclass_filename+" was not found");
			fne.printStackTrace();
		}
		
		// <NUMCLASSES> must equal the number of <CLASS> lines. If <NUMCLASSES> is absent, it
		// counts as 0.
		if( (ncls_number)!=blist.size())
			End.throwError("Number of classes defined by <NUMCLASSES> " +
					"does not equal number of lines starting by <CLASS>");
		return blist;
		
	}

	/**
	 * Splits a string at each '.'; returns null if no '.' is found.
	 */
	private static String[] split(String str,String sep){
		// Always splits on '.'. For example, "a.b" gives [a, b], "a." gives [a], "a..b" gives [a,
		// "", b], and "ab" gives null.
		ArrayList<String> result = new ArrayList<String>();
		int sep_pos = 0;

		do {
			
			sep_pos=str.indexOf(".");

			if(sep_pos>=0){
				result.add(str.substring(0, sep_pos));
				str = str.substring(sep_pos+1);
			}else{
				// The final piece is only added when at least one '.' was found.
				if(result.size()>0)
					result.add(str);
				break;
			}

		} while (str.length() > 0);


		String[] result2 = null;

		if(result.size() > 0){
			result2 = new String[result.size()];

			for (int i = 0; i < result2.length; i++) {
				result2[i] = result.get(i);
			}
			
		}

		return result2;
	}
	
	/**
	 * Writes a set of baseclasses to a file in HTK format.
	 * @param baseclass
	 */
	public static void writeBaseclasseInHTKFormat(ArrayList<Baseclass> baseclass,String baseclassoutput_filename){
		
		int i;
		int ncls = baseclass.size();
		
		try {
			
			FileWriter fw = new FileWriter(new File(baseclassoutput_filename));
			
			// The written header matches the lines readBaseclassFile skips or parses.
			String h_header = "~b " + "\"" + baseclassoutput_filename + "\"\n"; 
					
			fw.write(h_header);
			fw.write("<MMFIDMASK> *\n");
			fw.write("<PARAMETERS> MIXBASE\n");
			fw.write("<NUMCLASSES> " + ncls+"\n");
			
			for (i = 0; i < ncls ; i++){
				
				Baseclass bc = baseclass.get(i);
				
				int class_number = bc.m_nclassNumber;
				
				ArrayList<ClusterLink> cllist=bc.clist;
				
				fw.write("<CLASS> " + class_number + " {");
				
				for (int ne=0;ne<cllist.size();++ne) {
					ClusterLink cl=cllist.get(ne);
					if (ne>0) fw.write(",");
					// Adds 1 back to the 0-based indices, matching the parsing in
					// readBaseclassFile.
					fw.write(cl.hname + ".state[" + (cl.state+1) + "]." + "mix[" + (cl.mix+1) + "]");
				}
				fw.write("}\n");
				fw.flush();
			}
			
			fw.close();
			
		} catch (IOException e) {
			Print.dialog("It was not possible to open baseclass file " +
					baseclassoutput_filename );
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Creates a unique or global class containing all HMM mixtures available
	 * in the set of SIHMMs.
	 * 
	 * @param sihmms
	 */
	public static ArrayList<Baseclass>  createGlobalBaseclass(
			SetOfSharedContinuousHMMs sihmms, 
			boolean _with_bias,
			AdaptConfigurations.TransformKind transformKind){
		
		// Always returns exactly one class, numbered 1.
		ArrayList<Baseclass>  bc_list = new ArrayList<Baseclass>();
		
		// Creating a Baseclass containing all ClusterLinks
		Baseclass global_cls = new Baseclass(1, sihmms.getSpaceDimension(),_with_bias,transformKind);
				
		// Reading all ClusterLinks from the sihmms and putting them into the first 
		// Baseclass cls_links list.

		MixtureOfGaussianPDFs[]  mixs = sihmms.m_mixturesOfGaussianPDFs;
		
		for (int k = 0; k < mixs.length; k++) {
			MixtureOfGaussianPDFs mog = mixs[k];
			
			for (int h = 0; h < mog.getNumberOfGaussians(); h++) {
				GaussianPDF gpdf = mog.getSpecificGaussian(h);
				
				// Null Gaussians are skipped, so mix indices in the class can have gaps.
				if(gpdf != null){
					ClusterLink cl = new ClusterLink(h, mog);
					global_cls.addClusterLink(cl);
				}
			}
		}

		// Adding the global Baseclass to baseclass list
		bc_list.add(global_cls);

		return bc_list;
	}

}
