/*
 * Declares just two constants, MODE and PERMISSION, with no fields or methods.
 */
package tsi.sdk;

public enum CheckDraft {
	MODE, PERMISSION ;
}
