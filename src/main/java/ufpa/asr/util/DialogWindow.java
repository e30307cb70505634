package ufpa.asr.util;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window that shows a text to the user.
 */
public class DialogWindow {

	/**
	 * Opens a window showing the text. Closing the window disposes of it without ending the program.
	 */
	public DialogWindow(String text) {
		JTextArea textArea = new JTextArea(text);
		textArea.setEditable(false);
		JFrame frame = new JFrame("Message");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(new JScrollPane(textArea));
		frame.pack();
		frame.setVisible(true);
	}
}
