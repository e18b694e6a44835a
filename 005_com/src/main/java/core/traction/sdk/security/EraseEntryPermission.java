/*
 * Decides whether the current user may erase an entry, either one exact version or every version
 * in its history, and reports the outcome as a boolean (the Q methods) or through the status's
 * throwException (the X methods). Each public static method builds a short-lived instance with
 * createInstance, which for non-exact checks swaps the id for its original. getStatus then tests,
 * in order, the id, the project's validity and access, the entry lookup and read rights,
 * per-version author and erase permissions, the administrator rule for some entry types, and
 * whether the project is active. An optional ErasureOperationBuilder receives the erasable
 * versions only when the whole check ends in ALLOWED.
 */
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

/***
 * Entry erasure permission construct  
 *  
 *    
 */
public final 
class EraseEntryPermission
{
    /**
     * Supplies the requesting user and every permission test; the constructor rejects null.
     */
    private final TractionSecurityManager_ security;
    /**
     * For non-exact checks this holds the original id, not the one passed in; null leads to
     * NO_TARGET_ENTRY.
     */
    private final TractionId id;
    /**
     * True limits the check to the given version; false checks every version in the entry's
     * history.
     */
    private final boolean exactVersion;
    /**
     * Optional collector of erasable versions; null means the call only checks.
     */
    private final ErasureOperationBuilder erasureBuilder; 
    
    /**
     * Non-exact query: true only when getStatus yields a status whose isAllowed is true, so a
     * denial is reported as false instead of an exception.
     */
    public static final boolean checkQ(
            TractionSecurityManager_ security, 
            TractionId id)
    {
        return createInstance(
                security, 
                id, 
                false  // exact version
        ).checkQ();
    }
    
    /**
     * Non-exact variant that passes the status, the user and the target id to throwException.
     */
    public static final void checkX(
            TractionSecurityManager_ security, 
            TractionId id
    ) throws AuthenticationException, MessageException
    {
        createInstance(
                security, 
                id, 
                false  // exact version
        ).checkX();
    }
    
    /**
     * Query that considers only the version named by the id, which is used as given.
     */
    public static final boolean checkExactQ(
            TractionSecurityManager_ security, 
            TractionId id)
    {
        return createInstance(
                security, 
                id, 
                true   // exact version
        ).checkQ();
    }
    
    public static final void checkExactX(
            TractionSecurityManager_ security, 
            TractionId id
    ) throws AuthenticationException, MessageException
    {
        createInstance(
                security, 
                id, 
                true   // exact version
        ).checkX();
    }

    /**
     * Besides checking, fills the builder with every non-erased version of the entry when erasure
     * of all versions is allowed.
     */
    public static final 
    void checkX(
            TractionSecurityManager_ security, 
            TractionId id, 
            ErasureOperationBuilder erasureBuilder
    ) throws 
        AuthenticationException, 
        MessageException
    {
        createInstance(
                security, 
                id, 
                false,  // exact version
                erasureBuilder
        ).checkX();
    }

    /**
     * Exact variant that adds only the named version to the builder when allowed.
     */
    public static final 
    void checkExactX(
            TractionSecurityManager_ security, 
            TractionId id, 
            ErasureOperationBuilder erasureBuilder
    ) throws 
        AuthenticationException, 
        MessageException
    {
        createInstance(
                security, 
                id, 
                true,   // exact version
                erasureBuilder
        ).checkX();
    }

    
    /**
     * Overload for checks without a builder, so nothing is collected.
     */
    private static final
    EraseEntryPermission createInstance(
            TractionSecurityManager_ security, 
            TractionId id, 
            boolean exactVersion)
    {
        return createInstance(security, id, exactVersion, null);
    }

    private static final
    EraseEntryPermission createInstance(
            TractionSecurityManager_ security, 
            TractionId id, 
            boolean exactVersion, 
            ErasureOperationBuilder erasureBuilder)
    {
        return new EraseEntryPermission(
                security, 
                getUseId(id, exactVersion), 
                exactVersion, 
                erasureBuilder
        );
    }
    
    /**
     * Exact checks keep the id as given; otherwise the original id stands for the whole entry, and
     * a null id stays null so getStatus can report NO_TARGET_ENTRY.
     */
    private static final
    TractionId getUseId(TractionId id, boolean exactVersion)
    {
        if (exactVersion) { return id; }
        
        if (id == null) { return null; }
        
        // since the request is treated as non-exact, every version 
        // of the entry is considered, so the original id is the target
        
        return 
                id.getOriginal();
    }
    
    private
    EraseEntryPermission(
            TractionSecurityManager_ security, 
            TractionId id, 
            boolean exactVersion, 
            ErasureOperationBuilder erasureBuilder)
    {
        // Every status path dereferences the manager, so a null one is refused at construction.
        Objects.requireNonNull(security, "security manager");
        this.security = security;
        this.id = id;
        this.exactVersion = exactVersion;
        this.erasureBuilder = erasureBuilder;
    }
    
