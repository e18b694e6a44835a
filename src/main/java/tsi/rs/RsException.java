/*
 * Unchecked base for expression errors that carries the offending token and the full original
 * expression. When isLocaleResource is true, getLocaleResource returns the message as the locale
 * resource; otherwise it returns null.
 */
package tsi.rs;

public abstract class RsException extends RuntimeException
{
    private static final long serialVersionUID = -319780742820239651L;
    private boolean isLocaleResource;
	private String token;
	private String original;
	
	public RsException(String msg,boolean isLocaleResource,String token,String original) 
	{ 
		super(msg); 
		this.isLocaleResource = isLocaleResource;
		this.token = token;
		this.original = original;
	}
	public boolean isLocaleResource() { return isLocaleResource; }
	public String getLocaleResource() { return isLocaleResource ? getMessage() : null; }
	public String getBadToken() { return token; }
	public String getOriginalExpression() { return original; }

}
