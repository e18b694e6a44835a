/*
 * Holds a user's email addresses in three groups (external ones from the principal, local verified
 * ones and local unverified ones) together with a chosen preferred address and whether that
 * address counts as verified. getInstance builds the groups from the principal and the user's
 * "emails" property list, puts all local addresses in the unverified group, and resolves the
 * preferred address from user properties. Lookups check the groups in the fixed order external,
 * local verified, local unverified. They compare addresses without regard to case and treat blank
 * input as absent. The set accessors merge the groups in that same order.
 */
package core.traction.sdk.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.TextSearchMatchType;

import core.traction.journal.atom.data.UserDataInterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.Principal_;

public final class EmailAddressCollection {
	
	/*
		Local addresses are read from the user props and all treated as unverified.
	*/
	public static final EmailAddressCollection getInstance(UserDataInterpreter dataInterp, Principal_ principal) {
		ImmutableSet<String> externals = getExternal(principal);
		LinkedHashSet<String> locals = new LinkedHashSet<>();
		// A LinkedHashSet keeps the stored order, which matters because the notifyacct ordinal and
		// the default choice both pick by position.
		SimpleProperties.loadList(dataInterp.getPropertiesNoDefaults(), "emails", locals, 1);
		String preferred = getPreferredAddress(dataInterp.getPropertiesNoDefaults(), externals, locals);
		// The preferred address counts as verified only if it is external, since every local
		// address here is unverified. contains works because getPreferredAddress returns the
		// stored spelling.
		return new EmailAddressCollection(preferred, (preferred != null) && externals.contains(preferred), externals, ImmutableSet.of(), ImmutableSet.copyOf(locals));
	}
	public static final EmailAddressCollection getInstanceForTesting(String preferred, ImmutableSet<String> externals, ImmutableSet<String> localsVerified, ImmutableSet<String> localsUnverified) {
		// Here a preferred address also counts as verified when it is in localsVerified; this
		// check is an exact-case contains.
		return new EmailAddressCollection(preferred, (preferred != null) && (externals.contains(preferred) || localsVerified.contains(preferred)), externals, localsVerified, localsUnverified);
	}
	private static final ImmutableSet<String> getExternal(Principal_ principal) {
		Set<String> emails = principal.getEmailAddressesImpl();
		// A null set from the principal becomes an empty external group.
		if (emails == null)
			return ImmutableSet.of();
		else
			return ImmutableSet.copyOf(emails);
	}
	private static final String getPreferredAddress(GetProperty userProps, Collection<String> externals, Collection<String> locals) {
		String preferred = SimpleProperties.loadString(userProps, UserPreferences.USER_ATTR_PREFERRED_EMAIL);
		if (preferred == null) {
			preferred = SimpleProperties.loadString(userProps, "notifyacct");
			// Integer.MIN_VALUE as the default fails the range check, so the string value stays.
			// For example, "1" with locals [a, b] picks b.
			int preferredOrdinal = SimpleProperties.loadInt(userProps, "notifyacct", Integer.MIN_VALUE);
			if ((preferredOrdinal >= 0) && (preferredOrdinal < locals.size()))
				preferred = Iterables.get(locals, preferredOrdinal);
		}
		if (preferred == null)
			return getDefaultPreferredEmail(externals, locals);
		
		for (String external : externals) {
			if (preferred.equalsIgnoreCase(external))
				return external;
		}
		
		for (String local : locals) {
			if (preferred.equalsIgnoreCase(local))
				return local;
		}
		
		return getDefaultPreferredEmail(externals, locals);
	}
	/*
		Choose a default from whatever we have: if we have externals, prefer those, else choose from the locals.
	 */
	private static final String getDefaultPreferredEmail(Collection<String> externals, Collection<String> locals) {
		// Externals win over locals, and within a group the first address in iteration order is
		// chosen; if both groups are empty the result is null.
		if (!externals.isEmpty())
			return Iterables.getFirst(externals, null);
		if (!locals.isEmpty())
			return Iterables.getFirst(locals, null);
		return null;
	}
	/**
	 * Empty groups are skipped. A lone non-empty group comes back as that same set, which is
	 * immutable for every caller here, while several are merged into a new mutable LinkedHashSet.
	 * That merge keeps order and drops only exact-case duplicates.
	 */
	private static final Set<String> getCombined(List<Set<String>> emailSets) {
		List<Set<String>> nonempty = new ArrayList<>(emailSets.size());
		for (Set<String> emailSet : emailSets) {
			if (!emailSet.isEmpty())
				nonempty.add(emailSet);
		}
		
		/*
			A single non-empty set is returned as is; several are merged in order.
		 */
		switch(nonempty.size()) {
			case 0:
				return ImmutableSet.of();
			case 1:
				return nonempty.getFirst();
			default:
				Set<String> ret = new LinkedHashSet<>();
				for (Set<String> emailSet : nonempty) {
					ret.addAll(emailSet);
				}
				return ret;
		}
	}
	/**
	 * Each constant records whether the address is present, external and verified; an external
	 * address also counts as verified.
	 */
	public static enum Status {
		LOCAL_VERIFIED(true, false, true),
		LOCAL_UNVERIFIED(true, false, false),
		EXTERNAL(true, true, true),
		NOT_PRESENT(false, false, false);
		private final boolean present, external, verified;
		Status(boolean present, boolean external, boolean verified) {
			this.present = present;
			this.external = external;
			this.verified = verified;
		}
		public final boolean isPresent() {
			return present;
		}
		public final boolean isExternal() {
			return external;
		}
		public final boolean isVerfied() {
			return verified;
		}
	}
	private final String preferred;
	private final boolean preferredVerified;
	private final ImmutableSet<String> external;
	private final ImmutableSet<String> localVerified;
	private final ImmutableSet<String> localUnverified;
	
