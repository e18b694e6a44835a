/*
 * Configured stylesheet that turns its name into a .css URL and can present itself as a selectable
 * option for the include manager.
 */
package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;

import java.util.Objects;

import org.apache.commons.lang3.Strings;

@Beta
public final class Stylesheet
	extends ConfiguredElement
{
	public static final String FILE_EXTENSION = ".css";

	private final class AsStylesheetOption
		implements IncludeManager.StylesheetOption
	{
		private final String selectedName;

		private AsStylesheetOption(String selectedName)
		{
			this.selectedName = selectedName;
		}

		@Override
		public final boolean isPreferred()
		{
			// Preferred when this stylesheet's name equals the selected name; Objects.equals also
			// treats two nulls as equal.
			if (Objects.equals(Stylesheet.this.getName(), this.selectedName))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		@Override
		public final String getTitle()
		{
			return Stylesheet.this.getDisplayName();
		}
	}


	public Stylesheet(Configuration config)
	{
		super(config);
	}

	public final String getUrl(String rootUrlPath)
	{
		// Adds a slash only if missing, so "/styles" or "/styles/" with name dark both give
		// "/styles/dark.css".
		rootUrlPath = Strings.CS.appendIfMissing(rootUrlPath, "/");
		return rootUrlPath + getName() + FILE_EXTENSION;
	}

	public final IncludeManager.StylesheetOption asOption(String selectedName)
	{
		return new AsStylesheetOption(selectedName);
	}
}
