/*
 * Holds a fixed keyword's handler name and optional parameter pairs. process sets the URL handler
 * and copies each axis/value pair into the modifiers.
 */
package tsi.rs;

/**
 * Represents a simple keyword in RapidSelector that sets a handler and,
 * optionally, a set of parameters.
 */
public class RsStandardKeywordState extends RsKeywordState {

   public RsStandardKeywordState(String handler, String[] axis,
      String[] value, String name) {
      this.handler = handler;
      this.axis = axis;
      this.value = value;
      this.name = name;
   }

   public String toString() {
      return name;
   }

   /**
    * The keyword takes no arguments, so parsing consumes only its own token.
    */
   public int parse(RsLookup lookup, int tokenNum) {
      return 1;
   }

   public int process(RsLookup lookup, int tokenNum) {
      lookup.url.setHandler(handler);
      if (axis != null) {
         // value is read at the same index as axis, so it needs at least as many entries.
         for (int i = 0, sz = axis.length; i < sz; ++i) {
            lookup.mods.setParam(axis[i], value[i]);
         }
      }

      return 1;
   }

   public String handler = null;
   public String[] axis = null;
   public String[] value = null;
   public String name = null;
}
