package com.bralatix.qm.sdl.tag;

import com.bralatix.qm.QMUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.EntryUsersTag;

/**
 * Special entry function for determining the assignees of the next action of an NC or CAPA.
 */
public final class NextActionAssignees extends EntryUsersTag
{
    /**
     * Returns the assignees of the next action of the given NC or CAPA entry.
     */
    @Override
    protected final UserSet getUsersForEntry(Scope scope,
        final Entry ncOrCapaEntry)
    {
        // The scope is not consulted, so the same entry yields the same assignees wherever the tag
        // is evaluated; the work is left to QMUtil.getNextActionAssignees.
        return QMUtil.getNextActionAssignees(ncOrCapaEntry);
    }
}
