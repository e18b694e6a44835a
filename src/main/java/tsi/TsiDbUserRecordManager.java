/*
 * Keeps an in-memory registry of user records, indexed both by lower-cased name and by numeric id,
 * and moves it to and from a random-access file. load reads a count and then that many entries,
 * and write emits them in the same layout. Each entry is a colon-separated text line, parsed by
 * setUser, followed by attribute data that the user info reads or writes itself. setUser creates a
 * user for an unseen id, or renames and re-passwords the existing one, so replaying records
 * updates users rather than duplicating them. When no registered user matches a name or id,
 * lookups fall back to fixed built-in names with negative ids.
 */
package tsi;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.journal.admin.UserManager;
import core.traction.journal.record.PasswordField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbUser;
import tsi.journal.servio;

public final class TsiDbUserRecordManager {

	/**
	 * Record is name:password:id with an optional trailing colon field. The name needs at least
	 * one character, the password may be empty, and the id is 0 or decimal without a leading zero.
	 * For example, "bob::12:" gives group 1 "bob", group 2 "" and group 3 "12".
	 */
	private static final Pattern USER_RECORD_FORMAT = Pattern.compile("(.+):(.*):(0|[1-9][0-9]*)(:(.*))?");

	/**
	 * Combiner for accumulateAndGet, so lastId only ever moves up to the largest id added.
	 */
	private static final IntBinaryOperator MAX = new IntBinaryOperator() {
		@Override
		public final int applyAsInt(int current, int nextUserId) {
			return Math.max(current, nextUserId);
		}
	};

	/**
	 * Two concurrent indexes over the same TsiDbUserInfo objects, plus the highest id seen. Name
	 * keys are lower-cased, which makes name lookups case-insensitive.
	 */
	private static class UserMap {

		private final ConcurrentHashMap<String, TsiDbUserInfo> name2userinfo;
		private final ConcurrentHashMap<Integer, TsiDbUserInfo> id2userinfo;

		/**
		 * Starts at -1 so an empty map hands out 0 as the next id; after adding ids 3 and 7,
		 * getNextAvailableId returns 8.
		 */
		private final AtomicInteger lastId;


		public final String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append(name2userinfo);
			ret.append("\n");
			ret.append(id2userinfo);
			return ret.toString();
		}


		UserMap() {
			this.name2userinfo = new ConcurrentHashMap<>();
			this.id2userinfo = new ConcurrentHashMap<>();
			this.lastId = new AtomicInteger(-1);
		}

		public final void add(final TsiDbUserInfo ui) {
			// Two users whose names differ only in case share one name key, so the later one
			// replaces the earlier there while both stay in the id map.
			this.name2userinfo.put(ui.userName.toLowerCase(), ui);
			this.id2userinfo.put(ui.userId, ui);
			this.lastId.accumulateAndGet(ui.userId, TsiDbUserRecordManager.MAX);
		}

		public final TsiDbUserInfo get(final String userName) {
			if (userName == null) {
				return null;
			}
			return this.name2userinfo.get(userName.toLowerCase());
		}

		public final TsiDbUserInfo get(final int userId) {
			return this.id2userinfo.get(userId);
		}

		public final void updateUserName(final TsiDbUserInfo ui, final String userName) {
			// The old key has to be removed before userName changes because it is derived from the
			// current name; the id map needs no update since the same object stays under the same
			// id.
			this.name2userinfo.remove(ui.userName.toLowerCase());		// remove old value

			ui.userName = userName; // update name

			this.name2userinfo.put(ui.userName.toLowerCase(), ui);		// insert new value
		}

		/**
		 * Counts name-map entries, which can be fewer than the ids in allIds when names collide by
		 * case.
		 */
		public final int getSize() {
			return this.name2userinfo.size();
		}

		public final Collection<TsiDbUserInfo> getAll() {
			return this.name2userinfo.values();
		}

		public final Stream<TsiDbUserInfo> all() {
			return this.name2userinfo.values().stream();
		}

		public final Collection<Integer> allIds() {
			// Copied into a list so the caller gets a snapshot rather than the live key set.
			return new ArrayList<>(this.id2userinfo.keySet());
		}

