/*
 * A setting that holds a list of digest schedules, stored as XML tag properties. Its editor
 * branches on whether the container has a valid user. Without one, the entries are server digests
 * and pass through unchanged. With one, they are user digests, converted from the server default
 * time zone to the user's zone for display and back from the user's zone to the server zone when
 * saved, so stored values stay in server time. Rendering for a user also exposes the server
 * digests shifted into the user's zone, the user's email addresses, the preferred address and the
 * server digest format code.
 */
package tsi.sdk.settings;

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

public class DigestList extends Setting
{
  public static class Editor extends AbstractSettingEditor
  {
    /**
     * Always returns a new list. Null results give an empty list, a null zone copies the digests
     * unchanged, and otherwise each digest is adjusted from the server default zone to the given
     * zone.
     */
    public static final ArrayList<ServerDigestInfo> getCorrectedServerDigests(List<ServerDigestInfo> results,
        TimeZone correctToUserZone)
    {
      ArrayList<ServerDigestInfo> serverDigests = new ArrayList<ServerDigestInfo>();
      if(null != results)
      {
        if(correctToUserZone == null)
        {
          serverDigests.addAll(results);
        }
        else
        {
          // The server zone is the time zone of the default user data interpreter, the same
          // reference used by the user-mode methods below.
          TimeZone serverZone = MasterPropStore.getDefaultUserDataInterpreter().getTimeZone();
          for(ServerDigestInfo digestInfo : results)
          {
            serverDigests.add( digestInfo.getTimeZoneAdjusted(serverZone, correctToUserZone) );
          }
        }
      }
      return serverDigests;
    }

    protected Context context = null;
    protected SettingContainer container = null;
    protected String nodeName = null;

    /**
     * The editor must be set up through this init rather than init(setting) alone, because
     * modifyScope and processSerialization dereference container.
     */
    public void init(Setting setting, SettingContainer container)
    {
      init(setting);
      this.container = container;
      this.context = container.getContext();
    }
    
