package tsi.sdk.sdl;

import com.bralatix.sdk.sdl.SDLException;

import java.io.IOException;

/**
 * This exception should be thrown when there is an error in Token's text itself.
 * It carries the text range and file position of the problem.
 */
public final class TokenSyntaxException extends SDLException
{
	private static final long serialVersionUID = -4376630203647455821L;

	private char[] chars;
	private int start;
	private int end;
	private Tokenizer.FilePosition position;

	/**
	 * The char array is stored by reference, so it should not change before the details are
	 * printed.
	 */
	public TokenSyntaxException(String message, char[] chars, int start, int end, Tokenizer.FilePosition position)
	{
		super(message);

		this.chars = chars;
		this.start = start;
		this.end = end;
		this.position = position;
	}
	
	@Override
	protected final void printTokenDetails(Appendable out) throws IOException
	{
		// The range is printed before the file position, which is added only when one was given.
		TokenizerUtil.printRange(out, this.chars, this.start, this.end);
		if (this.position != null)
		{
			out.append(position.toString());
			out.append(":");
		}
	}
}
