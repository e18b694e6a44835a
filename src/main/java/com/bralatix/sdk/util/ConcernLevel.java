/*
 * Ordered levels of concern, rising from none through minor and major to extreme.
 */
package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;

@Beta
public enum ConcernLevel {
    NONE,MINOR,MAJOR,EXTREME
}
