/*
 * Collects URL parameter and slice changes during an RS pass and writes them to a URLspec when
 * modify is called. setParam sorts axes three ways: "edate" and "type" are stored with later
 * values replacing earlier ones; "cat", "proj" and "rec" are stored and accumulate distinct
 * values; every other axis is written straight to lookup.url at once. Stored fields live in an
 * insertion-ordered map and are written in the order they were first set, with "rec" turned into
 * single-record or multi-record settings.
 */
package tsi.rs;

import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Vector;

import tsi.view.URLspec;

/**
 * RS URL modifications collector.
 * This class keeps track of various conditions that RS may want to modify and applies the changes to the URL
 * once the RS query pass has completed.
 *
 */
public final class RsUrlMods {
   /**
    * Holds a URL field and its value(s); accumulating fields join their distinct values into a single string.
    */
   private static final class AccumulatedValued {
      private final String name;
      private Object value;
      private final boolean accumulate;
      private ArrayList<Object> values;
      private HashSet<Object> valueset;

      public AccumulatedValued(String name,
                               Object value,
                               boolean accumulate) {
         this.name = name;
         this.value = value;
         this.accumulate = accumulate;
      }

      /**
       * For accumulating fields, the first extra value builds the ordered list and its lookup set
       * from the stored value, skipping duplicates: "a", then "b", then "a" gives [a, b] and the
       * parameter "a,b". Non-accumulating fields just replace the value and drop any list.
       */
      public void addValue(Object another) {
         if (accumulate) {
            if (values == null) {
               // create and initialize with the first and second values
               values = new ArrayList<>();
               valueset = new HashSet<>();

               values.add(value);
               valueset.add(value);
               if (!valueset.contains(another)) {
                  values.add(another);
                  valueset.add(another);
               }
            } else if (!valueset.contains(another)) {
               values.add(another);
               valueset.add(another);
            }
         } else {
            value = another;
            values = null;
            valueset = null;
         }
      }

      /**
       * Returns the parameter value.
       *
       * @return a string representing the last or accumulated value.
       */
      public String getParamValue() {
         if (values == null) {
            return value.toString();
         } else {
            return StringUtil.join(values, ',');
         }
      }

      /**
       * Also true when every added value was a duplicate, since adding "a" to "a" leaves a
       * one-element list.
       */
      public boolean isSingleValue() {
         return values == null || values.size() == 1;
      }

      public String getName() {
         return name;
      }

      public Object getSingleValue() {
         return value;
      }

      public ArrayList<Object> getValues() {
         // Builds the list lazily from the single value so callers always get a list; getParams
         // hands out this same list, not a copy.
         if (values == null) {
            values = new ArrayList<>();
            valueset = new HashSet<>();
            values.add(value);
            valueset.add(value);
         }
         return values;
      }

      public String toString() {
         return name + "=" + getParamValue();
      }
   }


   private LinkedHashMap<String,AccumulatedValued> fields = null;
   private final RsLookup lookup;
   private int plusSlice = 0;
   private int minusSlice = 0;
   private int moveSlice = 0;

   public RsUrlMods(RsLookup lookup) {
      this.lookup = lookup;
   }

   /**
    * Store the value of the specified URL item name, updating as necessary.
    */
   public void setParam(String axis, Object value) {
      setParam(axis, value, false);
   }

   /**
    * Store the value of the specified URL item name, updating as necessary.
    */
   public void setParam(String axis, Object value, boolean overridePrevious) {
      AccumulatedValued v = (fields != null) ? fields.get(axis) : null;
      // overridePrevious replaces an existing entry with a fresh one, discarding any values
      // accumulated so far.
      if (v == null || overridePrevious) {
         boolean store = false;
         boolean accumulate = false;
         if (axis.equals("edate") || axis.equals("type")) {
            store = true;
         } else if (axis.equals("cat") || axis.equals("proj") || axis.equals("rec")) {
            accumulate = true;
         }
         if (store || accumulate) {
            if (fields == null) {
               fields = new LinkedHashMap<String, AccumulatedValued>();
            }
            fields.put(axis, new AccumulatedValued(axis, value, accumulate));
         } else {
            // Axes this class does not collect go to the lookup's URL immediately, with null
            // passed through as null.
            lookup.url.setParam(axis, (value != null) ? value.toString() : null);
         }
      } else {
         v.addValue(value);
      }
   }

   public ArrayList<Object> getParams(String axis) {
      if (fields != null) {
         AccumulatedValued v = fields.get(axis);
         return (v != null) ? v.getValues() : null;
      }
      return null;
   }

   /**
    * plusSlice and minusSlice keep only the last amount, while moveSlice sums every call.
    */
   public void plusSlice(int amount) {
      plusSlice = amount;
   }

   public void minusSlice(int amount) {
      minusSlice = amount;
   }

   public void moveSlice(int amount) {
      moveSlice += amount;
   }

   /**
    * Update the URL with the modifications we handle.
    */
   public void modify(URLspec url) {
      if (fields != null) {
         for (AccumulatedValued v : fields.values()) {
            String name = v.getName();
            if (name.equals("rec")) {
               // misc is replaced each time a rec field is written, so it lists exactly the
               // records written; rec values must be RsProjectEntryID instances or the casts throw
               // ClassCastException.
               lookup.entry.misc = new Vector<>();
               if (v.isSingleValue()) {
                  RsProjectEntryID pei = (RsProjectEntryID)v.getSingleValue();
                  lookup.entry.misc.addElement(pei);
                  url.setType("single");
                  url.setProj(pei.projectName);
                  url.setParam(name,String.valueOf(pei.entry));
               } else {
                  ArrayList<Object> p = v.getValues();
                  int psz = p.size();
                  // Each record is written as its project name followed directly by its entry
                  // number, separated by commas, so records (projA, 3) and (projB, 7) give
                  // "projA3,projB7"; the type becomes "multi" and no proj is set.
                  RsProjectEntryID pei = (RsProjectEntryID)p.getFirst();
                  lookup.entry.misc.addElement(pei);
                  StringBuilder sb = new StringBuilder();
                  sb.append(pei.projectName);
                  sb.append(pei.entry);
                  for (int j = 1; j < psz; j++) {
                     pei = (RsProjectEntryID)p.get(j);
                     sb.append(',');
                     sb.append(pei.projectName);
                     sb.append(pei.entry);
                     lookup.entry.misc.addElement(pei);
                  }
                  url.setType("multi");
                  url.setParam(name,sb.toString());
               }
            } else {
               url.setParam(name,v.getParamValue());
            }
         }
      }
      // A zero amount means no change, so only nonzero slices are applied, in the order minus,
      // then plus, then move.
      if (minusSlice != 0) {
         url.minusSlice(minusSlice);
      }
      if (plusSlice != 0) {
         url.plusSlice(plusSlice);
      }
      if (moveSlice != 0) {
         url.moveSlice(moveSlice);
      }
   }

   @Override
   public String toString() {
      return String.valueOf(fields);
   }
}
