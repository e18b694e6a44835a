package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.IncludeManager;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag to output the stylesheets of the current skin.
 * <p>
 * Stylesheets can be referenced in either external or inline form; the <b>inline</b> 
 * attribute forces inline output (see below).
 * </p>
 * <p>
 * 	The following tag attributes apply to this tag:<br><br>
 * 	<b>mode</b> = <i>{@link IncludeManager.Mode} value; default: see below</i> - 
 * 	defines a preferred output mode for included stylesheets in order to override 
 * 	each file's preferred output mode and otherwise force the tag to use the 
 * 	specified mode, regardless of the scenario in which it's being processed;  if 
 * 	the value isn't recognized, the file's preferred output mode will be used.
 * </p>
 * <p>
 * <b>Note</b>:  this tag has nothing to do with resource compression.
 * </p>
 */
public final class SkinStylesheets extends Tag
{
	/** Tag attribute determining whether stylesheets should be included inline. */
	private static final String ATTR_INLINE = "inline";

	
	/** Initializes this instance. */
	public SkinStylesheets(Configuration config)
	{
		super(config);
	}

	/**
	 * Determines the output method for css resources (external or inline) and has the 
	 * current skin output its stylesheets to the supplied PrintWriter.
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		// scope -> context -> view assembly -> skin:
		final Context context = scope.getContext();
		final Skin skin = context.getViewAssembly().getSkin();

		// A null mode lets each stylesheet use its own preferred output mode.
		skin.writeStylesheetsHtml(out, getPreferredMode(scope));
	}
	
	/**
	 * Returns the preferred output mode specified by the "mode" tag attribute if it 
	 * exists and matches any of the known {@link IncludeManager.Mode} values; otherwise, 
	 * if the "inline" attribute exists and is a true value, returns 
	 * {@code Mode.INLINE}; otherwise null, to use each file's preferred method of output.
	 */
	private final IncludeManager.Mode getPreferredMode(Scope scope)
	{
		//First see if an explicit valid mode was specified
		final IncludeManager.Mode preferredMode = ObjectsUtil.enumFromString(
				IncludeManager.Mode.class, 
				getAttributeValue("mode", scope), 
				null
		);
		// An explicit valid mode wins over the inline attribute, even if inline is true.
		if (preferredMode != null)
		{
			return preferredMode;
		}
		
		//Next, if the inline attribute is true, that effectively means Mode.INLINE
		if (NativeTypeConversion.string2boolean(getAttributeValue(ATTR_INLINE, scope), false))
		{
			return IncludeManager.Mode.INLINE;
		}
		
		//Anything else and we're just going to let each resource determine its preferred output mode
		return null;
	}
}
