/*
 * Thrown by Token's typed getters when the token holds another type.
 */
package cymeria.mmf.exceptions;

public class TypeException extends Exception {
    private static final long serialVersionUID = 1L;

    public TypeException(String type) {
        super("Não é do tipo " + type);
    }
}
