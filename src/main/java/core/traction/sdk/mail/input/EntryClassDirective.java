/*
 * Recognises a leading 'Name:' prefix in mail search text, resolves it to a configured entry class
 * and stores it in DirectiveData as the message's entry class. A single shared instance supplies
 * the pattern and turns each match into a Result holding the raw name and the looked-up class. The
 * callback then rejects unknown classes and classes the user may not author by email, and saves
 * accepted ones through ret.setEntryClass.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.mail.input.DirectiveRule;
import com.bralatix.sdk.util.log.Debug;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.config.ConfigurationManager;

public class EntryClassDirective extends PatternMatcherDirective<EntryClass> {
  /* ************************************************************************************
   *  Pattern Matching
   * ************************************************************************************
   */
  private static final String CUSTOM_ENTRY_TYPE_PATTERN_SPEC = "(^(\\s+)?([A-Za-z0-9_]+):)";
  private static final Pattern CUSTOM_ENTRY_TYPE_DIRECTIVE_PATTERN = Pattern.compile(CUSTOM_ENTRY_TYPE_PATTERN_SPEC);

  /* ************************************************************************************
   *  Callbacks
   * ************************************************************************************
   */
  protected static class EntryClassCallback extends GenericApplyCallback<EntryClass> {
    protected EntryClassCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, SearchTextProvider searchTextProvider) {
      super(context, med, ret, mode, searchTextProvider);
    }

    @Override
    public boolean allowsResult(EntryClass entryClass) {
      // only entry classes the user may author by email are allowed
      if (entryClass != null && entryClass.canAuthorByEmail(context, null, null)) {
        return true;
      }
      return false;
    }

    @Override
    public void onMatch(Result<EntryClass> result, MatchSource matchSource) {
      registerMatch(result, matchSource);
      Debug.mail.println(" - Matched entry class / custom entry type '", result.getSpec(), "' -> (canonical entry class) ", result.getValue().getName());
    }

    @Override
    protected void saveValue(EntryClass value) {
      // The only write to ret in this directive; the accepted entry class becomes ret's entry
      // class.
      ret.setEntryClass(value);
    }

    @Override
    public void onMatchFailed(MatchSource matchSource) {
      Debug.mail.println(" - Ignoring disallowed / invalid entry class / custom entry type '", matchSource.getSpec(), "'");
    }
  }
  
  /* ************************************************************************************
   *  Statics
   * ************************************************************************************
   */
  public static final ApplyCallback<EntryClass> getEntryClassCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, SearchTextProvider searchTextProvider) {
    return new EntryClassCallback(context, med, ret, mode, searchTextProvider);
  }

  /* ************************************************************************************
   *  Singleton and ctor
   * ************************************************************************************
   */
  private static final EntryClassDirective INSTANCE = new EntryClassDirective();
  
  /**
   * Private, so INSTANCE is the only object of this class and per-message data has to travel in
   * the callback instead.
   */
  private EntryClassDirective() {}
  
  public static final EntryClassDirective getInstance() {
    return INSTANCE;
  }

  /* ************************************************************************************
   *  Method Impl
   * ************************************************************************************
   */
  @Override
  protected Pattern getPattern() {
    return CUSTOM_ENTRY_TYPE_DIRECTIVE_PATTERN;
  }

  @Override
  protected Result<EntryClass> getResult(Matcher matcher, ApplyCallback<EntryClass> callback) {
    // group #3 is the entry-class name or custom entry type name
    String entryClassName = matcher.group(3);
    
    // entry classes are looked up by their lower-case name
    EntryClass entryClass = ConfigurationManager.getEntryClasses().getEntryClass(entryClassName.toLowerCase());
    // The Result keeps the name as typed, e.g. 'Bug', for logging, while the lookup used 'bug';
    // the class may be null, which allowsResult then rejects.
    return new Result<EntryClass>(entryClassName, entryClass);
  }
}
