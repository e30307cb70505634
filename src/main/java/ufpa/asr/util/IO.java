package ufpa.asr.util;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

/**
 * Text formatting of numbers and vectors, and reading and writing of plain data files.
 */
public class IO {

	public static final String m_NEW_LINE = System.getProperty("line.separator");

	/** Exponent form with a '.', whatever the locale, e.g. 1.500000e-01. */
	public static String format(double value) {
		return String.format(Locale.US, "%e", value);
	}

	public static String format(float value) {
		return format((double) value);
	}

	public static void DisplayVector(float[] vector) {
		Print.dialog(getPartOfVectorAsString(vector, vector.length));
	}

	/** The first n values on one line, separated by spaces. */
	public static String getPartOfVectorAsString(float[] vector, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i > 0 ? " " : "").append(vector[i]);
		}
		return sb.toString();
	}

	/** Every number in a text file, in order. */
	public static double[] ReadFiletoDoubleVector(String fileName) {
		ArrayList<Double> values = new ArrayList<Double>();
		try {
			Scanner sc = new Scanner(new File(fileName)).useLocale(Locale.US);
			while (sc.hasNext()) {
				values.add(Double.valueOf(sc.next()));
			}
			sc.close();
		} catch (FileNotFoundException e) {
			End.throwError("File " + fileName + " was not found.");
		}
		double[] vector = new double[values.size()];
		for (int i = 0; i < vector.length; i++)
			vector[i] = values.get(i);
		return vector;
	}

	/** Headerless big-endian 16-bit samples. */
	public static void writeVectorToBinaryFile(String fileName, short[] vector) {
		writeShorts(fileName, vector, false);
	}

	/** Headerless little-endian 16-bit samples. */
	public static void writeVectorToLittleEndianBinaryFile(String fileName, short[] vector) {
		writeShorts(fileName, vector, true);
	}

	private static void writeShorts(String fileName, short[] vector, boolean littleEndian) {
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
			for (int i = 0; i < vector.length; i++) {
				out.writeShort(littleEndian ? Short.reverseBytes(vector[i]) : vector[i]);
			}
			out.close();
		} catch (IOException e) {
			End.throwError("It was not possible to write file " + fileName + ": " + e.getMessage());
		}
	}
}
