/*
 * Adds a new-entry tool that opens a GWT form for an audit event. It can be launched from an audit
 * profile, event or finding, or from a process that has profiles. The inner Display works from the
 * same scope or view entry throughout. From that entry it decides visibility and chooses between
 * the normal form and a setup form. It then fills the GWT action properties with the profile id
 * or, failing that, the process id. getFormFactory and getFormDialogType both branch on
 * isProfileImplied, so the form and its dialog type stay paired.
 */
package com.bralatix.audit.view;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.tom.TomUtil;
import com.bralatix.view.action.AbstractFormLauncherViewAction;
import com.bralatix.view.action.NewArticle;

/**
 * Launches a GWT action to create a new audit event for the current audit profile or process.
 */
public final class NewAuditEvent
    extends NewArticle
{

    /**
     * Key read from the entry class configuration to name the setup form factory;
     * getSetupFormFactory falls back to "audit_event_setup" when it is not set.
     */
    public static final String ENTRY_CLASS_PROP_NAME_SETUP_FORM_FACTORY = "setup_form";

    public NewAuditEvent( final Configuration configuration)
    {

        super(configuration);
    }

    @Override
    public final ViewActionDisplay createActionDisplay( final Context context )
    {

        return new Display( context );
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    protected final boolean supportsViewBasedEntryCreation()
    {

        // The action requires a target entry and will throw an error otherwise.
        return false;
    }

    private final class Display
        extends NewArticleDisplay
    {

        private Display( final Context context )
        {

            super( context );
        }

        @Override
        public final int showToolMode()
        {
            // Reports mode 0 instead of the superclass mode when there is no suitable entry to
            // create the event from.
            return hasProfileOrProcessWithProfiles() ? super.showToolMode() : 0;
        }

        @Override
        protected final FormFactory getFormFactory()
        {

            // When no single profile follows from the current entry, the profile has to be chosen
            // first, so the setup form is used instead of the normal one.
            return isProfileImplied() ? super.getFormFactory() : getSetupFormFactory();
        }

        @Override
        protected final AbstractFormLauncherViewAction.FormDialogType getFormDialogType()
        {

            // Must branch on the same test as getFormFactory, so the setup form is always launched
            // with the FORM_SETUP dialog type.
            return isProfileImplied() ? super.getFormDialogType() : AbstractFormLauncherViewAction.FormDialogType.FORM_SETUP;
        }

        @Override
        public final String getToolDisplayName()
        {

            return getNewEntryActionDisplayText( getEntryClass() );
        }

        private final boolean hasProcessWithProfiles()
        {

            return AuditUtil.hasProfiles( TomUtil.getProcess( getEntryFromScopeOrView() ) );
        }

        private final boolean hasProfileOrProcessWithProfiles()
        {

            Entry fromEntry = getEntryFromScopeOrView();

            if ( null == fromEntry )
            {

                return false;
            }

            // Profiles, events and findings qualify without further checks, while a process
            // qualifies only if AuditUtil finds profiles for it.
            return switch ( fromEntry.getEntryClass().getName() )
            {

                case "audit_profile", "audit_event", "audit_finding" -> true;
                case "tom_process" -> AuditUtil.hasProfiles( fromEntry );
                default -> false;
            };
        }

        /**
         * Determines if the profile is "implied" by the current entry, e.g. a profile entry. A
         * profile is implied if the profile doesn't need to be selected, as it can be determined
         * using the current entry.
         *
         * @return True if the profile is implied.
         */
        private final boolean isProfileImplied()
        {

            Entry contextEntry = getEntryFromScopeOrView();

            if ( null == contextEntry )
            {

                return false;
            }

            return switch ( contextEntry.getEntryClass().getName() )
            {
                // These classes resolve to a profile directly, so no choice is needed.
                case "audit_profile",
                    "audit_event",
                    "audit_finding" -> true;
                // A process can have profiles and still return false here when
                // getOnlyProcessProfile gives null; the tool is then shown but opens the setup
                // form.
                case "tom_process" -> null != AuditUtil.getOnlyProcessProfile( contextEntry );
                default -> false;
            };
        }

        @Override
        protected final void modifyNormalGwtActionProperties( final GetPutProperty gwtActionProps )
        {

            // The superclass runs first so that the project properties it may set can be removed
            // just below.
            super.modifyNormalGwtActionProperties( gwtActionProps );

            Entry fromEntry = getEntryFromScopeOrView();

            if ( null == fromEntry )
            {
                // A missing entry is a configuration error, since view-based creation is turned
                // off for this action.
                throw new ConfigurationException( "No current entry." );
            }

            gwtActionProps.removeProperty( "project" );
            gwtActionProps.removeProperty( "projid" );

            // Refresh the view on save when the event is created from the main entry.
            if ( fromEntry.equals( context.getTractionView().getMainEntry() ) )
            {
                gwtActionProps.putProperty( "onsave", "rv" );
            }

            // When a profile can be resolved, only its id is passed and the method returns early,
            // so the process property is never added in that case.
            Entry profile = AuditUtil.getProfile( fromEntry );

            if ( null != profile )
            {

                gwtActionProps.putLongProperty(
                    "audit_profile",
                    profile.getTractionId().getOriginal().getFqid()
                );

                return;
            }

            Entry process = TomUtil.getProcess( fromEntry );

            // Without a profile, the current entry itself must be a process, or the launch fails;
            // the id sent is the one from TomUtil.getProcess.
            if ( !SdkServiceUtil.checkRequiredEntryClass( fromEntry, "tom_process" ) )
            {
                throw new ConfigurationException( "No process." );
            }

            gwtActionProps.putLongProperty(
                "tom_process",
                process.getOriginalId().getFqid()
            );
        }

        /**
         * Gets the setup form factory for this action.
         *
         * @return The form factory.
         */
        private final FormFactory getSetupFormFactory()
        {

            // Looks up the factory by name through the server data factory, using the configured
            // name or the default one.
            return ServerConfiguration.getInstance().getDataFactory().getFormFactory(
                SimpleProperties.loadString(
                    getEntryClass().getConfiguration(),
                    ENTRY_CLASS_PROP_NAME_SETUP_FORM_FACTORY,
                    "audit_event_setup"
                )
            );
        }
    }
}
