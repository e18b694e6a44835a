package com.bralatix.sdk;

/**
 * Controls where a capability is applied.
 */
public enum EnableFeatureMode {
	NEVER,     //Don't use this capability
	SUPPORTED, //Use the capability for things that support it
	ALWAYS     //Use this capability everywhere possible
}
