/*
 * Unchecked error for malformed templates; main prints it and reports that file as failed.
 */
package tsi.gen;

class VBHtmlCompilerException extends RuntimeException
{
	public VBHtmlCompilerException( String msg )
	{
		super( msg );
	}
}
