package tsi.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.tag.ConfigAndPropStoreProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;

/**
 * A {@link ConfigAndPropStoreProvider} that obtains the {@link PropStore}-with-defaults which are
 * the default properties used when creating a new user.  Note that this is <em>not</em> the journal
 * configuration information.
 * <p>
 * <strong>Security:</strong> Requires that a current journal is set in {@link ServerAdmin}.
 * The current user is then checked to be a server admin with {@code checkServerAdminX()}.
 */
public final class UserDefaultsConfigProvider implements ConfigAndPropStoreProvider 
{
	/** Create a new {@code UserDefaultsConfigProvider}. */
	public UserDefaultsConfigProvider() 
	{
		// intentionally empty
	}

	/**
	 * {@inheritDoc}.
	 * <p>
	 * This method obtains {@link MasterPropStore#getUserDefaultsReadWrite}
	 * for the current journal in {@link ServerAdmin}.
	 *
	 * @throws IllegalStateException thrown if {@link ServerAdmin#hasCurrentJournal()} returns {@code false}.
	 */
	@Override 
	public final PropStore getPropertyStore(Tag tag, Scope scope) 
		throws AuthenticationException 
	{
		// This check comes before the admin check, so a missing journal is reported as a state
		// error even for non-admins.
		if(!ServerAdmin.hasCurrentJournal())
			throw new IllegalStateException();
		
		// The X form of the check throws instead of returning false, so the read-write store below
		// is reached only by admins.
		scope.getContext().getSecurityManager().checkServerAdminX();
		
		// The store is read-write and tied to the caller's user context, so changes are made as
		// that user.
		return MasterPropStore.getUserDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(),
						((Context_)scope.getContext()).getUserContext());
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This method returns {@link MasterPropStore#getDefaultUserDataInterpreter()}
	 * {@link UserDataInterpreter#getPropertiesWithDefaults() .getPropertiesWithDefaults()}
	 */
	@Override
	public final GetProperty getConfig(Tag tag, Scope scope) 
	{
		// Unlike getPropertyStore, this method makes no journal or admin check.
		return MasterPropStore.getDefaultUserDataInterpreter().getPropertiesWithDefaults();
	}
}
