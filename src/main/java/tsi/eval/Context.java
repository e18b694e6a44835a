package tsi.eval;

import java.util.Locale;

/**
 * The context a search expression is evaluated in: entries or items.
 */
public class Context {

	public static final int UNKNOWN 	= 0;
	public static final int ENTRY 	= 1;
	public static final int ITEM 		= 2;

	public static final String NAMES[] = { "UNKNOWN",  "e",      "i"};
 
	protected int type = UNKNOWN;
	protected String  name = null;
	
	public Context(int type)  { 
		// type must be 0, 1 or 2, as it indexes NAMES; any other value throws.
		this(type, NAMES[type]);
	}
	
	public Context(int type, String name) { 
		this.type = type;
		this.name = name;
	}
	
	public Context createContext(String text) {
		// toUpperCase never returns null, so the null check cannot fire; a null text throws here
		// instead.
		String s = text.toUpperCase(Locale.ROOT);
		if(s == null) 
			return null;

		// keywords and aliases for ENTRY
		if(s.equals("E") || s.equals("ENTRY") || s.equals("ENTRIES"))
			return new Context(ENTRY, text);
		
		// keywords and aliases for ITEM
		if(s.equals("I") || s.equals("ITEM") || s.equals("ITEMS"))
			return new Context(ITEM, text);

		return null;
	}

	public boolean isContext(String s) { 
		return createContext(s) != null;
	}
	
	@Override
	public String toString() {
		return name;
	}

	public String getName() {
		switch(type) {
		case ENTRY: return "ENTRY";
		// The ITEM name carries a trailing space, padding it to the width of "ENTRY".
		case ITEM:  return "ITEM ";
		}
		return "UNKNOWN";
	}

	public int getType() {
		return type;
	}

	@Override
	public boolean equals(Object other) {
		// Returns false for null or for an object that is not a Context; equality looks at type only and
		// ignores name.
		if(!(other instanceof Context))
			return false;
		Context that = (Context) other;
		return this.type == that.type;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which compares type alone.
		return Integer.valueOf(type);
	}
}
