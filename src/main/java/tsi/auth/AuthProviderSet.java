package tsi.auth;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.User_;

import java.util.concurrent.atomic.AtomicBoolean;

import tsi.admin.NoJournalInfo;
import tsi.admin.ServerAdmin;
import tsi.auth.pluggable.PluggableAuth;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.admin.ImportJournal;
import tsi.sdk.admin.NoJournalUserDirectory;
import tsi.util.ThreadLocalData_;

public class AuthProviderSet
{
	/**
	 * Provider kind codes; the value 2 is not defined among them.
	 */
	public static final int PLUGGABLE = 0;
	public static final int REALMS = 1;
	public static final int JOURNAL = 3;
	public static final int JOURNAL_VISITOR_AUTOLOGIN = 4;

	public static final int DEFAULT_PROVIDER = PLUGGABLE;

	/**
	 * Set while a rebuild or records import is running; the provider then uses the
	 * import journal's user directory instead of the configured one.
	 */
	private static final AtomicBoolean useImportJournalDir = new AtomicBoolean(false);

	/**
	 * Shared stateless fallback: it never finds a login, always admits visitors, never admits
	 * owners and does nothing on redirects.
	 */
	private static final AuthProvider NO_OP_AUTH_PROVIDER = new AuthProvider()
	{
		@Override
		public final void setOrRemoveLogin(TsiServletRequest req, TsiServletResponse resp, Login<?> login, long sessionTimeout)
		{
			// Do nothing
		}

		@Override
		public final Login<?> findLogin(TsiServletRequest req)
		{
			// The placeholder never finds a login
			return null;
		}

		@Override
		public final boolean allowOwner(TsiServletRequest req)
		{
			return false;
		}

		@Override
		public final boolean allowVisitor(TsiServletRequest req)
		{
			// Visitors are always allowed by the placeholder
			return true;
		}

		@Override
		public final LoginType checkLogin(Login<?> login, TsiServletRequest req) throws AuthException
		{
			// A dummy LoginType is fine here since this provider never finds a login
			return LoginType.NORMAL;
		}

		@Override
		public final User_ createNewUser(String username, String password, Principal principal, TsiServletRequest req)
		{
			// The placeholder has no directory, so it cannot create users.
			throw new UnsupportedOperationException();
		}

		@Override
		public final void gotoLogin(TsiServletRequest req, TsiServletResponse resp, FormattedMessage msg, String username)
		{
			// Do nothing
		}
	};

	/**
	 * Null until init first runs; volatile so request threads see a replacement provider without
	 * locking.
	 */
	private static volatile AuthProvider current;

	public static final void toggleRebuildOrRecordsImportMode(boolean modeOn) throws CannotInitializeException
    {
		// getAndSet returns the previous mode, so toggling to the mode already in effect changes
		// nothing.
		boolean wasImport = useImportJournalDir.getAndSet(modeOn);

		// The provider is rebuilt only if one already exists and the mode actually changed; before
		// the first init, the flag alone decides which directory init will pick.
		if (current != null && wasImport != modeOn)
		{
			init(ServerAdmin.getJournalInfo());
		}
    }

	/**
	 * Replaces the current auth provider with a new one for the given journal.
	 */
	public static synchronized void init(JournalInfo<?> j) throws CannotInitializeException
    {
		// The whole provider is swapped in one assignment, so readers see either the old provider
		// or the new one, never one half built; synchronized keeps two rebuilds from interleaving.
		current = createPluggableAuthProvider(j);
    }

	public static final boolean clearCaches()
	{
		// CannotInitializeException thrown by init is not caught here and reaches the caller.
		try
		{
			// Re-creating the provider discards its cached state
			init(ServerAdmin.getJournalInfo());
		}
		catch (RuntimeException e)
		{
			// On failure the previous provider stays current and the request cache is left
			// untouched.
			Debug.logFatal(e, "Unable to re-initialize PluggableAuth instance");
			return false;
		}

		// Null when the call does not run on a request thread; then only the global provider is
		// reset.
		final TsiServletRequest req = ThreadLocalData_.getRequest();

		if (req != null)
		{
			// Reset the request's pluggable auth cache as well
			req.getPluggableAuthCache().reset();
		}

		return true;
	}

    public static final AuthProvider getCurrentProvider()
    {
        return current;
    }

	/**
	 * Returns a provider that finds no logins and allows visitors.
	 */
	public static final AuthProvider getPlaceholderProvider()
	{
		return NO_OP_AUTH_PROVIDER;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static final PluggableAuth createPluggableAuthProvider(JournalInfo<?> j)
	{
		try
		{
			// The no-journal check comes first, so it wins even while import mode is on.
			if (j instanceof NoJournalInfo)
			{
				return new PluggableAuth(getNoJournalUserDirectory());
			}
			else if (useImportJournalDir.get())
			{
				return new PluggableAuth(getImportJournalUserDirectory());
			}
			else
			{
				return new PluggableAuth(ConfigurationManager.getUserDirectories().getUserDirectoryForUsage(j));
			}
		}
		catch (Exception e)
		{
			// Every checked or unchecked failure is rethrown wrapped in CannotInitializeException.
			throw new CannotInitializeException(e);
		}
	}

	private static final UserDirectory getNoJournalUserDirectory()
	{
		return new NoJournalUserDirectory();
	}

	private static final UserDirectory getImportJournalUserDirectory()
	{
		return new ImportJournal();
	}
}
