package ufpa.asr.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps labels to indices; several labels may share one index. The first label given for an index
 * is its name.
 */
public class TableOfLabels implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<String, Integer> m_entries = new HashMap<String, Integer>();
	private ArrayList<String> m_firstLabels = new ArrayList<String>();

	/** Adds a label for the index; a label already in the table keeps its index. */
	public void addLabel(String label, int index) {
		if (m_entries.containsKey(label))
			return;
		m_entries.put(label, index);
		while (m_firstLabels.size() <= index)
			m_firstLabels.add(null);
		if (m_firstLabels.get(index) == null)
			m_firstLabels.set(index, label);
	}

	/** The index of the label, or -1 when it is unknown. */
	public int getEntry(String label) {
		Integer index = m_entries.get(label);
		return (index == null) ? -1 : index;
	}

	/** The first label given for the index, or null when it has none. */
	public String getFirstLabel(int index) {
		return (index < m_firstLabels.size()) ? m_firstLabels.get(index) : null;
	}

	public int getTotalNumberOfLabels() {
		return m_entries.size();
	}
}
