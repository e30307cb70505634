/*
 * Syntax error whose message gets a fixed prefix; the wrapping form copies only the cause's
 * message, not the cause.
 */
package cymeria.mmf.exceptions;

public class SintaxErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public SintaxErrorException(Exception e) {
        super("Erro Sintático: " + e.getMessage());
    }

    public SintaxErrorException(String msg) {
        super("Erro Sintático: " + msg);
    }
}
