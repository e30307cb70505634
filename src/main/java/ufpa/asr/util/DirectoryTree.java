package ufpa.asr.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The files under a directory, found recursively.
 */
public class DirectoryTree {

	private final String m_root;

	/**
	 * @param root The directory to search.
	 */
	public DirectoryTree(String root) {
		m_root = root;
	}

	/**
	 * The paths of all files under the root and its subdirectories, sorted. None if the root is
	 * not a directory.
	 */
	public String[] getFilesAsStrings() {
		ArrayList<String> files = new ArrayList<String>();
		addFiles(new File(m_root), files);
		Collections.sort(files);
		return files.toArray(new String[0]);
	}

	private static void addFiles(File directory, ArrayList<String> files) {
		File[] entries = directory.listFiles();
		// listFiles returns null for a path that is not a directory or cannot be read
		if (entries == null)
			return;
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].isDirectory())
				addFiles(entries[i], files);
			else if (entries[i].isFile())
				files.add(entries[i].getPath());
		}
	}
}
