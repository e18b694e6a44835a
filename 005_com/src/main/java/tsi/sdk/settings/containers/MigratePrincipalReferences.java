/*
 * Lets a server admin choose replacements for invalid principals found in ACLs and groups, then
 * runs the journal's principal-replacement migration. init first checks that migration is allowed,
 * then builds one setting per target principal and stores each principal's encoding under an
 * indexed name in the read-write property store. When changes are applied, the submitted result is
 * read as indexed target/replacement pairs into an ordered map, which is passed to a migration
 * procedure that is closed afterward. getPropertyStore refuses access while another migration is
 * running and requires server-admin rights.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.http.ServiceTemporarilyUnavailableException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.settings.ReplacePrincipalReferenceSetting;

/**
 * A settings container to replace references to invalid principals
 * found in ACLs and groups.
 */
public class MigratePrincipalReferences extends MapContainer {

	/**
	 * Built once in init, with one setting per target principal in iteration order.
	 */
	private ImmutableList<Setting> settings;

	public MigratePrincipalReferences() {
	}

	/**
	 * For each target, writes its encoding to useStore under a name built from "principal" and the
	 * index (0, 1, 2 for three targets), and adds a copy of the shared replace_principal setting
	 * bound to that name. An empty iterable writes nothing and returns an empty list.
	 */
	public static final ImmutableList<Setting> createInitSettings( final GetPutProperty useStore, final Iterable<Principal> targets) 
	{
		final ImmutableList.Builder<Setting> list = ImmutableList.builder();
		ReplacePrincipalReferenceSetting setting = (ReplacePrincipalReferenceSetting) SettingType.JOURNAL.getSetting("replace_principal");
		int i = 0;
		for (Principal principal : targets) {
			String settingName = SimplePropertyNameMapper.ns(ImmutableList.of("principal",NativeTypeConversion.intToString(i)));
			useStore.putProperty(settingName, principal.getEncoding());
			list.add(setting.getCopyForMigration(principal, settingName));
			i++;
		}
		return list.build();
	}

	@Override
	public final void init( Context context, GetProperty config, String name ) {
		Engine.journal.checkMigratePrincipalsX(); // Bail out as early as possible.
		super.init(context, config, name);
		// Runs after super.init, so the context and property store that getInitSettings relies on
		// are already set.
		this.settings = this.getInitSettings();
	}

	private final ImmutableList<Setting> getInitSettings() {
		try {
			return createInitSettings( this.getPropertyStore().toReadWrite(), this.getTargetPrincipals() );
		}
		catch (AuthenticationException e) {
			TractionSecurityException.sendLoginPrompt(e, this.context);
			throw new ViewCompleteException();
		}
	}

	/**
	 * Subclasses can override this to return some custom set of principals.
	 * @return the principals to migrate
	 */
	protected Iterable<Principal> getTargetPrincipals() {
		// The lambda defers the lookup, so invalid principals are searched again, with the
		// subclass filter applied, each time iterator() is called.
		return () -> PrincipalUtil.getInvalidPrincipalsFromAclsAndGroups(this.getCandidatePrincipalFilter()).iterator();
	}

	/**
	 * Subclasses can override this to provide a filter to prune the set of candidate
	 * principals returned by {@linkplain #getTargetPrincipals()}.
	 * 
	 * @return a filter for the set candidate principals 
	 */
	protected Predicate<? super Principal> getCandidatePrincipalFilter() {
		return null;
	}

	@Override
	public final PropStore getPropertyStore() throws AuthenticationException {
		// The in-progress check comes before the admin check, so a running migration reports
		// unavailability even to non-admins.
		if( Engine.journal.isInPrincipalMigration() ) {
			throw new ServiceTemporarilyUnavailableException("There is already a principal migration in process.");
		}
		context.getSecurityManager().checkServerAdminX();
		return super.getPropertyStore();
	}

   @Override
   public final void notifyApplyChanges(GetProperty result) {
   	   // Try-with-resources closes the procedure whether run returns or throws.
   	   try( final JournalInfo< ? >.PrincipalReplacementMigrationProcedure migration = Engine.journal.principalReplacement()) {
		   migration.run(this.ctx(), this.getTarget2Replacement(result));
	   }
       ThreadsUtil.tryToSleep(3000L);
   }
   
	/**
	 * Scans principal_reference/0, /1, and so on until an index has no replacement property, so a
	 * missing index ends the scan early. If 0 and 1 are filled but 2 is not, only two pairs are
	 * read.
	 */
	private final Map<Principal,Principal> getTarget2Replacement( final GetProperty result ) 
	{
		final Map<Principal,Principal> ret = new LinkedHashMap<>();
		final GetProperty baseNs = result.getNamespace("principal_reference");
		int i = 0;
		GetProperty nextNs = baseNs.getNamespace(NativeTypeConversion.int2string(i));
		while (nextNs.hasProperty("replacement")) {
			final String targetPrincipalEncoding = nextNs.getProperty("target");
			if (StringUtils.isBlank(targetPrincipalEncoding)) {
				throw new MessageException("No target principal encoding was specified.");
			}
			final String replacementPrincipalEncoding = nextNs.getProperty("replacement");
			if (replacementPrincipalEncoding == null) {
				throw new MessageException("No replacement principal encoding was specified.");
			}
			final Principal targetPrincipal = Principal_.create(targetPrincipalEncoding);
			if (targetPrincipal == null) {
				throw new MessageException("No target principal could be determined.");
			}
			final Principal replacementPrincipal;
			// A blank replacement is kept as a null mapping rather than rejected.
			if (StringUtils.isBlank(replacementPrincipalEncoding)) {
				replacementPrincipal = null;
			}
			else {
				replacementPrincipal = Principal_.create(replacementPrincipalEncoding);
				if (replacementPrincipal == null) {
					throw new MessageException("No replacement principal could be determined.");
				}
			}
			// Pairs whose replacement equals the target are dropped. A null replacement cannot
			// equal the non-null target, so those pairs stay. LinkedHashMap preserves index order.
			if (!targetPrincipal.equals(replacementPrincipal)) {
				ret.put(targetPrincipal, replacementPrincipal);
			}
			nextNs = baseNs.getNamespace(NativeTypeConversion.int2string(++i));
		}
		return ret;
	}
   
   private final Context_ ctx() {
	   // The cast requires the container's context to be a Context_.
	   return (Context_)this.getContext();
   }

   }
