/*
 * Abstract base for configured background tasks that leaves subclasses to decide whether the task
 * is enabled and how its run-as users are shown.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;

public abstract class BackgroundTaskDefinition extends ConfiguredElement {

    public BackgroundTaskDefinition(Configuration config) {
        super(config);
    }

    public abstract boolean isEnabled();

    public abstract String getRunAsUsersDisplay(Context context);

}
