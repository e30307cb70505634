package ufpa.asr.util;

/**
 * A labelled segmentation of one utterance: one label per segment, in order.
 */
public class DataLocator {

	private String[] m_labels;

	public DataLocator(String[] labels) {
		m_labels = labels;
	}

	public int getNumberOfSegments() {
		return m_labels.length;
	}

	public String getLabelFromGivenSegment(int segment) {
		return m_labels[segment];
	}

	@Override
	public String toString() {
		return String.join(" ", m_labels);
	}
}
