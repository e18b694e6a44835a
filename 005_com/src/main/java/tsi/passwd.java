package tsi;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.journal.admin.UserManager;
import core.traction.journal.record.PasswordField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.atom.TsiDbUser;
import tsi.journal.servio;

/**
 * In-memory user table, read from and written to the journal.
 */
public final class passwd {
	
    /**
     * Format is name:pw:id with an optional trailing :alias; the id is a non-negative decimal with
     * no leading zeros. Names with ':' must be encoded first.
     */
    private static final Pattern USER_RECORD_FORMAT = Pattern.compile("(.+):(.*):(0|[1-9][0-9]*)(:(.*))?");

    private static final IntBinaryOperator MAX = new IntBinaryOperator() {
        @Override
		public final int applyAsInt(final int current, final int nextUserId) {
    		return Math.max(current, nextUserId);
        }
    };

    /**
	 * A map of userinfo objects keyed by name and ID.  The same userinfo should be found
	 * regardless of which key is used.  Both maps are concurrent maps.
	 */
	private static class UserMap {
		private final ConcurrentHashMap<String, userinfo> name2userinfo = new ConcurrentHashMap<>();
		private final ConcurrentHashMap<Integer, userinfo> id2userinfo = new ConcurrentHashMap<>();
		/**
		 * accumulateAndGet with MAX keeps the highest id even when adds race or arrive out of
		 * order.
		 */
		private final AtomicInteger lastId = new AtomicInteger(-1);  // highest user ID seen so far, -1 if none
		
        @Override
		public final String toString() {
        	StringBuilder ret = new StringBuilder();
        	ret.append(name2userinfo.toString());
        	ret.append("\n");
        	ret.append(id2userinfo.toString());
        	return ret.toString();
        }
		
		/**
		 * Adds a userinfo to the internal maps, replacing any previous userinfo with the same
		 * (case-insensitive) name or ID.
		 */
		public final void add(final userinfo ui) {
			// Names are keyed in lower case, so lookups ignore case; a name that differs only in
			// case replaces the earlier entry in the name map.
			name2userinfo.put(ui.userName.toLowerCase(), ui);
			id2userinfo.put(Integer.valueOf(ui.userId), ui);
			lastId.accumulateAndGet(ui.userId, MAX);
		}
		public final userinfo get(final String userName) {
			if (userName == null) return null; // null.toLowerCase() will NPE
			return name2userinfo.get(userName.toLowerCase());
		}
		public final userinfo get(final int userId) {
			return id2userinfo.get(Integer.valueOf(userId));
		}
		
		/**
		 * Renames a user.
		 * @param ui must be in this UserMap
		 * @param userName {@code ui} will be updated to have this user name
		 */
		public final void updateUserName(final userinfo ui, final String userName) {
			// Removes the old key before renaming, or a stale name entry would remain.
			name2userinfo.remove(ui.userName.toLowerCase());
			ui.userName = userName;
			name2userinfo.put(ui.userName.toLowerCase(), ui);
		}
		
		public final int getSize() {
			return name2userinfo.size();
		}
		
		public final Collection<userinfo> allUsers() {
			return name2userinfo.values();
		}
		public final Collection<Integer> allUserIds() {
			// Returns a copy, so iterating it is not affected by later adds.
			return new ArrayList<Integer>(id2userinfo.keySet());
		}
		
		/**
         * @return the ID of the next available user
         *   (this implementation simply returns lastId + 1)
         */
		public final int getNextAvailableId() {
			return lastId.get() + 1;
		}
	}
	
	/**
	 * Removes characters that are not allowed in user names, then escapes
	 * '%' and ':' so the name can be stored in a user record unambiguously.
	 */
    @VisibleForTesting
    public static final String encode_username(String str) {
        String str2 = UserManager.ILLEGAL_USERNAME_CHARS.matcher(str).replaceAll("");
        // '%' is escaped before ':', so an inserted "%3a" is not escaped again; decode reverses in
        // the opposite order. For example, "a:b%" becomes "a%3ab%25".
        str = FormUtil.findReplace(str2, "%", "%25");
        str = FormUtil.findReplace(str, ":", "%3a");
        return str;
    }