	private EmailAddressCollection(String preferred, boolean preferredVerified, ImmutableSet<String> external, ImmutableSet<String> localVerified, ImmutableSet<String> localUnverified) {
		this.preferred = preferred;
		this.preferredVerified = preferredVerified;
		this.external = external;
		this.localVerified = localVerified;
		this.localUnverified = localUnverified;
	}
	/*
		Has ANY addresses?
	 */
	public final boolean hasAny() {
		// True if at least one of the three groups is non-empty.
		return external.isEmpty() && localVerified.isEmpty() && localUnverified.isEmpty() ? false : true;
	}
	public final boolean hasPreferred() {
		return (preferred == null) ? false : true;
	}
	public final boolean hasPreferredVerified() {
		return preferredVerified;
	}
	public final boolean hasAnyVerified() {
		return external.isEmpty() && localVerified.isEmpty() ? false : true;
	}
	public final String getPreferred() {
		return preferred;
	}
	/**
	 * Falls back from an unverified preferred address to the first external address, then to the
	 * first local verified one, and finally to null.
	 */
	public final String getBestVerified() {
		if (preferredVerified)
			return preferred;
		else
			return getFirstVerified();
	}
	public final Set<String> getAll() {
		return getCombined(ImmutableList.of(external, localVerified, localUnverified));
	}
	public final Set<String> getVerified() {
		return getCombined(ImmutableList.of(external, localVerified));
	}
	public final Set<String> getLocal() {
		return getCombined(ImmutableList.of(localVerified, localUnverified));
	}
	public final List<String> getAllWithPreferredFirst() {
		if (preferred == null)
			return ImmutableList.copyOf(getAll());
		else
			return ImmutableList.copyOf(getCombined(ImmutableList.of(ImmutableSet.of(preferred), external, localVerified, localUnverified)));
	}
	public final Set<String> getExternal() {
		return external;
	}
	public final Set<String> getLocalVerfied() {
		return localVerified;
	}
	public final Set<String> getLocalUnverified() {
		return localUnverified;
	}
	public final boolean has(String address) {
		// Goes through find, so a blank address reports false.
		return find(address) == Status.NOT_PRESENT ? false : true;
	}
	public final boolean hasExternal(String address) {
		return StringUtils.isBlank(address) ? false : hasExternalImpl(address);
	}
	public final boolean hasVerified(String address) {
		return StringUtils.isBlank(address) ? false : (hasExternalImpl(address) || hasLocalVerifiedImpl(address)) ? true : false;
	}
	public final boolean hasLocal(String address) {
		return StringUtils.isBlank(address) ? false : (hasLocalVerifiedImpl(address) || hasLocalUnverifiedImpl(address)) ? true : false;
	}
	public final boolean hasLocalVerified(String address) {
		return StringUtils.isBlank(address) ? false : hasLocalVerifiedImpl(address);
	}
	public final boolean hasLocalUnverified(String address) {
		return StringUtils.isBlank(address) ? false : hasLocalUnverifiedImpl(address);
	}
	public final Status find(String address) {
		return StringUtils.isBlank(address) ? Status.NOT_PRESENT : findImpl(address);
	}
	/**
	 * Any of the three groups may match, and the scan stops at the first hit.
	 */
	public final boolean matches(TextSearchMatchType matchType, String searchText, String exactText) {
		for (String email : external) {
			if (matchType.matchesEither(email, searchText, exactText))
				return true;
		}
		for (String email : localVerified) {
			if (matchType.matchesEither(email, searchText, exactText))
				return true;
		}
		for (String email : localUnverified) {
			if (matchType.matchesEither(email, searchText, exactText))
				return true;
		}
		return false;
	}
	private final String getFirstVerified() {
		if (!external.isEmpty())
			return external.iterator().next();
		if (!localVerified.isEmpty())
			return localVerified.iterator().next();
		return null;
	}
	private final boolean hasExternalImpl(String address) {
		return hasImpl(external, address);
	}
	private final boolean hasLocalVerifiedImpl(String address) {
		return hasImpl(localVerified, address);
	}
	private final boolean hasLocalUnverifiedImpl(String address) {
		return hasImpl(localUnverified, address);
	}
	private final boolean hasImpl(Set<String> addresses, String address) {
		for (String curAddress : addresses) {
			if (curAddress.equalsIgnoreCase(address))
				return true;
		}
		return false;
	}
	private final Status findImpl(String address) {
		// Because of this order, an address found in both the external and a local group reports
		// EXTERNAL.
		if (hasExternalImpl(address))
			return Status.EXTERNAL;
		if (hasLocalVerifiedImpl(address))
			return Status.LOCAL_VERIFIED;
		if (hasLocalUnverifiedImpl(address))
			return Status.LOCAL_UNVERIFIED;
		return Status.NOT_PRESENT;
	}
}
