package com.pelvotix.erp.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.util.log.Debug;

/**
 * For form contexts, ensure the scope points to the containing goal of any target object identified
 * in the form parameters, or to the default goal given in the form parameters.
 */
public final class FormTargetGoal extends BooleanScopeTag {

    /**
     * Every lookup uses a fresh copy with volume 't' and search off, so the scope's own request is
     * never changed.
     */
    private static final CJournalRequest getCleanJournalRequest(Scope scope) {
        JournalRequest jrequest = scope.getCurrentJournalRequest().copy();
        jrequest.setVolume('t');
        jrequest.setSearchActive(false);
        return jrequest;
    }

    public FormTargetGoal(Configuration config) {
        super(config);
    }

    /**
     * An edit target wins: if one is given but its goal cannot be found, the default goal is not
     * tried.
     */
    @Override
    public final boolean isTrue(Scope scope) {
        TractionId editTargetId = getEditTargetId(scope);
        if (editTargetId != null) {
            if (setEntryGoal(scope, editTargetId)) {
                return true;
            }
        } else {
            TractionId defaultGoal = getDefaultGoalId(scope);
            if (defaultGoal != null) {
                if (setEntry(scope, defaultGoal)) {
                    return true;
                }
            }
        }
        return false;
    }

    private final boolean setEntryGoal(Scope scope, TractionId entryId) {
        Entry entry = getEntry(scope, entryId);
        if (entry == null) {
            return false;
        }

        // The scope moves to the entry's owning goal, not the entry itself; no goal leaves the
        // scope unchanged.
        Entry goal = entry.getOwningGoal(getCleanJournalRequest(scope));
        if (goal == null) {
            return false;
        }

        scope.setCurrentEntry(goal);
        return true;
    }

    private final boolean setEntry(Scope scope, TractionId entryId) {
        Entry entry = getEntry(scope, entryId);
        if (entry == null) {
            return false;
        }

        scope.setCurrentEntry(entry);
        return true;
    }

    private final Entry getEntry(Scope scope, TractionId entryId) {
        try {
            return scope.getContext().getJournal().getEntry(entryId, getCleanJournalRequest(scope));
        } catch (JournalException | AuthenticationException e) {
            // Load failures are logged and treated as "not found" so the tag evaluates to false
            // instead of failing the page.
            Debug.logWarning(Debug.sdltag, e, "Unable to load entry " + entryId);
            return null;
        }
    }

    /**
     * This is the 'fqid' form parameter used for updating an existing entry.
     *
     * @param scope containing the current request data
     * @return the edit target, or {@code null} if there is none.
     */
    static final TractionId getEditTargetId(Scope scope) {
        GetProperty formProps = PropertyProvider.getCurrentGetProperty(scope);
        if (formProps == null) {
            return null;
        }
        return getTractionIdFromFqid(scope.getContext(), formProps, "fqid");
    }

    /**
     * These are the form parameters used for figuring out a default goal, in order:
     * <ul>
     * <li><tt>default_goal</tt>: the encoded fqid for a target entry for the default goal
     * <li><tt>default_tags</tt>: a space-delimited set of rapid selector label-names from which to extract a goal
     * </ul>                       
     *
     * @param scope containing the current request data
     * @return the target, to use for the default goal, or {@code null} if no default goal can be found.
     */
    private static final TractionId getDefaultGoalId(Scope scope) {      
        GetProperty formProps = PropertyProvider.getCurrentGetProperty(scope);
        if (formProps == null) {
            return null;
        }
        Context context = scope.getContext();
        TractionId id = getTractionIdFromFqid(context, formProps, "default_goal");
        if (id != null) {
            return id;
        }
        id = getTractionIdFromDefaultTagsGoal(context, formProps);
        if (id != null) {
            return id;
        }
        return null;
    }

    /**
     * Long.MIN_VALUE marks a missing parameter; it and any negative value give null, as does an id
     * that is not valid.
     */
    private static final TractionId getTractionIdFromFqid(Context context, GetProperty formProps,
            String fqidPropName) {
        long fqid = SimpleProperties.loadLong(formProps, fqidPropName, Long.MIN_VALUE);
        if (fqid < 0) {
            return null;
        }
        TractionId id = context.getSdkFactory().createTractionId(fqid);
        if (id.isValid()) {
            return id;
        }
        return null;
    }

    /**
     * default_projid is required to resolve the tags; an invalid project gives no goal.
     */
    private static final TractionId getTractionIdFromDefaultTagsGoal(Context context, GetProperty formProps) {
        String defaultTagsSpec = formProps.getProperty("default_tags");
        if (defaultTagsSpec == null) {
            return null;
        }
        Project defaultProject = context.getSdkFactory()
                .createProject(SimpleProperties.loadInt(formProps, "default_projid"));
        if (!defaultProject.isValid()) {
            return null;
        }
        try {
            // Only the first goal label is of interest here.
            for (LabelName ln : context.getRapidSelector().parseLabelNames(defaultTagsSpec, defaultProject)) {
                if ("goal".equals(ln.getSystemType())) {
                    return ln.getTractionId();
                }
            }
            return null;
        } catch (UnrecognizedLabelException e) {
            Debug.logWarning(Debug.sdltag, e, "Error parsing label names '" + defaultTagsSpec + "' (" + defaultProject
                    + ")");
            return null;
        }
    }
}
