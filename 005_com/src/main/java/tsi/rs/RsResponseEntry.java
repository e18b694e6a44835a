/*
 * Holds one parsed response entry as a mutable record. type takes one of the int codes declared
 * below, and the token classes set type and only the public fields that kind of entry uses on
 * lookup.entry, leaving the rest null or zero. addptv and addptvs grow values without repeating an
 * element already there. equals, hashCode and toString walk the same fields in turn. The static
 * areEqual overloads count null on both sides as equal, compare vectors element by element in
 * order, and compare maps by key.
 */
package tsi.rs;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tsi.eval.Evaluator;
import tsi.view.URLspec;

public class RsResponseEntry {

   /**
    * Entry kind codes held in type; UNDEFINED (0) is the default, and no constant has the value
    * 18.
    */
   public final static int UNDEFINED = 0;
   public final static int MARKER = 1;
   public final static int TAG = 2;
   public final static int RELATIONSHIP = 3;
   public final static int TRACTION_LINK = 4;
   public final static int DIR_ACTIVATE = 5;
   public final static int DIR_DEACTIVATE = 6;
   public final static int DIR_CORRECTS = 7;
   public final static int DIR_RECLASSIFIES = 8;
   public final static int IMAGE = 9;
   public final static int ADMIN = 10;
   public final static int SUMMARIZES = 11;
   public final static int SEARCH = 12;
   public final static int SERIALIZED_DATA = 13;
   public final static int EXPLICIT_LINK = 14;
   public final static int INFLATOR_KEY = 15;
   public final static int COMMENT = 16;
   public final static int NOOP = 17;
   public final static int CONFIGURED_TOKEN = 19;
   public final static int FORWARD_LINK_TITLE = 20;
   public final static int WIKI_LINK = 21;
   public final static int ADD_PAGENAME = 22;
   public final static int CHANGE_PAGENAME = 23;
   public final static int REMOVE_PAGENAME = 24;
   public final static int DIR_PUBLISH = 25;
   public final static int DIR_UNPUBLISH = 26;
   public final static int DIR_LOCK = 27;
   public final static int DIR_UNLOCK = 28;
   public final static int DIR_HIDE = 29;
   public final static int DIR_UNHIDE = 30;
   public final static int REMAP_PAGENAME = 31;
   public final static int MEDIA_TOKEN = 32;

   public int type = UNDEFINED;
   public int number = 0;
   public long id = 0;
   public boolean isInternal = false;
   public RsProjectTypeValue value = null;
   /**
    * When values is null or empty, ptvs is appended as given. Otherwise a HashSet seeded with the
    * current values admits each candidate once, skipping ones already present and repeats within
    * ptvs; this relies on RsProjectTypeValue's equals and hashCode agreeing.
    */
   protected void addptvs(List<RsProjectTypeValue> ptvs) {
      if (values == null) {
         values = new Vector<>();
         values.addAll(ptvs);
      } else if (values.size() == 0) {
         values.addAll(ptvs);
      } else {
         HashSet<RsProjectTypeValue> existing = new HashSet<>(values);
         for (RsProjectTypeValue ptv : ptvs) {
            if (existing.add(ptv)) {
               values.add(ptv);
            }
         }
      }
   }
   /**
    * Single-value form of addptvs: a linear contains check decides by RsProjectTypeValue.equals
    * alone, and values is created on first use.
    */
   protected void addptv(RsProjectTypeValue ptv) {
      if (values==null) { values = new Vector<>(); }
      if (!values.contains(ptv)) { values.add(ptv); }
   }
   /**
    * Stays null until the first addptv or addptvs call.
    */
   public Vector<RsProjectTypeValue> values = null;
   public RsProjectEntryID subject = null;
   public RsProjectEntryID object = null;
   public RsSectionID section = null;
   public boolean reclassifyAll = false;
   public Vector<RsProjectTypeValue> additions = null;
   public Vector<RsProjectTypeValue> subtractions = null;
   public RsProjectTypeValue verb = null;
   public String url = null;
   public URLspec urlspec = null;
   public RsImageData image = null;
   public String label = null;
   public Vector<Object> misc = null;
   public RsSearchData search = null;
   public Map<String,String> properties = null;
   public Object serialized = null;
   public Evaluator eval = null;

   public RsResponseEntry() {}

   protected RsResponseEntry(int type) {
      this.type = type;
   }
   //---------------------------------------------------------

   /**
    *@return int
    * @use_case /rs
    */
   public int getType() {
      return type;
   }

   /**
    * @use_case /rs
    */
   public String getValue() {
      // The string exposed as the entry's value is url; the value field is not consulted.
      return url;
   }

   //---------------------------------------------------------