		public final int getNextAvailableId() {
			return this.lastId.get() + 1;
		}
	}


	/**
	 * Strips characters matched by ILLEGAL_USERNAME_CHARS, then escapes '%' before ':' so the '%'
	 * added by "%3a" is not escaped again; "a:b%" becomes "a%3ab%25".
	 */
	@VisibleForTesting
	public static final String encode_username(String userName) {
		userName = UserManager.ILLEGAL_USERNAME_CHARS.matcher(userName).replaceAll("");
		userName = StringUtil.findReplace(userName, "%", "%25");
		userName = StringUtil.findReplace(userName, ":", "%3a");
		return userName;
	}

	/**
	 * Undoes the escaping in reverse order, "%3a" before "%25", so "a%253a" decodes to "a%3a"
	 * rather than "a:". Characters stripped by encode_username are not restored.
	 */
	@VisibleForTesting
	public static final String decode_username(String userName) {
		userName = StringUtil.findReplace(userName, "%3a", ":");
		userName = StringUtil.findReplace(userName, "%25", "%");
		return userName;
	}

	/**
	 * Prefixes the entry with "0010" and times it; end runs in finally so the meter is closed even
	 * if writing throws. The file writer below uses writeEntry_ without this prefix.
	 */
	public static void writeEntry(final TsiDbUserInfo ui, final servio sb, final boolean includeAttributes) {
		final long meter = Meter.atomDataUserPropsWrite.start();
		try {
			sb.writestringUTF8("0010");
			writeEntry_(ui, sb, includeAttributes);
		}
		finally {
			Meter.atomDataUserPropsWrite.end(meter);
		}
	}

	/**
	 * Layout matches USER_RECORD_FORMAT: a user "a:b" with id 5 is written as "a%3ab:<pw>:5:" plus
	 * a newline, followed by the attributes when requested.
	 */
	private static void writeEntry_(final TsiDbUserInfo ui, final servio sb, final boolean includeAttributes) {
		sb.writestringUTF8(encode_username(ui.userName));
		sb.writestringUTF8(":");
		sb.writestringUTF8(ui.getPwJournalString());
		sb.writestringUTF8(":");
		sb.writestringUTF8(Integer.toString(ui.userId));
		sb.writestringUTF8(":");
		sb.writestringUTF8("\n");
		if (includeAttributes) {
			ui.writeAttributes(sb);
		}
	}

	private static final TsiDbJournalInfo journalInfo() {
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo();
	}

	private static final TsiDbAtomFactory atoms() {
		return journalInfo().atoms();
	}

	private final UserMap users;

	public TsiDbUserRecordManager() {
		this.users = new UserMap();
	}

	/**
	 * msg supplies creation info for a new user; load passes null, so loaded users get none.
	 */
	public final void add(final BufferedRandomAccessFile ra, final entry msg) throws IOException {
		final long meter = Meter.atomDataUserPropsRead.start();
		try {
			add_(ra, msg);
		}
		finally {
			Meter.atomDataUserPropsRead.end(meter);
		}
	}

	private final void add_(final BufferedRandomAccessFile ra, final entry msg) throws IOException {
		//parse the user line
		String str = ra.readLineUTF8();
		// The line must be parsed first because the attributes that follow it are read into the
		// user info setUser returns.
		TsiDbUserInfo ui = setUser(str, msg);
		ui.initAttributes(ra);
	}

	public final void load(final BufferedRandomAccessFile ra) throws IOException {
		// Count prefix as written by write; exactly that many entries must follow, or reading runs
		// past them or stops short.
		int num = ra.readInt();
		while (num-- > 0) {
			this.add(ra, null);
		}
	}

	public final TsiDbUserInfo getUser(final String userName) {
		return this.users.get(userName);
	}

	public final TsiDbUserInfo getUser(int userId) {
		return this.users.get(userId);
	}

	public final int getNumUsers() {
		return this.users.getSize();
	}

	public final void remapUser(final TsiDbUserInfo ui, final String newUserName) {
		this.users.updateUserName(ui, newUserName);
	}

	/**
	 * Only groups 1 to 3 are used; any text after the third colon is ignored, and a line that does
	 * not match throws.
	 */
	public final TsiDbUserInfo setUser(final String record, final entry msg) {
		Matcher m = USER_RECORD_FORMAT.matcher(record);
		if (m.matches()) {
			return this.setUser(m.group(1), m.group(2), m.group(3), msg);
		}
		else {
			throw new IllegalArgumentException("Unable to decode this user record.");
		}
	}

	private final TsiDbUserInfo setUser(final String rawUserName, final String rawPwField, final String userIdSpec, final entry msg) {
		String userName = decode_username(rawUserName);
		PasswordField pw = TsiDbUserInfo.fromTsidbPasswordField(rawPwField);
		// The pattern admits only digits, but a value beyond int range such as "99999999999" still
		// makes parseInt throw NumberFormatException.
		final int userId = Integer.parseInt(userIdSpec);
		TsiDbUserInfo ui;

		// Users are matched by id, so creation info is set only the first time an id is seen.
		ui = this.users.get(userId);
		if (ui == null) {
			ui = new TsiDbUserInfo();
			if (msg != null) {
				ui.setCreationInfo(msg.getMsgDate(), msg.getUserId());
			}
			ui.userName = userName;
			ui.userId = userId;
			this.users.add(ui);
		}
		else {
			// The comparison is case-sensitive, so a change only in case still remaps, re-keying
			// under the same lower-cased key.
			if (!userName.equals(ui.userName)) {
				this.remapUser(ui, userName);
			}
		}
		// The password is replaced for both new and existing users.
		ui.setPassword(pw);

		return ui;
	}

	public final void write(final BufferedRandomAccessFile ra) throws IOException {
		// The count and the entries both come from the name map, so they agree; users displaced by
		// a case-only name clash are not written.
		ra.writeInt(this.users.getSize());
		for (final TsiDbUserInfo u : this.users.getAll()) {
			write(ra, u);
		}
	}


	private final void write(final BufferedRandomAccessFile ra, final TsiDbUserInfo ui) throws IOException {
		// A fresh buffer per user with attributes included, as add_ expects to read them back.
		final servio sb = new servio();
		writeEntry_(ui, sb, true);
		ra.write(sb.getData());
	}

	/*
	* Gets the user id associated with this username
	* Looks up registered users first, then builtin names
	* Returns -1 if not found
	*/
	public final int getUserId(final String userName) {
		return getUserId(userName, -1);
	}

	/*
	* Gets the user id associated with this username: returns
	* notFound if no id
	* Looks up registered users first, then builtin names
	*/
	public final int getUserId(final String userName, final int notFound) {
		// A null name returns notFound before any lookup is made.
		if (userName == null) {
			return notFound;
		}
		final TsiDbUserInfo ui;
		if ((ui = this.users.get(userName)) != null) {
			return ui.userId;
		}

		// Built-in names are checked only after registered users, so a registered "Owner" shadows
		// -69. "Visitor" yields -1 whatever notFound is, so the one-argument overload gives -1 for
		// both Visitor and an unknown name.
		if (userName.equalsIgnoreCase("Visitor")) {
			return -1;
		}

		if (userName.equalsIgnoreCase("(super)")) {
			return -126;
		}

		if (userName.equalsIgnoreCase("Owner")) {
			return -69;
		}

		if (userName.equalsIgnoreCase("(<INVALID>)")) {
			return -102;
		}

		// all else fails...
		return notFound;
	}

	/**
	 * Reports one above the highest id added, without reserving it; two callers see the same value
	 * until one of them adds a user.
	 */
	public final int getNextID() {
		return this.users.getNextAvailableId();
	}

	/*
	* Gets the username associated with this id
	* Checks builtin ids first, then registered users
	* Returns "Visitor" as the default value if no other is found
	*/
	public final String getUsername(final int userid) {
		return getUsername(userid, "Visitor");
	}

	/*
	* Gets the username associated with this id
	* Checks builtin ids first, then registered users
	* Returns notFound as the default value if no other is found
	*/
	public final String getUsername(final int userId, final String notFound) {
		String name;
		// Built-in ids are checked first, but setUser only parses non-negative ids, so a
		// registered user can never take one of these negative ids.
		switch (userId) {
			case -1:
			name = "Visitor";
			break;
			case -69:
			name = "Owner";
			break;
			case -102:
			name = "(<INVALID>)";
			break;
			case -126:
			name = "(super)";
			break;
			default:
			name = this.getUsernameNonBuiltIn(userId, notFound);
			break;
		}
		return name;
	}

	/*
	* Gets the username associated with this id
	* Only looks for non-builtin users
	* returns notFound if there is no user for that id
	*/
	public final String getUsernameNonBuiltIn(final int userId, final String notFound) {
		final TsiDbUserInfo ui = this.users.get(userId);
		if (ui == null) {
			return notFound;
		}
		return ui.userName;
	}

	public final int[] getalluids() {
		// Built from one pass over the name map, so the array fits whatever that pass sees.
		return this.users.all().mapToInt(u -> u.userId).toArray();
	}


	/**
	 * Reads the id map, so it can include users missing from getalluids and users, which read the
	 * name map.
	 */
	public final Stream<Integer> userIds() {
		return this.users.allIds().stream();
	}

	/**
	 * Overloads without a factory look up the current journal's atom factory at call time.
	 */
	public final List<TsiDbUser> getUsers(final Predicate<? super TsiDbUser> filter) {
		return this.getUsers(atoms(), filter);
	}

	public final List<TsiDbUser> getUsers(final TsiDbAtomFactory atoms, final Predicate<? super TsiDbUser> filter) {
		return this.users(atoms, filter).collect(Collectors.toList());
	}


	public final Stream<TsiDbUser> users(final Predicate<? super TsiDbUser> filter) {
		return this.users(atoms(), filter);
	}

	public final Stream<TsiDbUser> users(final TsiDbAtomFactory atoms, final Predicate<? super TsiDbUser> filter) {
		// Each info is mapped to its TsiDbUser through the given factory lazily, as the stream is
		// consumed; a null filter returns every user.
		final Stream<TsiDbUser> tsiDbUsers = this.users.all().map(atoms::getUser);
		if (filter == null) {
			return tsiDbUsers;
		}
		return tsiDbUsers.filter(filter);
	}

}
