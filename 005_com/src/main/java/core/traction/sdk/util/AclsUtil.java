/*
 * Converts a project's group and ACL strings between concrete group ids and generic "{n}"
 * placeholders by plain text replacement. generifyProjectGroupsAndACLs maps the ids of groups 0,
 * 1, 2, ... to "{0}", "{1}", and so on. degenerifyProjectGroupsAndACLs mints a fresh project-local
 * id for each placeholder. Both return a GroupAndACLsData tuple with the rewritten strings, the
 * project members group id and the group count, and the other helpers parse "{n}" strings with
 * GENERIC_GROUP_ID_PATTERN.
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
	private AclsUtil() {
	}
	
	/**
	 * Immutable result of a generify or degenerify call; equals and hashCode use only groupsData,
	 * aclsData and groupCount.
	 */
	public static final class GroupAndACLsData {
		public final String groupsData;
		public final String aclsData;
		public final String projectMembersGroupId;
		public final int groupCount;

		public GroupAndACLsData(final String groupsData, final String aclsData,
				final String projectMembersGroupId, final int groupCount) {
			this.groupsData = groupsData;
			this.aclsData = aclsData;
			this.projectMembersGroupId = projectMembersGroupId;
			this.groupCount = groupCount;
		}

		@Override
		public final String toString() {
			return "G: [" + groupsData + "], A: [" + aclsData + "], #: " + groupCount;
		}

		// projectMembersGroupId takes no part in equality.
		@Override
		public final boolean equals(final Object other) {
			if (!(other instanceof GroupAndACLsData otherData)) {
				return false;
			}
			if (groupsData == null) {
				if (otherData.groupsData != null) {
					return false;
				}
			} else if (!groupsData.equals(otherData.groupsData)) {
				return false;
			}
			if (aclsData == null) {
				if (otherData.aclsData != null) {
					return false;
				}
			} else if (!aclsData.equals(otherData.aclsData)) {
				return false;
			}
			if (groupCount != otherData.groupCount) {
				return false;
			}
			return true;
		}

		@Override
		public final int hashCode() {
			// Uses the same three fields as equals, so equal tuples hash alike; a null string
			// skips its step.
			int hash = 1;
			if (groupsData != null) {
				hash = hash * 31 + groupsData.hashCode();
			}
			if (aclsData != null) {
				hash = hash * 31 + aclsData.hashCode();
			}
			hash = hash * 31 + Integer.valueOf(groupCount).hashCode();
			return hash;
		}
	}
	

	// Returns tuple of { generifiedProjectGroups, generifiedProjectACLs, genericProjectMembersGroupId, nGroupsMapped }
	public static final GroupAndACLsData generifyProjectGroupsAndACLs(
			String groupsData, String aclsData, String projectMembersGroupId) {
		// Groups are looked up under ns("0","id"), ns("1","id"), ... and counting stops at the
		// first missing index. The map is parsed only once, so lookups still see the original ids
		// after the strings have been rewritten.
		int groupCount = 0;
		final HashMap<String, String> groupsDataMap = new HashMap<String, String>();
		NativeTypeConversion.string2map(groupsData, groupsDataMap);
		int groupNum = 0;
		String dataMapKey = SimplePropertyNameMapper.ns(String.valueOf(groupNum), "id");
		String oldGroupId = groupsDataMap.get(dataMapKey);
		
		
		// Rewrites only when group 0 exists and its id is not already in "{n}" form; data that is
		// already generic, or has no group 0, is just counted.
		if (oldGroupId != null && !oldGroupId.matches(GENERIC_GROUP_ID_PATTERN_SPEC)) {
			
			while (oldGroupId != null) {
				// Quoting makes the id match literally. Example: ids "g7" and "g9" for groups 0
				// and 1 become "{0}" and "{1}" in both strings, and a project members id of "g9"
				// becomes "{1}".
				final String oldGroupIdQuoted = Pattern.quote(oldGroupId);
				final String groupIdPlaceHolder = "{" + groupNum + "}";
				groupsData = groupsData.replaceAll(oldGroupIdQuoted, groupIdPlaceHolder);
				if (aclsData != null) {
					aclsData = aclsData.replaceAll(oldGroupIdQuoted, groupIdPlaceHolder);
				}
				if (projectMembersGroupId != null && projectMembersGroupId.equals(oldGroupId)) {
					projectMembersGroupId = groupIdPlaceHolder;
				}
				
				++groupCount;
				
				++groupNum;
				dataMapKey = SimplePropertyNameMapper.ns(String.valueOf(groupNum), "id");
				oldGroupId = groupsDataMap.get(dataMapKey);
			}
		} else {
			// Just count the generic groups and validate the "project_members" ID.
			
			while (oldGroupId != null) {
				++groupCount;
				++groupNum;
				dataMapKey = SimplePropertyNameMapper.ns(String.valueOf(groupNum), "id");
				oldGroupId = groupsDataMap.get(dataMapKey);
			}
			// Example: with three generic groups, "{2}" is kept but "{3}" is set to null; an id
			// not in "{n}" form passes through unchanged.
			if (projectMembersGroupId != null) {
				final Pattern groupIdPattern = Pattern.compile(
						Pattern.quote("{") + "([0-9]+)" + Pattern.quote("}"));
				final Matcher matcher = groupIdPattern.matcher(projectMembersGroupId);
				if (matcher.matches()) {
					final int projectMembersGroupNumber = Integer.parseInt(matcher.group(1));
					if (projectMembersGroupNumber >= groupCount) {
						// The "project_members" ID didn't make sense w.r.t. the number of generic groups in
						// the groups data. So ignore it.
						projectMembersGroupId = null;
					}
				}
			}
		}
		return new GroupAndACLsData(groupsData, aclsData, projectMembersGroupId, groupCount);
	}
	
	/**
	 * Matches a whole "{n}" string such as "{12}" and captures the digits as group 1.
	 */
	private static final String GENERIC_GROUP_ID_PATTERN_SPEC =
			Pattern.quote("{") + "([0-9]+)" + Pattern.quote("}"); 
	private static final Pattern GENERIC_GROUP_ID_PATTERN =
			Pattern.compile(GENERIC_GROUP_ID_PATTERN_SPEC);
	
	public static final GroupAndACLsData degenerifyProjectGroupsAndACLs(
			final int projectId, final GetProperty projectProperties) {
		// Blank group data yields null. Missing ACL data defaults to the empty string, which the
		// string overload needs because it calls replaceAll on aclsData unconditionally.
		final String groupsData = SimpleProperties.loadString(
				projectProperties.getNamespace("groups"), "data");
		if (StringUtils.isBlank(groupsData)) {
			return null;
		}
		final String aclsData = SimpleProperties.loadString(
				projectProperties.getNamespace("acl"), "data", "");
				
		final String projectMembersGroupId = SimpleProperties.loadString(projectProperties, "project_members");

		return degenerifyProjectGroupsAndACLs(groupsData, aclsData, projectMembersGroupId, projectId);
	}

	public static final GroupAndACLsData degenerifyProjectGroupsAndACLs(
			String groupsData, String aclsData, String projectMembersGroupId, final int projectId) {
		final HashMap<String, String> groupsDataMap = new HashMap<String, String>();
		NativeTypeConversion.string2map(groupsData, groupsDataMap);
		int groupCount = 0;

		// New ids start from the current time in milliseconds and go up by one per placeholder, so
		// one call gives distinct consecutive values, each turned into a project-local group id.
		long groupId = System.currentTimeMillis();
		int groupIdPlaceHolderNumber = 0;
		String groupIdPlaceHolder = "{" + groupIdPlaceHolderNumber + "}";
		// Placeholders are handled in number order from "{0}" for as long as groupsData contains
		// the next one; with "{0}" and "{2}" but no "{1}", only "{0}" is replaced and groupCount
		// is 1.
		while (groupsData.contains(groupIdPlaceHolder)) {
			final String newGroupId = TractionGroup.tractionProjectGroupLocalId(
					projectId, String.valueOf(groupId));
			
			// This comparison must run before the placeholder is regex-quoted below, because the
			// quoted form no longer equals the stored "{n}" text.
			if (groupIdPlaceHolder.equals(projectMembersGroupId)) {
				projectMembersGroupId = newGroupId;
			}
			
			groupIdPlaceHolder = Pattern.quote(groupIdPlaceHolder);
			groupsData = groupsData.replaceAll(groupIdPlaceHolder, newGroupId);
			aclsData = aclsData.replaceAll(groupIdPlaceHolder, newGroupId);
			++groupIdPlaceHolderNumber;
			groupIdPlaceHolder = "{" + groupIdPlaceHolderNumber + "}";
			++groupId;
			++groupCount;
		}

		return new GroupAndACLsData(groupsData, aclsData, projectMembersGroupId, groupCount);
	}
	
	/**
	 * Returns one more than the highest "{n}" id among the groups, or 0 when there is none; ids
	 * that are not "{n}" are skipped.
	 */
	public static final int getNextGenericGroupId(final Collection<GroupProperty> groups) {
		int maxId = -1;
		for (final GroupProperty group : groups) {
			// Example: ids "{0}", "{4}" and "admins" give 5.
			final Matcher matcher = GENERIC_GROUP_ID_PATTERN.matcher(group.getId());
			if (matcher.matches()) {
				final int numericId = NativeTypeConversion.stringToInt(matcher.group(1), -1);
				if (numericId > maxId) {
					maxId = numericId;
				}
			}
		}
		return maxId + 1;
	}
	
	/**
	 * Returns n for a string that is exactly "{n}", so "{7}" gives 7, and returns -1 for null or
	 * anything else, such as "x{7}".
	 */
	public static final int getGenericGroupId(final String principalEncoding) {
		if (principalEncoding == null) {
			return -1;
		}
		
		final Matcher matcher = GENERIC_GROUP_ID_PATTERN.matcher(principalEncoding);
		if (matcher.matches()) {
			return NativeTypeConversion.stringToInt(matcher.group(1), -1);
		}
		return -1;
	}
	
	/**
	 * Returns null unless the encoding is a "{n}" placeholder. Otherwise it builds a group
	 * principal of the "placeholder" type in the current user directory, registers that type on
	 * first use, and passes the placeholder text as the last argument.
	 */
	public static final Principal tryToCreatePrincipalFromPlaceHolder(final String encoding) {
		final int genericId = getGenericGroupId(encoding);
		if (genericId < 0) {
			return null;
		}
		final UserDirectory userDirectory = AuthProvider.getCurrentUserDirectory();
		PrincipalType principalType = userDirectory.getPrincipalType("placeholder");
		if (principalType == null) {
			principalType = userDirectory.registerPrincipalType("placeholder");
		}
		return principalType.createPrincipal(Principal.StandardObjectType.GROUP, "", encoding);
	}
}
