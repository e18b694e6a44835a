package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Select;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Setting that chooses which users receive server digest messages, applied through the admin user
 * manager.
 */
public final class ServerDigestUsers extends Select {

    /**
     * Set which users will receive server digest messages, based on the given parameters
     * @param adminUserId ID of the user admin user taking this action
     * @param setOnStr comma-delimited string of user IDs to set 'on'
     * @param setOffStr comma-delimited string of user IDs to set 'off'
     * @throws IOException failure to subscribe<->unsubscribe.
     */
    private static final void processChanges(int adminUserId, String setOnStr, String setOffStr) throws IOException {
        // Each list is parsed into an insertion-ordered set, so duplicate IDs collapse and the
        // submitted order is kept.
        Set<Integer> setServerDigestsOn = new LinkedHashSet<>();
        NativeTypeConversion.stringToList(setOnStr, setServerDigestsOn, false, NativeTypeConversion.STRING2INTEGER, ",");

        Set<Integer> setServerDigestsOff = new LinkedHashSet<>();
        NativeTypeConversion.stringToList(setOffStr, setServerDigestsOff, false, NativeTypeConversion.STRING2INTEGER, ",");
        // The admin user's ID is passed so the user manager can attribute the change.
        Engine.admin.getUserManager().setServerDigestUsers(setServerDigestsOn, setServerDigestsOff, adminUserId);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        // The editor keeps the context and the container name so it can later queue its change on
        // that container.
        Editor ret = new Editor(container.getContext(), container.getName());
        ret.init(this);
        return ret;
    }

    /**
     * the Editor subclass for {@link ServerDigestUsers}.
     */
    private static final class Editor extends MultiSelectEditor {

        /** local context */
        private final Context context;

        /** name of container (panel)  */
        private final String containerName;

        /** flag indicating whether to load active users only */
        private boolean active;

        /** flag indicating whether to load/save by user ID vs user name */
        private boolean byId;

        /**
         * constructor.
         * @param context local context
         * @param containerName name of the container
         */
        private Editor(Context context,String containerName) {
            this.context = context;
            this.containerName = containerName;
        }

        /**
         * Retrieve the user set will will represent actively-configurable users, 
         * in an order that can be presented to the admin user.
         * @param context (request-specific) context
         * @return the given user set
         */
        private final UserIterator getUsers(Context context) {
            // Users are listed by display name in ascending order, so the options appear in that
            // order.
            UserSet uSet = context.getJournal().getUsers(context);
            if ( active )
                return uSet.getActive(UserSet.SortOrder.DISPLAY_NAME_ALPHABETICAL_ASCENDING);
            else
                return uSet.getAll(UserSet.SortOrder.DISPLAY_NAME_ALPHABETICAL_ASCENDING);
        }

        /**
         * Retrieve a form value identifying the given user.  No two values can match the
         * same user.
         * @return the user ID or the user name, depending on the "id" configuration.
         */
        private final String getValue(User user) {
            // processChanges parses integer IDs. With "id" set to false, names are submitted, and
            // process maps them back to user IDs first.
            if ( byId )
                return String.valueOf(user.getId());
            else
                return user.getName();
        }

        /**
         * Map a comma-delimited string of user names to a comma-delimited string of user IDs.
         */
        private final String namesToIds(String names) {
            List<String> ids = new ArrayList<>();
            for (String name : StringUtils.split(names, ',')) {
                for (User_ user : candidateUsers) {
                    if (user.getName().equals(name.trim())) {
                        ids.add(String.valueOf(user.getId()));
                        break;
                    }
                }
            }
            return StringUtils.join(ids, ",");
        }

        /**
         * Filled during init, in option order. getSelectedValues reads the current digest flag
         * from these users.
         */
        private final List<User_> candidateUsers = new ArrayList<>();

        /**
         * Retrieve the label to present to admin users for this option.
         */
        private final String getLabel(User user) {
            String fullName = user.getFullName();
            // A blank full name falls back to the login name. Otherwise the label is, for example,
            // "Ann Lee (alee)".
            if (StringUtils.isBlank(fullName) )
                return user.getName();
            else
                return fullName + " ("+user.getName()+")";
        }

        @Override
        public final void init(Setting setting) {

            super.init(setting);

            // context-dependent parameters
            Configuration config = setting.getConfiguration();
            // Both flags default to true and must be loaded before getUsers and getValue are
            // called below.
            active = SimpleProperties.loadBoolean(config, "active", true);
            byId = SimpleProperties.loadBoolean(config, "id", true);

            UserIterator users = getUsers(context);
            while (users.hasNext()) {
                    User user = users.nextUser();
                    String label = getLabel(user);
                    String val = getValue(user);

                    // add an entry for each user.
                    addOption(val, label);
                    // The cast assumes the journal returns User_ instances. Any other
                    // implementation fails here with ClassCastException.
                    candidateUsers.add((User_)user);
            }
        }

        @Override
        protected final List<String> getSelectedValues( GetProperty store ) {
            List<String> ret = new ArrayList<>();
            for (User_ user : candidateUsers) {
                // add the user's value to the selected population
                if ( user.getUserDataInterpreter().getServerDigestsOn() )
                    ret.add(getValue(user));
            }
            return ret;
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store) {
            String setOnStr =
                SimpleProperties.loadString(form, null, null);

            // The "unused" field holds the values to switch off, alongside the selected values in
            // the unnamed field.
            String setOffStr =
                    SimpleProperties.loadString(form, "unused", null);

            // nothing submitted, nothing to change
            if ( setOnStr == null && setOffStr == null )
                return true;

            // One list may be missing while the other is present. Null becomes an empty string, so
            // parsing sees an empty list.
            setOnStr = StringUtils.defaultString(setOnStr);
            setOffStr = StringUtils.defaultString(setOffStr);
            if ( !byId ) {
                setOnStr = namesToIds(setOnStr);
                setOffStr = namesToIds(setOffStr);
            }

            // add a late (lazy) container processing step
            addContainerProcessorApplyChangesAction(
                    context,
                    containerName,
                    getProcessAction(setOnStr, setOffStr));

            return true;
        }

        private final Runnable getProcessAction(
                final String setOnStr,
                final String setOffStr) {
            return new Runnable() {
                @Override
                public final String toString() {
                    return "ProcessAction for ServerDigestUsers";
                }

                @Override
                public final void run() {
                    try {
                        // The acting user is read when the action runs, not when the form is
                        // processed.
                        processChanges(context.getUser().getId(),
                                setOnStr, setOffStr);
                    } catch (IOException | RuntimeException e) {
                        // A failure is reported through the editor's main error message instead of
                        // being thrown, so other containers still complete.
                        mainErrorMessage = e.getMessage();
                        Debug.logError(e, "Failed while updating server digest subscribed users");
                    }
                }
            };
        }

    }

}
