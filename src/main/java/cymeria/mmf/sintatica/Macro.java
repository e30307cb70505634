package cymeria.mmf.sintatica;

/**
 * Base for named macros; the type char uses the same letters findMacro uses.
 */
public abstract class Macro {
	
	public char type;
	public String name;
	
	public Macro(char type, String name) {
		this.type = type;
		// Copies the name; subclass constructors that set name directly leave type 0.
		this.name = new String(name);
	}
	
	public Macro(){
		type = 0;
		name = null;
	}
	
	public char getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * The macro's body as written in an HTK MMF, without the macro header.
	 */
	public abstract String toStringAsInHTK();

}
