/*
 * Mutable record of one template block: text, ignore flag and name.
 */
package tsi.gen;

class CSharpBlock {
	StringBuffer text = null;
	boolean ignore = false;
	String name = null;
}