    @Override
    public final
    String toString()
    {
        return "EraseEntryPermission:{"
                + this.security 
                + " for target " 
                + Objects.toString(this.id, "(none)")
                + "(" 
                + (this.exactVersion ? "exact" : "all")
                +  ")}";
    }
    
    /**
     * The builder is left out of equality, matching hashCode, so two permissions differing only in
     * their collector compare equal.
     */
    @Override
    public final
    boolean equals(Object O)
    {
        if (! (O instanceof EraseEntryPermission))
            return false;
        
        EraseEntryPermission that = 
                (EraseEntryPermission) O;

        if (this.security.equals(that.security) 
                && Objects.equals(this.id, that.id) 
                && (this.exactVersion == that.exactVersion) )
            return true;
        
        return false;
    }
    
    @Override
    public final
    int hashCode()
    {
        return 
                Objects.hash(
                        this.security, 
                        this.id, 
                        this.exactVersion
                );
    }
    
    private final 
    boolean checkQ()
    {
        return 
                getStatus().isAllowed();
    }
    
    private final 
    void checkX()
            throws 
                AuthenticationException, 
                MessageException
    {
        getStatus().throwException(this.security.getUser(), this.id);
    }

    private final 
    EraseEntryPermissionStatus getStatus()
    {
        // A missing target is reported before any project lookup, since getProject returns null
        // for a null id.
        if (this.id == null)
            return EraseEntryPermissionStatus.NO_TARGET_ENTRY;
        
        // For an invalid project, server administrators are told the entry does not exist, while
        // other users get the same status as for a project they cannot see.
        if (! getProject().isValid()) 
        {
            if (this.security.checkServerAdminQ())
                return EraseEntryPermissionStatus.NO_SUCH_TARGET_ENTRY;
            else
                return EraseEntryPermissionStatus.INVALID_OR_INVISIBLE_TARGET_PROJECT;
        }
        
        // Users without project access get that same status.
        if (! this.security.checkAccessQ(getProject()))
            return EraseEntryPermissionStatus.INVALID_OR_INVISIBLE_TARGET_PROJECT;
        

        EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo;
        
        try
        {
            // The second argument is the negation of exactVersion; the read check comes after the
            // lookup inside the same try block.
            entryInfo = 
                    Engine.meta.getEntryInfo(
                            this.id.getFqid(),
                            (! this.exactVersion)
                    );
            
            if (! this.security.checkReadQ(this.id, PermissionsTestModerationMode.PERMISSION))
                return EraseEntryPermissionStatus.INVALID_OR_INVISIBLE_TARGET_ENTRY;
        }
        catch (EntryOutOfRangeException e)
        {
            // Only users who can read the project learn that the entry is missing; others get the
            // invisible-entry status.
            if (security.checkReadQ(getProject()))
                return EraseEntryPermissionStatus.NO_SUCH_TARGET_ENTRY;
            else 
                return EraseEntryPermissionStatus.INVALID_OR_INVISIBLE_TARGET_ENTRY;
        }
        
        List<EntryInfo<?, ?, ?, ?, ?, ?, ?>> targetEntryInfos;
        // The list exists only when a builder was given, which tells getStatusForVisibleTarget
        // whether to collect versions.
        if (this.erasureBuilder == null) { targetEntryInfos = null; }
        else { targetEntryInfos = new ArrayList<>();}
        
        EraseEntryPermissionStatus statusForTarget = 
                getStatusForVisibleTarget(entryInfo, targetEntryInfos);
        
        if (statusForTarget.isAllowed()) 
        {
            // Some entry types additionally require project administrator rights; this is tested
            // only after the per-version permissions pass.
            if (Entry.Type.requiresAdministratorToErase(entryInfo.getType()))
            {
                if (! this.security.checkAdminQ(getProject()))
                    return 
                            EraseEntryPermissionStatus.NO_ERASE_SYSTEM_ENTRY_PERMISSION;
            }
            
            // An inactive project blocks erasure even when every permission holds.
            if (! getProject().isActive()) 
                return EraseEntryPermissionStatus.INACTIVE_PROJECT;
            
            // The builder is filled only here, after all checks have passed, so a denied check
            // adds nothing to it.
            if (this.erasureBuilder != null) {
                for (EntryInfo<?, ?, ?, ?, ?, ?, ?> versionInfo : targetEntryInfos) {
                    this.erasureBuilder.add(versionInfo);
                }
            }
            
            return 
                    EraseEntryPermissionStatus.ALLOWED;
        }
        
        return 
                statusForTarget;
    }
    

    private final
    Project getProject()
    {
        if (this.id == null) 
            return null;
        
        return this.id.getProject();
    }
    
