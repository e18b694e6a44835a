/*
 * Wraps a plain string as a journal token that serves as its own SDK text token, has no
 * properties, and uses the raw string as its rapid selector format.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A text sequence.
 */
@XmlType() @XmlAccessorType(XmlAccessType.FIELD)
public	class	Text
extends	Token
implements TextToken
{
	/**
	 * Text content
	 */
	protected String	text;

	/**
	 * Default constructor
	 */
	public	Text ()
	{
	}

	/**
	 * Set and manage the text
	 * @param text	The text to set
	 */
	public	Text (
		String	text
		)
	{
		this.text = text;
	}

	/**
	 * Returns itself for any renderer passed, since this class already implements the SDK text
	 * token.
	 */
	@Override
	public	com.bralatix.sdk.token.Token	getToken (
		ItemRenderer	rend
		)
	{
		return this;
	}

	public	String	getName ()
	{
		return "text";
	}

	public	String	getText ()
	{
		return text;
	}

	public	void	setText (
		String	text
		)
	{
		this.text = text;
	}

	@Override
	public	String	getRapidSelectorFormat ()
	{
		return getText();
	}

	@Override
	public String getProperty (String name)
	{
		return null;
	}

	@Override
	public String[] getPropertyNames ()
	{
		// Empty, matching getProperty, which returns null for every name.
		return new String [0];
	}

	@Override
	public	TokenRenderer	getRenderer (
		TokenRendererSet	set
		)
	{
		return set.text;
	}

	@Override
	public	String	toString ()
	{
		// Wraps the string in double quotes, so a null text prints as "null".
		return '"' + text + '"';
	}
}

// end of file
