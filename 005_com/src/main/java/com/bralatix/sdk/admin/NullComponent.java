package com.bralatix.sdk.admin;

/**
 * An {@link UserDirectoryComponent} with default operation.
 */
@SuppressWarnings("unused")
public class NullComponent extends SimpleUserDirectoryComponent {}