    private final 
    EraseEntryPermissionStatus getStatusForVisibleTarget(
            EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo, 
            List<EntryInfo<?, ?, ?, ?, ?, ?, ?>> versions)
    {
        // The first history element is treated as the original version for authorship, so the
        // history must not be empty.
        List<? extends EntryInfo<?, ?, ?, ?, ?, ?, ?>> history = 
                entryInfo.getHistory();
        
        // An exact check judges only the given version, still comparing authorship against the
        // original.
        if (this.exactVersion) 
        {
            EraseEntryPermissionStatus versionStatus = 
                    getStatusForVisibleVersion(entryInfo, history.get(0));
            
            if (versionStatus.isAllowed())
            {
                if (versions != null) {
                    versions.add(entryInfo);
                }
                
                return 
                        EraseEntryPermissionStatus.ALLOWED;
            }
            else 
            { 
                return versionStatus; 
            }
        }
        else
        {
            // Every version is judged. Erased versions are skipped, and any other denial returns
            // at once. The result is ALLOWED if at least one version is allowed. Example: history
            // [erased, allowed, allowed] collects the two allowed versions and returns ALLOWED,
            // while [erased, erased] returns TARGET_ALREADY_ERASED.
            boolean foundOneVisibleNonErasedVersion = false;
            
            for (EntryInfo<?, ?, ?, ?, ?, ?, ?> versionInfo : history)
            {
                EraseEntryPermissionStatus versionStatus = 
                        getStatusForVisibleVersion(versionInfo, history.get(0));
                
                if (versionStatus.isAllowed()) 
                {
                    if (versions != null) {
                        versions.add(versionInfo);
                    }
                    
                    if (! foundOneVisibleNonErasedVersion) {
                        foundOneVisibleNonErasedVersion = true;
                    }
                }
                
                else if (versionStatus == EraseEntryPermissionStatus.TARGET_ALREADY_ERASED) {
                    // A version that is already erased neither blocks erasure nor counts toward
                    // it.
                    continue;
                }
                else 
                { 
                    // Versions collected before a later denial are discarded, because getStatus
                    // passes the list to the builder only on ALLOWED.
                    return versionStatus; 
                }
            }
            
            if (foundOneVisibleNonErasedVersion) 
            {
                return EraseEntryPermissionStatus.ALLOWED;
            }
            else 
            {
                return EraseEntryPermissionStatus.TARGET_ALREADY_ERASED; 
            }
        }
    }

    private final 
    EraseEntryPermissionStatus getStatusForVisibleVersion(
            EntryInfo<?, ?, ?, ?, ?, ?, ?> versionInfo,
            EntryInfo<?, ?, ?, ?, ?, ?, ?> originalVersionInfo)
    {
        // Permission is tested before the erased flag, so a user lacking rights gets the
        // permission status even for an erased version.
        if (isConsideredAuthor(versionInfo, originalVersionInfo))
        {
            if (! hasEraseOwnPermission()) {
                return 
                        EraseEntryPermissionStatus.NO_ERASE_ENTRY_PERMISSION;
            }
        }
        else
        {
            if (! hasErasePermission()) {
                
                // Distinguishes users who could erase their own entries, so the message can name
                // the other author as the obstacle.
                if (hasEraseOwnPermission()) {
                    return 
                            EraseEntryPermissionStatus.NO_ERASE_OTHER_AUTHOR_ENTRY_PERMISSION;
                }
                
                return 
                        EraseEntryPermissionStatus.NO_ERASE_ENTRY_PERMISSION;
            }
        }
        
        if (versionInfo.isErased())
            return 
                    EraseEntryPermissionStatus.TARGET_ALREADY_ERASED;

        return 
                EraseEntryPermissionStatus.ALLOWED;
    }
    
    private final
    boolean isConsideredAuthor(
            EntryInfo<?, ?, ?, ?, ?, ?, ?> versionInfo, 
            EntryInfo<?, ?, ?, ?, ?, ?, ?> originalVersionInfo)
    {
        // Visitors are never authors. Anyone else counts as the author if they wrote either this
        // version or the original one.
        User requestingUser = this.security.getUser();
        
        if (requestingUser.isVisitor()) { return false; }
        
        if (versionInfo.getAuthorId() == requestingUser.getId()) {
            return true;
        }
        
        if (originalVersionInfo.getAuthorId() == requestingUser.getId()) {
            return true;
        }

        return false;
    }
    
    private final
    boolean hasEraseOwnPermission()
    {
        // With no target there is no project to check against, so permission is denied.
        if (this.id == null) 
            return false;
        
        return 
                this.security.checkPermissionQ(
                        getProject(), 
                        Permission.ERASE_OWN);
    }

    private final
    boolean hasErasePermission()
    {
        if (this.id == null) 
            return false;
        
        return 
                this.security.checkPermissionQ(
                        getProject(),  
                        Permission.ERASE
        );
    }

}
