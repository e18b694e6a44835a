/*
 * Unchecked error raised by storeBlock and writeClassOpen on malformed template input.
 */
package tsi.gen;

class HtmlAbsCompilerException extends RuntimeException {
    public HtmlAbsCompilerException(String msg) {
        super(msg);
    }
}
