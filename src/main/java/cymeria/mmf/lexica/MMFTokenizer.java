/*
 * Reads a whole file into one string, trimming every line, and hands out tokens one at a time from
 * a character cursor. getToken skips whitespace and branches on the first character: a quoted
 * string, a ~ macro letter, a <tag>, or a signed number. Macros and numbers end at whitespace or
 * '<', and a '<' is pushed back so the next call starts a tag there. getChar moves the cursor and
 * keeps the line and per-line token counters, and mark/reset let a caller rewind to a saved point.
 */
package cymeria.mmf.lexica;

import cymeria.mmf.exceptions.EndOfMMF;
import cymeria.mmf.exceptions.LexicalErrorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class MMFTokenizer {

    /**
     * Length of str; ready() compares the cursor against it.
     */
    private int nChar;
    /**
     * Index into str of the next character getChar will return.
     */
    private int nextChar;
    private String str;
    /**
     * These all start at zero, so calling reset() before any mark() rewinds to the start with the
     * line counter at 0.
     */
    private int mark, markLine, markToken;
    /**
     * currLine starts at 1 and rises on each newline read; currToken counts tokens returned since
     * the last newline.
     */
    private int currLine, currToken;
    private Token last;

    /**
     * A missing file is reported as EndOfMMF rather than FileNotFoundException.
     */
    public MMFTokenizer(String mmfFile) throws EndOfMMF {
        try {
            Scanner sc = new Scanner(new File(mmfFile));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while (sc.hasNextLine()) {
                // Lines are trimmed and rejoined with '\n', so indentation never reaches the lexer
                // but line counting still works.
                line = sc.nextLine().trim();
                sb.append(line + "\n");
            }
            sc.close();
            // The final trim drops leading and trailing blank lines; an empty file leaves str
            // empty, and getToken then returns null at once.
            str = sb.toString().trim();
            nextChar = 0;
            nChar = str.length();
            currLine = 1;
        } catch (FileNotFoundException e) {
            throw new EndOfMMF("It was not possible to open MMF file " + mmfFile);
        }
    }

    public Token getToken() throws LexicalErrorException, EndOfMMF {
        char c = '\0';

		// Ignores whitespaces
        while (ready() && ((Character.isWhitespace(c = getChar())) || c == '\n')) ;

        // c is still '\0' or whitespace only if input ran out before any token started, which is
        // reported by returning null.
        if (c != '\0' && !Character.isWhitespace(c)) {
            String str;
            switch (c) {
	        // String
                case '"':
                    {
                    str = new String();
                    // There is no escape handling: the string runs to the next quote, and an
                    // unclosed string makes getChar throw EndOfMMF.
                    while ((c = getChar()) != '"') // Fim da string
                        str += c;
                    if (c == '"')
                        return (newToken(Token.Type.STRING, str));
                    throw new LexicalErrorException("Expected \" to close string");
                }

		// Macro; anything else falls through to tag parsing
                case '~':
                    {
                    char next = getChar();
                    if (Character.isLetter(next)) // Macro ~alpha(ou <)
					// Macro lowercase
                    {
                        // A macro is exactly one letter followed by whitespace or '<', e.g. "~H
                        // <BEGINHMM>" gives MACRO 'h'.
                        if (Character.isWhitespace(c = getChar()) || c == '<') {
                            if (c == '<')
                                this.returnOneChar();
                            return (newToken(Token.Type.MACRO, new Character(Character.toLowerCase(next))));
                        }
                    }
                }

                case '<': // Tag <ALPHA>
                    str = new String();
                    // Only letters, digits and '_' may appear before '>'; e.g. "<NumStates>"
                    // yields TAG "NUMSTATES", and "<>" yields an empty tag.
                    while ((c = getChar()) != '>') // Fim da Tag
                    {
                        if (Character.isLetterOrDigit(c) || c == '_')
                            str += c;
                        else
                            break;
                    }
                    if (c != '>')
                        throw new LexicalErrorException("Expected > to close tag");
                    return (newToken(Token.Type.TAG, str.toUpperCase()));

                default:
                    // A number must be followed by whitespace or '<'; a number at the very end of
                    // the input makes getChar throw EndOfMMF.
                    if (Character.isDigit(c) || c == '+' || c == '-') { // Int or Float
                        str = new String(); // Get integral part.
                        do {
                            str += c;
                            c = getChar();
                        } while (Character.isDigit(c));
                        // E.g. "-12 " gives INT -12; any other ending character moves on to the
                        // fraction and exponent checks.
                        if (Character.isWhitespace(c) || c == '<') { // Is int
                            if (c == '<')
                                this.returnOneChar();
                            return (newToken(Token.Type.INT, new Integer(str)));
                        }
                        // Not int
                        // There's a fracionary part
                        if (c == '.')
                            do { // Concatenates the decimal part
                            // Falta testar a parte fracionária do float, não
							// estou conseguindo pensar uma forma sem criar
							// mais código para tal
                                str += c;
                                c = getChar();
                            } while (Character.isDigit(c));
                        // Exponent?
                        if (c == 'e' || c == 'E') {
                            // Digits are optional after the exponent mark here; the Float
                            // constructor is what finally parses the collected text.
                            str += c;
                            c = getChar();
                            if (Character.isDigit(c) || c == '+' || c == '-')
                                // Get positive or negative exponent
                                do {
                                    str += c;
                                    c = getChar();
                                } while (Character.isDigit(c));
                        }
                        // Exponent has been parsed
                        if (Character.isWhitespace(c) || c == '<') { // Is float
                            if (c == '<')
                                this.returnOneChar();
                            // E.g. "1.5e-3 " collects "1.5e-3" and gives FLOAT 0.0015.
                            return (newToken(Token.Type.FLOAT, new Float(str)));
                        }
                    }
                    // Reached when the first character starts no token, or when a number ends in
                    // another character, as in "12x".
                    throw new LexicalErrorException("Token inválido");
            }
        }
        return null;
    }

    private Token newToken(Token.Type type, Object info) {
        // The whitespace skip reads a line's '\n' before that line's first token, so the first
        // token on each line is numbered 1.
        currToken++;
        last = new Token(type, info);
        return last;
    }

    /**
     * Uses the same cursor and counters as getToken, so direct calls shift where the next token
     * starts.
     */
    public char getChar() throws EndOfMMF {
        if (ready()) {
            char c = str.charAt(nextChar++);
            if (c == '\n') {
                currLine++;
                currToken = 0;
            }
            return c;
        }
        throw new EndOfMMF();
    }

    /**
     * Steps back without touching the counters; callers only push back '<', never '\n', so
     * currLine and currToken stay consistent.
     */
    private void returnOneChar() {
        nextChar--;
    }

    public boolean ready() {
        return str != null && nextChar < nChar;
    }

    /**
     * mark and reset save and restore the read position with the line and token counters, but
     * not the last token.
     */
    public void mark() {
        mark = nextChar;
        markLine = currLine;
        markToken = currToken;
    }

    public void reset() {
        nextChar = mark;
        currLine = markLine;
        currToken = markToken;
    }

    public int currentLine() {
        return currLine;
    }

    /**
     * Number of tokens returned since the last newline was read.
     */
    public int currentToken() {
        return currToken;
    }

    /**
     * The last token handed out by getToken, or null before the first one.
     */
    public Token getCurrentToken() {
        return last;
    }
}
