package com.bralatix.settings.special;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaDimensions extends Setting
{
	public SettingEditor getEditor(SettingContainer container)
	{
		Editor ret = new Editor();
		ret.init(this);
		return ret;
	}

	public static class Editor extends AbstractSettingEditor
	{
		/**
		 * A method that an editor implementation must provide to handle form input.
		 * 
		 * @param form
		 *            the contents of the submitted form as a GetProperty
		 * @param store
		 *            the destination for the result of processing
		 * @return true if processing succeeded and cleanly, false to reject the form submission.
		 */
		public boolean process(GetProperty form, GetPutProperty store)
		{
			String dimensions = SimpleProperties.loadString(form, null, null);
			// A value that matches neither pattern, or holds a number too large for an int, is
			// rejected.
			if (dimensions != null && dimensions.length() > 0 && !DIMENSIONS.matcher(dimensions).matches()
					&& !DIMENSIONS_WITH_BORDER.matcher(dimensions).matches()) return false;
			try
			{
				parseDimensions(dimensions);
			}
			catch (NumberFormatException e)
			{
				return false;
			}
			SimpleProperties.saveString(store, null, dimensions);
			return true;
		}

		public boolean modifyScope(Scope scope, GetProperty store)
		{
			if (!super.modifyScope(scope, store)) return false;
			String dimensions = SimpleProperties.loadString(store, null, null);
			SimpleProperties.saveString(scope, "setting.value", dimensions);
			parseDimensions(dimensions);
			if (dimensions != null)
			{
				// A negative value means the string did not parse, so that variable is left out of
				// the scope.
				if (width >= 0) SimpleProperties.saveInt(scope, "width", width);
				if (height >= 0) SimpleProperties.saveInt(scope, "height", height);
				if (border > -1) SimpleProperties.saveInt(scope, "border", border);
			}
			return true;
		}

		protected int width = -1;
		protected int height = -1;
		protected int border = -1;

		/**
		 * Leading zeros are consumed outside the groups and each group starts with 1-9, so zero
		 * dimensions never match. For example "0640X480" gives width 640 and height 480; the (?i)
		 * flag allows an upper-case X.
		 */
		public static final Pattern DIMENSIONS = Pattern.compile("(?i)^0*([1-9][0-9]*)x0*([1-9][0-9]*)$");
		public static final Pattern DIMENSIONS_WITH_BORDER = Pattern
				.compile("(?i)^0*([1-9][0-9]*)x0*([1-9][0-9]*)x0*([1-9][0-9]*)$");

		/**
		 * A null or non-matching string leaves width, height and border unchanged. The fields
		 * start at -1, which means "not set". Digit runs too long for an int make parseInt throw
		 * NumberFormatException.
		 */
		protected void parseDimensions(String dimensions)
		{
			if (dimensions == null) return;
			Matcher noBorder = DIMENSIONS.matcher(dimensions);
			if (noBorder.matches())
			{
				width = Integer.parseInt(noBorder.group(1));
				height = Integer.parseInt(noBorder.group(2));
			}
			else
			{
				Matcher withBorder = DIMENSIONS_WITH_BORDER.matcher(dimensions);
				if (withBorder.matches())
				{
					width = Integer.parseInt(withBorder.group(1));
					height = Integer.parseInt(withBorder.group(2));
					border = Integer.parseInt(withBorder.group(3));
				}
			}
		}
	}

}
