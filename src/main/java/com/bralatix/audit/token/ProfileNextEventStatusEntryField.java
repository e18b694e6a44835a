/*
 * Exposes an audit profile's next-event status as a single-valued entry field that can be shown,
 * compared between two entries and used as a search filter. Entry values come from AuditUtil
 * through getValue, which yields null for entries of the wrong type. Filter text is turned into an
 * enum constant and wrapped in the same inner value class. Stored values and filter values
 * therefore compare by plain enum equality.
 */
package com.bralatix.audit.token;

import com.bralatix.audit.AuditUtil;
import com.bralatix.audit.AuditUtil.ProfileNextEventStatus;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.token.EntryField;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * An entry field for the status of the next event of an audit profile.
 * <p>
 * Value = the next event status.
 */
public final class ProfileNextEventStatusEntryField
    extends EntryField
{

    public ProfileNextEventStatusEntryField(
        final Configuration configuration
    )
    {

        super( configuration );

    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public final ValueSet< ProfileNextEventStatus > getValues(final Entry entry)
    {
        // Wraps the single value, or the null that getValue returns for an entry of the wrong
        // type, so callers always get a value set.
        return createSingletonValueSet( getValue( entry ) );
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    protected ValueDifferences< ProfileNextEventStatus > getSupportedDifferences(
        final Entry entry1,
        final Entry entry2
        )
    {

        // Builds each side through getValues, so an entry of the wrong type takes part in the
        // comparison as a null value.
        return getDefaultSupportedDifferences( getValues( entry1 ), getValues( entry2 ) );
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public final SearchValue<ProfileNextEventStatus> getFilterSearchTermValue(
        final Context context,
        final String filterSearchTermValueText
    )
    {
        // Text that names no constant becomes a value holding null, because null is the default
        // passed to enumFromString.
        return new ProfileNextEventStatusValue(
            ObjectsUtil.enumFromString( ProfileNextEventStatus.class, filterSearchTermValueText, null )
        );
    }

    /**
     * Gets the value of this field for the specified entry.
     *
     * @param entry An entry to get this field of.
     *
     * @return The value.
     */
    private final SearchValue<ProfileNextEventStatus> getValue( final Entry entry )
    {
        // Entries whose type does not match the field get no value at all, rather than a value
        // holding a null status.
        if ( !matchesRequiredType( entry ) )
        {
            return null;
        }

        return new ProfileNextEventStatusValue( AuditUtil.getProfileNextEventStatus( entry ) );
    }

    private final class ProfileNextEventStatusValue
        extends SimpleStaticValue<ProfileNextEventStatus>
    {

        public ProfileNextEventStatusValue( final ProfileNextEventStatus auditStatus )
        {
            super( auditStatus );
        }

        @Override
        public final String getRawValue()
        {
            // The raw value is the enum constant's name in lower case.
            return getValue().name().toLowerCase();
        }

        @Override
        public final String getDisplayValue(
            final Context context,
            final GetProperty fieldProps
            )
        {

            // A null, empty or whitespace-only display text falls back to the field's default
            // empty display value.
            return StringUtils.defaultIfBlank( getValue().getDisplayText(), defaultEmptyDisplayValue() );
        }

        @Override
        protected final boolean match(
            final Value< ? > value,
            final TextSearchMatchType matchType,
            final boolean isCaseSensitive
            )
        {

            // Matching compares the enum values directly, so the match type and the
            // case-sensitivity flag have no effect.
            return Objects.equals( getValue(), value.getValue() );
        }

        @Override
        public final int getWorstCaseTestCost()
        {
            return 4;
        }
    }
}
