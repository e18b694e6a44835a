package core.traction.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.search.EntryFieldSearchFilterTerm;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringUtil;

import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Represents a {@link SearchFilterTerm} by its name, value and wildcard mode. When provided on
 * construction, will find the delimiting colon before deducing the name substring, and then the
 * subsequent value substring.
 * The term value can be modified using a value provider passed on construction.
 */
public abstract class AbstractSearchFilterTerm implements SearchFilterTerm {
  
  /**
   * Default value provider, returning the value unchanged. Value providers are applied after
   * {@link StringEscapeUtil unescaping}, but before wildcard
   * {@link SearchQuery.WildcardMode extraction}
   */
  public final static BiFunction<String, String, String> IDENTITY_SEARCH_TERM_VALUE_PROVIDER =
      (k,v) -> v;
  
  protected final String term;
  protected final String name;
  protected final String value;
  protected final SearchQuery.WildcardMode mode;
  
  public AbstractSearchFilterTerm(String term) {
    this(term, IDENTITY_SEARCH_TERM_VALUE_PROVIDER);
  }
  
  public AbstractSearchFilterTerm(String term,
      BiFunction<String, String, String> canonicalTermValueProvider) {
    this.term = term;

    // determine name and value
    int colon = StringUtil.indexOfNotEscaped(term, ':');
    // A term with no colon has no name. It also bypasses the value provider; its value is
    // unescaped like a named term's.
    if (colon == -1) {
      this.name = null;
      String rawValue = StringEscapeUtil.unescapeMultipleCharacters(term, ":");
      this.mode = SearchQuery.WildcardMode.getForQueryPart(rawValue);
      this.value = mode.unapply(rawValue);
    } else {
      // name and value may contain escaped colons
      this.name = StringEscapeUtil.unescapeMultipleCharacters(term.substring(0, colon), ":");
      // The provider gets the unescaped name and value. Its output decides the wildcard mode, so a
      // provider that adds or strips wildcard characters changes the mode.
      String rawValue = canonicalTermValueProvider.apply(
          name, StringEscapeUtil.unescapeMultipleCharacters(term.substring(colon + 1), ":"));
      this.mode = SearchQuery.WildcardMode.getForQueryPart(rawValue);
      this.value = mode.unapply(rawValue);
    }
  }
  
  @Override
  public final boolean equals(Object o) {
    // Equality ignores the raw term, so differently escaped encodings of the same name, value and
    // mode are equal. hashCode uses the same three parts to stay consistent.
    if (!(o instanceof AbstractSearchFilterTerm)) {
      return false;
    } else {
      AbstractSearchFilterTerm casted = (AbstractSearchFilterTerm) o;
      
      return Objects.equals(this.getFieldName(), casted.getFieldName())
          && Objects.equals(this.getValue(), casted.getValue())
          && Objects.equals(this.mode, casted.mode);
    }
  }
  
  @Override
  public final int hashCode() {
    return Objects.hash(getFieldName(), getValue(), mode);
  }
  
  /**
   * @return The term's unescaped name, or null if the term has no name
   */
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public String getFieldName() {
    return getName();
  }
  
  /**
   * @return Same as {@link #getFieldName()} by default
   */
  @Override
  public String getFieldDisplayName() {
    return getFieldName();
  }
  
  /**
   * @return The term value with the term's wildcard mode applied
   */
  @Override
  public String getValue() {
    // The value stored in the field has its wildcards removed; this puts them back according to
    // the mode. getSearchValue returns the bare value.
    return mode.apply(value, true, true);
  }
  
  @Override
  public final String getSearchValue() {
    return value;
  }
  
  @Override
  public String getFormattedValue(Context context) {
    // An empty value is shown as the localized "None", never as blank text.
    if (value.equals("")) {
      return i18n.core("None");
    } else {
      return value;
    }
  }
  
  /**
   * @return The original, unparsed search term
   */
  @Override
  public final String getEncoding() {
    return term;
  }
  
  @Override
  public final SearchQuery.WildcardMode getWildcardMode() {
    return mode;
  }
  
  @Override
  public final TextSearchMatchType getSuggestedTextSearchMatchType() {
    switch (mode) {
    case PREFIX:
      return TextSearchMatchType.PREFIX;
    case SUFFIX:
      return TextSearchMatchType.SUFFIX;
    case NONE:
      return TextSearchMatchType.EXACT;
    // Any mode other than prefix, suffix or none is treated as a contains match.
    default:
      return TextSearchMatchType.CONTAINS;
    }
  }
  
  @Override
  public final EntryField getEntryField() {
    return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(getFieldName());
  }
  
  @Override
  public final EntryFieldSearchFilterTerm toEntryFieldSearchFilterTerm(
      Context context,
      boolean strictTranslation) {
    return EntryFieldSearchFilterTerm.getSearchFilterTermAsEntryFieldValue(context,
        this, getStaticMatchStatusForUnrecognizedEntryFields(getFilter().getType()), strictTranslation);
  }
  
  @Override
  public final EntryFieldSearchFilterTerm toEntryFieldSearchFilterTerm(boolean strictTranslation) {
    return EntryFieldSearchFilterTerm.getSearchFilterTermAsEntryFieldValue(null,
        this, getStaticMatchStatusForUnrecognizedEntryFields(getFilter().getType()), strictTranslation);
  }
  
  protected abstract SearchFilter getFilter();
  
  /**
   * Unrecognized entry fields count as matching (true) for every filter type except ANY. This
   * presumably keeps an unknown field from deciding the result on its own.
   */
  protected final boolean getStaticMatchStatusForUnrecognizedEntryFields(SearchFilter.Type type) {
    switch (type) {
    case ANY:
      return false;

    default:
      return true;
    }
  }
}
