/*
 * Defines the contract for mail-input directives. A directive scans search text through an
 * ApplyCallback, which filters candidates, is told of matches and failures, and is bracketed by
 * onSearchStart and onSearchEnd. GenericApplyCallback implements selection by mode: FIRST keeps
 * the earliest registered match and LAST the latest, and both are committed at onSearchEnd. ALL
 * saves every match at once. Each save is followed by a request to the SearchTextProvider to
 * update the text around the matched source, so what getSearchText returns can change during a
 * search. Result pairs the matched spec with its parsed value, and MatchSource pairs the spec with
 * its regex MatchResult.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.mail.input.DirectiveRule;

import java.util.Objects;
import java.util.regex.MatchResult;

public interface Directive<T> {
	public void findAndApply(ApplyCallback<T> callback);

	/**
	 * Immutable pairing of matched text with its parsed value; equality and hashing use both
	 * fields and tolerate nulls.
	 */
	public static final class Result<T> {
		public final String spec;
		public final T value;

		public Result(String spec, T value) {
			super();
			this.spec=spec;
			this.value=value;
		}

		@Override
		@SuppressWarnings("unchecked")
		public final boolean equals(Object other)
		{
			if (other instanceof Result<?>)
			{
				// The cast is unchecked, but only Objects.equals is applied to the fields, so a
				// Result with a different type argument simply compares unequal.
				Result<T> otherResult=(Result<T>)other;
				return Objects.equals(spec, otherResult.spec)
					&& Objects.equals(value, otherResult.value);
			}
			return false;
		}

		@Override
		public final int hashCode()
		{ return Objects.hash(spec, value); }

		@Override
		public final String toString()
		{ return getSpec()+"' -> "+getValue(); }

		public String getSpec() {
			return spec;
		}

		public T getValue() {
			return value;
		}
	}

	public interface ApplyCallback<T> {
		public MailEntryData getMailEntryData();
		public DirectiveRule.Mode getMode();
		public boolean allowsResult(T result);
		public String getSearchText();
		public void onSearchStart();
		public void onMatch(Result<T> result, MatchSource matchedSource);		//WARNING: might result in the request to update the search text
		public void onMatchFailed(MatchSource matchedSource);
		public void onSearchEnd();
		public Context getContext();
	}

	public interface SearchTextProvider {
		public String getText();
		public void updateSearchText(MatchSource matchedSource);
	}

	abstract static class GenericApplyCallback<T> implements ApplyCallback<T> {
		protected final Context context;
		protected final MailEntryData med;
		protected final DirectiveData ret;
		protected final DirectiveRule.Mode mode;
		protected final SearchTextProvider searchTextProvider;
		/**
		 * Pending choice for the FIRST and LAST modes; in ALL mode it stays null, so onSearchEnd
		 * does nothing.
		 */
		private Result<T> acceptedResult;
		private MatchSource acceptedSource;

		protected GenericApplyCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, SearchTextProvider searchTextProvider) {
			this.context=context;
			this.med=med;
			this.ret=ret;
			this.mode=mode;
			this.searchTextProvider=searchTextProvider;
		}

		@Override
		public Context getContext() { return context; }

		@Override
		public MailEntryData getMailEntryData() { return med; }

		@Override
		public DirectiveRule.Mode getMode() { return mode; }

		@Override
		public String getSearchText()
		{ return searchTextProvider.getText(); }

		@Override
		public void onSearchStart()
		{ }

		/**
		 * Default accepts every candidate; subclasses narrow this.
		 */
		@Override
		public boolean allowsResult(T candidateResult)
		{ return true; }

		@SuppressWarnings("incomplete-switch")
		protected final void registerMatch(Result<T> result, MatchSource matchSource) {

			// Any mode value other than these three registers nothing.
			switch (mode) {
				case FIRST: {
					// FIRST: with matches A then B, A is kept and B is ignored.
					if (acceptedResult==null) {
						acceptedResult=result;
						acceptedSource=matchSource;
					}
					break;
				}
				case LAST: {
					// LAST: with matches A then B, B replaces A.
					acceptedResult=result;
					acceptedSource=matchSource;
					break;
				}
				case ALL: {
					// ALL: each match is saved and the search text is updated right away, instead
					// of waiting for onSearchEnd.
					saveValue(result.getValue());
					updateSearchText(matchSource);
					break;
				}
			}
		}

		protected final void updateSearchText(MatchSource matchedSource)
		{ searchTextProvider.updateSearchText(matchedSource); }

		protected abstract void saveValue(T match);

		@Override
		public void onMatchFailed(MatchSource matchedSource)
		{ }

		@Override
		public final void onSearchEnd() {
			// Commits the single chosen match: its value is saved first, then the search text is
			// updated using the source of that same match.
			if (acceptedResult!=null) {
				saveValue(acceptedResult.getValue());
				updateSearchText(acceptedSource);
			}
		}
	}
	
	public final static class MatchSource {
		private final String spec;
		private final MatchResult matchResult;

		public MatchSource(String spec, MatchResult matchResult) {
			super();
			this.spec=spec;
			this.matchResult=matchResult;
		}

		public String getSpec() {
			return spec;
		}
		
		public MatchResult getMatchResult() {
			return matchResult;
		}
	}
	
}
