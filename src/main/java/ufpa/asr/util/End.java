package ufpa.asr.util;

/**
 * Ends a run: throwError reports the message and stops the caller with an unchecked exception
 * carrying it; exit ends the whole process.
 */
public class End {

	public static void throwError() {
		throwError("Fatal error.");
	}

	public static void throwError(String message) {
		Print.error(message);
		throw new RuntimeException(message);
	}

	public static void exit() {
		exit(1);
	}

	public static void exit(int status) {
		System.exit(status);
	}
}
