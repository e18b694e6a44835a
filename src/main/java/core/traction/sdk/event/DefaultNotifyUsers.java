package core.traction.sdk.event;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.event.NotifyUsers;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import tsi.admin.ServerAdmin;

/**
 * Default implementation to determine the recipients of an event notification. If no {@link #PROP_USER}
 * is defined for the listener, the author (triggering user) is notified.
 */
public class DefaultNotifyUsers extends NotifyUsers {

    public DefaultNotifyUsers(Configuration configuration) {
        super(configuration);
    }

	/**
	 * Name of the {@link Configuration#getProperty(String) configuration property}
	 * holding the user name, whose access to the event source is used to determine
	 * whether or not a listener is fired.
	 * @see #getUserFromOtherStore
	 */
    public static final String PROP_USER = "user";

	/**
	 * Name of the {@link Configuration#getProperty(String) configuration property}
	 * determining the data source from which the listener's user is loaded.
	 * Allowed values are 'journal' and 'server'; defaults to 'server'.
	 * @see #getUserFromOtherStore
	 */
    public static final String PROP_USER_STORE = "user_store";

    /**
     * Value of {@link #PROP_USER_STORE} indicating to load user from the journal properties.
	 * @see #getUserFromOtherStore
     */
    public static final String USER_STORE_JOURNAL = "journal";

    /**
     * Value of {@link #PROP_USER_STORE} indicating to load user from the
     * global server properties.
     * @see #getUserFromOtherStore
     */
    public static final String USER_STORE_SERVER = "server";

    /**
     * Adds the {@link User}s who should be notified of an event to the given set.
     * <br />
     * In this default implementation, if the {@link Configuration} does
     * not define a user via {@link #getUsers(Configuration)},
     * the trigger user is used.<br />
     * If any users are defined in the configuration (locally or in the journal/server
     * properties), <b>all</b> these users are added to the set. If any of these user
     * names is '*' (asterisk), all <i>active</i> users of this system are added.
     * @param userSet
     *       The set to add to.
     */
    @Override
    public void addUsersToNotify(Context context, EventContext eventContext, Set<User> userSet) {
        // A null setting means nothing is configured, and only then is the trigger user notified (the
        // super user for the server's "init" event, which has no author); any non-null value, even one
        // that yields no names, replaces the trigger user.
        final String userNamesListSpec = getUsers(getConfiguration());
        if (userNamesListSpec == null) {
            com.bralatix.sdk.event.NotifyAuthorUser.addAuthorUserToNotify(context, eventContext, userSet);
            return;
        }
        Collection<String> userNames = getUserNames(userNamesListSpec);
        addUsersFromUserNames(userNames, userSet);
    }

    /**
     * Returns the names of the users to notify.
     * The default implementation converts the specified string into a list using
     * {@link NativeTypeConversion#string2list(String, Collection, boolean)}.
     * An overriding implementation should likely call this method after constructing
     * the string to convert to a list.
     * @param userNamesListSpec
     *       The list of user names to convert to a list of user names. Entries may be white-space
     *       separated. See {@link NativeTypeConversion#string2list(String, Collection, boolean)}.
     * @return
     *       The user names as a {@link Collection}.
     */
    protected Collection<String> getUserNames(String userNamesListSpec) {
        final Collection<String> userNames = new ArrayList<String>();
        // Whether entries are trimmed or split on white space follows string2list with the given
        // true flag.
        NativeTypeConversion.string2list(userNamesListSpec, userNames, true);
        return userNames;
    }

    /**
     * Adds the valid {@link User}s for the specified user names. If one of the names is '*', all
     * <i>active</i> users of this system are added to the specified set and the remaining names are ignored.
     * A subclass should call super.addUsersFromUserNames(Collection, Set) if it wants to act like
     * the default user notification.
     * @param userNames
     *       The names of the users to add.
     * @param userSet
     *       The set to add to.
     */
    protected void addUsersFromUserNames(Collection<String> userNames, Set<User> userSet) {
        for(String userName : userNames) {
            // A "*" stops the loop: names before it have already been added, and names after it
            // are never looked up.
            if ("*".equals(userName)) {
                addAllActiveUsers(userSet);
                return;
            }
            User user = Engine.atoms.getUser(userName);
            // Names for invalid users are skipped without any error, so an unknown user name adds
            // nobody.
            if (user.isValid()) {
                userSet.add(user);
            }
        }
    }

