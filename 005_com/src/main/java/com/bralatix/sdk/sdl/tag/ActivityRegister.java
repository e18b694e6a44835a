package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.live.ActivityRegistry;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.StandardOperations;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Implements the "activity_register" tag that registers an activity with the
 * activity registry.
 */
public class ActivityRegister extends Tag {
    
    private static final String ATTR_OPERATION = "operation";
    private static final String ATTR_RENEW = "renew";
    
    public ActivityRegister(Configuration config) {
        super(config);
    }

    /**
     * Evaluates the activity_register tag.
     * 
     * @param scope the scope to use for the evaluation.
     * @param out the output stream to write to.
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        Context context = scope.getContext();

        // Find the target for the current operation, if it fails bail.
        Target target = ActivitiesTag.getTargetIdFromAttributes(this, scope);
        // Without a valid tractionid nothing is registered and the tag does nothing.
        if (target == null) {
            return;
        }

        // Find the operation for the current tag, if it fails bail.
        Operation operation = getOperationFromAttribute(this, scope);
        if (operation == null) {
            return;
        }

        // Get the activity registry, we're going to use it to log our activity.
        ActivityRegistry activityRegistry = context.getSdkFactory().getActivityRegistry();
        
        // If renew is set, renew the activity; otherwise start it.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_RENEW, scope, null), false)) {
            // The "renew" attribute, false when absent, selects renewing an existing activity
            // instead of starting a new one.
            activityRegistry.renew(context, target, operation);
        } else { 
            activityRegistry.start(context, target, operation);
        }
    }
    
    /**
     * Returns the operation as specified on the SDL tag, or null if no operation was found.
     *
     * @param tag the tag to use to obtain configuration information.
     * @param scope the scope to use to obtain configuration information.
     * @return the operation as specified on the SDL tag, or null if no operation was found.
     */
    public static final Operation getOperationFromAttribute(final Tag tag, final Scope scope) {
        String opSpec = tag.getAttributeValue(ATTR_OPERATION, scope, "");
        if ("".equals(opSpec.trim())) {
            return null;
        }
        // Unknown operation names resolve to whatever the lookup returns; the caller skips null.
        return StandardOperations.getOperation(opSpec);
    }
}
