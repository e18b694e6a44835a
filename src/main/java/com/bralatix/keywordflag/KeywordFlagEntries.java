package com.bralatix.keywordflag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

/**
 * Loop tag that runs its children once per flagged entry, reading keywords from a scope variable
 * named by the "keywordsvariable" attribute, or "flagkeywords" by default.
 */
public class KeywordFlagEntries extends LoopTag {
  public static final String ATTR_KEYWORDS_LIST_VARIABLE_NAME = "keywordsvariable";
  public static final String DEFAULT_KEYWORDS_LIST_VARIABLE_NAME = "flagkeywords";

  public KeywordFlagEntries(Configuration config) {
    super(config);
  }
  
  /**
   * 
   * @see com.bralatix.sdk.sdl.tag.lang.LoopTag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
   */
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    int loopCounter = 0;
    
    // set up a local scope for the loop
    //
    Scope localScope = scope.create(this);
    
    // create our iterator
    Iterator<FlaggedEntryInfo> results = getFlaggedEntries(localScope);
    // Skipped results still pass through flagging, since the stream is lazy and each skip pulls
    // one entry through the reload and SDL check.
    applySkipAttribute(scope, results);

    // grab our limit early to avoid reevaluation
    int max = getMaxAttribute(scope);

    while (results.hasNext()) {

      // Pulling the next item is what triggers the reload and SDL evaluation for that entry.
      FlaggedEntryInfo next = results.next();

      // set this in the local scope instead of the
      // global scope
      localScope.setVariable("current.KeywordFlags", next.flags);

      // set the exact entry into the docscope for current related entries
      Entries.modifyScopeForDocument(localScope, next.exactEntry, null, true);

      // The counter is incremented even when the loop stops, so evalNones sees a nonzero count
      // whenever any result was pulled.
      if (shouldContinueLoop(loopCounter++, results, localScope, max)) {
        evalChildren(localScope, out);
      } else {
        // we're done
        break;
      }
    }

    // if we didn't find anything, evaluate the 'none' children
    evalNones(loopCounter, localScope, out);
  }

  protected Iterator<FlaggedEntryInfo> getFlaggedEntries(Scope scope) {
    return FlaggedEntryInfo.flagEntries(scope, getKeywords(scope)).iterator();
  }

  /**
   * The raw Set is cast to Set<String> unchecked; elements are not verified.
   */
  @SuppressWarnings("unchecked")
  protected Set<String> getKeywords(Scope scope) {
    // If the variable is missing or not a Set, the result follows castIfAssignmentCompatible, and
    // the keywords given to the SDL function may be null.
    return ObjectsUtil.castIfAssignmentCompatible(
        scope.getVariable(getAttributeValue(ATTR_KEYWORDS_LIST_VARIABLE_NAME, scope, DEFAULT_KEYWORDS_LIST_VARIABLE_NAME)),
        Set.class);
  }
}
