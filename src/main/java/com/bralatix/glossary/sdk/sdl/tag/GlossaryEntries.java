package com.bralatix.glossary.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlossaryEntries extends Entries {
  /**
   * The groups are: leading non-alphanumerics, the first alphanumeric, and the rest.
   */
  private static final Pattern alpha = Pattern.compile("([^A-Za-z0-9]*)([A-Za-z0-9])(.*)");

  /** 
   * Prints the current letter for a few sample titles and for the first
   * command line argument.
   * 
   * @param args word, term or phrase to test.
   */
  public static void main(String[] args) {
    ArrayList<String> tests = new ArrayList<String>();
    tests.add("eBay");
    tests.add("EBay");
    tests.add("$fun");
    tests.add("$ fun");
    tests.add("6-Pack");
    tests.add("$6 Ride");
    tests.add("$% ");
    tests.add("");
    tests.add(null);
    // Throws if no command line argument is given.
    tests.add(args[0]);
    for (String s : tests) {
      System.err.println(s+" -> "+getCurLetter(s));
    }
  }
  
  /** 
   * Return the first "alphanumeric" character (A-Za-z0-9) in the string. If there is none, then
   * return null;
   * 
   * @param title
   * @return the character if present, otherwise null.
   */
  public static String getFirstAlphanumericCharacter(String title) {
    String ret = null;
    // A null title makes the matcher throw; getCurLetter never passes null.
    final Matcher m = alpha.matcher(title);
    if (m.lookingAt()) {
      ret = m.group(2);
    }
    return ret;
  }
  
  /**
   * Method getCurLetter
   * 
   * @param title
   * @return String (current letter, or "" if null or empty title)
   */
  public static String getCurLetter(String title) {
    String curletter = "";
    if (title != null && title.length() > 0) {
      // Upper-casing first means "eBay" and "EBay" both give "E".
      title = title.toUpperCase();
      curletter = getFirstAlphanumericCharacter(title);
      // no alphanumeric character, use the first character
      if (curletter == null) {
        // For "$% " the result is "$".
        curletter = title.substring(0, 1);
      }
    }
    return curletter;
  }

  public GlossaryEntries(Configuration config) {
    super(config);
  }

  /**
   * override to add glossary "header" properties:
   * 
   * glossary.letter - (String) the current first letter of the term
   * glossary.newletter (Boolean) true if the current letter is a new letter
   */
  @Override
  public void evalChildren(Scope scope, PrintWriter out) throws IOException
  {
    String lastLetter = SimpleProperties.loadString(scope, "glossary.letter", "");
    Entry e = scope.getCurrentEntry();
    String title = (e==null)?"":e.getTitle();
    String curLetter = getCurLetter(title);
    
    // An empty last letter makes every letter new, since no string starts with "" being false is
    // impossible; startsWith("") is always true, so an empty current letter is never new.
    boolean newLetter = !lastLetter.startsWith(curLetter);
    scope.setVariable("glossary.letter", curLetter);
    SimpleProperties.saveBoolean(scope, "glossary.newletter", newLetter);
    
    // a title starting with the previous letter is no new letter
    if (title.startsWith(lastLetter)) {
      newLetter = false;
    }
    
    super.evalChildren(scope, out);
  }

}
