/*
 * Checked signal that the tokenizer reached the end of its input or couldn't open its file.
 */
package cymeria.mmf.exceptions;

public class EndOfMMF extends Exception {
    private static final long serialVersionUID = 1L;

    public EndOfMMF(String msg) {
        super(msg);
    }

    public EndOfMMF() {
        super("End Of File");
    }
}
