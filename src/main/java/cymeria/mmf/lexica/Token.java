/*
 * Tagged value from MMFTokenizer: a Type plus a payload whose class follows the type as the
 * tokenizer builds it (Character for MACRO, String for TAG and STRING, Integer for INT, Float for
 * FLOAT). Typed getters check the type and throw TypeException on a mismatch before casting, while
 * the is* tests and getInfo never throw.
 */
package cymeria.mmf.lexica;

import cymeria.mmf.exceptions.TypeException;

public class Token {

    public enum Type {

        MACRO, TAG, STRING, INT, FLOAT
    };
    private Type type;
    private Object info;

    /**
     * Nothing checks that info matches type; the getters' casts rely on callers pairing them as
     * newToken does.
     */
    public Token(Type type, Object info) {
        this.type = type;
        this.info = info;
    }

    public Type getType() {
        return type;
    }

    public char getMacro() throws TypeException {
        if (type != Type.MACRO)
            throw new TypeException("MACRO");
        // The type check runs first, so a ClassCastException can arise only from a wrongly paired
        // payload.
        return ((Character) info).charValue();
    }

    public String getTag() throws TypeException {
        if (type != Type.TAG)
            throw new TypeException("TAG");
        return (String) info;
    }

    public String getString() throws TypeException {
        if (type != Type.STRING)
            throw new TypeException("STRING");
        return (String) info;
    }

    public int getInt() throws TypeException {
        if (type != Type.INT)
            throw new TypeException("INT");
        return ((Integer) info).intValue();
    }

    public float getFloat() throws TypeException {
        if (type != Type.FLOAT)
            throw new TypeException("FLOAT");
        return ((Float) info).floatValue();
    }

    public Object getInfo() {
        return info;
    }

    public boolean isMacro() {
        return (type == Token.Type.MACRO);
    }

    public boolean isTag() {
        return (type == Token.Type.TAG);
    }

    public boolean isString() {
        return (type == Token.Type.STRING);
    }

    public boolean isInt() {
        return (type == Token.Type.INT);
    }

    public boolean isFloat() {
        return (type == Token.Type.FLOAT);
    }

    @Override
    public String toString() {
        // Prints the type name and then the payload, e.g. a TAG holding "NUMSTATES" prints "TAG
        // NUMSTATES".
        switch (type) {
            case MACRO:
                return "MACRO " + info;
            case TAG:
                return "TAG " + info;
            case STRING:
                return "STRING " + info;
            case INT:
                return "INT " + info;
            case FLOAT:
                return "FLOAT " + info;
            default:
                return null;
        }
    }
}
