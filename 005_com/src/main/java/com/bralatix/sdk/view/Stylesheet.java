/*
 * Names a stylesheet whose URL comes from its configured name, and wraps it as a selectable
 * option.
 */
package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;

import java.io.PrintWriter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@Beta
public final class Stylesheet extends ConfiguredElement
{
	@Override
	public final boolean validateConfiguration( Configuration config, PrintWriter errorStream )
	{
		return false;
	}

	public final String getUrl( String rootUrlPath )
	{
		// Adds a slash only if missing: "/styles" or "/styles/" with name "dark" both give
		// "/styles/dark.css".
		rootUrlPath = StringUtils.appendIfMissing( rootUrlPath, "/" );
		return rootUrlPath + getName() + ".css";
	}
	
	public final IncludeManager.StylesheetOption asOption( String selectedName )
	{
		return new IncludeManager.StylesheetOption() {

			@Override
			public final boolean isPreferred()
			{
				// Objects.equals means a null selectedName only matches a null name.
				if ( Objects.equals( Stylesheet.this.getName(), selectedName ) )
				{
					return true;
				}
				return false;
			}

			@Override
			public final String getTitle()
			{
				return Stylesheet.this.getDisplayName();
			}

		};
	}
}
