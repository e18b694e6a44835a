/*
 * Text setting that validates and stores a TractionId_. The editor's init takes the RapidSelector
 * from the container's context, which process needs to parse entered text, and getEditor calls
 * that two-argument init. process stores a cleared instance when the default is chosen, the
 * invalid id for blank text, and a parsed valid id otherwise. loadTractionId maps stored values
 * back to text: a valid id to its string, the invalid -1 id to an empty string, and anything else
 * to null.
 */
package tsi.sdk.settings;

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

/**
 * Simple text input, checks for valid TractionId.
 */
public class TractionIdInput extends TextInput
{
	/** Constructor. */
	public TractionIdInput()
	{
	}

	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		TractionIdEditor ret = new TractionIdEditor();
		ret.init(this, container);
		return ret;
	}

	public static class TractionIdEditor extends TextArea.Editor
	{
		private RapidSelector rs;

		public void init(Setting setting, SettingContainer container)
		{
			super.init(setting);
			this.rs = container.getContext().getRapidSelector();
		}

		@Override
		public boolean process(GetProperty form, GetPutProperty store)
		{
			String newValue;
			// A missing main value means nothing is stored and processing succeeds.
			newValue = SimpleProperties.loadString(form, null, null);
			if (newValue == null)
			{
				return true;
			}
			newValue = newValue.trim();

			if (SimpleProperties.loadBoolean(form, "usedefault", false))
			{
				// make defaults work
				TractionId_.nullInstance(store);
				return true;
			}

			// The comparison happens after trimming, so whitespace-only input also stores the
			// invalid id, which loadTractionId reads back as an empty string.
			if ("".equals(newValue))
			{
				// make null ids work
				Engine.atoms.getInvalidId().saveInstance(store);
				return true;
			}

			TractionId_ id = (TractionId_)rs.parseTractionId(newValue);
			if (id == null || id.isValid() == false)
			{
				mainErrorMessage = i18n.core("settings_tractionid_invalid_id_message", new String[]{newValue});
				return false;
			}

			id.saveInstance(store);
			return true;
		}

		@Override
		public String getDefaultValue(GetProperty store)
		{
			GetProperty defStore = store.getDefaults();
			if (defStore == null)
			{
				return null;
			}
			return loadTractionId(defStore);
		}

		@Override
		public String getCurrentValue(GetProperty store)
		{
			return loadTractionId(store.getLocals());
		}

		protected String loadTractionId(GetProperty store)
		{
			if (TractionId_.hasInstance(store) == false)
			{
				return null;
			}

			TractionId_ id = Engine.atoms.loadId(store);
			if (id.isValid() == true)
			{
				return id.toString();
			}

			// an invalid id stored as -1 stands for an empty value
			if (id.getFqid() == -1L)
			{
				return "";
			}
			return null;
		}
	}
}