   public String toString() {
      // Each field goes through the helper below, so null reference fields are left out, while the
      // boxed type, isInternal, number and id always print. reclassifyAll is added only for
      // DIR_RECLASSIFIES entries, and every result ends with an extra newline.
      return "----------\n" +
         toString(Integer.valueOf(type),"type") +
         toString(Boolean.valueOf(isInternal),"isInternal") +
         toString(Integer.valueOf(number),"number") +
         toString(Long.valueOf(id),"id") +
         toString(properties, "properties") +
         toString(value,"value") +
         toString(values,"values") +
         toString(label,"label") +
         toString(subject,"subject") +
         toString(image,"image") +
         toString(object,"object") +
         toString(section,"section") +
         toString(additions,"additions") +
         toString(subtractions,"subtractions") +
         toString(search,"search") +
         toString(misc,"misc") +
         toString(verb,"verb") +
         toString(url,"url") +
         toString(urlspec,"urlspec") +
         ((type == DIR_RECLASSIFIES) ? (toString(Boolean.valueOf(reclassifyAll),"reclassifyAll") + "\n") : "\n");
   }

   /**
    * Yields one indented name=value line, or the empty string for null, so callers can concatenate
    * without checks.
    */
   public String toString(Object param, String name) {
      return ((param == null) ? "" : ("   " + name + "=" + param.toString() + "\n"));
   }


   /**
    * isInternal, reclassifyAll, urlspec, serialized and eval play no part. The static field types
    * pick the overload: values, additions, subtractions and misc use the Vector form, properties
    * the Map form, and the rest the Object form.
    */
   public boolean equals(Object other) {
      if (other == null) {
         return false;
      }
      RsResponseEntry o = (RsResponseEntry) other;
      return
         type==o.type &&
         number==o.number &&
         id==o.id &&
         areEqual(value,o.value) &&
         areEqual(values,o.values) &&
         areEqual(subject,o.subject) &&
         areEqual(object,o.object) &&
         areEqual(section,o.section) &&
         areEqual(additions,o.additions) &&
         areEqual(subtractions,o.subtractions) &&
         areEqual(verb,o.verb) &&
         areEqual(image,o.image) &&
         areEqual(label,o.label) &&
         areEqual(misc,o.misc) &&
         areEqual(properties,o.properties) &&
         areEqual(url,o.url) &&
         areEqual(search,o.search);
   }

   /**
    * Starts at 1 and, for each field, does hash = hash*7 + fieldHash, skipping null reference
    * fields; int overflow wraps. For type 2 (TAG) with number 0, id 0 and nothing else set:
    * 1*7+2=9, 9*7+0=63, 63*7+0=441.
    */
   public int hashCode() {
      int hash = 1;

      hash = hash * 7 + Integer.valueOf(type).hashCode();
      hash = hash * 7 + Integer.valueOf(number).hashCode();
      hash = hash * 7 + Long.valueOf(id).hashCode();

      if (value != null) {
         hash = hash * 7 + value.hashCode();
      }
      if (values != null) {
         hash = hash * 7 + values.hashCode();
      }
      if (subject != null) {
         hash = hash * 7 + subject.hashCode();
      }
      if (object != null) {
         hash = hash * 7 + object.hashCode();
      }

      if (section != null) {
         hash = hash * 7 + section.hashCode();
      }
      if (additions != null) {
         hash = hash * 7 + additions.hashCode();
      }
      if (subtractions != null) {
         hash = hash * 7 + subtractions.hashCode();
      }

      if (verb != null) {
         hash = hash * 7 + verb.hashCode();
      }
      if (image != null) {
         hash = hash * 7 + image.hashCode();
      }

      if (label != null) {
         hash = hash * 7 + label.hashCode();
      }

      if (misc != null) {
         hash = hash * 7 + misc.hashCode();
      }
      if (properties != null) {
         hash = hash * 7 + properties.hashCode();
      }
      if (url != null) {
         hash = hash * 7 + url.hashCode();
      }

      if (search != null) {
         hash = hash * 7 + search.hashCode();
      }

      return hash;
   }

   /**
    * Both null counts as equal; otherwise first.equals decides, so a null first with a non-null
    * second is unequal.
    */
   public static boolean areEqual(Object first, Object second) {
      return ((first == null && second == null) ||
              (first != null && first.equals(second))) ;
   }

   /**
    * Equal when both are null, or when they have the same size and each position pair passes the
    * Object form; order matters, so [a,b] and [b,a] differ.
    */
   public static boolean areEqual(Vector<?> first, Vector<?> second) {
      if (first == null && second == null) {
         return true;
      } else if (first == null || second == null) {
         return false;
      } else if (first.size() != second.size()) {
         return false;
      } else {
         for (int i = 0; i < first.size(); i++) {
            Object fObj = first.elementAt(i);
            Object sObj = second.elementAt(i);
            if (!areEqual(fObj, sObj)) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Equal when both are null, or when they have the same size and each key of first maps through
    * second.get to an equal value; a key absent from second reads as null.
    */
   public static boolean areEqual(Map<String,String> first, Map<String,String> second) {
      if (first == null && second == null) {
         return true;
      } else if (first == null || second == null) {
         return false;
      } else if (first.size() != second.size()) {
         return false;
      } else {
         for (Map.Entry<String,String> entry : first.entrySet()) {
            String key = entry.getKey();
            String fValue = entry.getValue();
            String sValue = second.get(key);
            if (!areEqual(fValue, sValue)) {
               return false;
            }
         }
      }
      return true;
   }
}
