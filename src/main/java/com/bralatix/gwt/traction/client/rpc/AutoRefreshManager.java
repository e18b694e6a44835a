/*
 * Defines the contract between an auto-refresh manager and the module it refreshes, plus the
 * settings that drive it. Mode says whether refreshing is off, applies results at once, or only
 * previews them. Options pairs a mode with a polling interval in seconds and is immutable, so each
 * change produces a new instance for setOptions. The module supplies requests through
 * ContainingModule and gets results back through its onSuccess and onFailure, and the manager
 * reacts to module changes through onModuleStateChanged.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;

public interface AutoRefreshManager
{
    public enum Mode
    {
        NONE, //
        UPDATE_IMMEDIATELY, //
        PREVIEW_ONLY;

        /**
         * Matches enum names case-insensitively, e.g. "preview_only" yields PREVIEW_ONLY; blank or
         * unrecognized text yields defaultValue.
         */
        public static final Mode fromString(String value, Mode defaultValue)
        {
            if (GwtUtil.isBlank(value))
                return defaultValue;

            for (Mode mode : values())
            {
                if (mode.name().equalsIgnoreCase(value))
                    return mode;
            }

            return defaultValue;
        }

        /**
         * Auto-refresh being off wins over the preview flag, so (false, true) gives NONE.
         */
        public static final Mode get(boolean autoRefresh, boolean previewMode)
        {
            if (!autoRefresh)
                return NONE;

            if (previewMode)
                return PREVIEW_ONLY;

            return UPDATE_IMMEDIATELY;
        }
    }

    public interface ContainingModule<T>
    {
        String getDebugName();

        boolean isAlive();

        boolean requestAutoRefresh(AsyncCallback<T> callback, boolean previewMode);

        void onSuccess(T result, boolean resultForPreviewMode);

        void onFailure(Throwable caught);
    }

    public static final class Options
    {
        public static final String PROP_NS_AUTO_REFRESH = "autoRefresh";
        public static final String PROP_NAME_MODE = "mode";
        public static final String PROP_NAME_PERIOD = "period";

        /**
         * Reads mode and period straight from the client options, without the autoRefresh
         * namespace; the numeric period is truncated to int, e.g. 12.7 becomes 12.
         */
        public static final Options createInstance(com.bralatix.gwt.traction.client.Options clientOptions)
        {
            return new Options(
                    Mode.fromString(clientOptions.getString(PROP_NAME_MODE), Mode.UPDATE_IMMEDIATELY),                    
                    (int) clientOptions.getNumber(PROP_NAME_PERIOD, DEFAULT_AUTO_REFRESH_INTERVAL_SECONDS));
        }

        public static final Options createInstance(GetProperty props)
        {
            // Unlike the client-options variant, this one looks up both properties inside the
            // autoRefresh namespace.
            props = props.getNamespace(PROP_NS_AUTO_REFRESH);

            return new Options(
                    Mode.fromString(props.getProperty(PROP_NAME_MODE), Mode.UPDATE_IMMEDIATELY),                    
                    props.getPropertyInt(PROP_NAME_PERIOD, DEFAULT_AUTO_REFRESH_INTERVAL_SECONDS));
        }

        public static final Options createInstanceForTesting()
        {
            return new Options(
                    Mode.UPDATE_IMMEDIATELY,                    
                    DEFAULT_AUTO_REFRESH_INTERVAL_SECONDS);
        }

        private final Mode mode;
        private final int intervalSeconds;

        private Options(Mode mode, int intervalSeconds)
        {
            this.mode = mode;
            this.intervalSeconds = intervalSeconds;
        }

        @Override
        public final boolean equals(Object other)
        {
            if (!(other instanceof Options))
                return false;

            final Options otherOptions = (Options) other;
            if (this.mode == otherOptions.mode && this.intervalSeconds == otherOptions.intervalSeconds)
                return true;
            else
                return false;
        }

        public final Mode getMode()
        {
            return this.mode;
        }

        public final boolean isEnabled()
        {
            return this.mode != Mode.NONE;
        }

        public final boolean usePreviewMode()
        {
            return this.mode == Mode.PREVIEW_ONLY;
        }

        public final int getIntervalSeconds()
        {
            return this.intervalSeconds;
        }

        public final Options withInterval(int intervalSeconds)
        {
            // Intervals below 5 seconds are ignored, and an unchanged interval returns this same
            // instance. From 10, withInterval(3) and withInterval(10) both return this, while
            // withInterval(20) returns a new Options.
            if (intervalSeconds < 5 || this.intervalSeconds == intervalSeconds)
                return this;
            else
                return new Options(this.mode, intervalSeconds);
        }

        public final Options withExtendedInterval(int additionalSeconds)
        {
            // Negative amounts shorten the interval, still subject to the 5-second floor: from 10,
            // an amount of -7 gives 3, which is ignored.
            return withInterval(this.intervalSeconds + additionalSeconds);
        }       

        public final Options withMode(Mode newMode)
        {
            if (this.mode == newMode)
                return this;
            else
                return new Options(newMode, this.intervalSeconds);
        }
    }

    /**
     * Used when no period is configured and by createInstanceForTesting.
     */
    public static final int DEFAULT_AUTO_REFRESH_INTERVAL_SECONDS = 10;

    boolean isActive();

    void onModuleStateChanged();

    void setOptions(Options newOptions);
}
