/*
 * Defines a directive that searches a message's text and reports matches of type T to an
 * ApplyCallback through findAndApply. MatchSource pairs a spec with the regex match that produced
 * it, and Result pairs a spec with the value found. GenericApplyCallback handles the rule mode.
 * FIRST keeps the earliest registered match and LAST the latest, and each saves it once at
 * onSearchEnd. ALL saves every match as it is registered. After each save, the SearchTextProvider
 * is given the MatchSource so it can update the search text.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.mail.input.DirectiveRule;

import java.util.regex.MatchResult;

public interface Directive<T>
{
    /**
     * getText feeds GenericApplyCallback.getSearchText. updateSearchText receives the MatchSource
     * of each value that GenericApplyCallback saves.
     */
    public interface SearchTextProvider
    {
        public String getText();
        public void updateSearchText(MatchSource removeSource);
    }

    public interface ApplyCallback<T>
    {
        public Context getContext();
        public MailEntryData getMailEntryData();
        public DirectiveRule.Mode getMode();
        public String getSearchText();
        public void onSearchStart();
        public void onMatch(Result<T> value, MatchSource source);

        /**
         * GenericApplyCallback answers true for every value.
         */
        public boolean allowsResult(T result);

        // Default implementation does nothing
        public void onMatchFailed(MatchSource source);

        public void onSearchEnd();
    }

    /**
     * Immutable pair of the spec string and the MatchResult it produced.
     */
    public final class MatchSource
    {
        private final String spec;
        private final MatchResult matchResult;

        public MatchSource(String spec, MatchResult matchResult)
        {
            this.spec = spec;
            this.matchResult = matchResult;
        }

        public String getSpec()
        {
            return spec;
        }

        public MatchResult getMatchResult()
        {
            return matchResult;
        }
    }

    /**
     * Immutable pair; the fields are public final and the getters return them.
     */
    public final class Result<T>
    {
        
        public final String spec;
        public final T value;

        public Result(String spec, T value)
        {
            this.spec = spec;
            this.value = value;
        }

        public String getSpec()
        {
            return spec;
        }

        public T getValue()
        {
            return value;
        }
    }

    /**
     * Subclasses supply saveValue and onMatch, and call registerMatch to apply the mode. ret is
     * the DirectiveData that subclasses can fill.
     */
    public static abstract class GenericApplyCallback<T> implements Directive.ApplyCallback<T>
    {
        protected final Context context;
        protected final MailEntryData med;
        protected final DirectiveData ret;
        protected final DirectiveRule.Mode mode;
        protected final SearchTextProvider searchTextProvider;
        /**
         * Pending result for FIRST or LAST, null until a match is registered; ALL never sets it.
         */
        private Result<T> acceptedResult;
        private MatchSource acceptedSource;

        protected GenericApplyCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode,
                SearchTextProvider searchTextProvider)
        {
            this.context = context;
            this.med = med;
            this.ret = ret;
            this.mode = mode;
            this.searchTextProvider = searchTextProvider;
        }

        @Override
        public Context getContext()
        {
            return context;
        }

        @Override
        public MailEntryData getMailEntryData()
        {
            return med;
        }

        @Override
        public DirectiveRule.Mode getMode()
        {
            return mode;
        }

        @Override
        public String getSearchText()
        {
            return searchTextProvider.getText();
        }

        @Override
        public void onSearchStart()
        {
        }

        @Override
        public boolean allowsResult(T resultValue)
        {
            return true;
        }

        /**
         * Example with matches a, b, c registered in order: FIRST saves a at onSearchEnd, LAST
         * saves c there, and ALL saves a, b and c at once. Any other mode value is ignored.
         */
        protected final void registerMatch(Result<T> result, MatchSource source)
        {
            switch (mode)
            {
                case FIRST:
                    if (acceptedResult == null)
                    {
                        this.acceptedResult = result;
                        this.acceptedSource = source;
                    }
                    break;
                case LAST:
                    this.acceptedResult = result;
                    this.acceptedSource = source;
                    break;
                case ALL:
                    saveValue(result.getValue());
                    // ALL keeps nothing pending, so the search text is updated right after each
                    // save.
                    updateSearchText(source);
                    break;
                default:
                    break;
            }
        }

        protected final void updateSearchText(MatchSource removeSource)
        {
            searchTextProvider.updateSearchText(removeSource);
        }

        protected abstract void saveValue(T value);

        @Override
        public void onMatchFailed(MatchSource source)
        {
        }

        @Override
        public final void onSearchEnd()
        {
            if (acceptedResult != null)
            {
                saveValue(acceptedResult.getValue());
                updateSearchText(acceptedSource);
            }
        }
    }

    void findAndApply(Directive.ApplyCallback<T> callback);
}
