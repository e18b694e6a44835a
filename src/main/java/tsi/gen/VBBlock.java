/*
 * Holds a block of text with a name and an ignore flag.
 */
package tsi.gen;

class VBBlock {
   StringBuffer text = null;
   boolean ignore = false;
   String name = null;
}
