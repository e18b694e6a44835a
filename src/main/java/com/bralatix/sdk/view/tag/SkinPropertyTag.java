package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A general tag to retrieve a named property from the current skin, or output a default 
 * value if the property is not found.
 */
public class SkinPropertyTag extends Tag
{
	public static final String ATTR_NAME = "name";
	public static final String ATTR_DEFAULT = "default";

	/**
	 * Initializes this instance.
	 * @param config this tag's configuration
	 */
	public SkinPropertyTag(Configuration config)
	{
		super(config);
	}
	
	/**
	 * Outputs the skin property whose name is this tag's configuration name, or the value 
	 * of the {@link #ATTR_DEFAULT} attribute if that property isn't found or this instance 
	 * has no configuration name.
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		String name = getConfiguration().getName();
		// The default falls back to an empty string, so the tag prints nothing rather than null
		// when neither is set.
		final String def = getAttributeValue(ATTR_DEFAULT, scope, "");
		final String result;
		// A tag with no configuration name never reads the skin and always prints the default.
		if (name == null)
		{
			result = def;
		}
		else
		{
			// The skin property is looked up under the tag's configuration name, not under an
			// attribute value.
			result = SimpleProperties.loadString(
					scope.getContext().getViewAssembly().getSkin().getConfiguration(), 
					name, 
					def
			);
		}
		out.print(result);
	}
}
