package com.bralatix.sdk.live.tag;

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
 * Starts or renews an activity of the given operation on the target named by the tractionid
 * attribute.
 */
public class ActivityRegister extends Tag {

    private static final String ATTR_OPERATION = "operation";

    private static final String ATTR_RENEW = "renew";



    /**
     * Does nothing when the target or operation cannot be resolved, so a bad attribute never
     * reaches the registry.
     */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        final Context context = scope.getContext();
        final Target target = ActivitiesTag.getTargetIdFromAttributes(this, scope);
        if (target == null) {
            return;
        }

        final Operation operation = getOperationFromAttribute(this, scope);
        if (operation == null) {
            return;
        }

        final ActivityRegistry activityRegistry = context.getSdkFactory().getActivityRegistry();
        // Missing or unparseable renew means start, not renew.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_RENEW, scope, null), false)) {
            activityRegistry.renew(context, target, operation);
        }
        else {
            activityRegistry.start(context, target, operation);
        }
    }

    /**
     * Takes a single operation name, unlike the comma list read by ActivitiesTag; an unknown name
     * returns null.
     */
    public static final Operation getOperationFromAttribute(Tag tag, Scope scope)
    {
        final String opSpec = tag.getAttributeValue(ATTR_OPERATION, scope);
        if (StringUtils.isBlank(opSpec)) {
            return null;
        }

        return StandardOperation.getFromName(opSpec.trim());
    }

}
