package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.sdk.edit.ErasureOperationBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tsi.sdk.TractionSecurityManager_;

/**
 * Establishes whether the user associated with a given traction security manager should be allowed to
 * erase or purge a specified entry.
 * <p>
 * For checking if a certain caller is allowed to either
 * begin an erase of a specified entry or one of its outstanding versions, just use the {@link #checkQ(TractionSecurityManager_, TractionId)}
 * or {@link #checkX(TractionSecurityManager_, TractionId)} static method.
 *
 */
public final class EraseEntryPermission
{

	/**
	 * Non-exact checks act on the entry's original ID, so they cover every version.
	 */
	public final static boolean checkQ(final TractionSecurityManager_ security, final TractionId id) {
		return createInstance(security, id, false).checkQ();
	}

	/**
	 * Confirm that the caller can erase or purge an entry or any of its version.
	 */
	public final static void checkX(final TractionSecurityManager_ security, final TractionId id) throws AuthenticationException, MessageException {
		createInstance(security, id, false).checkX();
	}

	/**
	 * Checks if the caller can erase or purge an exact version of an entry.  To check the ability to
	 * erase or purge the entire entry and all of its versions, just use {@link #checkQ(TractionSecurityManager_, TractionId)}
	 */
	public final static boolean checkExactQ(final TractionSecurityManager_ security, final TractionId id) {
		return createInstance(security, id, true).checkQ();
	}

	/**
	 * Confirm that the caller can erase or purge a version of an entry as specified by exact ID
	 */
	public final static void checkExactX(final TractionSecurityManager_ security, final TractionId id) throws AuthenticationException, MessageException {
		createInstance(security, id, true).checkX();
	}

	/**
	 * Confirm that the caller can erase or purge an entry or any of its version while also adding version information to the
	 * builder in the case where permission allows.
	 */
	public final static void checkX(final TractionSecurityManager_ security, final TractionId id, final ErasureOperationBuilder erasureBuilder) throws AuthenticationException, MessageException {
		// Allowed versions are added to the builder only when the whole check passes.
		createInstance(security, id, false, erasureBuilder).checkX();
	}

	/**
	 * Confirm that the caller can erase or purge a version of an entry as specified by exact ID while also attaching the
	 * version to the builder so that it can be purged if possible.
	 */
	public final static void checkExactX(final TractionSecurityManager_ security, final TractionId id, final ErasureOperationBuilder erasureBuilder) throws AuthenticationException, MessageException {
		createInstance(security, id, true, erasureBuilder).checkX();
	}

	/**
	 * Gets the detailed erasure status for the entry and all of its versions.
	 */
	static final EraseEntryPermissionStatus getStatus(final TractionSecurityManager_ security, final TractionId id) {
		return createInstance(security, id, false).getStatus();
	}
	
	private final static EraseEntryPermission createInstance(final TractionSecurityManager_ security, final TractionId id, final boolean exactVersion) {
		return createInstance(security, id, exactVersion, null);
	}
	
	private final static EraseEntryPermission createInstance(final TractionSecurityManager_ security, final TractionId id, final boolean exactVersion, final ErasureOperationBuilder erasureBuilder) {
		return new EraseEntryPermission(security, getUseId(id, exactVersion), exactVersion, erasureBuilder);
	}
	
