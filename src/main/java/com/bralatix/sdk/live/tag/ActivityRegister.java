/*
 * Starts or renews one activity on the registry for the target named by tractionid. The target is
 * resolved with ActivitiesTag's shared helper and the operation from a single name. If either is
 * missing or unresolvable, eval returns early, writes nothing and records nothing.
 */
package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.live.ActivityRegistry;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.StandardOperation;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers an activity on the target given by the tractionid attribute.
 *
 * The operation attribute names a StandardOperation. With renew=true the
 * activity is renewed instead of started.
 */
public class ActivityRegister extends Tag {

  private static final String ATTR_OPERATION = "operation";
  private static final String ATTR_RENEW = "renew";

  public ActivityRegister(final Configuration config) {
    super(config);
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out) {
    final Context context = scope.getContext();

    // This returns null for an absent, unparsable or invalid tractionid, and any of these ends the
    // tag silently.
    final Target target = ActivitiesTag.getTargetIdFromAttributes(this, scope);
    if (target == null) {
      return;
    }

    // A blank name or a name StandardOperation does not know gives null, and nothing is
    // registered.
    final Operation operation = getOperationFromAttribute(this, scope);
    if (operation == null) {
      return;
    }

    final ActivityRegistry activityRegistry = context.getSdkFactory().getActivityRegistry();

    // renew defaults to false when the attribute is absent, so the default action is start.
    final boolean renew = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_RENEW, scope, null), false);
    if (renew) {
      activityRegistry.renew(context, target, operation);
    } else {
      activityRegistry.start(context, target, operation);
    }
  }

  /**
   * Takes a single operation name, trimmed before lookup; it does not accept a list like the
   * "operations" attribute does.
   */
  public static final Operation getOperationFromAttribute(final Tag tag, final Scope scope) {
    final String opSpec = tag.getAttributeValue(ATTR_OPERATION, scope);
    if (StringUtils.isBlank(opSpec)) {
      return null;
    }

    return StandardOperation.getFromName(opSpec.trim());
  }
}
