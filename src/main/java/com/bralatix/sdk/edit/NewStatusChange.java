/*
 * Describes a pending record that changes the status of one or more target entries.
 * StatusChangeKeyword names each kind of change and carries its expression text.
 * StatusChangeAction pairs an action name with one keyword and an entry type code. The interface
 * methods collect targets, map an id to its real target and check permission on a target.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionId;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.List;
import java.util.Set;

public interface NewStatusChange extends NewRecord {
    /**
     * Each constant keeps a simple name and an rs string, and the one-argument constructor reuses
     * the simple name for both. So PUBLISH yields "publish" twice, while HIDE yields "hide" and
     * "set hidden true".
     */
    public static enum StatusChangeKeyword {
        PUBLISH("publish"),
        UNPUBLISH("unpublish"),
        LOCK("lock"),
        UNLOCK("unlock"),
        HIDE("hide","set hidden true"),
        SHOW("show","set hidden false");

        private final String simpleName, rs;
        StatusChangeKeyword(String simpleName) {
            this(simpleName, simpleName);
        }
        StatusChangeKeyword(String simpleName, String rs) {
            this.simpleName = simpleName;
            this.rs = rs;
        }
        public final String getSimpleName() {
            return simpleName;
        }
        public final String getRapidSelectorExpression() {
            return rs;
        }
    }
    
    /**
     * Several actions share one keyword and one code: all four HIDE_ actions map to HIDE with 12,
     * and both PUBLISH_ actions map to PUBLISH with 8.
     */
    public static enum StatusChangeAction {
        HIDE_DRAFT("HideDraft",StatusChangeKeyword.HIDE,12),
        HIDE_PUBLISHED("HidePublished",StatusChangeKeyword.HIDE,12),
        HIDE_EXACT("HideExact",StatusChangeKeyword.HIDE,12),
        HIDE_ALL("HideAll",StatusChangeKeyword.HIDE,12),

        PUBLISH_DRAFT("PublishDraft",StatusChangeKeyword.PUBLISH,8),
        PUBLISH_EXACT("PublishExact",StatusChangeKeyword.PUBLISH,8),
        
        UNPUBLISH_PUBLISHED("UnpublishPublished",StatusChangeKeyword.UNPUBLISH,9),
        UNPUBLISH_EXACT("UnpublishExact",StatusChangeKeyword.UNPUBLISH,9),
        
        SHOW_EXACT("ShowExact",StatusChangeKeyword.SHOW,13),
        
        LOCK("Lock",StatusChangeKeyword.LOCK,10),
        
        UNLOCK("Unlock",StatusChangeKeyword.UNLOCK,11);

        /**
         * Compares the given text with each action name ignoring case, so "hidedraft" returns
         * HIDE_DRAFT. If no name matches, it defers to ObjectsUtil.enumFromString with a null
         * default, and a null name returns null at once.
         */
        public static final StatusChangeAction fromName(String name) {
            if (name == null) {
                return null;
            } else {
                for (StatusChangeAction action : StatusChangeAction.values()) {
                    if (name.equalsIgnoreCase(action.name)) {
                        return action;
                    }
                }
                return ObjectsUtil.enumFromString(StatusChangeAction.class, name, null);
            }
        }

        private final String name;
        private final StatusChangeKeyword type;
        private final int entryType;
        StatusChangeAction(String name, StatusChangeKeyword type, int entryType) {
            this.name = name;
            this.type = type;
            this.entryType = entryType;
        }
        public final String getActionName() {
            return name;
        }
        public final StatusChangeKeyword getChangeType() {
            return type;
        }
        public final int getEntryType() {
            return entryType;
        }
    }
    
    /**
     * addTarget reports a boolean result while addTargets returns nothing; both can throw for
     * authentication or an out-of-range entry.
     */
    public boolean addTarget(TractionId targetId) throws AuthenticationException, EntryOutOfRangeException;
    public void addTargets(Set<? extends TractionId> targetIds) throws AuthenticationException, EntryOutOfRangeException;
    
    public TractionId getRealTarget(TractionId id);
    public boolean hasPermissionQ(TractionId targetId);
    
    public List<TractionId> getTargets();
}