    /**
     * Adds all <i>active</i> users of this server to the specified user set.
     * @param userSet
     *        The set to add to.
     * @see User#isActive()
     */
    protected void addAllActiveUsers(Set<User> userSet) {
        // Only active users are added; inactive users are left out even when "*" is given.
        for (User each : Engine.atoms.getUsers()) {
            if (each.isActive()) {
                userSet.add(each);
            }
        }
    }

	/**
	 * Determines the {@link #PROP_USER user} the daemon/listener runs as,
	 * which should be used to run any scripts etc.
	 * The user is loaded first from the configuration,
	 * then from the journal or from global server properties depending on the
	 * {@link #PROP_USER_STORE} in the configuration.
	 * @see #getUserFromOtherStore(Configuration, String)
	 * @return the user name to run as, which may be <code>null</code>
	 */
	public String getUsers(Configuration configuration) {
		// A value set directly on the configuration takes priority over the journal and server
		// stores.
		String user = configuration.getProperty(PROP_USER);
		if (user == null) {
			// The type is fixed to "listener", so the property looked up is
			// "listener.<configuration name>.user".
			user = DefaultNotifyUsers.getUserFromOtherStore(configuration, "listener");
		}
		return user;
	}

	/**
	 * Build the property name of the {@link #PROP_USER} property, e.g. 'listener.daemon.user'.
	 * @param type the type of the configured object, e.g. 'listener'.
	 * @param name the name of the configured object
	 * @return the name of the user property for the object
	 */
	public static final String getUserPropertyName(final String type, final String name) {
		// For type "listener" and name "daemon", this produces "listener.daemon.user".
		return PropNamespace.ns(type, PropNamespace.ns(name, PROP_USER));
	}

	/**
	 * Load the user to run the daemon based on retrieving the property from
	 * the journal properties
	 * or from the server properties (using {@link ServerAdmin})
	 * depending on the value of the {@link #PROP_USER_STORE} of the passed in configurable object.
	 * The name of the property to retrieve from the configured store is built by
	 * {@link #getUserPropertyName(String, String)},
	 * e.g. <code>listener.daemon.user</code>.<br />
	 * @param type the type of the configured object, e.g. 'listener'
	 */
	public static final String getUserFromOtherStore(final Configuration configuration, final String type) {
		final String user_store = configuration.getProperty(PROP_USER_STORE);
		final String user_property = getUserPropertyName(type, configuration.getName());
		// Only "journal", in any letter case, selects the journal; a missing value or anything
		// else falls back to the server properties.
		if (USER_STORE_JOURNAL.equalsIgnoreCase(user_store))
			return getUserFromJournalStore(user_property);
		else
			return getUserFromServerStore(user_property);
	}

	private static final String getUserFromJournalStore(String user_property) {
		String userFromJournal = 
				SimpleProperties.loadString(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults(), 
						user_property);
		Debug.daemon.println("User for daemon/listener from journal properties ", user_property, " was ", userFromJournal);
		return userFromJournal;
	}

	private static final String getUserFromServerStore(String user_property) {
		String userFromServerProps = ServerAdmin.getServerSettings().getProperty(user_property);
		Debug.daemon.println("User for daemon/listener from server properties ", user_property, " was ", userFromServerProps);
		return userFromServerProps;
	}

    /** Configuration validation is not supported; always returns false.
     */
	public boolean validateConfiguration(Configuration configuration, PrintWriter errorWriter) {
		// Returning false reports every configuration as not validated; nothing is written to
		// errorWriter.
		return false;
	}

}
