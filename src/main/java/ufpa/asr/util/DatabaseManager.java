package ufpa.asr.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads several list files (one path a line) side by side, one line of each at a time. Reading
 * stops at the end of the shortest list.
 */
public class DatabaseManager {

	private BufferedReader[] m_readers;
	private boolean m_oskipBlankLines;
	private String[] m_lastElements;

	/**
	 * @param listFiles the list files, read in parallel
	 * @param oskipBlankLines if true, blank lines are not taken as elements
	 */
	public DatabaseManager(String[] listFiles, boolean oskipBlankLines) {
		m_oskipBlankLines = oskipBlankLines;
		m_readers = new BufferedReader[listFiles.length];
		for (int i = 0; i < listFiles.length; i++)
			m_readers[i] = openList(listFiles[i]);
	}

	private static BufferedReader openList(String listFile) {
		try {
			return new BufferedReader(new FileReader(listFile));
		} catch (IOException e) {
			End.throwError("List file " + listFile + " was not found.");
			return null;
		}
	}

	/** Reads the next element of every list; when one list has ended there is no more data. */
	public void readNextElements() {
		String[] elements = new String[m_readers.length];
		try {
			for (int i = 0; i < m_readers.length; i++) {
				String line;
				do {
					line = m_readers[i].readLine();
				} while (line != null && m_oskipBlankLines && line.trim().equals(""));
				if (line == null) {
					m_lastElements = null;
					return;
				}
				elements[i] = line.trim();
			}
		} catch (IOException e) {
			End.throwError("Error while reading list files: " + e.getMessage());
		}
		m_lastElements = elements;
	}

	public boolean isThereDataToRead() {
		return m_lastElements != null;
	}

	/** One entry per list, or null when there is none. */
	public String[] getLastElements() {
		return m_lastElements;
	}

	public void finalizeDataReading() {
		try {
			for (int i = 0; i < m_readers.length; i++)
				m_readers[i].close();
		} catch (IOException e) {
			Print.warning("Error while closing list files: " + e.getMessage());
		}
	}

	/** The number of non-blank lines in the list. */
	public static int getNumberOfElementsInList(String listFile) {
		BufferedReader reader = openList(listFile);
		int count = 0;
		try {
			for (String line; (line = reader.readLine()) != null;) {
				if (!line.trim().equals(""))
					count++;
			}
			reader.close();
		} catch (IOException e) {
			End.throwError("Error while reading list file " + listFile + ": " + e.getMessage());
		}
		return count;
	}
}
