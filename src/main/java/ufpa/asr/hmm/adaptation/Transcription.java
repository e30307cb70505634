package ufpa.asr.hmm.adaptation;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

import ufpa.asr.util.End;
import ufpa.asr.util.Print;
import ufpa.asr.util.TableOfLabels;

/**
 * Class that implements a simple transcription
 * of utterances. Both the labels and the indices of the
 * corresponding physical HMMs comprise a transcription.
 *
 */
public class Transcription 
{
	private String m_strFileName;
	private ArrayList<String> m_strLabels;
	private int [] m_nIndicesOfPhysicalHMMs;
	
	/**
	 * Main contructor
	 * @param transFileName Name of the trans file
	 * @param labels Array list with the labels
	 * @param indices Indices of corresponding physical HMMs
	 */
	public Transcription(String transFileName, ArrayList<String> labels, int [] indices)
	{
		// The list and array are stored by reference and returned by the getters as-is, so outside
		// changes show up here.
		m_strFileName = transFileName;
		m_strLabels = labels;
		m_nIndicesOfPhysicalHMMs = indices;
	}
	
	/**
	 * Read a transcription file and defines the indices
	 * of the corresponding physical HMMs based on a given
	 * TableOfLabels
	 * @param transFileName Name of the transcription file
	 * @param tableOfLabels TableOfLabels used as reference
	 * to obtain the index of the physical HMMs
	 * @return the Transcription constructed, or null if the file has no
	 * labels or was not found
	 */
	public static Transcription readTranscriptionFromFileGivenTableOfLabels
		(String transFileName, TableOfLabels tableOfLabels)
	{
		Scanner scTranscription = null;
		ArrayList<String> labels = null;
		int [] indices = null;
		try {
			File fTranscription = new File(transFileName);
			scTranscription = new Scanner(fTranscription);
			labels = new ArrayList<String>();
			
			while(scTranscription.hasNextLine())
			{
				// Each line holds one label; surrounding whitespace is ignored.
				String label = scTranscription.nextLine().trim();
				if(label.equals(""))
				{
					//empty lines are skipped
				}
				else if(tableOfLabels.getEntry(label) == -1)
				{
					End.throwError("Transcription.readTranscriptionFromFileGivenTableOfLabels: Label " +
							label + " not found at TableOfLabels");
				}
				else
				{
					// Only labels already found in the table are kept, so the lookups below never
					// store -1.
					labels.add(label);
				}
			}
			scTranscription.close();
			
			int numberOfTranscriptionLabels = labels.size();
			// A file containing only empty lines yields null instead of an empty transcription.
			if(numberOfTranscriptionLabels < 1)
			{
				return null;
			}
			
			indices = new int[numberOfTranscriptionLabels];
			for (int i = 0; i < numberOfTranscriptionLabels; i++) {
				indices[i] = tableOfLabels.getEntry(labels.get(i));
			}
			
		} catch (FileNotFoundException e) {
			Print.error("Transcription.readTranscriptionFromFileGivenSetOfSharedContinuousHMMs: " +
					"Transcription file " + transFileName + " was not found");
			// A missing file is reported and returns null; it does not stop the run.
			return null;
		}
		
		return new Transcription(transFileName, labels, indices);
	}
	
	/**
	 * Get the m_strFileName
	 * @return The m_strFileName
	 */
	public String getFileName() {
		return m_strFileName;
	}
	
	/**
	 * Get the m_strLabels
	 * @return The m_strLabels
	 */
	public ArrayList<String> getLabels() {
		return m_strLabels;
	}
	
	/**
	 * Get the m_nIndicesOfPhysicalHMMs
	 * @return The m_nIndicesOfPhysicalHMMs
	 */
	public int[] getIndicesOfPhysicalHMMs() {
		return m_nIndicesOfPhysicalHMMs;
	}
	
	/**
	 * Counts the number of labels in this transcription
	 * @return The number of labels
	 */
	public int getNumberOfLabels()
	{
		// The index array takes precedence over the label list. The result is -1 only when the
		// constructor was given null for both.
		if(m_nIndicesOfPhysicalHMMs != null)
		{
			return m_nIndicesOfPhysicalHMMs.length;
		}
		else if(m_strLabels != null)
		{
			return m_strLabels.size();
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Get the label at a given position
	 * @param position The position which the label is extracted
	 * @return The label at the position
	 */
	public String getLabelAtIndex(int position)
	{
		return m_strLabels.get(position);
	}
	
	/**
	 * Get the index of the corresponding physical HMM of the
	 * label at a given position
	 * @param position The position which the index is being
	 * extracted
	 * @return The index of the physical HMM at the position
	 */
	public int getIndexOfPhysicalHMMOfLabelAtIndex(int position)
	{
		return m_nIndicesOfPhysicalHMMs[position];
				
	}
}
