/*
 * Parses a filter string into a type, taken from its prefix, and an array of terms, and keeps the
 * raw string as its encoding. toString rebuilds a normalized form from the type and terms.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.SearchFilter;
import com.bralatix.sdk.util.FormUtil;

import java.util.ArrayList;

/**
 * A parsed representation of the logic of a multi-value search filter.
 */
public abstract class AbstractSearchFilter implements SearchFilter {

  protected final String encoding;
  protected final String[] terms;
  protected final Type type;

  /**
   * Format: [+|-]term  ||  [+|-](term1 ... termN)
   */
  public AbstractSearchFilter(String filter) {
    encoding = filter;
    if (filter != null && filter.length() > 0) {
      char first = filter.charAt(0);
      filter = filter.substring(1);
      
      Type t = null;
      if (first == '-') {
        t = Type.NONE;
      } else {
        t = Type.ALL;
        if (first != '+') {
          // Any first character other than '+' or '-' belongs to the term, so it is put back: "x"
          // gives ALL with terms {"x"}.
          filter = first+filter;
        }
      }

      if (filter.startsWith("(")) {
        int close = filter.lastIndexOf(')');
        if (close != -1) {
          // Without a ')', the leading '(' stays in the text that is parsed.
          filter = filter.substring(1, close);
        }
        ArrayList<String> terms = new ArrayList<String>();
        FormUtil.parseQuotedGroupedList(filter, terms, " ");
        int sz = terms.size();
        this.terms = terms.toArray(new String[sz]);
        // A positive group of two or more terms becomes ANY, so "+(a b)" is ANY while "-(a b)"
        // stays NONE.
        if (t != Type.NONE && terms.size() > 1) {
          t = Type.ANY;
        }
      } else {
        terms = new String[] { filter };
      }
      type = t;
    } else {
      // A null or empty filter means ALL with no terms.
      type = Type.ALL;
      terms = new String[0];
    }
  }

  public final String getEncoding() {
    return encoding;
  }

  public final Type getType() {
    return type;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    switch (type) {
    case NONE:
      sb.append('-');
      break;
    default:
      // ALL and ANY both print '+'. Only parentheses, added for two or more terms, tell them
      // apart.
      sb.append('+');
      break;
    }
    
    if (terms.length > 1) {
      sb.append('(');
    }
    for (int i=0;i<terms.length;++i) {
      if (i != 0) {
        sb.append(' ');
      }
      sb.append(terms[i]);
    }
    if (terms.length > 1) {
      sb.append(')');
    }
    return sb.toString();
  }
}
