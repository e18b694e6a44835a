/*
 * Setting that edits a list of digest schedules stored as an XML tag property list. When the
 * container has a valid user, entries are user digests: they are shifted from the server default
 * time zone to the user's zone for display and shifted back, and bound to the user, when saved.
 * Without a valid user, entries are server digests and are stored and shown without any zone
 * shift. For a user, the scope also gets all server digests shifted into the user's zone, plus the
 * user's email addresses and digest message format code.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.props.XMLTagPropertyList;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import core.traction.digest.ServerDigestInfo;
import core.traction.digest.UserDigestInfo;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import tsi.admin.ServerAdmin;
import tsi.sdk.props.MasterPropStore;

public class DigestList extends Setting {

    public DigestList(Configuration con) {
        super(con);
    }

    @Override
    public SettingEditor getEditor(SettingContainer con) {
        return new Editor(con, this);
    }

    public static class Editor extends AbstractSettingEditor {

        public Editor(SettingContainer con, Setting s) {
            super(con, s);
        }

        /**
         * Returns a new list: null results give an empty list, a null zone copies the entries
         * unchanged, and otherwise each entry is shifted from the server default zone into the
         * given zone.
         */
        public static final ArrayList<ServerDigestInfo> getCorrectedServerDigests
            (List<ServerDigestInfo> results,
             TimeZone correctToUserZone) {
            
            ArrayList<ServerDigestInfo> serverDigests = new ArrayList<ServerDigestInfo>();
            if (results != null) {
                if (correctToUserZone == null) {
                    serverDigests.addAll(results);
                }
                else {
                    TimeZone serverZone = MasterPropStore.getDefaultUserDataInterpreter().getTimeZone();
                    for (ServerDigestInfo digestInfo : results) {
                        serverDigests.add(digestInfo.getTimeZoneAdjusted(serverZone, correctToUserZone));
                    }
                }
            }
            return serverDigests;
        }

        protected Context context = null;
        protected String nodeName = null;

        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            // ret is never changed, so process reports success whenever no exception escapes from
            // parsing or saving.
            boolean ret = true;
            String serialization = SimpleProperties.loadString(form, null, null);
            // A missing submitted value clears the stored value by saving null under the setting's
            // own key.
            if (serialization == null)
                SimpleProperties.saveString(store, null, null);
            else {
                processSerialization(form, store, serialization);
            }
            return ret;
        }

        @Override
        public boolean modifyScope(Scope scope, GetProperty store) {
            // If the superclass declines to render, nothing is added to the scope.
            boolean ret = super.modifyScope(scope, store);
            if (!ret)
                return ret;
            ArrayList<XMLTagProperty> digestPropList = new ArrayList<XMLTagProperty>();
            XMLTagPropertyList<XMLTagProperty> digestProp =
                new XMLTagPropertyList<XMLTagProperty>(digestPropList, XMLTagProperty.class);
            // The raw stored tags are loaded once and then read as either user or server digests,
            // depending on the container user.
            digestProp.loadInstance(store);
            User_ user = (User_) this.container.getUser();
            // The user test is the same one used in processSerialization, so rendering and saving
            // always interpret the stored list the same way.
            if (user != null && user.isValid()) {
                modifyScopeForUser(scope, store, digestProp, user);
            }
            else {
                modifyScopeForNoUser(scope, store, digestProp);
            }
            return ret;
        }

        protected void modifyScopeForNoUser(Scope scope, GetProperty store,
                                            XMLTagPropertyList<XMLTagProperty> digestProp) {
            // Server digests are stored in the server zone already, so no shift is applied here.
            List<ServerDigestInfo> serverDigests = 
                digestProp.toComplexPropertyList(ServerDigestInfo.class).getList();
            scope.setVariable("setting.value", 
                              ComplexPropertyList.getSerializationFromList(serverDigests));
            scope.setVariable("digests.server", serverDigests);
        }

        protected void modifyScopeForUser(Scope scope, GetProperty store,
                                          XMLTagPropertyList<XMLTagProperty> digestProp,
                                          User_ user) {
            UserDataInterpreter userData = user.getUserDataInterpreter();
            // correct the user digests for the time zone
            List<UserDigestInfo> userDigests = 
                digestProp.toComplexPropertyList(UserDigestInfo.class).getList();
            // Stored user digests hold server-zone times; this shift from the server zone to the
            // user zone is the reverse of the one in processSerializationForUser.
            TimeZone serverZone = MasterPropStore.getDefaultUserDataInterpreter().getTimeZone();
            TimeZone userZone = userData.getTimeZone();
            ArrayList<UserDigestInfo> tzCorrectedUserDigests = new ArrayList<UserDigestInfo>();
            for (UserDigestInfo ud : userDigests) {
                tzCorrectedUserDigests.add(ud.getTimeZoneAdjusted(serverZone, userZone));
            }
            userDigests = tzCorrectedUserDigests;
            scope.setVariable("setting.value", 
                              ComplexPropertyList.getSerializationFromList(userDigests));
            scope.setVariable("digests.user", userDigests);
            // get the server digests and correct the time zones this time with the
            // user zone.
            scope.setVariable("digests.server", 
                              getCorrectedServerDigests
                              (ServerAdmin.getServerDataInterpreter().getAllDigestInfos(), 
                               userZone));
            // get user data too
            scope.setVariable("preferredEmailAddress", userData.getPreferredEmail());
            scope.setVariable("emailAddresses", userData.getEmailAddresses().getAll());
            // The digest message format is exposed as its classic integer type code.
            scope.putIntProperty("serverDigestFormat", userData.getServerDigestMessageFormat().classicTypeCode());
        }

        protected void processSerialization(GetProperty form, GetPutProperty store,
                                            String serialization) {
            User_ user = (User_) this.container.getUser();
            if (user == null || !user.isValid()) {
                processSerializationForNoUser(form, store, serialization);
            }
            else {
                processSerializationForUser(form, store, serialization, user);
            }
        }

        protected void processSerializationForNoUser(GetProperty form, GetPutProperty store,
                                                     String serialization) {
            List<ServerDigestInfo> newDigestInfos = 
                ComplexPropertyList.getListFromSerialization(serialization, ServerDigestInfo.class);
            // The setting's name becomes the tag name for each stored entry.
            XMLTagPropertyList<XMLTagProperty> storePropList =
                XMLTagPropertyList.fromComplexPropertyList
                (newDigestInfos, this.setting.getName(), XMLTagProperty.class);
            storePropList.saveInstance(store);
        }

        protected void processSerializationForUser(GetProperty form, GetPutProperty store, 
                                                   String serialization, User_ user) {
            List<UserDigestInfo> newDigestInfos = 
                ComplexPropertyList.getListFromSerialization(serialization, UserDigestInfo.class);
            for (UserDigestInfo digestInfo : newDigestInfos) {
                // Each parsed digest is bound to the container user before the zone shift and
                // save.
                digestInfo.setUser(user);
            }
            TimeZone serverZone = MasterPropStore.getDefaultUserDataInterpreter().getTimeZone();
            TimeZone userZone = user.getUserDataInterpreter().getTimeZone();
            ArrayList<UserDigestInfo> tzCorrectedUserDigests = new ArrayList<UserDigestInfo>();
            for (UserDigestInfo digestInfo : newDigestInfos) {
                // Submitted times are in the user's zone and are shifted into the server zone
                // before saving, which keeps every stored user digest in server time.
                tzCorrectedUserDigests.add(digestInfo.getTimeZoneAdjusted(userZone, serverZone));
            }
            newDigestInfos = tzCorrectedUserDigests;
            XMLTagPropertyList<XMLTagProperty> storePropList =
                XMLTagPropertyList.fromComplexPropertyList
                (newDigestInfos, this.setting.getName(), XMLTagProperty.class);
            storePropList.saveInstance(store);
        }
    
    }
}
