package ufpa.asr.util;

/**
 * Messages to the user: dialog and putString on stdout, warning and error on stderr.
 */
public class Print {

	public static void dialog(String message) {
		System.out.println(message);
	}

	public static void putString(String text) {
		System.out.print(text);
		System.out.flush();
	}

	public static void warning(String message) {
		System.err.println("WARNING: " + message);
	}

	public static void error(String message) {
		System.err.println("ERROR: " + message);
	}
}
