/*
 * Text-area setting for the server's base address that keeps only the scheme and authority part of
 * what is typed, or clears it when the form asks for the default. process reads the form's unnamed
 * value and its "usedefault" flag, trims any path, and passes the result to storeProcessedValue.
 * getDescription inserts the current server base URL into the description text.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;

import java.text.MessageFormat;

import tsi.admin.ServerAdmin;

public class ServerAddress extends TextArea
{
	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		return new Editor(container, this);
	}

	public static class Editor extends TextArea.Editor
	{

		public Editor(SettingContainer container, Setting setting)
		{
			super(container, setting);

		}

		@Override
		public boolean process(GetProperty form, GetPutProperty store)
		{
			String useDefaultStr = SimpleProperties.loadString(form, "usedefault", null);
			String newValueRaw = SimpleProperties.loadString(form, null, null);
			// Neither field was submitted, so the stored value is left untouched while processing
			// still reports success.
			if (newValueRaw == null && useDefaultStr == null)
			{
				return true;
			}

			// A true "usedefault" flag stores null in place of the typed address.
			String serverBase = NativeTypeConversion.stringToBoolean(useDefaultStr, false) ? null : form.getProperty(null);

			if (serverBase != null)
			{
				int colonSlashSlash = serverBase.indexOf("://");
				if (colonSlashSlash != -1)
				{
					int slash = serverBase.indexOf('/', colonSlashSlash + 3);
					if (slash != -1)
					{
						serverBase = serverBase.substring(0, slash);
					}
				}
			}

			storeProcessedValue(form, store, serverBase);
			return true;
		}

		@Override
		protected String getDescription(Scope scope)
		{
			String desc = super.getDescription(scope);
			if (desc != null)
			{
				// The description is a MessageFormat pattern whose first argument receives the
				// current base URL in bold, followed by a line break; a null description stays
				// null.
				return MessageFormat.format(desc,
											"<b>" + ServerAdmin.getServerDataInterpreter().getServerBaseURL() + "</b><br>");
			}
			return null;
		}

	}

	public ServerAddress(Configuration config)
	{
		super(config);

	}


}