	/**
	 * Exact mode keeps the given version ID; otherwise the ID is normalized to the original, and
	 * null stays null.
	 */
	private final static TractionId getUseId(final TractionId id, final boolean exactVersion) {
		if ( exactVersion)
			return id;
		else {
			if ( id == null)
				return null;
			else
				return id.getOriginal();
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	//	Fields
	////////////////////////////////////////////////////////////////////////
	
	private final TractionSecurityManager_ security;
	private final TractionId id;
	private final boolean exactVersion;
	private final ErasureOperationBuilder erasureBuilder;

	////////////////////////////////////////////////////////////////////////
	//	Constructors and Initialization
	////////////////////////////////////////////////////////////////////////

	private EraseEntryPermission(final TractionSecurityManager_ security, final TractionId id, final boolean exactVersion,final ErasureOperationBuilder erasureBuilder) {
		Objects.requireNonNull(security, "security manager");
		
		this.security = security;
		this.id = id;
		this.exactVersion = exactVersion;
		this.erasureBuilder = erasureBuilder;
	}


	////////////////////////////////////////////////////////////////////////
	//	Interface Overrides
	////////////////////////////////////////////////////////////////////////

	@Override
	public final String toString() {
		// Example output: "EraseEntryPermission:{mgr for target (none)(all)}".
		return "EraseEntryPermission:{"+this.security+" for target "+Objects.toString(this.id, "(none)")+"("+(this.exactVersion?"exact":"all")+")}";
	}
	
	@Override
	public final boolean equals(Object other) {
		if ( other instanceof EraseEntryPermission otherEraseEntryPermission) {
			// The builder is left out of equality and hashing on purpose to match hashCode; two
			// checks differing only in builder compare equal.
			if ( this.security.equals(otherEraseEntryPermission.security) &&
					Objects.equals(this.id, otherEraseEntryPermission.id) &&
					this.exactVersion == otherEraseEntryPermission.exactVersion)
				return true;
			else
				return false;
		}
		else
			return false;
	} 

	@Override
	public final int hashCode() {
		return Objects.hash(this.security, this.id, this.exactVersion);
	}
	////////////////////////////////////////////////////////////////////////
	//	Private Helpers
	////////////////////////////////////////////////////////////////////////
	
	private final boolean checkQ() {
		return getStatus().isAllowed();
	}

	private final void checkX() throws AuthenticationException, MessageException {
		getStatus().throwException(this.security.getUser(), this.id);
	}
	
	private final EraseEntryPermissionStatus getStatus() {
		if ( this.id == null)
			return EraseEntryPermissionStatus.NO_TARGET_ENTRY;
		// Server admins get "no such entry" for an invalid project, while others get the same
		// answer as for an invisible project, so project existence is not revealed.
		if ( ! getProject().isValid() ) {
			if (this.security.checkServerAdminQ())
				return EraseEntryPermissionStatus.NO_SUCH_TARGET_ENTRY;
			else
				return EraseEntryPermissionStatus.INVALID_OR_INVISIBLE_TARGET_PROJECT;
		}
		if ( !this.security.checkAccessQ(getProject()))
			return EraseEntryPermissionStatus.INVALID_OR_INVISIBLE_TARGET_PROJECT;
		
		EntryInfo<?,?,?,?,?,?,?> entryInfo;
		try {
			// In non-exact mode the lookup is asked to resolve the whole entry rather than one
			// version.
			entryInfo = Engine.meta.getEntryInfo(this.id.getFqid(), !this.exactVersion);
			if ( !this.security.checkReadQ(this.id, PermissionsTestModerationMode.PERMISSION))
				return EraseEntryPermissionStatus.INVALID_OR_INVISIBLE_TARGET_ENTRY;
		}
		catch (EntryOutOfRangeException e) {
			// A missing entry is reported as missing only to users who can read the project;
			// others see it as invisible.
			if ( this.security.checkReadQ(getProject()))
				return EraseEntryPermissionStatus.NO_SUCH_TARGET_ENTRY;
			else 
				return EraseEntryPermissionStatus.INVALID_OR_INVISIBLE_TARGET_ENTRY;
		}
		
		// Collected only when a builder is present, so nothing is gathered for plain checks.
		List<EntryInfo<?,?,?,?,?,?,?>> targetEntryInfos; // if erasure builder is in play we need a collection to actually do the peices that are removeable.
		if ( this.erasureBuilder == null )
			targetEntryInfos = null;
		else
			targetEntryInfos = new ArrayList<>(); 
		
		EraseEntryPermissionStatus statusForTarget = getStatusForVisibleTarget(entryInfo, targetEntryInfos);
		if (statusForTarget.isAllowed()) {
			// Project-level refusals are applied only after per-version checks pass, so a
			// per-version refusal takes precedence over them.
			if ( Entry.Type.requiresAdministratorToErase(entryInfo.getType()) && !this.security.checkAdminQ(getProject()))
				return EraseEntryPermissionStatus.NO_ERASE_SYSTEM_ENTRY_PERMISSION;
			else if ( getProject().isReadOnly()) 
					return EraseEntryPermissionStatus.READ_ONLY_PROJECT; 
			else if ( !getProject().isActive())
					return  EraseEntryPermissionStatus.INACTIVE_PROJECT;
			else if ( this.erasureBuilder != null) {
				// The builder is filled only on the ALLOWED path; any refusal leaves it untouched.
				for ( EntryInfo<?,?,?,?,?,?,?> versionInfo: targetEntryInfos)
					this.erasureBuilder.add(versionInfo);
			}
			return EraseEntryPermissionStatus.ALLOWED;
		}
		else 
			return statusForTarget;
	}
	
	private final Project getProject() {
		if (this.id == null)
			return null;
		else
			return this.id.getProject();
	}

	
	private final EraseEntryPermissionStatus getStatusForVisibleTarget(final EntryInfo<?,?,?,?,?,?,?> entryInfo, final List<EntryInfo<?,?,?,?,?,?,?>> versions) {
		final List<? extends EntryInfo<?, ?, ?, ?, ?, ?, ?>> history = entryInfo.getHistory();

		if (this.exactVersion) {
			// Authorship also counts the first history item, which is treated as the original
			// version.
			EraseEntryPermissionStatus versionStatus = getStatusForVisibleVersion(entryInfo, history.getFirst());
			if (versionStatus.isAllowed()) {
				if (versions != null) {
					versions.add(entryInfo);
				}
				return EraseEntryPermissionStatus.ALLOWED;
			} else {
				return versionStatus;
			}
		}
		else {
			boolean foundOneVisibleNonErasedVersion = false;

			// Already erased versions are skipped; any other refusal stops the check.
			for (EntryInfo<?,?,?,?,?,?,?> versionInfo: history) {
				// An erased version is skipped only when the user could otherwise erase it; a
				// permission refusal on any version stops the whole check.
				EraseEntryPermissionStatus versionStatus = getStatusForVisibleVersion(versionInfo, history.getFirst());
				if (versionStatus.isAllowed()) {
					if (versions != null) {
						versions.add(versionInfo);
					}
					if (!foundOneVisibleNonErasedVersion)
						foundOneVisibleNonErasedVersion = true;
				} else {
					if (versionStatus == EraseEntryPermissionStatus.TARGET_ALREADY_ERASED) {
						continue;
					} else {
						return versionStatus;
					}
				}
			}
			if (foundOneVisibleNonErasedVersion) {
				return EraseEntryPermissionStatus.ALLOWED;
			} else {
				// Every version was already erased, so there is nothing left to erase.
				return EraseEntryPermissionStatus.TARGET_ALREADY_ERASED;
			}
		}
	}
	
	/**
	 * Checks if the given version is available for erasure.
	 * @param versionInfo the version to check, including its erased status.
	 * @param originalVersionInfo the original version of the entry, used for authorship.
	 * @return the erasure status of the version.
	 */
	private final EraseEntryPermissionStatus getStatusForVisibleVersion(final EntryInfo<?,?,?,?,?,?,?> versionInfo, final EntryInfo<?,?,?,?,?,?,?> originalVersionInfo) {
		 // Permission is tested before the erased flag, so an erased version the user may not
		 // touch reports a permission failure.
		 if ( this.isConsideredAuthor(versionInfo, originalVersionInfo)) {
			 if (! hasEraseOwnPermission()) {
				 return EraseEntryPermissionStatus.NO_ERASE_ENTRY_PERMISSION;
			 }
		 }
		 else {
			 if (! hasErasePermission()) {
				 // Distinguishes users who can erase only their own entries, giving a more
				 // specific refusal.
				 if (hasEraseOwnPermission())
					 return EraseEntryPermissionStatus.NO_ERASE_OTHER_AUTHOR_ENTRY_PERMISSION;
				 else
					 return EraseEntryPermissionStatus.NO_ERASE_ENTRY_PERMISSION;
			 }
		 }
			 
		if (versionInfo.isErased()) {
			return EraseEntryPermissionStatus.TARGET_ALREADY_ERASED;
		}
		
		return EraseEntryPermissionStatus.ALLOWED;
	}
	
	private final boolean isConsideredAuthor(final EntryInfo<?,?,?,?,?,?,?> versionInfo, final EntryInfo<?,?,?,?,?,?,?> originalVersionInfo)
	{
		final User requestingUser = this.security.getUser();
		// Visitors are never authors, even if their ID matched an author ID.
		if(requestingUser.isVisitor()) // If we have no user, not the author.
			return false;
		// Author IDs are compared with ==, so the ID type must be a primitive for this to compare
		// values.
		if(versionInfo.getAuthorId() == requestingUser.getId())
			return true;
		// Authoring the original version grants author status over every later version.
		if(originalVersionInfo.getAuthorId() == requestingUser.getId())
			return true;
		return false;
	}
	
	/**
	 * Power to erase own entries.
	 * @return true if the user has permission to erase their own entries in the target project.
	 */
	private final boolean hasEraseOwnPermission() {
		if ( this.id == null)
			return false;
		return this.security.checkPermissionQ(getProject(), Permission.ERASE_OWN);
	}
	
	/**
	 * flag to indicate if there are permissions for erasing an entry
	 */
	private final boolean hasErasePermission() {
		if ( this.id == null)
			return false;
		return this.security.checkPermissionQ(getProject(), Permission.ERASE);
	}
}
