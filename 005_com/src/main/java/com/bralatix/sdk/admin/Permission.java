/*
 * Defines the permission set, where each constant has a fixed one-character code and is either
 * project-scoped or server-scoped. Each constant starts with an empty configuration named after
 * its lowercase name. A setter, handed out only once, can later swap in a loaded configuration
 * after checking its name and char code. Display name, description and dependencies are always
 * read from whichever configuration is current. getEncoding turns a set into a sorted string of
 * char codes, and getPermissions decodes such a string back into a set.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.props.SimpleProperties;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public enum Permission implements Comparable<Permission> {
	// Project Permissions
	ACCESS('a', true), // used to grant access to project
	READ('r', true),
	COMMENT('C', true),
	AUTHOR('w', true),
	AUTHOR_EMAIL('e', true),
	EDIT('c', true),
	RECLASSIFY('R', true),
	ADMINISTER('A', true),
	ERASE('X', true),
	CREATELABEL('L', true),
	SHARE_READ('F', true),
	SHARE_WRITE('W', true),
	SHARE_MODIFY('M', true),
	ADD_ATTACHMENTS('d', true),
	PUBLISH('b', true),
	PUBLISH_OWN('B', true),
	READ_DRAFTS('D', true),
	READ_HISTORY('h', true),
	LOCK('k', true),
	EDIT_LOCKED('K', true),
	READ_OWN('o', true),
	EDIT_OWN('O', true),
	ERASE_OWN('0', true),

	// Server Permissions
	LOGIN('l', false), // user can log in
	SERVERADMIN('S', false), // allows full global administration rights
	EDIT_STYLESHEET('U', false),
	SYS_MODIFY('s', false),
	PUB_MODIFY('p', false),
	USER_SETUP('u', false),
	VISIBILITY('v', false), // this gives the user the ability to control visibility of projects
	FEEDBACK_DETAILS('f', false),
	EMAIL_OUT('E', false),
	EXPORT('P', false),
	INVITE('I', false);

	/**
	 * Single-character code for the permission; codes are case-sensitive and distinct across
	 * constants, and getPermission(char) maps each one back to its constant.
	 */
	public final char charCode;

	private final boolean projectScoped;
	/**
	 * Volatile so that a configuration installed by the setter on one thread is seen by readers on
	 * other threads.
	 */
	private volatile Configuration config;

	Permission(char charCode, boolean projectScoped) {
		this.charCode = charCode;
		this.projectScoped = projectScoped;
		// The default configuration is named after the lowercase constant name, for example
		// "share_read" for SHARE_READ, so getName and toString work before any configuration is
		// loaded.
		this.config = SimpleProperties.emptyConfiguration().withNewName(name().toLowerCase());
	}

	private final void setConfiguration(Configuration config) {
		this.config = config;
	}

	public final boolean isServerPermission() {
		return !projectScoped;
	}

	public final boolean isProjectPermission() {
		return projectScoped;
	}

	public final char getChar() {
		return charCode;
	}

	@Override
	public final String toString() {
		return getName();
	}

	/**
	 * The name comes from the configuration rather than name(); the setter only installs
	 * configurations whose name matches name() ignoring case.
	 */
	public final String getName() {
		return config.getName();
	}

	public final String getDisplayName() {
		return SimpleProperties.loadString(config, "display_name", getName());
	}

	public final String getDescription() {
		return SimpleProperties.loadString(config, "description", "");
	}

	/**
	 * Each value of the dependencies list property is decoded as a char string into one set, and
	 * sets that decode empty are dropped. For example, values "rw" and "zz" give {{READ, AUTHOR}},
	 * since 'z' maps to no permission. If the property fails to load, the result is an empty set.
	 */
	public final Set<? extends Set<Permission>> getDependencies() {
		final Set<Set<Permission>> permSets = new LinkedHashSet<>();
		final List<String> propVals = new ArrayList<>();

		if(SimpleProperties.loadListSeparateProperties(config, PROP_NAME_DEPENDENCIES, propVals)) {
			propVals.stream()
				.map(Permission::getPermissions)
				.filter(Predicate.not(Set::isEmpty))
				.forEach(permSets::add);
		}

		return permSets;
	}

	public final Configuration getConfiguration() {
		return config;
	}

	/**
	 * The returned predicate passes each project, together with this permission, to
	 * checkPermissionQ.
	 */
	public final Predicate<Project> getProjectPermissionTestFilter(TractionSecurityManager security) {
		return project -> security.checkPermissionQ(project, this);
	}

	private static final String PROP_NAME_CHAR = "char";
	private static final String PROP_NAME_DEPENDENCIES = "dependencies";

	/**
	 * Flipped on the first call to getPermissionConfigurationSetter so that CONFIGURATION_SETTER
	 * is handed out only once.
	 */
	private static final AtomicBoolean publishedConfigurationSetter = new AtomicBoolean(false);
	private static final BiConsumer<Permission, Configuration> CONFIGURATION_SETTER =
			new BiConsumer<>() {
		@Override
		public final String toString() {
			return "Permission configuration setter";
		}

		// Installs a configuration only if it is non-null, its name equals perm.name() ignoring
		// case, and its char property is non-empty with a first character equal to charCode. Only
		// that first character is compared, so for READ a configuration named "Read" with char
		// "rx" is accepted. A failed check throws before anything changes.
		@Override
		public final void accept(Permission perm, Configuration config) {
			Objects.requireNonNull(config, "Permission configuration");

			if(!perm.name().equalsIgnoreCase(config.getName())) {
				throw new IllegalArgumentException("No permission corresponding to " + config);
			}

			final String charProp = config.getProperty(PROP_NAME_CHAR);

			if(StringUtils.isEmpty(charProp)) {
				throw new IllegalArgumentException("Missing/empty " + PROP_NAME_CHAR + " in " + config);
			}

			final char charCode = charProp.charAt(0);

			if(perm.charCode != charCode) {
				throw new IllegalArgumentException("Mismatched " + PROP_NAME_CHAR + " (" + charCode + ") in " + config);
			}

			perm.setConfiguration(config);
		}
	};

	/**
	 * The first call returns the setter and every later call throws IllegalStateException;
	 * compareAndSet keeps this true even under concurrent calls.
	 */
	public static final BiConsumer<Permission, Configuration> getPermissionConfigurationSetter() {
		if(publishedConfigurationSetter.compareAndSet(false, true)) {
			return CONFIGURATION_SETTER;
		}

		throw new IllegalStateException("Configuration setter already published.");
	}

	/**
	 * The lookup ignores case by lowercasing the input, so "Read" and "READ" both give READ. A
	 * null name reaches case null, and unknown names return null rather than throwing.
	 */
	public static final Permission getPermission(String name) {
		return switch(StringUtils.lowerCase(name)) {
			case "access" -> ACCESS;
			case "read" -> READ;
			case "comment" -> COMMENT;
			case "author" -> AUTHOR;
			case "author_email" -> AUTHOR_EMAIL;
			case "edit" -> EDIT;
			case "reclassify" -> RECLASSIFY;
			case "administer" -> ADMINISTER;
			case "erase" -> ERASE;
			case "createlabel" -> CREATELABEL;
			case "share_read" -> SHARE_READ;
			case "share_write" -> SHARE_WRITE;
			case "share_modify" -> SHARE_MODIFY;
			case "add_attachments" -> ADD_ATTACHMENTS;
			case "publish" -> PUBLISH;
			case "publish_own" -> PUBLISH_OWN;
			case "read_drafts" -> READ_DRAFTS;
			case "read_history" -> READ_HISTORY;
			case "lock" -> LOCK;
			case "edit_locked" -> EDIT_LOCKED;
			case "read_own" -> READ_OWN;
			case "edit_own" -> EDIT_OWN;
			case "erase_own" -> ERASE_OWN;
			case "login" -> LOGIN;
			case "serveradmin" -> SERVERADMIN;
			case "edit_stylesheet" -> EDIT_STYLESHEET;
			case "sys_modify" -> SYS_MODIFY;
			case "pub_modify" -> PUB_MODIFY;
			case "user_setup" -> USER_SETUP;
			case "visibility" -> VISIBILITY;
			case "feedback_details" -> FEEDBACK_DETAILS;
			case "email_out" -> EMAIL_OUT;
			case "export" -> EXPORT;
			case "invite" -> INVITE;
			case null, default -> null;
		};
	}

	/**
	 * This is the inverse of charCode and is case-sensitive: 'r' gives READ and 'R' gives
	 * RECLASSIFY. Unknown chars return null.
	 */
	public static final Permission getPermission(char c) {
		return switch(c) {
			case 'a' -> ACCESS;
			case 'r' -> READ;
			case 'C' -> COMMENT;
			case 'w' -> AUTHOR;
			case 'e' -> AUTHOR_EMAIL;
			case 'c' -> EDIT;
			case 'R' -> RECLASSIFY;
			case 'A' -> ADMINISTER;
			case 'X' -> ERASE;
			case 'L' -> CREATELABEL;
			case 'F' -> SHARE_READ;
			case 'W' -> SHARE_WRITE;
			case 'M' -> SHARE_MODIFY;
			case 'd' -> ADD_ATTACHMENTS;
			case 'b' -> PUBLISH;
			case 'B' -> PUBLISH_OWN;
			case 'D' -> READ_DRAFTS;
			case 'h' -> READ_HISTORY;
			case 'k' -> LOCK;
			case 'K' -> EDIT_LOCKED;
			case 'o' -> READ_OWN;
			case 'O' -> EDIT_OWN;
			case '0' -> ERASE_OWN;
			case 'l' -> LOGIN;
			case 'S' -> SERVERADMIN;
			case 'U' -> EDIT_STYLESHEET;
			case 's' -> SYS_MODIFY;
			case 'p' -> PUB_MODIFY;
			case 'u' -> USER_SETUP;
			case 'v' -> VISIBILITY;
			case 'f' -> FEEDBACK_DETAILS;
			case 'E' -> EMAIL_OUT;
			case 'P' -> EXPORT;
			case 'I' -> INVITE;
			default -> null;
		};
	}

	/**
	 * Each char is decoded in order and the null results for unknown chars are handed to
	 * addIfNotNull. Because the result is a LinkedHashSet, first-occurrence order is kept and
	 * duplicates collapse, so "rrX" gives [READ, ERASE].
	 */
	public static final Set<Permission> getPermissions(String chars) {
		final Set<Permission> ret = new LinkedHashSet<>();

		for(int i = 0, len = chars.length(); i < len; ++i) {
			CollectionsUtil.addIfNotNull(getPermission(chars.charAt(i)), ret);
		}

		return ret;
	}

	/**
	 * The set is decoded from the char string held in Permissions.SERVER_PERMISSIONS.
	 */
	public static final Set<Permission> getServerPermissions() {
		return getPermissions(Permissions.SERVER_PERMISSIONS);
	}

	public static final Set<Permission> getProjectPermissions() {
		return getPermissions(Permissions.PROJECT_PERMISSIONS);
	}

	/**
	 * The returned EnumSet iterates in declaration order, unlike the decoded sets, which keep the
	 * order of their source string.
	 */
	public static final Set<Permission> getAllPermissions() {
		return EnumSet.allOf(Permission.class);
	}

	/**
	 * Returns the chars of the distinct permissions, and a null collection gives "". A collection
	 * that is not a Set is first copied into an EnumSet, which drops duplicates.
	 */
	public static final String getEncoding(Collection<Permission> permissions) {
		if(permissions == null) {
			return "";
		}

		final Set<Permission> asSet;

		// A Set passed in is used as it is; any other collection is copied into an EnumSet.
		if(permissions instanceof Set<Permission> permsSet) {
			asSet = permsSet;
		} else {
			asSet = permissions.isEmpty() ? EnumSet.noneOf(Permission.class) : EnumSet.copyOf(permissions);
		}

		final int sz = asSet.size();
		final char[] charArr = new char[sz];

		int i = 0;
		for(Permission perm : asSet) {
			charArr[i++] = perm.getChar();
		}

		// The chars are sorted by char value, not enum order, so equal sets give equal strings
		// whatever their iteration order. For example, {READ, ADMINISTER, ERASE_OWN} encodes as
		// "0Ar" because '0' < 'A' < 'r'.
		Arrays.sort(charArr);

		return String.valueOf(charArr);
	}
}
