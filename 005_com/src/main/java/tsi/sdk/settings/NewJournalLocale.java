package tsi.sdk.settings;

import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.settings.Select;
import com.bralatix.settings.special.Locale;

/**
 * Setting that provides the ability to pick the locale for the new journal.
 *
 */
public final class NewJournalLocale
  extends Locale
{
  /**
   *{@inheritDoc}
   */
   @Override
   protected Select.SingleSelectEditor getSelectEditor(final SettingContainer container)
   {
      // The editor is built and initialized here so that the configured "options" are loaded into
      // the returned instance.
      final Select.SingleSelectEditor ret = new Editor();
      ret.init(this);
      ret.loadOptions(getConfiguration(), "options");
      return ret;
   }

  /**
   * Select editor that defaults to the locale of the current user.
   */
   protected static final class Editor
      extends Select.SingleSelectEditor
   {
      private TractionLocale userLocale;

      @Override
      public final void init(final Setting setting)
      {
         super.init(setting);
         // The locale is captured once, at init, from the thread that builds the editor; later
         // default lookups reuse it even if called on another thread.
         userLocale = ThreadLocalData.getLocale();
      }

      @Override
      public final String getHardCodedDefault(final GetProperty store)
      {
         // The default is the captured user locale's name, not a configured value.
         return userLocale.getName();
      }
   }
}
