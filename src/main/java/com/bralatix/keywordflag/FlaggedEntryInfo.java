package com.bralatix.keywordflag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Checks a collection of entries for keyword mentions via an SDL function and collects the results.
 */
public final class FlaggedEntryInfo {
  /**
   * The name of the SDL function that this feature relies on.
   */
  public static final String MATCHES_SDL_FUNCTION_NAME = "entry.flagkeywords";
  /**
   * The full specification of the SDL function that this feature relies on.
   */
  public static final String MATCHES_SDL_FUNCTION_SPEC = "com.bralatix.keywordflag.report#" + MATCHES_SDL_FUNCTION_NAME;

  /**
   * Gets a stream of the entries whose contents mention one or more keywords with additional details about the results.
   * <br><br>
   * The current journal request is copied and adjusted so that it uses the full text renderer, includes hidden
   * articles and uses the default entry format.
   *
   * @param scope the scope in which the functions will be evaluated
   * @param keywords the keywords to look for in entry contents
   * @return the stream of flagged items. The entries are only checked as the stream is consumed.
   */
  public static final Stream<FlaggedEntryInfo> flagEntries(Scope scope, Set<String> keywords) {
    //
    // Important: Full text renderer.
    JournalRequest jreq = scope.getCurrentJournalRequest().copy();
    // The copy keeps the caller's request untouched until it is put back into the scope below;
    // every setting here applies only to entries loaded through jreq.
    jreq.setRenderer("fulltext");
    //
    // Important: Volume 'n'.
    jreq.setVolume('n');
    //
    // Important: Include hidden articles.
    jreq.setIncludeHiddenArticles(true);
    //
    // Important: Default entry format.
    jreq.setEntryFormat(new EntryFormat());
    //
    // Important: Set the journal request in the scope.
    scope.setCurrentJournalRequest(jreq);
    //
    // Create the function to detect flags.
    Function<Entry, FlaggedEntryInfo> toFlagOrIgnore = FlaggedEntryInfo.getFlagOrIgnoreProvider(keywords, jreq);
    //
    // Java streams are lazy: map and filter do no work until a terminal operation pulls from the stream, so the
    // FlaggedEntryInfo objects are only constructed as the stream is consumed.
    //
    return scope.getContext().getJournal().getEntries(jreq).stream().map(toFlagOrIgnore).filter(Objects::nonNull);
  }

  /**
   * Gets a {@link Function} that processes entries. This method exists to create a {@link FlaggedEntryInfo} object for
   * a content entry, ignoring entries that aren't.
   *
   * @param keywords the keywords to look for
   * @param jrequest the journal request that will be used to load, fully, each original entry for accurate flagging.
   * @return the function that will perform the work for each entry
   */
  public static final Function<Entry, FlaggedEntryInfo> getFlagOrIgnoreProvider(Set<String> keywords,
      CJournalRequest jrequest) {
    // The keyword set and request are captured, so every entry in one stream is checked against
    // the same keywords and loaded the same way.
    return entry -> flagOrIgnore(keywords, jrequest, entry);
  }

  /**
   * Creates a {@link FlaggedEntryInfo} object for the given entry.
   *
   * @param keywords the keywords to look for
   * @param jrequest the journal request
   * @param entry the entry
   * @return the object, or {@code null} if the entry is not the right kind or has no flagged keywords
   */
  public static final FlaggedEntryInfo flagOrIgnore(Set<String> keywords, CJournalRequest jrequest, Entry entry) {
    // Java binds && tighter than ||, so an update passes whether or not it is content or original;
    // only non-update entries must be both content and original.
    if (entry.isContent() && entry.isOriginal() || entry.isUpdate()) {
      //
      // Important: Reload the exact entry using the given journal request.
      Entry exactEntry = entry.reloadExact(jrequest);
      //
      // Get the flags and, if we have them, return the result.
      List<KeywordFlag> flags = getKeywordFlags(keywords, exactEntry);
      // An empty list means the SDL function added nothing to the shared list it was given, so the
      // entry is dropped from the stream.
      if (flags.isEmpty()) {
        Debug.sdltag.println("No keywords found to flag in ", exactEntry);
        return null;
      } else {
        Debug.sdltag.println("Flagged keywords in entry ", exactEntry);
        // The reloaded entry, not the one from the listing, is kept so later rendering sees the
        // full-text, hidden-inclusive version.
        return new FlaggedEntryInfo(exactEntry, flags);
      }
    } else {
      // Only the id is logged, since the entry was never reloaded.
      Debug.sdltag.println("Wrong entry type for ", entry.getTractionId());
      return null;
    }
  }

  /**
   * Evaluates the SDL function for the entry and returns the keyword flags that it recorded.
   */
  static final List<KeywordFlag> getKeywordFlags(Set<String> keywords, Entry exactEntry) {
    //
    // Get the results back in a list
    ArrayList<KeywordFlag> flags = new ArrayList<>();
    //
    // Sanity
    if (exactEntry == null) {
      // A null entry yields an empty mutable list, which the caller treats as "nothing flagged".
      return flags;
    }
    //
    // Create an evaluator and make sure the function exists
    Context context = exactEntry.getContext();
    // A fresh evaluator per entry keeps each entry's global variables from leaking into the next.
    SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, MATCHES_SDL_FUNCTION_SPEC);
    if (!eval.isValid()) {
      // A missing function stops the whole stream rather than silently flagging nothing.
      throw new ConfigurationException("Required SDL function " + MATCHES_SDL_FUNCTION_SPEC + " is missing.");
    }
    //
    // Prep the variable scope in which we'll evaluate the function and collect results
    Scope scope = eval.getScope();
    // The function reads the entry from the scope and the keywords from "__keywords".
    scope.setCurrentEntry(exactEntry);
    scope.setGlobalVariable("__keywords", keywords);
    // The function reports by adding to this same list object, so it must be set before evaluation
    // and returned afterwards.
    scope.setGlobalVariable("__keyword_matches", flags);
    //
    // Evaluate; the output isn't used.
    try {
      eval.evalIgoringOutput();
    } catch (IOException e) {
      //
      // Log it, then end the view.
      Debug.logError(e, "Eval stopped - socket closed?");
      // An I/O failure ends the view instead of returning partial flags for this entry.
      throw new ViewCompleteException();
    }
    //
    // Return the flags that the function found
    return flags;
  }

  /**
   * The fully-loaded and exact entry.
   */
  public Entry exactEntry;
  /**
   * The preserved flags.
   */
  public List<KeywordFlag> flags;

  /**
   * A result object for each entry flagged.
   */
  public FlaggedEntryInfo(Entry exactEntry, List<KeywordFlag> flags) {
    // The list is stored as given, not copied.
    this.exactEntry = exactEntry;
    this.flags = flags;
  }
}
