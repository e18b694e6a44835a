package com.bralatix.sdk.admin;

/**
 * Base class for recording modifications while executing operations.
 */

public abstract class AdminRecord {

}
