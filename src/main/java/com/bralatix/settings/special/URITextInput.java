/*
 * A text setting whose editor accepts a value only if it parses as a URI within limits read from
 * the setting's "allow" configuration namespace. The Editor reads the blank, scheme and query
 * limits once at construction. process either clears the stored value when the form asks for the
 * default, or stores the trimmed value and then runs checkURIX on it. Any MessageException from
 * the check becomes the editor's main error message.
 */
package com.bralatix.settings.special;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.settings.TextArea;
import com.bralatix.settings.TextInput;

import java.net.URI;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class URITextInput extends TextInput {
	
	protected static class Editor extends TextArea.Editor {
		
		private final boolean allowBlank;
		private final Set<String> allowSchemes;
		private final boolean allowQuery;

		public Editor(SettingContainer container, Setting setting) {
			super(container, setting);
			GetProperty allow = setting.getConfiguration().getNamespace("allow");
			// Entries are lower-cased so the lookup in checkURIX, which lower-cases the URI's
			// scheme, ignores case; the entry "none" stands for a URI with no scheme.
			this.allowSchemes = ImmutableSet.copyOf(SimpleProperties.loadSet(allow, "schemes").stream().map(String::toLowerCase).iterator());
			this.allowBlank = allow.getBooleanProperty("blank", false);
			this.allowQuery = allow.getBooleanProperty("query", true);
		}

		@Override
		public boolean process(GetProperty form, GetPutProperty store) {

			String useDefaultStr = SimpleProperties.loadString(form, "usedefault");
			String value = SimpleProperties.loadString(form, null);
			// Neither field present means nothing was submitted for this setting, so the store is
			// left untouched and the form counts as valid.
			if (value == null && useDefaultStr == null) return true;
			boolean useDefault = NativeTypeConversion.stringToBoolean(useDefaultStr, false);

			if (useDefault) {
				store.removeProperty(null);
				return true;
			}
			value = StringUtils.trimToEmpty(value);
			// The value is stored before it is checked, so an invalid URI is still kept in the
			// store while process returns false.
			store.putProperty(null, value);
			
			try {
				checkURIX(value);
			} catch (MessageException e) {
				this.mainErrorMessage = e.getMessage();
				return false;
			}

			return true;
		}

		protected void checkURIX(String uriSpec) {
			if (uriSpec.isEmpty()) {
				if (allowBlank) return;
				throw new MessageException("The URI cannot be blank.");
			}
			URI uri;
			try {
				uri = URI.create(uriSpec);
			} catch (IllegalArgumentException e) {
				throw new MessageException("The URI was invalid: " + e.getMessage());
			}
			String scheme = uri.getScheme();
			// A relative reference such as "docs/page" has a null scheme and passes only when
			// "none" is among the allowed schemes.
			if (StringUtils.isBlank(scheme) && !allowSchemes.contains("none")) {
				throw new MessageException("Scheme required.");
			}
			// An empty scheme list puts no limit on the scheme; the query check below still
			// applies.
			// a URI without a scheme is checked against the "none" entry
			if (!allowSchemes.isEmpty() && !allowSchemes.contains(scheme == null ? "none" : scheme.toLowerCase())) {
				// With one allowed scheme the message names it alone; otherwise all entries are
				// listed, joined by commas.
				if (allowSchemes.size() == 1) {
					throw new MessageException("The URI scheme must be " + allowSchemes.iterator().next() + ".");
				}
				throw new MessageException("The URI scheme must be one of " + StringUtil.join(allowSchemes, ", "));
			}
			if (!allowQuery && uri.getQuery() != null) {
				throw new MessageException("The URI must not include a query.");
			}

		}

	}
	

	public URITextInput(Configuration config) {
		super(config);
	}

	@Override
	public SettingEditor getEditor(SettingContainer container) {
		return new Editor(container, this);
	}

}