    @VisibleForTesting
    public static final String decode_username(final String str) {
    	// Note if adding additional else-if code here, the strings must be checked for consistency and double-translation issues.

        String str2 = FormUtil.findReplace(str, "%3a", ":");
        return FormUtil.findReplace(str2, "%25", "%");
    }

    public static void writeEntry(final userinfo ui, final servio sb, final boolean includeAttributes) {
        final long meter = Meter.atomDataUserPropsWrite.start();
        try {
            // Record marker written before the user line; load() reads entries without it.
            sb.writestringUTF8("0010");
            writeEntry_(ui, sb, includeAttributes);
        } finally {
        	Meter.atomDataUserPropsWrite.end(meter);
        }
    }

    private static void writeEntry_(final userinfo ui, final servio sb, final boolean includeAttributes) {
        sb.writestringUTF8(encode_username(ui.userName));
        sb.writestringUTF8(":");
        sb.writestringUTF8(ui.getPwJournalString());
        sb.writestringUTF8(":");
        sb.writestringUTF8(Integer.toString(ui.userId));
        // The written line ends in ':' with an empty alias, which the optional group of the
        // pattern accepts.
        sb.writestringUTF8(":");     //empty alias field
        sb.writestringUTF8("\n");
        
        if (includeAttributes) {
	        servutils.writeAttributes(sb, ui.attributes);
        }
    }

    private final UserMap users = new UserMap();
    public final void add(final BufferedRandomAccessFile ra, final entry msg) throws IOException {
        final long meter = Meter.atomDataUserPropsRead.start();
        try {
            add_(ra, msg);
        } finally {
            Meter.atomDataUserPropsRead.end(meter);
        }
        
    }
    private final void add_(final BufferedRandomAccessFile ra, final entry msg) throws IOException {
        final String str = ra.readLineUTF8();
        final userinfo ui = setUser(str, msg);
        ui.attributes = servutils.readAttributes(new Hashtable<>(), ra);
    }

    public final void load(final BufferedRandomAccessFile ra) throws IOException {
        // The count comes first, as written by write(); each entry is a user line followed by its
        // attributes.
        int num = ra.readInt();
        while (num-- > 0) {
            add(ra, null);
        }
    }

    public final userinfo getUser(final String userName) {
        return users.get(userName);
    }
    public final userinfo getUser(final int userId) {
    	return users.get(userId);
    }
    public final int getNumUsers() {
    	return users.getSize();
    }
    
    /**
     * Renames a user.
     * @param ui must be in this passwd
     * @param newUserName {@code ui} will be updated to have this user name
     */
    public final void remapUser(final userinfo ui, final String newUserName) {
    	users.updateUserName(ui, newUserName);
    }
    
    public final userinfo setUser(final String str, final entry msg) {
        final Matcher m = USER_RECORD_FORMAT.matcher(str);
        if (m.matches()) {
            return setUser(m.group(1), m.group(2), m.group(3), msg);
        }

        throw new IllegalArgumentException("Unable to decode this user record.");
    }

    private final userinfo setUser(final String rawUserName, final String rawPwField, final String userIdSpec, final entry msg) {
        final String userName = decode_username(rawUserName);
        final PasswordField pw = userinfo.fromTsidbPasswordField(rawPwField);
        final int userId = Integer.parseInt(userIdSpec);

        // look for an existing user with this ID first
        userinfo ui = users.get(userId);
        if (ui == null) {
            // ok, make up a new
            ui = new userinfo();
        	// Creation info is set only for new users that come from a journal entry; during load
        	// msg is null.
        	if (msg != null) ui.setCreationInfo(msg.getMsgDate(), msg.getUserId());
            ui.userName = userName;
            ui.userId = userId;
            users.add(ui);
        } else if (!userName.equals(ui.userName)) {
            remapUser(ui, userName);
        }
        // The password is replaced on every record, even for an existing user.
        ui.password = pw;
        return ui;
    }

