/*
 * Lists the five ways a query may be handled; it holds no behavior.
 */
package tsi.sdk;

public enum QueryHandlingMode {
	NO_OP,
	ERROR,
	EMPTY,
	EXECUTABLE,
	PREDICATE
}
