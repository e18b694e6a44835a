package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.live.ActivityRegistry;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.StandardOperations;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the "activities" tag, which loops over the Activities for the
 * configured target (that match any specified filters).
 */
public class ActivitiesTag extends LoopTag {

    public static final String VAR_ACTIVITIES = "current.Activities";
    public static final String VAR_ACTIVITY = "current.Activity";
    
    public static final String ATTR_OPERATIONS = "operations";
    public static final String ATTR_TARGET_TYPE = "target_type";
    public static final String ATTR_TARGET = "target";
    public static final String ATTR_CONTAINER = "container";
    
    
    public ActivitiesTag(Configuration config) {
        super(config);
    }

    /**
     * Evaluates the activities tag.
     * 
     * @param scope the scope to use for the evaluation.
     * @param out the output stream to write to.
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        // Counts iterations actually run, so evalNones can tell when nothing was output.
        int loopcounter = 0; // for 'none' decision
        Scope s = scope.create(this);
        List<Activity> activities = getActivities(scope);
        int max = getMaxAttribute(scope);
        // A null list is treated as empty, so only the "none" branch runs.
        int sz = (activities == null) ? 0 : activities.size();

        // Iteration starts at the skip attribute; a skip at or past the list size runs no
        // iterations.
        for (int i = getSkipAttribute(scope); i < sz; i++) {
            Activity cur = activities.get(i);
            // The second argument tells the loop helper whether another element follows this one.
            if (!shouldContinueLoop(loopcounter++, (i + 1 < sz), s, max)) {
                break;
            }
                    
            s.setVariable(ActivitiesTag.VAR_ACTIVITY, cur);
            evalChildren(s, out);
        }

        evalNones(loopcounter, s, out);
    }
    
    /**
     * Returns a list of activities to loop over for the current target,
     * using the currently configured operations, if any.
     * 
     * @param scope the scope to use to obtain configuration information.
     * 
     * @return a list of activities to loop over for the current target, 
     *         using the currently configured operations, if any.
     */
    protected List<Activity> getActivities(final Scope scope) {
        Target target = getTarget(scope);

        if (target == null) {
            return null;
        }

        ActivityRegistry registry = scope.getContext().getSdkFactory().getActivityRegistry();

        // The "container" attribute, false when absent, picks container activity instead of the
        // target's own activity.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_CONTAINER, scope, null), false)) {
            return registry.getContainerActivity(scope.getContext(),
                            target, getOperations(scope));
        } else {
            return registry.getActivity(scope.getContext(),
                            target, getOperations(scope));
        }
    }
    
    /**
     * Returns the target for the current tag, based on the configured target type.
     * 
     * @param scope the scope to use to obtain configuration information.
     * 
     * @return the target for the current tag, based on the configured target type.
     */
    protected Target getTarget(final Scope scope) {
        String targetType = getAttributeValue(ATTR_TARGET_TYPE, scope, "");

        if ("current_entry".equals(targetType)) {
            return scope.getContext().getSdkFactory().getTargetFactory().
                                fromEntry(scope.getCurrentEntry());
        } else if ("current_item".equals(targetType)) {
            return scope.getContext().getSdkFactory().getTargetFactory().
                                fromItem(scope.getCurrentItem());
        } else if ("current_file".equals(targetType)) {
            return scope.getContext().getSdkFactory().getTargetFactory().
                                fromFile(FileTag.getCurrentFile(scope));
        } else if ("current_attachment".equals(targetType)) {
            return scope.getContext().getSdkFactory().getTargetFactory().
                                fromAttachment(scope.getCurrentAttachment());
        } else if ("current_user".equals(targetType)) {
            return scope.getContext().getSdkFactory().getTargetFactory().
                                fromUser(scope.getCurrentUser());
        } else if ("current_project".equals(targetType)) {
            return scope.getContext().getSdkFactory().getTargetFactory().
                                fromProject(ProjectTag.getCurrentProject(scope));
        }

        // Unrecognised or empty target types fall back to an explicit "tractionid" attribute.
        return getTargetIdFromAttributes(scope);
    }

    /**
     * Returns the set of operations for the current tag, based on the configured operations.
     * 
     * @param scope the scope to use to obtain configuration information.
     * 
     * @return the set of operations for the current tag, based on the configured operations.
     */
    protected Set<Operation> getOperations(final Scope scope) {
        return ActivitiesTag.getOperationsFromAttributes(this, scope);
    }

    /**
     * Returns the set of operations specified by the current configuration.
     * 
     * @param tag the tag to use to obtain configuration information.
     * @param scope the scope to use to obtain configuration information.
     * 
     * @return the set of operations specified by the current configuration.
     */
    public static final Set<Operation> getOperationsFromAttributes(final Tag tag, final Scope scope) {
        String opSpecs = tag.getAttributeValue(ATTR_OPERATIONS, scope, "");
        // Blank and all-unknown specs both return null instead of an empty set, so callers get one
        // "no filter" value.
        if ("".equals(opSpecs.trim())) {
            return null;
        }
        Set<Operation> operationTypes = new HashSet<Operation>();
        
        // Items are split on commas without trimming, so spaces around names pass through to the
        // lookup; duplicates collapse in the set.
        for (String s : opSpecs.split(",")) {
            Operation o = StandardOperations.getOperation(s);
            if (o != null) {
                operationTypes.add(o);
            }
        }
        if (operationTypes.isEmpty()) {
            return null;
        }
        return operationTypes;
    }

    /**
     * Returns the target specified by the current configuration.
     * 
     * @param scope the scope to use to obtain configuration information.
     * 
     * @return the target specified by the current configuration.
     */
    protected Target getTargetIdFromAttributes(final Scope scope) {
        return ActivitiesTag.getTargetIdFromAttributes(this, scope);
    }

    /**
     * Returns the target specified by the current configuration.
     * 
     * @param tag the tag to use to obtain configuration information.
     * @param scope the scope to use to obtain configuration information.
     * 
     * @return the target specified by the current configuration.
     */
    public static final Target getTargetIdFromAttributes(final Tag tag, final Scope scope) {
        String tractionIdStr = tag.getAttributeValue("tractionid", scope, "");
        if (!"".equals(tractionIdStr.trim())) {
            TractionId id = scope.getContext().getRapidSelector().parseTractionId(tractionIdStr);
            // Unparseable or invalid ids give no target, just as a missing attribute does.
            if (id != null && id.isValid()) {
                Target t = scope.getContext().getSdkFactory().getTargetFactory().fromTractionId(id);
                return t;
            }
        }
        return null;
    }
}
