/*
 * Lexical error whose message gets a fixed prefix; the wrapping form copies only the cause's
 * message, not the cause.
 */
package cymeria.mmf.exceptions;

public class LexicalErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public LexicalErrorException(Exception e) {
        super("Erro Léxico: " + e.getMessage());
    }

    public LexicalErrorException(String msg) {
        super("Erro Léxico: " + msg);
    }
}
