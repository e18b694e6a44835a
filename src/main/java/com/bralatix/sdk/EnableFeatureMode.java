package com.bralatix.sdk;

import java.util.function.BooleanSupplier;

/**
 * A tri-state switch to enable or disable a feature, or to leave the decision to whether it is available.
 */
public enum EnableFeatureMode {
    NO, AUTO, YES;

    /**
     * AUTO asks the supplier on every call; NO and YES never call it.
     */
    public final boolean apply(BooleanSupplier available) {
        return switch (this) {
        case NO -> false;
        case AUTO -> available.getAsBoolean();
        case YES -> true;
        };
    }
}
