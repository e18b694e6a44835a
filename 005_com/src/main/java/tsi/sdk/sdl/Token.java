/*
 * Token represents one unit of parsed SDL. It is either fixed text (name "fixed", the text in
 * value, FIXED_TEXT set) or a tag with a name, optional attributes and style flags. The flags live
 * in a private EnumSet that callers change only through addOption and read through hasOption and
 * the is* helpers. The file name and line number give the token's source position. The c, s and e
 * fields mark a character range that printRange shows.
 */
package tsi.sdk.sdl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A single token from SDL.
 */
public class Token
{
	public static final String FIXED_NAME = "fixed";
	/**
	 * Starts empty; adding the same option twice has no effect because it is a set.
	 */
	private final Set<TokenOption> options = EnumSet.noneOf(TokenOption.class);
	
	/**
	 * Stays null until the first addAttribute call, so readers must handle null, and toString then
	 * prints "null".
	 */
	public ArrayList<TokenAttribute> attributes = null;
	public String name = null;
	public String value = null;
	public String fname = null;
	/**
	 * -1 means no position has been recorded yet.
	 */
	public int lineNumber = -1;
	public char[] c = null;
	/**
	 * s and e index into c; an e of -1 makes printRange point at s instead of printing a range.
	 */
	public int s = -1;
	public int e = -1;

	public Tokenizer.FilePosition getFilePosition()
	{
		Tokenizer.FilePosition ret = new Tokenizer.FilePosition();
		ret.fileName = this.fname;
		ret.lineNumber = this.lineNumber;

		return ret;
	}

	/**
	 * Describes the token for logs and debugging. Fixed text shows just its value.
	 */
	@Override
	public String toString()
	{
		StringBuilder ret = new StringBuilder(75);
		ret.append(fname).append(':').append(':').append(lineNumber).append(": ");

		if (this.isFixedText())
		{
			ret.append('{').append(value).append('}');
		}
		else
		{
			ret.append(this.name).append(' ');
			if (this.isFixedText())
				ret.append("(fixed)");

			if (this.isCommented())
				ret.append("(comment)");
			
			if (this.isCloseTag())
				ret.append("(close)");

			if (this.isUnderscoreStyleTag())
				ret.append("(underscores)");

			if (this.isEmptyStyleTag())
				ret.append("(trailing/)");

			if (this.isStrictStyleTag())
				ret.append("(dollar)");

			ret.append(' ').append(this.attributes);
		}

		return ret.toString();
	}

	public void setText(char[] chars, int start, int end)
	{
		this.c = chars;
		this.s = start;
		this.e = end;
	}

	/**
	 * Converts the sequence to a String and delegates.
	 */
	public static final Token newFixed(CharSequence fixed, boolean isTextMode, Tokenizer.FilePosition position)
	{
		return newFixed(fixed.toString(), isTextMode, position);
	}

	public static final Token newFixed(String fixed, boolean isTextMode, Tokenizer.FilePosition position)
	{
		Token ret = new Token();
		ret.name = FIXED_NAME;
		ret.value = fixed;
		ret.addOption(TokenOption.FIXED_TEXT);
		if (isTextMode)
			ret.addOption(TokenOption.TEXT_MODE);

		position.record(ret);

		/*
		 * Move the line number back by the number of
		 * newlines within the fixed text.
		 */
		ret.lineNumber -= StringUtils.countMatches(fixed, '\n');

		return ret;
	}

	public void addAttribute(TokenAttribute attr)
	{
		// Created lazily, so tokens without attributes keep a null list.
		if (attributes == null)
			attributes = new ArrayList<TokenAttribute>();

		attributes.add(attr);
	}
	
	public void addOption(TokenOption option)
	{
		options.add(option);
	}
	
	/**
	 * Returns true at the first option found; with no arguments it returns false.
	 */
	public boolean hasAnyOption(TokenOption...options)
	{
		for (TokenOption option: options)
			if (hasOption(option))
				return true;
		return false;
	}
	
	public boolean hasOption(TokenOption option)
	{
		return options.contains(option);
	}

	public boolean isTextMode()
	{
		return hasOption(TokenOption.TEXT_MODE);
	}
	
	public boolean isFixedText()
	{
		return hasOption(TokenOption.FIXED_TEXT);
	}

	/**
	 * A null value also counts as empty.
	 */
	public boolean isFixedEmptyText()
	{
		if (this.isFixedText() && StringUtils.isEmpty(this.value))
			return true;
		return false;
	}

	/**
	 * Unlike the empty check, this also accepts whitespace-only text such as " \n".
	 */
	public boolean isFixedBlankText()
	{
		if (this.isFixedText() && StringUtils.isBlank(this.value))
			return true;
		return false;
	}

	public boolean isCommented()
	{
		return hasOption(TokenOption.COMMENT);
	}
	
	public boolean isCloseTag()
	{
		return hasOption(TokenOption.CLOSE_TAG);
	}

	public boolean isUnderscoreStyleTag()
	{
		return hasOption(TokenOption.UNDERSCORE_STYLE_TAG);
	}

	public boolean isEmptyStyleTag()
	{
		return hasOption(TokenOption.EMPTY_TAG_STYLE);
	}

	public boolean isStrictStyleTag()
	{
		return hasOption(TokenOption.STRICT_STYLE_TAG);
	}

	public void printRange(Appendable out) throws IOException
	{
		if (e != -1)
			TokenizerUtil.printRange(out, c, s, e);
		else
			TokenizerUtil.printPointer(out, c, s);
	}
}
