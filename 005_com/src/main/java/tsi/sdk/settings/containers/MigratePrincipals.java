/*
 * Migrates users and external groups to a user directory named by the URL's "dir" parameter. init
 * checks that migration is allowed, resolves the directory, and fills the map store with one
 * principal entry per user, in numeric id order, plus one namespaced entry per external group
 * found in ACLs and groups. A static setting provider serves the settings built alongside those
 * entries. On apply, a directory migration procedure receives a per-user replacement function and
 * an ordered group replacement map built from the submitted result. It can then invalidate every
 * session before pausing for three seconds.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasNumericId;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingProvider;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.settings.StaticSettingProvider;
import com.bralatix.sdk.util.Replacement;
import com.bralatix.sdk.util.SimplestStaticReplacement;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.User_;
import core.traction.server.WebServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.settings.ReplacePrincipalReferenceSetting;
import tsi.sdk.settings.UserPrincipalSetting;

public final class MigratePrincipals extends MapContainer {
	public static final String KEY_DIRECTORY = "dir";

	public static final String PROP_USER_PRINCPAL = "user_principal";
	public static final String PROP_GROUP_PRINCPAL = "group_principal";

	/**
	 * The settings are built in init and served, without changes, by createSettingProvider.
	 */
	private ImmutableList< Setting > settings;
	/**
	 * Set in init from the "dir" URL parameter; new user and group encodings are resolved against
	 * this directory.
	 */
	private UserDirectory directory;

	private static final ImmutableList< Setting > createInitSettings( final GetPutProperty mapStore )
	{
		final ImmutableList.Builder< Setting > list = ImmutableList.builder();
		UserPrincipalSetting userPrincipalSetting = ( UserPrincipalSetting ) SettingType.USER.getSetting("principal");
		List< ? extends User_ > users = Engine.atoms.getUsers();
		// Sorts the list returned by getUsers in place, so setting order follows numeric user id.
		users.sort( HasNumericId.NUMERIC_ID_ORDER );
		for( User_ user : users ) 
		{
			Principal userPrincipal = user.getPrincipalImpl();
			// A user without a principal is logged and skipped, so no setting or store entry is
			// created for that user.
			if( userPrincipal == null ) {
				Debug.logError(new IllegalStateException(), "User " + user + " doesn't have a Principal?" );
				continue;
			}
			String settingName = getUserPrincipalSettingName(user);
			mapStore.putProperty(settingName, userPrincipal.getEncoding() );
			list.add(userPrincipalSetting.getCopyForMigration(user, settingName));
		}
		ReplacePrincipalReferenceSetting groupPrincipalSetting = (ReplacePrincipalReferenceSetting) SettingType.JOURNAL.getSetting("replace_principal");
		int i = 0;
		// Group entries are numbered from zero in lookup order. Each namespace stores the encoding
		// under the null key, which is the editable value, and under "current", which is the
		// original kept for comparison.
		for( Principal groupPrincipal : getExternalGroups() ) {
			String settingName = getGroupPrincipalSettingName(i++);
			GetPutProperty ns = mapStore.getNamespace(settingName);
			String encoding = groupPrincipal.getEncoding();
			ns.putProperty(null, encoding);
			ns.putProperty("current", encoding);
			list.add(groupPrincipalSetting.getCopyForMigration(groupPrincipal, settingName));
		}
		return list.build();
	}
	
	private static final Iterable<Principal> getExternalGroups() {
		return () -> PrincipalUtil
				.getPrincipalsFromAclsAndGroups(MigratePrincipals::isExternalGroup)
				.iterator();
	}
	
	/**
	 * Accepts only principals that are groups and whose type is external.
	 */
	private static final boolean isExternalGroup(Principal principal) {
		if (principal.isGroup() && principal.getType().isExternal()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the namespace from the sequence number and "group_principal"; for example, seq 0
	 * gives the namespace of "0" and "group_principal".
	 */
	private static final String getGroupPrincipalSettingName( final int seq ) {
		return SimplePropertyNameMapper.ns(String.valueOf( seq ), PROP_GROUP_PRINCPAL );
	}
	
	private static final String getUserPrincipalSettingName( final User_ user ) {
		return SimplePropertyNameMapper.ns(String.valueOf( user.getId() ), PROP_USER_PRINCPAL );
	}
	
	/**
	 * Maps each user to a replacement from the current principal to the principal submitted under
	 * "<id>_user_principal". For example, user 42 reads "42_user_principal". A blank value keeps
	 * the current principal. A value that does not resolve in the target directory is logged, and
	 * the replacement is still returned with a null new principal.
	 */
	private final class User2Replacement implements  Function<User_,Replacement<Principal>> {
		
		private final GetProperty result;
		
		private User2Replacement( GetProperty result ) {
			this.result = result;
		}
		
		@Override
		public final Replacement<Principal> apply( User_ user ) {
			final Principal currentPrincipal = user.getPrincipalImpl(); 
			final String settingName = user.getId() + "_"+PROP_USER_PRINCPAL;
			final String newEncoding = SimpleProperties.loadString( this.result, settingName );
			Principal newPrincipal; 
			if( StringUtils.isBlank( newEncoding )) {
				newPrincipal = currentPrincipal;
			}
			else {
				newPrincipal = Principal_.create(MigratePrincipals.this.directory, newEncoding);
			}
			if( newPrincipal == null ) {
				Debug.logImportantInfo("New principal for user " + user.getName() + " is not valid!");
				Debug.logImportantInfo("Tried: " + newEncoding ); 
				Debug.logImportantInfo("Keeping: " + currentPrincipal );
			}
			return SimplestStaticReplacement.createInstance(currentPrincipal,newPrincipal);
		}
	}

	@Override
	public final SettingType getDefaultSettingType() {
		return SettingType.USER;
	}

	@Override
	public final void init( Context context, GetProperty config, String name ) {
		// Runs before super.init so a refused migration fails before the store, directory and
		// settings are set up.
		Engine.journal.checkMigratePrincipalsX(); // Bail out as early as possible.
		super.init(context, config, name);
		this.directory = this.getInitUserDirectory();
		this.settings = this.getInitSettings();
	}

	@Override
	public final PropStore getPropertyStore() throws AuthenticationException {
		// Each store access repeats both the user-level check and the journal-level migration
		// check.
		this.ctx().security().checkMigratePrincipalsX();
		Engine.journal.checkMigratePrincipalsX();
		return super.getPropertyStore();
	}

	@Override
	protected final SettingProvider createSettingProvider() {
		return new StaticSettingProvider( this.settings, null, null );
	}
	
	@Override
	public final void notifyApplyChanges( GetProperty result )
	{
		try( JournalInfo.NewUserDirectoryPrincipalMigrationProcedure migration = Engine.journal.principalMigration(this.directory) ){
			migration.run(this.ctx(), new User2Replacement(result), this.getGroupReplacements(result));
		}
		// The "invalidate_sessions" flag comes from the request data under this container's name.
		// A RuntimeException during invalidation is logged and not rethrown, so the completed
		// migration is not reported as failed. The "TractionID64" cookie is overwritten with ":".
		if( this.context.getRequest().getRequestData().getNamespace(this.getName()).getBooleanProperty("invalidate_sessions") ) {
			try {
				WebServer.getInstance().getSessionAdminOperations().invalidateAllSessions();
				this.context.getResponse().addCookie(new Cookie("TractionID64", ":"));
			}
			catch( RuntimeException e ) {
				Debug.logError(e, "Failed to invalidate all sessions");
			}
		}
		ThreadsUtil.tryToSleep(3000L);
	}
	
	/**
	 * Throws IllegalStateException while no directory is set, for example before init has run.
	 */
	public final UserDirectory getUserDirectory() {
		if( this.directory == null ) {
			throw new IllegalStateException();
		}
		return this.directory;
	}

	private final UserDirectory getInitUserDirectory() {
		return ConfigurationManager.getUserDirectories().getUserDirectoryForTesting(SimpleProperties.loadString(this.context.getUrl(), KEY_DIRECTORY));
	}
	
	private final ImmutableList<Setting> getInitSettings() {
		try {
			return createInitSettings( this.getPropertyStore().toReadWrite() );
		}
		catch (AuthenticationException e) {
			TractionSecurityException.sendLoginPrompt(e, this.context);
			throw new ViewCompleteException();
		}
	}

	/**
	 * Walks the namespaces from 0 upward and stops at the first one without a null-key property.
	 * "remove" maps the current group to null. A non-blank new encoding that differs from
	 * "current", ignoring case, is resolved in the target directory; when it resolves, it is put
	 * afterwards and so overrides a removal. For example, current "CN=X" and new "cn=x" count as
	 * unchanged.
	 */
	private final Map< Principal,Principal> getGroupReplacements( final GetProperty result ) {
		Map< Principal,Principal> group2replacement = new LinkedHashMap<>();
		int i=0;
		while( true ) {
			GetProperty ns = result.getNamespace(getGroupPrincipalSettingName(i));
			if( !ns.hasProperty(null)) {
				break;
			}
			String currentEncoding = ns.getProperty("current");
			Principal currentPrincipal = Principal_.create( currentEncoding );
			if( ns.getBooleanProperty( "remove" )) {
				group2replacement.put( currentPrincipal,null);
			} 
			String newEncoding = ns.getProperty(null);
			if( !StringUtils.isBlank( newEncoding ) && !StringUtils.equalsIgnoreCase(newEncoding, currentEncoding)) {
				Principal newPrincipal = Principal_.create(this.directory,newEncoding);
				// An encoding that does not resolve is logged, and the map keeps whatever entry,
				// if any, was already there for this group.
				if( newPrincipal == null ) {
					Debug.logImportantInfo("Replacement principal for " + currentPrincipal + " is not valid!");
					Debug.logImportantInfo("Tried: " + newEncoding ); 
					Debug.logImportantInfo("Keeping: " + currentEncoding );
				}
				else {
					group2replacement.put( currentPrincipal,newPrincipal );
				}
			}
			i++ ;
		}
		return group2replacement;
	}
	
	private final Context_ ctx() {
		   return (Context_)this.getContext();
	  }
}
