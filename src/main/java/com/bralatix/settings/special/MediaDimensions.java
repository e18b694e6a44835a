/*
 * Validates and stores a media size typed as WIDTHxHEIGHT or WIDTHxHEIGHTxBORDER, then exposes its
 * parts to a template scope. Editor.process checks the form value against the two patterns and
 * saves the raw string. modifyScope reloads that string and publishes it as "setting.value". It
 * then calls parseDimensions, which fills the width, height and border fields that modifyScope
 * copies into the scope.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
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

public class MediaDimensions extends Setting {

	public static class Editor extends AbstractSettingEditor {

		/**
		 * Leading zeros are skipped and each number must start with 1-9, so "0640X480" matches
		 * with groups "640" and "480" while "0x480" does not; (?i) lets the separator be x or X.
		 */
		public static final Pattern DIMENSIONS             = Pattern.compile("(?i)^0*([1-9][0-9]*)x0*([1-9][0-9]*)$");
		public static final Pattern DIMENSIONS_WITH_BORDER = Pattern.compile("(?i)^0*([1-9][0-9]*)x0*([1-9][0-9]*)x0*([1-9][0-9]*)$");
		
		/**
		 * These stay -1 until parseDimensions sees a matching value; while a part is -1,
		 * modifyScope leaves it out of the scope.
		 */
		protected int width  = -1;
		protected int height = -1;
		protected int border = -1;
		
		public Editor(final SettingContainer container, final Setting info) {
			super(container, info);
		}

		@Override
		public boolean process(final GetProperty form, final GetPutProperty store) {
			// A form value that matches neither pattern is rejected.
			final String dimensions = SimpleProperties.loadString(form, null, (String)null);
			// Null or empty input skips this check; parseDimensions then sets nothing, and the
			// empty or null value is still saved.
			if (dimensions != null && dimensions.length() > 0 && !DIMENSIONS.matcher(dimensions).matches()
					&& !DIMENSIONS_WITH_BORDER.matcher(dimensions).matches()) return false;

			// The patterns limit which characters may appear but not how large a number is, so
			// "99999999999x1" matches yet overflows int and is rejected here.
			try {
				parseDimensions(dimensions);
			} catch (final NumberFormatException e) {
				return false;
			}

			SimpleProperties.saveString(store, null, dimensions);

			return true;
		}

		@Override
		public boolean modifyScope(final Scope scope, final GetProperty store) {
			if (!super.modifyScope(scope, store)) return false;

			final String dimensions = SimpleProperties.loadString(store, null, (String)null);

			SimpleProperties.saveString (scope, "setting.value", dimensions);

			parseDimensions(dimensions);
			
			if (dimensions != null) {
				if (width  >= 0) SimpleProperties.saveInt(scope, "width",  width);
				if (height >= 0) SimpleProperties.saveInt(scope, "height", height);
				if (border >  -1) SimpleProperties.saveInt(scope, "border", border);
			}

			return true;
		}

		protected void parseDimensions(final String dimensions) {
			if (dimensions != null) {
				final Matcher dm = DIMENSIONS.matcher(dimensions);
				if (dm.matches()) {
					width = Integer.parseInt(dm.group(1));
					height = Integer.parseInt(dm.group(2));
				} else {
					// A three-part value such as "100x50x2" fails DIMENSIONS and reaches this
					// branch, giving width 100, height 50 and border 2.
					final Matcher bm = DIMENSIONS_WITH_BORDER.matcher(dimensions);
					if (bm.matches()) {
						width = Integer.parseInt(bm.group(1));
						height = Integer.parseInt(bm.group(2));
						border = Integer.parseInt(bm.group(3));
					}
				}
			}
		}
	}

	public MediaDimensions(final Configuration configuration) {
		super(configuration);
	}

	@Override
	public SettingEditor getEditor(final SettingContainer container) {
		return new Editor(container, this);
	}
}
