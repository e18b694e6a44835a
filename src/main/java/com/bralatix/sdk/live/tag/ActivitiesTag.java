/*
 * Loops over the activity of one target, making each Activity current in scope. The target comes
 * from target_type: six "current_*" values take the matching object from the scope, and any other
 * value falls back to the tractionid attribute. An optional comma list of operation names and a
 * container flag shape the registry lookup. The static helpers are shared with ActivityRegister.
 */
package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.Configuration;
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

public class ActivitiesTag extends SimpleIteratorLoopTag<Activity> {

  public static final String ATTR_OPERATIONS = "operations";
  public static final String ATTR_TARGET_TYPE = "target_type";
  public static final String ATTR_TARGET = "target";
  public static final String ATTR_CONTAINER = "container";

  /**
   * Returns null when tractionid is absent, cannot be parsed, or parses to an invalid id.
   */
  public static final Target getTargetIdFromAttributes(final Tag tag, final Scope scope) {
    final String tractionIdStr = tag.getAttributeValueTrimmedOrNull("tractionid", scope);
    if (tractionIdStr != null) {
        final TractionId id = scope.getContext().getRapidSelector().parseTractionId(tractionIdStr);
        if (id != null && id.isValid()) {
            return scope.getContext().getSdkFactory().getTargetFactory().fromTractionId(id);
        }
    }
    return null;
  }

  public static final Set<Operation> getOperationsFromAttributes(final Tag tag, final Scope scope) {
    final String opSpecs = tag.getAttributeValue(ActivitiesTag.ATTR_OPERATIONS, scope);
    if (StringUtils.isBlank(opSpecs)) {
      return null;
    }

    // Names that getFromName cannot resolve are dropped, so "a, b" with only "a" known yields just
    // a's operation.
    final Set<com.bralatix.sdk.live.Operation> operationTypes =
                StringUtil.getTrimmedNonEmptyListElements(opSpecs).stream()
                          .map(StandardOperation::getFromName)
                          .filter(Objects::nonNull)
                          .collect(Collectors.toSet());

    // If every name was unknown, the result is null, the same as a blank attribute, so callers
    // cannot tell the two cases apart.
    if (operationTypes.isEmpty()) {
      return null;
    }

    return operationTypes;
  }

  public ActivitiesTag(final Configuration config) {
    super(config);
  }

  @Override
  protected Iterable<Activity> getValues(final Scope scope, final Scope localScope) {
    // Without a target, the loop is given null rather than an empty collection.
    final Target target = getTarget(scope);
    if (target == null) {
      return null;
    }

    final ActivityRegistry registry = scope.getContext().getSdkFactory().getActivityRegistry();

    // container=true asks the registry for the target's container activity instead of the target's
    // own activity.
    if (useContainerScope(scope)) {
      return registry.getContainerActivity(scope.getContext(), target, getOperations(scope));
    }

    return registry.getActivity(scope.getContext(), target, getOperations(scope));
  }

  @Override
  protected void modifyScope(final Scope scope,
                             final Iterable<? extends Activity> values,
                             final Activity activity,
                             final int loopCounter) {
    scope.setCurrent(Activity.class, activity);
  }

  protected Target getTarget(final Scope scope) {
    Target target;

    // Cases match exact, case-sensitive strings. Any other value, including an empty one, reaches
    // the default branch.
    switch(getAttributeValueTrimmedOrEmpty(ATTR_TARGET_TYPE, scope)) {

    case "current_entry":
      target = scope.getContext().getSdkFactory().getTargetFactory().fromEntry(scope.getCurrentEntry());
      break;

    case "current_item":
      target = scope.getContext().getSdkFactory().getTargetFactory().fromItem(scope.getCurrentItem());
      break;

    case "current_file":
      target = scope.getContext().getSdkFactory().getTargetFactory().fromFile(scope.getCurrentFile());
      break;

    case "current_attachment":
      target = scope.getContext().getSdkFactory().getTargetFactory().fromAttachment(scope.getCurrentAttachment());
      break;
    case "current_user":
      target = scope.getContext().getSdkFactory().getTargetFactory().fromUser(scope.getCurrentUser());
      break;
    case "current_project":
      target = scope.getContext().getSdkFactory().getTargetFactory().fromProject(scope.getCurrentProject());
      break;
    default:
      // The instance overload is used here, so subclasses can change how the tractionid fallback
      // resolves.
      target = getTargetIdFromAttributes(scope);
      break;
    } ;
    return target;
  }

  protected Set<Operation> getOperations(final Scope scope) {
    return getOperationsFromAttributes(this, scope);
  }

  /**
   * An overridable instance wrapper around the fixed static helper.
   */
  protected Target getTargetIdFromAttributes(final Scope scope) {
    return getTargetIdFromAttributes(this, scope);
  }

  /**
   * Use the container activity of the target if true (default=false)
   */
  protected boolean useContainerScope(final Scope scope) {
    // An absent attribute gives the default false.
    return NativeTypeConversion.stringToBoolean(
                                getAttributeValue(ATTR_CONTAINER, scope), false);
  }
}
