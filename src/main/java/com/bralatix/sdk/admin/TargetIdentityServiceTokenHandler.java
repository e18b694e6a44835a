/*
 * An empty final class: no fields or methods, only the default constructor.
 */
package com.bralatix.sdk.admin;

public final class TargetIdentityServiceTokenHandler {
}
