/*
 * Text setting that stores a TractionId_ parsed from user input. process handles three cases. A
 * "usedefault" flag clears the stored id, blank input stores the engine's invalid id, and other
 * input is parsed with the context's RapidSelector and saved only if valid; otherwise it sets an
 * error message and returns false. loadTractionId reverses this for display: a valid id as its
 * text, an invalid id with fqid -1 as an empty string, and anything else as null.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;
import com.bralatix.settings.TextInput;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;

public class TractionIdInput extends TextInput
{
	public static class TractionIdEditor extends TextArea.Editor
	{
		private final RapidSelector rs;
		
		public TractionIdEditor(SettingContainer container, Setting setting)
		{
			super(container, setting);
			rs = container.getContext().getRapidSelector();
		}

		
		@Override
		public boolean process(GetProperty form, GetPutProperty store)
		{
			// A missing field leaves the store untouched. Trimming before the empty test makes
			// all-whitespace input count as blank. "usedefault" is honoured only when this field
			// is present.
			String newValue = SimpleProperties.loadString(form, null, null);
			if (newValue == null)
				return true;
			newValue = newValue.trim();

			if (SimpleProperties.loadBoolean(form, "usedefault", false))
			{
				TractionId_.nullInstance(store);
			}
			else if (newValue.isEmpty())
			{
				// Blank input stores an explicit invalid id rather than clearing it, keeping
				// "empty" distinct from "use default".
				Engine.atoms.getInvalidId().saveInstance(store);
			}
			else
			{
				TractionId_ id = (TractionId_)rs.parseTractionId(newValue);
				if (id != null && id.isValid())
					id.saveInstance(store);
				else
				{
					mainErrorMessage = i18n.core("settings_tractionid_invalid_id_message", new String[] { newValue });
					return false;
				}
			}
			return true;
		}


		@Override
		public String getDefaultValue(GetProperty store)
		{
			GetProperty defStore = store.getDefaults();
			if (defStore == null)
				return null;

			return loadTractionId(defStore);
		}

		
		@Override
		public String getCurrentValue(GetProperty store)
		{
			return loadTractionId(store.getLocals());
		}


		protected String loadTractionId(GetProperty store)
		{
			if (!TractionId_.hasInstance(store))
				return null;
			TractionId_ id = Engine.atoms.loadId(store);
			if (id.isValid())
				return id.toString();
			// An invalid id with fqid -1 shows as "", which is distinct from null, returned when
			// no id is stored.
			if (id.getFqid() == -1)
				return "";
			return null;
		}
	}

	public TractionIdInput(Configuration config)
	{
		super(config);
	}
	
	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		return new TractionIdEditor(container, this);
	}
}
