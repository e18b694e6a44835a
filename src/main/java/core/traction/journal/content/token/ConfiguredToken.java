/*
 * A named token whose fields are serialized by JAXB field access. getToken wraps it in an inner
 * RenderToken, which reads the outer token's name and renders as plain text, with its rapid
 * selector format as its text.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.TextFormat;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfiguredToken extends GenericToken
{
	/**
	 * Stays null until setName is called; both getName and the render token return this value.
	 */
	protected String name = null;

	@Override
	public com.bralatix.sdk.token.Token getToken (ItemRenderer rend)
	{
		return new RenderToken(rend);
	}

	@Override
	public String getName ()
	{
		return name;
	}

	public void setName(String name){
		this.name = name;
	}

	public class RenderToken extends GenericToken.RenderToken implements
			com.bralatix.sdk.token.ConfiguredToken
	{
		public RenderToken (ItemRenderer rend)
		{
			super(rend);
		}

		/**
		 * Returns false for every instance of this render token.
		 */
		@Override
		public boolean wasAutomaticallyCreated ()
		{
			return false;
		}

		/**
		 * @return The rapid selector format of the token as plain text.
		 */
		@Override
		public String getText ()
		{
			return getRapidSelectorFormat();
		}

		@Override
		public TextFormat getFormat ()
		{
			return TextFormat.TEXT_ONLY;
		}

		@Override
		public String getName ()
		{
			return ConfiguredToken.this.getName();
		}

	}

	@Override
	public TokenRenderer getRenderer (TokenRendererSet set)
	{
		return set.getConfiguredRenderer();
	}

	/**
	 * Returns true for every ConfiguredToken, telling GenericToken to escape this token's rapid
	 * selector output.
	 */
	@Override
	protected boolean escapeRapidSelector ()
	{
		return true;
	}
}
