/*
 * Lets a user edit a list of email addresses and pick a preferred one, and publishes the stored
 * addresses to the template scope. The editor's process method reads the submitted list and
 * preferred address from the form, drops blank entries and adds the preferred address to the list
 * when it is not already a known address. It then saves both values to the store before validating
 * them. Validation checks whether an address is required by the container configuration and
 * whether any address belongs to a different directory user, using the static checkEmailAddresses
 * method, which other code can also call.
 */
package tsi.sdk.settings;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.MessageTracker;
import com.bralatix.sdk.util.StringMessageTracker;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.settings.TextArea;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.util.EmailAddressCollection;
import core.traction.sdk.util.UserLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A text area which allows input of email addresses, and also allows a
 * preferred address to be chosen.
 */
public class EmailAddresses extends TextArea {
    
    /**
     * Holds the container's user, captured once at construction, and reads that user's current
     * email data again through the user data interpreter on each process or modifyScope call.
     */
    public static class Editor extends TextArea.Editor {

        protected static final String KEY_PREFERRED = "preferred";

        protected static final String KEY_ALL = "all";

        protected static final String VAR_PREFERRED_ADDRESS = "preferredAddress";

        protected static final String VAR_ALL_ADDRESSES = "allAddresses";

        protected static final String VAR_LOCAL_ADDRESSES = "localAddresses";

        protected static final String VAR_EXTERNAL_ADDRESSES = "externalAddresses";

        protected final User_ containerUser;

        /**
         * The container's user is cast to User_, so this editor only works in containers whose
         * user is a User_ or null.
         */
        public Editor(SettingContainer container, Setting setting) {
            super(container, setting);
            containerUser = (User_)container.getUser();
        }


        private UserDataInterpreter getUserDataInterpreter() {
            return containerUser.getUserDataInterpreter();
        }


        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            // When the form carries no value for this setting, nothing is read, stored or
            // validated, and the call reports success.
            if (!form.hasProperty(null)) {
                return true;
            }
            boolean ret = true;
            mainErrorMessage = null;

            // Submitted addresses are collected in form order, and empty or whitespace-only
            // entries are removed before anything else uses the list.
            ArrayList<String> localEmails = new ArrayList<>();
            SimpleProperties.loadList(form, null, localEmails, 1);
            localEmails.removeIf(StringUtils::isBlank);

            UserDataInterpreter userData = getUserDataInterpreter();

            String preferred = SimpleProperties.loadString(form, KEY_PREFERRED, "");
            // A non-blank preferred address missing from the submitted list (case-insensitive) is
            // only added when it is not one of the user's external addresses either. For example,
            // with local ["a@x"] and preferred "B@y", an external set {"b@y"} leaves the list
            // unchanged, while an empty external set makes it ["B@y", "a@x"].
            if (StringUtils.isNotBlank(preferred) && !StringUtil.containsIgnoreCase(localEmails, preferred)) {
                Set<String> externalEmails = userData.getEmailAddresses().getExternal();
                boolean matches = false;
                for (String s : externalEmails) {
                    if (s.equalsIgnoreCase(preferred)) {
                        matches = true;
                        break;
                    }
                }
                if (!matches) {
                    localEmails.addFirst(preferred);
                }
            }
            // Both values are written to the store before validation, so the store holds them even
            // when process returns false.
            SimpleProperties.saveList(store, null, localEmails, 1);
            SimpleProperties.saveString(store, KEY_PREFERRED, preferred);

            // If both checks fail, the duplicate-address message assigned below replaces the
            // required-address message, and only that one is shown.
            if (SimpleProperties.loadBoolean(getContainerConfigurationProperties(), "email_required") && StringUtils.isBlank(preferred)) {
                mainErrorMessageHtml = i18n.core("setting_user_message_required_address");
                ret = false;
            }
            StringMessageTracker emailAddressMsgs = new StringMessageTracker();
            Context context = getContext();
            checkEmailAddresses(context, context.getUrl().getUrlGenerator(), containerUser, localEmails, emailAddressMsgs);
            if (emailAddressMsgs.hadErrors()) {
                mainErrorMessageHtml = emailAddressMsgs.getErrorMessage();
                ret = false;
            }
            return ret;
        }


        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
            // Address variables are only set after the base scope setup succeeds, and only for a
            // non-null named account. Any other user yields false, and no address variables are
            // set.
            if (!super.modifyScope(scope, store)) {
                return false;
            }
            if ((containerUser != null) && containerUser.isNamedAccount()) {
                UserDataInterpreter interp = getUserDataInterpreter();
                EmailAddressCollection addresses = interp.getEmailAddresses();
                ArrayList<String> allEmails = new ArrayList<>(addresses.getAll());
                String preferred = interp.getPreferredEmail();
                // A missing preferred address is published as an empty string so templates never
                // receive null.
                scope.setVariable(VAR_PREFERRED_ADDRESS, preferred == null ? "" : preferred);
                scope.setVariable(VAR_ALL_ADDRESSES, allEmails);
                scope.setVariable(VAR_LOCAL_ADDRESSES, addresses.getLocal());
                scope.setVariable(VAR_EXTERNAL_ADDRESSES, addresses.getExternal());
                return true;
            }
            else {
                return false;
            }
        }
    }


    /**
     * Reports, per address, at most one other directory user who already has it; the owner of the
     * addresses is excluded from the lookup so their own addresses never count as conflicts.
     * Messages are added to the tracker and nothing is thrown or returned.
     */
    public static final void checkEmailAddresses(Context context, TractionUrlGenerator urlgen, User addressUser, Collection<String> localAddresses, MessageTracker tracker) {
        boolean isServerAdmin = context.getSecurityManager().checkServerAdminQ();
        for (String addr : localAddresses) {
            Iterator<User_> otherUsers = Sets.difference(UserLookup.getUsersFromDirectoryEmailFind(addr), ImmutableSet.of(addressUser)).iterator();
            if (otherUsers.hasNext()) {
                User_ otherUser = otherUsers.next();
                // Server admins get a message that names the conflicting user and links to that
                // user's settings, while other users only see the address itself.
                if (isServerAdmin) {
                    tracker.addErrorMessage(i18n.core("usetup_personalinfo_email_already_in_use_by_user_message", new String[]{addr, urlgen.userSettings(otherUser), otherUser.getDisplayName(), otherUser.getName(), String.valueOf(otherUser.getId())}));
                }
                else {
                    tracker.addErrorMessage(i18n.core("usetup_personalinfo_email_already_in_use_message", new String[]{addr}));
                }
            }
        }
    }


    public EmailAddresses(Configuration config) {
        super(config);
    }


    @Override
    public SettingEditor getEditor(SettingContainer container) {
        return new Editor(container, this);
    }
}
