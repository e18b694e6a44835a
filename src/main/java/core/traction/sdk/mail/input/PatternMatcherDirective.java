package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.mail.input.DirectiveRule;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for implementations of {@link Directive} that locate strings matching
 * some pattern and then apply them through a callback. The callback carries
 * the per-call state, so instances of the directive itself stay stateless.
 */
public abstract class PatternMatcherDirective<T> implements Directive<T> {

  /**
   * onSearchStart and onSearchEnd always bracket the search, even when there is no search text or
   * the search stops at the first match.
   */
  public final void findAndApply(ApplyCallback<T> callback) {
    callback.onSearchStart();
    searchAndApply(callback);
    callback.onSearchEnd();
  }

  private final void searchAndApply(ApplyCallback<T> callback) {
    String searchText = callback.getSearchText();
    // No text means no matches; the callback still sees the start and end events.
    if (searchText == null) {
      return;
    }
    Matcher matches = getPattern().matcher(searchText);
    while (matches.find()) {
      // Captured before getResult, since the matcher may be reused or replaced below.
      MatchResult matchResult = matches.toMatchResult();
      Result<T> result = getResult(matches, callback);
      MatchSource source = new MatchSource(result.getSpec(), matchResult);
      if (callback.allowsResult(result.getValue())) {
        callback.onMatch(result, source);
        switch (callback.getMode()) {
        case FIRST:
          return;
        case ALL:
          // ALL mode restarts matching on fresh search text, on the premise that onMatch may have
          // changed it; matches already applied must then disappear from the text, or the loop
          // would find them again forever.
          matches = getPattern().matcher(callback.getSearchText());
          break;
        default:
          // keep searching
          break;
        }
      } else {
        // A rejected match does not stop the search; the next match is tried.
        callback.onMatchFailed(source);
      }
    }
  }

  protected abstract Pattern getPattern();

  /**
   * Get the result for matched text.
   *
   * @param matcher
   *          - the matcher positioned at the current match
   */
  protected abstract Result<T> getResult(Matcher matcher,
      ApplyCallback<T> callback);

  /**
   * Adds nothing over GenericApplyCallback; it exists as the base type for pattern-driven
   * callbacks.
   */
  public static abstract class PatternMatchCallback<T> extends
      GenericApplyCallback<T> {
    public PatternMatchCallback(Context context, MailEntryData med,
        DirectiveData ret, DirectiveRule.Mode mode, SearchTextProvider searchTextProvider) {
      super(context, med, ret, mode, searchTextProvider);
    }
  }
} // end class PatternMatcherDirective
