package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.live.ActivityRegistry;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.StandardOperation;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.bralatix.sdk.util.StringUtil;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * <ul>
 * <li>sets the ${current.Activity}.
 * </ul>
 *
 */
public class ActivitiesTag extends SimpleIteratorLoopTag<Activity> {

    public static final String VAR_ACTIVITIES = "current.Activities";

    public static final String VAR_ACTIVITY = "current.Activity";

    public static final String ATTR_OPERATIONS = "operations";

    public static final String ATTR_TARGET_TYPE = "target_type";

    public static final String ATTR_TARGET = "target";

    public static final String ATTR_CONTAINER = "container";

    /**
     * Resolves a target only from the "tractionid" attribute; an absent, blank, unparseable or
     * invalid id yields null rather than an error.
     */
    public static final Target getTargetIdFromAttributes(Tag tag, Scope scope)
    {
        final String tractionIdStr = tag.getAttributeValueTrimmedOrNull("tractionid", scope);
        if (tractionIdStr != null) {
            final TractionId id = scope.getContext().getRapidSelector().parseTractionId(tractionIdStr);
            if (id != null && id.isValid()) {
                return scope.getContext().getSdkFactory().getTargetFactory().fromTractionId(id);
            }
        }

        return null;
    }

    /**
     * Returns null, never an empty set, when the attribute is blank or no listed name matches a
     * StandardOperation; unknown names are dropped silently.
     */
    public static final Set<Operation> getOperationsFromAttributes(Tag tag, Scope scope)
    {
        final String opSpecs = tag.getAttributeValue(ATTR_OPERATIONS, scope);
        if (StringUtils.isBlank(opSpecs)) {
            return null;
        }

        // Duplicate operation names collapse into one entry because the result is a Set.
        final Set<Operation> operationTypes =
                StringUtil.getTrimmedNonEmptyListElements(opSpecs)
                        .map(StandardOperation::getFromName)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());

        if (operationTypes.isEmpty()) {
            return null;
        }
        return operationTypes;
    }

    public final static void setCurrentActivity(Scope scope, Activity activity)
    {
        scope.setVariable(VAR_ACTIVITY, activity);
    }

    /**
     * A null target ends the loop before any registry call, so the body never runs.
     */
    @Override
    protected Iterable<Activity> getValues(Scope scope, Scope localScope)
    {
        final Target target = getTarget(scope);
        if (target == null) {
            return null;
        }

        ActivityRegistry ar = scope.getContext().getSdkFactory().getActivityRegistry();
        // The container attribute defaults to false, so only an explicit true value switches to
        // container activity.
        if (useContainerScope(scope)) {
            return ar.getContainerActivity(scope.getContext(), target, getOperations(scope));
        }

        return ar.getActivity(scope.getContext(), target, getOperations(scope));
    }

    @Override
    protected void modifyScope(
            Scope scope, Iterable<? extends Activity> values, Activity activity, int loopCounter)
    {
        setCurrentActivity(scope, activity);
    }

    /**
     * An empty or unrecognized target_type falls through to the tractionid attribute, so
     * target_type="foo" behaves like no target_type.
     */
    protected Target getTarget(Scope scope)
    {
        final Target target;

        // Each "current_" case passes the scope's current object as-is; handling of a missing
        // current object is left to the target factory.
        switch (getAttributeValueTrimmedOrEmpty(ATTR_TARGET_TYPE, scope)) {
            case "current_entry":
                target = scope.getContext().getSdkFactory().getTargetFactory()
                        .fromEntry(scope.getCurrentEntry());
                break;
                
            case "current_item":
                target = scope.getContext().getSdkFactory().getTargetFactory()
                    .fromItem(scope.getCurrentItem());
                break;

            case "current_file":
                target = scope.getContext().getSdkFactory().getTargetFactory()
                        .fromFile(scope.getCurrentFile());
                break;

            case "current_attachment":
                target = scope.getContext().getSdkFactory().getTargetFactory()
                        .fromAttachment(scope.getCurrentAttachment());
                break;

            case "current_user":
                target = scope.getContext().getSdkFactory().getTargetFactory()
                        .fromUser(scope.getCurrentUser());
                break;

            case "current_project":
                target = scope.getContext().getSdkFactory().getTargetFactory()
                        .fromProject(scope.getCurrentProject());
                break;
                
            default:
                target = getTargetIdFromAttributes(scope);
                break;
        }

        return target;
    }
    
    protected Set<Operation> getOperations(Scope scope)
    {
        return getOperationsFromAttributes(this, scope);
    }

    /**
     * Instance form of the static lookup so subclasses can override how the id is found.
     */
    protected Target getTargetIdFromAttributes(Scope scope)
    {
        return getTargetIdFromAttributes(this, scope);
    }
    
    protected boolean useContainerScope(Scope scope)
    {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_CONTAINER, scope), false);
    }
}
