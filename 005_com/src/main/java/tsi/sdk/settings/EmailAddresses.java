package tsi.sdk.settings;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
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

/** This widget extends the <code>text_area</code> widget and allows the user to
 * select a preferred email address.
 *
 */
public class EmailAddresses extends TextArea {

	/**
     * Creates the editor for this setting.
	 */
	public SettingEditor getEditor(SettingContainer theContext) {
		Editor ret = new Editor();
		ret.init(this, theContext);
		return ret;
	}

    /**
     * Standard email address widget editor class.
     */
    public static class Editor extends TextArea.Editor {
        
        // Key string constants for form variables.
        // =========================================
        static protected final String KEY_PREFERRED = "preferred";
        static protected final String KEY_ALL = "all";

        // Key string constants for scope variables.
        // =========================================
        static protected final String VAR_PREFERRED_ADDRESS  = "preferredAddress";
        static protected final String VAR_ALL_ADDRESSES = "allAddresses";
        static protected final String VAR_LOCAL_ADDRESSES = "localAddresses";
        static protected final String VAR_EXTERNAL_ADDRESSES = "externalAddresses";
        
        /**
         * Use this method to initialize the widget using the information
         * provided in the setting and context container objects.
         * @param iSetting the setting.
         * @param container the setting container.
         */
        public void init(Setting iSetting, SettingContainer container) {
            super.init(iSetting);
            context = container.getContext();
            containerUser = (User_) container.getUser();
            containerConfig = context.getViewAssembly().getConfiguration().getNamespace(container.getName());
        }
        
        /** Override of parent method to provide custom widget editing behavior. */
        public boolean process(GetProperty inForm, GetPutProperty inStore) {
            // A null key addresses the widget's own main field, so a form without it was not
            // posted by this editor and passes unchanged.
            if (!inForm.hasProperty(null)) {
                // This form didn't come from the email addresses widget...
                return true;
            }
            boolean ret = true;
            mainErrorMessage = null;
            
            ArrayList<String> theAddresses = new ArrayList<String>();
            // The addresses are read as a list under the null key starting at index 1, and blank
            // entries are dropped so they are neither saved nor checked.
            SimpleProperties.loadList(inForm, null, theAddresses, 1);
            theAddresses.removeIf(StringUtils::isBlank);

            // ---- Check preferred email address. ----
            //
            UserDataInterpreter userData = getUserDataInterpreter();
            String thePreferredAddress = SimpleProperties.loadString(inForm, KEY_PREFERRED, "");
            if (StringUtils.isNotBlank(thePreferredAddress)) {
                // If this is an external email address, don't insert it in the address list. We still added
                // it to the scope earlier, so it should show up on the email addresses widget editor, but
                // it will not be saved to the server.
                if (!StringUtil.containsIgnoreCase(theAddresses, thePreferredAddress)) {
                    boolean isOk = false;
                    // Only addresses known as external for the target user are kept out of the
                    // saved list; any other unlisted preferred address is placed first in the
                    // list.
                    Set<String> externals = userData.getEmailAddresses().getExternal();
                    for (String externalAddress : externals) {
                        if (externalAddress.equalsIgnoreCase(thePreferredAddress)) {
                            isOk = true;
                            break;
                        }
                    }
                    if (!isOk) {
                        // Not an external address, so keep it as a local one.
                        theAddresses.addFirst(thePreferredAddress);
                    }
                }
            }
            // The list and the preferred address are stored before validation, so the store holds
            // the posted values even when this method returns false.
            SimpleProperties.saveList(inStore, null, theAddresses, 1);
            SimpleProperties.saveString(inStore, KEY_PREFERRED, thePreferredAddress);

            // Return true if all checks succeeded...
            if (SimpleProperties.loadBoolean(containerConfig, "email_required") &&
                    StringUtils.isBlank(thePreferredAddress)) {
                mainErrorMessageHtml = i18n.core("setting_user_message_required_address");
                ret = false;
            }
            StringMessageTracker theEmailTracker = new StringMessageTracker();
            checkEmailAddresses(context, context.getUrl().getUrlGenerator(),
                                containerUser, theAddresses, theEmailTracker);
            // A duplicate-address error replaces the required-address message, since both write
            // the same field.
            if (theEmailTracker.hadErrors()) {
                mainErrorMessageHtml = theEmailTracker.getErrorMessage();
                ret = false;
            }
            return ret;
        }

        /** Standard widget editor method overridden to provide custom email addresses setting
         * functionality. */
        public boolean modifyScope(Scope ioScope, GetProperty inStore) {
            // Call the parent class method...
            if (!super.modifyScope(ioScope, inStore)) {
                return false;
            }

            // Provide the current list of email addresses to the browser...
            if (containerUser != null && containerUser.isNamedAccount()) {
                UserDataInterpreter interp = getUserDataInterpreter();
                EmailAddressCollection addresses = interp.getEmailAddresses();
                ArrayList<String> theAddresses = new ArrayList<String>(addresses.getAll());
                String thePreferredAddress = interp.getPreferredEmail();
                // A null preferred address becomes an empty string so the scope variable is always
                // set.
                ioScope.setVariable(VAR_PREFERRED_ADDRESS, (thePreferredAddress == null ? "" : thePreferredAddress));
                ioScope.setVariable(VAR_ALL_ADDRESSES, theAddresses);
                ioScope.setVariable(VAR_LOCAL_ADDRESSES, addresses.getLocal());
                ioScope.setVariable(VAR_EXTERNAL_ADDRESSES, addresses.getExternal());
                return true;
            }
            return false;
        }

        // ----------- Private class methods. -----------
        //
        private UserDataInterpreter getUserDataInterpreter() {
            return containerUser.getUserDataInterpreter();
        }
        
        // ----------- Member variables. -----------
        //
        protected GetProperty containerConfig;
        protected Context context;
        protected User_ containerUser;
    }
    
    /** Common code for checking whether the local email addresses are already used by other users. */
    public static final void checkEmailAddresses(Context context, TractionUrlGenerator urlgen, User addressUser, Collection<String> localAddresses, MessageTracker isTracker) {
        boolean isServerAdmin = context.getSecurityManager().checkServerAdminQ();
        for (String addr : localAddresses) {
            // The lookup may return addressUser itself, so it is removed before testing for
            // conflicts.
            Set<User_> otherUsers = Sets.difference(UserLookup.getUsersFromDirectoryEmailFind(addr),
                                                    ImmutableSet.of(addressUser));
            // The lookup may include addressUser itself, so it is excluded here.
            Iterator<User_> itr = otherUsers.iterator();
            if (itr.hasNext()) {
                User_ otherUser = itr.next();
                if (isServerAdmin) {
                    isTracker.addErrorMessage(i18n.core("usetup_personalinfo_email_already_in_use_by_user_message",
                                                        new String[] { addr,
                                                                       urlgen.userSettings(otherUser),
                                                                       otherUser.getDisplayName(),
                                                                       otherUser.getName(),
                                                                       String.valueOf(otherUser.getId())}));
                }
                else {
                    isTracker.addErrorMessage(i18n.core("usetup_personalinfo_email_already_in_use_message",
                                                        new String[] { addr }));
                }
            }
        }
    }
}
