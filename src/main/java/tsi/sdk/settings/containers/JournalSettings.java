package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingType;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

//
// Class JournalSettings.
//
//----------------------------------------------------------------------
/**
 * SettingContainer for the settings of the current journal.
 */
public class JournalSettings
    extends SettingContainer
{
        //------------------------------------------------------------------
        //
        // Construction.
        //
        //------------------------------------------------------------------

        /**
         * Standard non-auth, non-db constructor.
         * @param context The context.  The current source
         * is already added; the "viewconfig" doesn't
         * matter.
         * @param config Initialization parameters,
         * ignored for now.
         */
    public JournalSettings(Context context, Configuration config)
    {
        super(context, config);
    } // <init>

        //------------------------------------------------------------------
        //
        // Overrides.
        //
        //------------------------------------------------------------------

        /**
         * Return the default type based solely on the settings factory.
         * @return The default.
         */
    @Override
    public SettingType getDefaultSettingType()
    {
        // The setting type comes from the setting factory.
        return getSettingFactory().getJournalSettingType();
    }

        /**
         * This always works on the current journal.
         * @return The current journal, as a store.
         * @throws AuthenticationException If the user is not a server administrator.
         */
    @Override
    public PropStore getPropertyStore()
        throws AuthenticationException
    {
        // Only a server administrator may read or change journal settings.
        context.getSecurityManager().checkServerAdminX();

        // Without a current journal there is no store to return.
        if (!ServerAdmin.hasCurrentJournal())
            throw new IllegalStateException();

        return ServerAdmin
            .getJournalInfo()
            .getJournalDataInterpreter()
            .getPropStoreForReadWrite(ctx().getUserContext());
    } // getPropertyStore

    /**
     * Intentionally empty. Changes are applied through the returned property store.
     */
    @Override
    public void notifyApplyChanges(GetProperty result)
    {
    } // notifyApplyChanges

        //------------------------------------------------------------------
        //
        // Helpers.
        //
        //------------------------------------------------------------------

        /**
         * Hide some complexity...
         * @return A non-null variable of the full subtype.
         */
    private final Context_ ctx()
    {
        // The cast assumes the context is a Context_.
        return (Context_)context;
    } // ctx
} // class JournalSettings
