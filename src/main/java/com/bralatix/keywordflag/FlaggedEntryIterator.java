package com.bralatix.keywordflag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates over all the Entries in the current journal, looking for keywords and returning any information
 * about instances of the keywords that are found.
 */
public class FlaggedEntryIterator implements Iterator<FlaggedEntryInfo> {
  
  /* The current scope. */
  protected Scope scope;
  
  /* Iterator over all entries of the current journal, initialized using the scope. */
  protected EntryIterator allEntries;
  
  /* The next element. */
  protected FlaggedEntryInfo next;
  
  /* The keywords to flag. */
  protected Collection<String> keywords;
  
  /**
   * Constructor. Initializes an iterator over all Entries in the current Journal.
   *
   * @param scope - the current Scope.
   * @param keywords - the keywords to search for.
   */
  public FlaggedEntryIterator(Scope scope, Collection<String> keywords) {
    this.scope = scope;
    this.keywords = keywords;
    initIterator();
  }
  
  /**
   * Initializes this iterator for the current Journal.
   */
  protected void initIterator() {
    /* Look for keywords in all Entries. */
    JournalRequest jreq = scope.getCurrentJournalRequest().copy();
    // The request is copied before these overrides so the caller's request object is not changed;
    // the copy then becomes the scope's current request, which getExactEntry reads.
    jreq.setRenderer("fulltext");
    jreq.setVolume('n');
    jreq.setIncludeHiddenArticles(true);
    jreq.setEntryFormat(new EntryFormat());
    scope.setCurrentJournalRequest(jreq);
    
    allEntries = scope.getContext().getJournal().getEntries(jreq);
    // The first match is found eagerly, so hasNext() is true only once a flagged entry has really
    // been located.
    next = findNext();
  }
  
  /**
   * Not supported, throws an UnsupportedOperationException.
   */
  public void remove() {
    throw new UnsupportedOperationException("Can't remove elements from a FlaggedEntryIterator.");
  }
  
  /**
   * @param e - an {@link Entry}.
   * 
   * @return the exact version of the given {@link Entry}.
   * 
   * If retrieving the exact entry fails, we'll log it and return
   * <code>null</code> instead of the exact entry data.
   */
  protected Entry getExactEntry(Entry e) {
    try {
      // Any of the three checked failures below makes this return null, and flagOrIgnore then
      // skips the entry rather than ending the iteration.
      return scope.getContext().getJournal().getExactEntry(e.getTractionId(), scope.getCurrentJournalRequest());
    } catch (EntryOutOfRangeException eore) {
      Debug.sdltag.println("EntryOutOfRange should not happen trying to retrieve exact version of ", e.getTractionId(),
                            " because we already have the entry!");
      eore.printStackTrace(Debug.sdltag);
    } catch (AuthenticationException ae) {
      Debug.sdltag.println("AuthenticationException should not happen trying to retrieve exact version of ",
                             e.getTractionId(), " because we already have the entry!");
      ae.printStackTrace(Debug.sdltag);
    } catch (JournalException je) {
      Debug.sdltag.println("JournalException should not happen trying to retrieve exact version of ", e.getTractionId(),
                             " because we already have the entry!");
      je.printStackTrace(Debug.sdltag);
    }
    return null;
  }
  
  /**
   * @param e - an {@link Entry} with which to check for keywords.
   * 
   * @return the object containing information about the instances of the keyword
   * on success, <code>null</code> on failure.
   */
  protected FlaggedEntryInfo flagOrIgnore(Entry e) {
    // Only original content entries and updates are searched; every other entry type is skipped
    // with a log line.
    if ((e.isContent() && e.isOriginal()) || e.isUpdate()) {
      Entry exactEntry = getExactEntry(e);
      if (exactEntry == null) {
        return null;
      }
      List<KeywordFlag> flags = getKeywordFlags(exactEntry);
      // An entry with no matches gives null, which findNext treats as "keep looking".
      if (flags.isEmpty()) {
        Debug.sdltag.println("No keywords found to flag in ", exactEntry.getTractionId());
        return null;
      } else {
        Debug.sdltag.println("Flagged keywords in entry ", exactEntry.getTractionId());
        return new FlaggedEntryInfo(exactEntry, flags);
      }
    } else {
      Debug.sdltag.println("Wrong entry type for ", e.getTractionId());
      return null;
    }
  }
  
  /* The name of the SDL block function that searches entries for keywords. */
  public static final String MATCHES_SDL_FUNCTION_NAME = "entry.flagkeywords";
  
  /**
   * @param exactEntry - the exact version of an {@link Entry} for which we'd like to look
   * for keywords.
   * 
   * @return the {@link List} of keyword matches and their snippets.
   * 
   * If evaluating the SDL fails, we'll log it and return the matches found so far.
   */
  protected List<KeywordFlag> getKeywordFlags(Entry exactEntry) {
    // The SDL block appends its matches into this same list through the "__keyword_matches"
    // global, so a failure part way through still returns whatever was added before it.
    ArrayList<KeywordFlag> ret = new ArrayList<>();
    
    SdlFactory sdl = scope.getContext().getSdlFactory();
    CompiledTemplate template = sdl.getCompiledTemplate("com.bralatix.keywordflag.report");
    Tag block = template.getBlock(MATCHES_SDL_FUNCTION_NAME);
    Scope s = sdl.createScope(template, scope.getContext(), block);
    s.setCurrentEntry(exactEntry);
    s.setGlobalVariable("__keywords", keywords);
    s.setGlobalVariable("__keyword_matches", ret);
    try {
      block.evalIgnoringOutput(s);
    } catch (IOException ioe) {
      Debug.sdltag.println(
          "There was an unexpected problem evaluating the SDL required to find keyword matches:");
      ioe.printStackTrace(Debug.sdltag);
    } catch (Exception e) {
      Debug.log.println(
          "There was an unexpected problem evaluating the SDL required to find keyword matches:");
      e.printStackTrace(Debug.log);
    }
    
    return ret;
  }
  
  /**
   * Finds the next Entry containing flagged keywords, or null if it doesn't exist.
   */
  protected FlaggedEntryInfo findNext() {
    FlaggedEntryInfo ret = null;
    // Loops until an entry yields flags or the entries run out; returns null only when none are
    // left.
    while (allEntries.hasNext() && (ret == null)) {
      ret = flagOrIgnore(allEntries.nextEntry());
    }
    return ret;
  }
  
  /**
   * @return the next element of this {@link Iterator}.
   */
  public FlaggedEntryInfo next() {
    // Look-ahead: the already found element is handed out and the following one is searched for
    // now, so next() after the end returns null instead of throwing.
    FlaggedEntryInfo ret = next;
    next = findNext();
    return ret;
  }
  
  /**
   * @return true if there is another element to be found.
   */
  public boolean hasNext() {
    return next != null;
  }
}