    public final void write(final BufferedRandomAccessFile ra) throws IOException {
        // The written count is taken before iterating; a user added concurrently can make it
        // differ from the entries written.
        ra.writeInt(users.getSize());
        for (final userinfo ui : users.allUsers()) {
            write(ra, ui);
        }
    }

    private final void write(final BufferedRandomAccessFile ra, final userinfo ui) throws IOException {
        servio sb = new servio();

        writeEntry_(ui, sb, true);
        ra.write(sb.getData());
    }

    public final int getUserId(final String userName) {
    	return getUserId(userName, -1);
    }
    /**
     * Finds the ID for the user having the indicated name.
     * This is functionally equivalent to {@link #getUser(String)} followed by reading the user ID
     * if the user is found, except that if a user is not found then a built-in user ID (like the visitor ID)
     * or {@code defaultUserId} is returned rather than 'null' (which can lead to NPE).
     * @param userName name of the user to find
     * @param defaultUserId value to return if the user is not found and the userName is not some other well-known user
     * @return userId
     */
    public final int getUserId(final String userName, final int defaultUserId) {
        if (userName == null)
            return defaultUserId;
    	
        final userinfo ui;
        if ((ui = users.get(userName)) != null)
            return ui.userId;

        // Built-in names are checked only after the table, so a stored user with the same name
        // takes precedence; the ids match those in getUsername().
        if (userName.equalsIgnoreCase("Visitor"))
            return -1;
        if (userName.equalsIgnoreCase("(super)"))
            return -126;
        if (userName.equalsIgnoreCase("Owner"))
            return -69;
        if (userName.equalsIgnoreCase("(<INVALID>)"))
            return -102;
        
        return defaultUserId;
    }  
    
    /**
     * @return the ID of the next available user
     *   (this implementation simply returns lastId + 1)
     */
    public final int getNextID() {
        return users.getNextAvailableId();
    }

    public final String getUsername(final int userid) {
    	return getUsername(userid, "Visitor");
    }
    public final String getUsername(final int userId, final String defaultUserName) {
        switch (userId) {
            case -102:
                return "(<INVALID>)";

            case -1:
                return "Visitor";

            case -126:
                return "(super)";

            case -69:
                return "Owner";

            default:
                return getUsernameNonBuiltIn(userId, defaultUserName);
        }
    }

    /**
     * @param userId ID of the user being sought; built-in IDs are not recognized here.
     * @param defaultUserName returned if no user with this ID is found
     * @return The username in the password file corresponding to the userId, or {@code defaultUserName}.
     */
    public final String getUsernameNonBuiltIn(final int userId, final String defaultUserName) {
    	final userinfo ui = users.get(userId);
        if (ui == null) return defaultUserName;
        return ui.userName;
    }

    public final int[] getalluids() {
        // Sized from the map before iterating; a concurrent add can overflow the array.
        final int[] ret = new int[users.getSize()];
        int idx = 0;
        for (final userinfo ui : users.allUsers()) {
            ret[idx] = ui.userId;
            idx++;
        }
        return ret;
    }

    public final Iterator<Integer> userIdIterator() {
    	return users.allUserIds().iterator();
    }
    
    /**
     * get a copy of the list of users that match the active status filter
     * 
     * @param statusFilter
     * @return the list of users that match the status filter
     */
    public final List<TsiDbUser> getUsers(final ActiveStatusFilter statusFilter) {
    	final Collection<userinfo> all = users.allUsers();
    	
    	if (statusFilter == ActiveStatusFilter.EITHER) {
    		// shortcut common case 
    		final List<TsiDbUser> ret = new ArrayList<>(all.size());
        	for (userinfo ui : all) ret.add(TsiDbUser.forUserInfo(ui));
    		return ret;
    	} else {
    		final List<TsiDbUser> ret = new ArrayList<>();
        	for (userinfo ui : all) {
        		final TsiDbUser user = TsiDbUser.forUserInfo(ui); 
        		if (statusFilter.matches(user.isActive())) {
        			ret.add(user);
        		}
        	}
        	return ret;
    	}
    }

} // End class passwd()
