/*
 * A token that records a parse error: its type, whether it is localized, the offending text, and
 * the original expression, which is stored as the raw format. getToken wraps it in an inner
 * RenderToken that delegates to these fields and uses the rapid selector format as both its text
 * and its original expression.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorToken extends GenericToken
{

	protected boolean isLocalized = false;
	protected String errorType = null;
	protected String badToken = null;

	@Override
	public com.bralatix.sdk.token.Token getToken (ItemRenderer rend)
	{
		return new RenderToken(rend);
	}

	public class RenderToken extends GenericToken.RenderToken implements
			com.bralatix.sdk.token.ErrorToken
	{

		public RenderToken (ItemRenderer rend)
		{
			super(rend);
		}

		@Override
		public String getName ()
		{
			return "error";
		}

		@Override
		public String getText ()
		{
			return getRapidSelectorFormat();
		}

		@Override
		public boolean isLocalized ()
		{
			return ErrorToken.this.isLocalized();
		}

		@Override
		public String getErrorType ()
		{
			return ErrorToken.this.getErrorType();
		}

		public String getBadToken ()
		{
			return ErrorToken.this.getBadToken();
		}

		@Override
		public String getOriginalExpression ()
		{
			return getRapidSelectorFormat();
		}
	}

	public boolean isLocalized ()
	{
		return isLocalized;
	}

	public void setLocalized(boolean isLocalized){
		this.isLocalized = isLocalized;
	}

	public String getErrorType ()
	{
		return errorType;
	}

	public void setErrorType (String type)
	{
		this.errorType = type;
	}

	public String getBadToken ()
	{
		return badToken;
	}

	public void setBadToken (String token)
	{
		// Keeps the previous value when given null or text equal to the raw format, so badToken is
		// set only when it differs from the whole expression. For example, raw "[[x" with token
		// "[[x" leaves badToken unchanged.
		if (token != null && !token.equals(getRawFormat()))
		{
			this.badToken = token;
		}
	}

	public String getOriginalExpression ()
	{
		return getRawFormat();
	}
	
	/**
	 * Shares storage with the raw format, so getOriginalExpression and any later setBadToken
	 * comparison both see this value.
	 */
	public void setOriginalExpression(String raw)
	{
		this.setRawFormat(raw);
	}

	@Override
	public TokenRenderer getRenderer (TokenRendererSet set)
	{
		return set.getErrorRenderer();
	}
}
