package tsi.sdk.sdl;

import java.util.ArrayList;

/**
 * A type of token that is an attribute.
 */
public class TokenAttribute
{
	/**
	 * Builds an attribute whose value is a single fixed text token.
	 */
	public static final TokenAttribute newFixed(String name, String value, Tokenizer.FilePosition position)
	{
		TokenAttribute ret = new TokenAttribute();
		ret.name = name;
		ret.valueBlocks = new ArrayList<Token>();
		// The value token is always created in text mode.
		ret.valueBlocks.add(Token.newFixed(value, true, position));

		return ret;
	}
	
	public String name = null;
	public ArrayList<Token> valueBlocks = null;

	/**
	 * Useful for debugging.
	 */
	@Override
	public String toString()
	{
		return this.name + "=" + this.valueBlocks;
	}

	/**
	 * Returns the value of the first block, or null when there are no blocks.
	 */
	public String getSimpleValue()
	{
		String ret = null;

		// Both a null list and an empty list give null.
		if (this.valueBlocks != null && this.valueBlocks.size() > 0)
		{
			Token value = this.valueBlocks.get(0);
			// Later blocks are ignored, so a value made of several tokens returns only its first
			// part.
			ret = value.value;
		}

		return ret;
	}
}
