package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSDLEntryField extends EntryField {

    /**
     * @param config configuration
     */
    public AbstractSDLEntryField(Configuration config) {
        super(config);
    }

    @Override
    public ValueSet<Object> getValues(Entry entry) {
        // Values are built lazily from getObjects, which evaluates the value template.
        return new SimplestObjectValueSet<>(getObjects(entry), this::createValue);
    }
    
    @Override
    protected ValueDifferences<Object> getSupportedDifferences(Entry current, Entry previous) {
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    protected Value<?> createValue(Object rawValue) {
        return new SimpleStaticValue<>(rawValue);
    }

    protected Iterable<?> getObjects(Entry entry) {
        String rawValue = getValueFromTemplateEvaluation(entry);
        // A null result, from a non-matching entry, a blank template or an invalid template, gives
        // an empty value list rather than a single null value.
        if(rawValue == null)
            return ImmutableList.of();
        if(supportsMultipleValues()) {
            List<String> list = new ArrayList<>();
            // Multi-valued fields split the evaluated text with the default list conversion.
            NativeTypeConversion.stringToList(rawValue, list);
            return list;
        }
        return ImmutableList.of(rawValue);
    }

    public final String getValueFromTemplateEvaluation(Entry entry) {
        // Non-matching entries have no value.
        if(!matchesRequiredType(entry))
            return null;
        // The scope is first modified by the field's general modifyScope and then gets the entry
        // and the subclass hook, in that order, so the hook can override both.
        return eval(entry.getContext(), getValueTemplate(entry), scopeModifierForValue(entry));
    }

    /**
     * These values have templates that can be evaluated to determine the canonical value of the search term value.
     */
    @Override
    public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValue) {
        // If canonicalization gives null, the search value falls back to the text as entered.
        String canonicalized
                = Objects.toString(getCanonicalFilterSearchTermValueText(context, filterSearchTermValue),
                                   filterSearchTermValue);
        return new SimpleStaticStringValue(canonicalized) {
            @Override
            public String getDisplayValue(Context context, GetProperty props) {
                // The display template sees the canonicalized value, but if it gives null the
                // original text is shown instead.
                return getFilterSearchTermDisplayValue(context, filterSearchTermValue, value);
            }
        };
    }

    /**
     * Operates only on the text passed to {@link #getFilterSearchTermValue(Context, String)}.
     *
     * @param context request context
     * @param filterSearchTermValue filter search term value text
     * @return evaluation artifact or <code>null</code>
     */
    private final String getCanonicalFilterSearchTermValueText(final Context context,
                                                               String filterSearchTermValue) {
        // filterSearchTermValue is set before the base and subclass modifiers run, so either of
        // them can read or replace it.
        Consumer<Scope> setFilterSearchTermValue = scope -> scope.setVariable("filterSearchTermValue",
                                                                              filterSearchTermValue);
        return eval(context,
                    getCanonicalFilterSearchTermValueTemplate(context),
                    setFilterSearchTermValue.andThen(scopeModifierForCanonicalFilterSearchTermValue()));
    }

    /**
     * Operates on the canonicalized value of the search term value from
     * {@link #getFilterSearchTermValue(Context, String)}.
     *
     * @param context  request context
     * @param filterSearchTermValue original filter search term value text
     * @param canonicalizedFilterSearchTermValue canonicalized filter search term value
     * @return display text
     */
    private final String getFilterSearchTermDisplayValue(final Context context,
                                                         String filterSearchTermValue,
                                                         String canonicalizedFilterSearchTermValue) {
        // As with canonicalization, the variable is set first so later modifiers can override it.
        Consumer<Scope> setCanonicalFilterSearchTermValue =
                scope -> scope.setVariable("canonicalizedFilterSearchTermValue",
                                           canonicalizedFilterSearchTermValue);
        String ret = eval(context,
                          getFilterSearchTermDisplayValueTemplate(context),
                          setCanonicalFilterSearchTermValue.andThen(scopeModifierForFilterSearchTermDisplayValue()));
        if(ret == null)
            return filterSearchTermValue;
        return ret;
    }

    /**
     * Return SDL template text that is evaluated to produce the value of this field for an entry.
     *
     * @param entry entry to use for SDL lookups
     * @return template or <code>null</code>
     */
    protected abstract String getValueTemplate(Entry entry);

    /**
     * Return SDL template text that can be used to evaluate the canonical value of this field when
     * used in a filter.
     *
     * @param context request context
     * @return template or <code>null</code>
     */
    protected abstract String getCanonicalFilterSearchTermValueTemplate(Context context);

    /**
     * Override this method to modify the scope that used to evaluate the field value.
     *
     * @param scope scope modify
     */
    protected abstract void modifyScopeForGetValue(final Scope scope);

    /**
     * Override this method to modify the scope that used to evaluate the canonicalized filter search term value.
     *
     * @param scope scope modify
     */
    protected abstract void modifyScopeForGetCanonicalFilterSearchTermValue(final Scope scope);

    /**
     * @param context request context
     * @return template
     */
    protected abstract String getFilterSearchTermDisplayValueTemplate(final Context context);

    /**
     * Override this method to modify the scope that used to evaluate the filter search term display value.
     *
     * @param scope scope modify
     */
    protected abstract void modifyScopeForGetFilterSearchTermDisplayValue(final Scope scope);

    private final Consumer<Scope> baseScopeModifier() {
        return this::modifyScope;
    }

    private final Consumer<Scope> scopeModifierForValue(final Entry entry) {
            return baseScopeModifier().andThen(scope -> {
            scope.setCurrentEntry(entry);
            modifyScopeForGetValue(scope);
        });
    }

    private final Consumer<Scope> scopeModifierForCanonicalFilterSearchTermValue() {
        return baseScopeModifier().andThen(this::modifyScopeForGetCanonicalFilterSearchTermValue);
    }

    private final Consumer<Scope> scopeModifierForFilterSearchTermDisplayValue()  {
        return baseScopeModifier().andThen(this::modifyScopeForGetFilterSearchTermDisplayValue);
    }

    /**
     * Blank and invalid templates both give null, and scope modifiers run only for a valid
     * evaluator, just before evaluation.
     */
    private static final String eval(Context context, String templateSpec, Consumer<Scope> scopeModifier) {
        if(StringUtils.isBlank(templateSpec))
            return null;
        SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context,
                                                                          templateSpec);
        if(sdlEval.isValid()) {
            scopeModifier.accept(sdlEval.getScope());
            return sdlEval.eval();
        }
        return null;
    }
}