    @Override
    public boolean process(GetProperty form, GetPutProperty store)
    {
      String serialization = SimpleProperties.loadString(form, null, null);
      if(serialization == null)
      {
        // A missing form value clears the stored value by saving null.
        SimpleProperties.saveString(store, null, null);
      }
      else
      {
        processSerialization(form, store, serialization);
      }
      
      return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean modifyScope(Scope scope, GetProperty store)
    {
      // The parent can veto rendering, in which case nothing below runs.
      boolean ret = super.modifyScope(scope, store);
      if(!ret) { return false; }

      ArrayList<XMLTagProperty> digestPropList = new ArrayList<XMLTagProperty>();
      XMLTagPropertyList<XMLTagProperty> digestProp = new XMLTagPropertyList<XMLTagProperty>(digestPropList, XMLTagProperty.class);
      // digestPropList is filled from the store through this wrapper, which the scope methods then
      // convert to the typed digest class they need.
      digestProp.loadInstance(store);

      final User_ user = (User_)container.getUser();

      // A null or invalid user selects server mode; processSerialization makes the same choice, so
      // display and save always agree on the entry type.
      if ( (user == null) || !user.isValid() ) {
        modifyScopeForNoUser(scope, store, digestProp);
      } else {
        modifyScopeForUser(scope, store, digestProp, user);
      }
      
      return true;
    }
    protected void modifyScopeForNoUser(Scope scope, GetProperty store, XMLTagPropertyList<XMLTagProperty> digestProp)
    {
      // Server entries are shown as stored, with no zone conversion.
      List<ServerDigestInfo> serverDigests = digestProp.toComplexPropertyList(ServerDigestInfo.class).getList();
      scope.setVariable("setting.value", ComplexPropertyList.getSerializationFromList(serverDigests));
      scope.setVariable("digests.server", serverDigests);
    }
    protected void modifyScopeForUser(Scope scope, GetProperty store, XMLTagPropertyList<XMLTagProperty> digestProp, User_ user)
    {
      final UserDataInterpreter userData = user.getUserDataInterpreter();

      List<UserDigestInfo> userDigests = digestProp.toComplexPropertyList(UserDigestInfo.class).getList();
      TimeZone serverZone = MasterPropStore.getDefaultUserDataInterpreter().getTimeZone();
      TimeZone userZone = userData.getTimeZone();
      ArrayList<UserDigestInfo> tzCorrectedUserDigests = new ArrayList<UserDigestInfo>();
      // Each stored entry is shifted from server time to user time for display;
      // processSerializationForUser applies the reverse shift on save.
      for(UserDigestInfo ud : userDigests)
      {
        tzCorrectedUserDigests.add( ud.getTimeZoneAdjusted(serverZone, userZone) );
      }
      userDigests = tzCorrectedUserDigests;
      scope.setVariable("setting.value", ComplexPropertyList.getSerializationFromList(userDigests));
      scope.setVariable("digests.user", userDigests);

      // Server digests are shifted into the user's zone too, so both lists in the scope use the
      // same clock.
      scope.setVariable("digests.server", getCorrectedServerDigests(ServerAdmin.getServerDataInterpreter().getAllDigestInfos(), userZone));

      scope.setVariable("preferredEmailAddress", userData.getPreferredEmail());
      scope.setVariable("emailAddresses", userData.getEmailAddresses().getAll());

      // The format is exposed as its classic integer code.
      scope.putIntProperty("serverDigestFormat", userData.getServerDigestMessageFormat().classicTypeCode());
    }

    protected void processSerialization(GetProperty form, GetPutProperty store, String serialization)
    {
      final User_ user = (User_)container.getUser();
      if ( (user == null) || !user.isValid() ) {
        processSerializationForNoUser(form, store, serialization);
      } else {
        processSerializationForUser(form, store, serialization, user);
      }
    }
    protected void processSerializationForNoUser(GetProperty form, GetPutProperty store, String serialization)
    {
      List<ServerDigestInfo> newDigestInfos =
      ComplexPropertyList.getListFromSerialization(serialization, ServerDigestInfo.class);
      XMLTagPropertyList<XMLTagProperty> storePropList =
      XMLTagPropertyList.fromComplexPropertyList(newDigestInfos, name, XMLTagProperty.class);
      storePropList.saveInstance(store);
    }
    protected void processSerializationForUser(GetProperty form, GetPutProperty store, String serialization, User_ user)
    {
      List<UserDigestInfo> newDigestInfos =
        ComplexPropertyList.getListFromSerialization(serialization, UserDigestInfo.class);
      for(UserDigestInfo digestInfo : newDigestInfos)
      {
        // Each entry is bound to the container user before it is converted and saved.
        digestInfo.setUser(user);
      }
      TimeZone serverZone = MasterPropStore.getDefaultUserDataInterpreter().getTimeZone();
      TimeZone userZone = user.getUserDataInterpreter().getTimeZone();
      ArrayList<UserDigestInfo> tzCorrectedUserDigests = new ArrayList<UserDigestInfo>();
      for(UserDigestInfo digestInfo : newDigestInfos)
      {
        // The arguments are in the opposite order from modifyScopeForUser, turning user-zone input
        // back into server time for storage.
        tzCorrectedUserDigests.add( digestInfo.getTimeZoneAdjusted(userZone, serverZone) );
      }
      newDigestInfos = tzCorrectedUserDigests;
      XMLTagPropertyList<XMLTagProperty> storePropList =
        XMLTagPropertyList.fromComplexPropertyList(newDigestInfos, name, XMLTagProperty.class);
      storePropList.saveInstance(store);
    }
  }

  @Override
  public SettingEditor getEditor(SettingContainer container)
  {
    Editor editor = new Editor();
    editor.init(this,  container);

    return editor;
  }
}
