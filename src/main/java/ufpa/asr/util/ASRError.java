package ufpa.asr.util;

/**
 * A recoverable error that carries a number along with its message.
 */
public class ASRError extends Exception {

	private static final long serialVersionUID = 1L;

	public final int m_nerrorNumber;

	public ASRError(String message, int number) {
		super(message);
		m_nerrorNumber = number;
	}
}
