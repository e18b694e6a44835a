/*
 * Two modes a permission test can run in; entry history checks pass PERMISSION when testing read
 * access.
 */
package core.traction.sdk.security;

public enum PermissionsTestModerationMode {
	
	PERMISSION,
	REQUESTED_MODE;

}
