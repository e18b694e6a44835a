/*
 * Converts a project's group and ACL text between concrete group ids and positional placeholders
 * of the form "{n}", and back again. Generifying reads the ids stored at keys 0, 1, 2 and so on
 * from the parsed group data, and swaps each id for its index everywhere in the group text, the
 * ACL text and the project-members id. Degenerifying swaps "{0}", "{1}" and so on for new project
 * group ids. Both return the rewritten texts with a group count. Other helpers read placeholder
 * numbers, find the next free one, and turn a placeholder into a placeholder-type principal.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthProvider;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.props.GroupProperty;

public final class AclsUtil {

	private AclsUtil() {}

	/**
	 * Result holder for both conversions.
	 */
	public static final class GroupAndACLsData {

		public final String groupsData;

		public final String aclsData;

		public final String projectMembersGroupId;

		public final int groupCount;

		public GroupAndACLsData(final String groupsData, final String aclsData, final String projectMembersGroupId, final int groupCount) {
			this.groupsData = groupsData;
			this.aclsData = aclsData;
			this.projectMembersGroupId = projectMembersGroupId;
			this.groupCount = groupCount;
		}

		@Override
		public final String toString() {
			return "G: ["+groupsData+"], A: ["+aclsData+"], #: "+groupCount;
		}

		@Override
		public final boolean equals(final Object other) {
			// Equality compares the group text, the ACL text and the count only;
			// projectMembersGroupId is ignored, as it is in hashCode, so the two stay consistent.
			if (!(other instanceof GroupAndACLsData)) return false;
			final GroupAndACLsData otherData = (GroupAndACLsData)other;
			if (groupsData==null) {
				if (otherData.groupsData!=null) return false;
			}
			else if (!groupsData.equals(otherData.groupsData)) return false;
			if (aclsData==null) {
				if (otherData.aclsData!=null) return false;
			}
			else if (!aclsData.equals(otherData.aclsData)) return false;
			if (this.groupCount!=otherData.groupCount) return false;
			return true;
		}

		@Override
		public final int hashCode() {
			int hash = 1;
			if (groupsData!=null) hash = 31*hash + groupsData.hashCode();
			if (aclsData!=null) hash = 31*hash + aclsData.hashCode();
			hash = 31*hash + Integer.valueOf(this.groupCount).hashCode();
			return hash;
		}

	}

	public static final GroupAndACLsData generifyProjectGroupsAndACLs(String groupsData, String aclsData,
			String projectMembersGroupId) {
		int groupCount = 0;
		final HashMap<String,String> groupsDataMap = new HashMap<>();
		NativeTypeConversion.string2map(groupsData,groupsDataMap);
		int i = 0;
		String id = groupsDataMap.get(SimplePropertyNameMapper.ns(String.valueOf(i),"id"));
		// In the generic case, with two groups and a project-members id of "{5}", the count is 2
		// and the members id becomes null because 5 is not below 2.
		if ((id==null) || id.matches(GENERIC_GROUP_ID_PATTERN_SPEC)) {
			// already generic: only count the groups and drop an out-of-range members placeholder
			while (id!=null) {
				++groupCount;
				++i;
				id = groupsDataMap.get(SimplePropertyNameMapper.ns(String.valueOf(i),"id"));
			}
			if (projectMembersGroupId!=null) {
				Matcher m = Pattern.compile(Pattern.quote("{")+"([0-9]+)"+Pattern.quote("}")).matcher(projectMembersGroupId);
				if (m.matches()) {
					int projectMembersGroupNumber = Integer.parseInt(m.group(1));
					if (projectMembersGroupNumber>=groupCount) {
						projectMembersGroupId = null;
					}
				}
			}
		}
		else {
			// For example, ids "g7" at 0 and "g9" at 1 make every "g7" in both texts become "{0}"
			// and every "g9" become "{1}". A members id of "g9" becomes "{1}" and the count is 2.
			// Pattern.quote makes each id match literally in replaceAll.
			while (id!=null) {
				final String quotedId = Pattern.quote(id);
				final String replacement = "{"+i+"}";
				groupsData = groupsData.replaceAll(quotedId, replacement);
				if (aclsData!=null) {
					aclsData = aclsData.replaceAll(quotedId, replacement);
				}
				if ((projectMembersGroupId!=null) && (projectMembersGroupId.equals(id))) {
					projectMembersGroupId = replacement;
				}
				++groupCount;
				++i;
				id = groupsDataMap.get(SimplePropertyNameMapper.ns(String.valueOf(i),"id"));
			}
		}
		return new GroupAndACLsData(groupsData, aclsData, projectMembersGroupId, groupCount);
	}

	public static final GroupAndACLsData degenerifyProjectGroupsAndACLs(final int projectId, final GetProperty projectProperties) {
		// Returns null when the project has no group data. ACL data falls back to an empty string,
		// so the overload below receives non-null ACL text on this path.
		final String groupsData = SimpleProperties.loadString(projectProperties.getNamespace("groups"), "data");
		if (StringUtils.isBlank(groupsData)) return null;
		final String aclsData = SimpleProperties.loadString(projectProperties.getNamespace("acl"), "data", "");
		String projectMembersGroupId = SimpleProperties.loadString(projectProperties,"project_members");
		return degenerifyProjectGroupsAndACLs(groupsData, aclsData, projectMembersGroupId, projectId);
	}

	public static final GroupAndACLsData degenerifyProjectGroupsAndACLs(String groupsData, String aclsData,
			String projectMembersGroupId, final int projectId) {
		final HashMap<String,String> groupsDataMap = new HashMap<>();
		NativeTypeConversion.string2map(groupsData,groupsDataMap);
		int groupCount = 0;
		// The current time in milliseconds seeds the new ids, and it is incremented once per
		// placeholder, so ids within one call are all different.
		long groupId = System.currentTimeMillis();
		int i = 0;
		String replaceable = "{"+i+"}";
		// Replacement stops at the first missing index. With "{0}" and "{2}" present but no "{1}",
		// only "{0}" is replaced and the count is 1.
		while (groupsData.contains(replaceable)) {
			final String replacement = TractionGroup.tractionProjectGroupLocalId(projectId, String.valueOf(groupId));
			if (replaceable.equals(projectMembersGroupId)) projectMembersGroupId = replacement;
			final String quotedReplaceable = Pattern.quote(replaceable);
			groupsData = groupsData.replaceAll(quotedReplaceable, replacement);
			aclsData = aclsData.replaceAll(quotedReplaceable, replacement);
			++i;
			replaceable = "{"+i+"}";
			++groupId;
			++groupCount;
		}
		return new GroupAndACLsData(groupsData, aclsData, projectMembersGroupId, groupCount);
	}

	private static final String GENERIC_GROUP_ID_PATTERN_SPEC = Pattern.quote("{")+"([0-9]+)"+Pattern.quote("}");

	private static final Pattern GENERIC_GROUP_ID_PATTERN = Pattern.compile(GENERIC_GROUP_ID_PATTERN_SPEC);

	public static final int getNextGenericGroupId(Collection<GroupProperty> groupProps) {
		int i=-1;
		for(GroupProperty g: groupProps) {
			Matcher m = GENERIC_GROUP_ID_PATTERN.matcher(g.getId());
			if(m.matches()) {
				// The pattern admits only digits, and -1 is the fallback if the conversion fails.
				int j = NativeTypeConversion.stringToInt(m.group(1), -1);
				if(j>i) i=j;
			}
		}
		// Returns one more than the highest "{n}" found, so an empty collection or one with no
		// placeholders gives 0.
		return i+1;
	}

	/**
	 * Returns the number n for an exact "{n}" encoding, and -1 for null or any other form; "{3}"
	 * gives 3.
	 */
	public static final int getGenericGroupId(final String principalEncoding) {
		if (principalEncoding==null) return -1;
		final Matcher m = GENERIC_GROUP_ID_PATTERN.matcher(principalEncoding);
		if(m.matches()) {
			return NativeTypeConversion.stringToInt(m.group(1), -1);
		}
		return -1;
	}

	/**
	 * Only exact "{n}" encodings produce a principal; anything else gives null. The placeholder
	 * principal type is taken from the current user directory, or loaded if it is not already
	 * available, and the group principal carries the original encoding.
	 */
	public static final Principal tryToCreatePrincipalFromPlaceHolder(final String encoding) {
		int genericId = getGenericGroupId(encoding);
		if (genericId<0) return null;
		final UserDirectory ud = AuthProvider.getCurrentUserDirectory();
		PrincipalType pt = ud.getPrincipalType("placeholder");
		if (pt==null) pt = ud.getOrLoadPrincipalType("placeholder");
		return pt.createPrincipal(Principal.StandardObjectType.GROUP, "", encoding);
	}

}
