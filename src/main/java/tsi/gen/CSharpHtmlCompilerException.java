/*
 * Unchecked exception thrown when template input cannot be compiled.
 */
package tsi.gen;

class CSharpHtmlCompilerException extends RuntimeException {
	public CSharpHtmlCompilerException(String msg) {
		super(msg);
	}
}
