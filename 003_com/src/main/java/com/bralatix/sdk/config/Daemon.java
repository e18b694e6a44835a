/*
 * Abstract background task whose enabled flag is looked up by name in the server configuration,
 * while subclasses describe their run period for display.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

public abstract class Daemon extends BackgroundTaskDefinition {

    public Daemon(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isEnabled() {
        return ServerConfiguration.getInstance().getServer()
                .daemonEnabled(getName());
    }

    public abstract String getPeriodDisplay(Context context);

}
