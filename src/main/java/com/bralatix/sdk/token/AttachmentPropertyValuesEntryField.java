/*
 * Exposes one chosen property of every attachment on an entry as a multi-valued field, with the
 * property picked by the "values_type" configuration. getValues and getSupportedDifferences both
 * switch on that choice. Each case pairs an attachment getter with a Value constructor and hands
 * them to the private getValues helper. That helper maps each attachment, drops nulls and wraps
 * the result in a SimplestObjectValueSet. The raw list is built on the first iteration and reused
 * afterwards, so one value set reads the attachments only once. getFilterSearchTermValue parses a
 * search term into the value type that matches the chosen property, and defers to the superclass
 * when parsing fails.
 */
package com.bralatix.sdk.token;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public final class AttachmentPropertyValuesEntryField extends EntryField
{
    /**
     * The configured values_type becomes one of these constants. Adding a constant needs a case in
     * getValues and getSupportedDifferences, because their switch expressions have no default and
     * must cover every constant to compile. getFilterSearchTermValue sends unhandled constants to
     * the superclass.
     */
    private enum ValuesType
    {
        FILENAME,       
        EXTENSION,      
        CONTENT_TYPE,   
        DESCRIPTION,    
        VERSION,        
        LOCKED,         
        CHECKED_OUT,    
        DATE_CREATED,   
        DATE_LAST_MODIFIED, 
        USER_CREATOR,   
        USER_LAST_MODIFIER, 
        USER_LOCK_OWNER,    
        USER_CHECKOUT_OWNER, 
        SIZE;           
    }

    private static final String PROP_NAME_VALUES_TYPE = "values_type";

    private final ValuesType valuesType;

    public AttachmentPropertyValuesEntryField(Configuration configuration)
    {
        super(configuration);

        // Fixed for the life of the field; every other method switches on it.
        this.valuesType = getRequiredEnumPropertyValue(configuration, PROP_NAME_VALUES_TYPE, ValuesType.class);
    }

    @Override
    public final boolean supportsMultipleValues()
    {
        // Each attachment that has the chosen property contributes one value, so an entry with
        // several attachments yields several values.
        return true;
    }

    @Override
    public final ValueSet<?> getValues(Entry entry)
    {
        // For example, under FILENAME an entry with attachments a.pdf and b.txt yields two string
        // values. Under DATE_CREATED, an attachment with no creation date contributes nothing.
        return switch(valuesType)
        {
            case FILENAME -> getValues(entry, File::getFilename, this::createSimpleStringValue);
            case EXTENSION -> getValues(entry, FileInfo::getExtension, this::createSimpleStringValue);
            case CONTENT_TYPE -> getValues(entry, File::getContentType, this::createSimpleStringValue);
            case DESCRIPTION -> getValues(entry, File::getDescription, this::createSimpleStringValue);
            case VERSION -> getValues(entry, File::getVersion, IntegerValue::new);
            case LOCKED -> getValues(entry, File::isLocked, BooleanValue::new);
            case CHECKED_OUT -> getValues(entry, File::isCheckedOut, BooleanValue::new);
            // Dates go through getAttachment2UTCDisplayDate, so a null Date becomes null and is
            // filtered out before UTCDisplayDateValue is built.
            case DATE_CREATED -> getValues(entry, getAttachment2UTCDisplayDate(File::getDateCreated), UTCDisplayDateValue::new);
            case DATE_LAST_MODIFIED -> getValues(entry, getAttachment2UTCDisplayDate(File::getDateLastModified), UTCDisplayDateValue::new);
            case USER_CREATOR -> getValues(entry, File::getCreatedBy, UserValue::new);
            case USER_LAST_MODIFIER -> getValues(entry, File::getLastModifiedBy, UserValue::new);
            case USER_LOCK_OWNER -> getValues(entry, File::getLockOwner, UserValue::new);
            case USER_CHECKOUT_OWNER -> getValues(entry, File::getCheckOutOwner, UserValue::new);
            case SIZE -> getValues(entry, File::getByteSize, LongValue::new);
        };
    }

    @Override
    protected ValueDifferences<?> getSupportedDifferences(Entry entry, Entry compareToEntry)
    {
        // Both sides are built with the same extractor and value constructor as getValues, so
        // getDefaultSupportedDifferences compares like with like. A new case must use the
        // identical pair for entry and compareToEntry.
        return switch(valuesType)
        {
            case FILENAME -> getDefaultSupportedDifferences(
                getValues(entry, File::getFilename, this::createSimpleStringValue),
                getValues(compareToEntry, File::getFilename, this::createSimpleStringValue));
            case EXTENSION -> getDefaultSupportedDifferences(
                getValues(entry, FileInfo::getExtension, this::createSimpleStringValue),
                getValues(compareToEntry, FileInfo::getExtension, this::createSimpleStringValue));
            case CONTENT_TYPE -> getDefaultSupportedDifferences(
                getValues(entry, File::getContentType, this::createSimpleStringValue),
                getValues(compareToEntry, File::getContentType, this::createSimpleStringValue));
            case DESCRIPTION -> getDefaultSupportedDifferences(
                getValues(entry, File::getDescription, this::createSimpleStringValue),
                getValues(compareToEntry, File::getDescription, this::createSimpleStringValue));
            case VERSION -> getDefaultSupportedDifferences(
                getValues(entry, File::getVersion, IntegerValue::new),
                getValues(compareToEntry, File::getVersion, IntegerValue::new));
            case LOCKED -> getDefaultSupportedDifferences(
                getValues(entry, File::isLocked, BooleanValue::new),
                getValues(compareToEntry, File::isLocked, BooleanValue::new));
            case CHECKED_OUT -> getDefaultSupportedDifferences(
                getValues(entry, File::isCheckedOut, BooleanValue::new),
                getValues(compareToEntry, File::isCheckedOut, BooleanValue::new));
            case DATE_CREATED -> getDefaultSupportedDifferences(
                getValues(entry, getAttachment2UTCDisplayDate(File::getDateCreated), UTCDisplayDateValue::new),
                getValues(compareToEntry, getAttachment2UTCDisplayDate(File::getDateCreated), UTCDisplayDateValue::new));
            case DATE_LAST_MODIFIED -> getDefaultSupportedDifferences(
                getValues(entry, getAttachment2UTCDisplayDate(File::getDateLastModified), UTCDisplayDateValue::new),
                getValues(compareToEntry, getAttachment2UTCDisplayDate(File::getDateLastModified), UTCDisplayDateValue::new));
            case USER_CREATOR -> getDefaultSupportedDifferences(
                getValues(entry, File::getCreatedBy, UserValue::new),
                getValues(compareToEntry, File::getCreatedBy, UserValue::new));
            case USER_LAST_MODIFIER -> getDefaultSupportedDifferences(
                getValues(entry, File::getLastModifiedBy, UserValue::new),
                getValues(compareToEntry, File::getLastModifiedBy, UserValue::new));
            case USER_LOCK_OWNER -> getDefaultSupportedDifferences(
                getValues(entry, File::getLockOwner, UserValue::new),
                getValues(compareToEntry, File::getLockOwner, UserValue::new));
            case USER_CHECKOUT_OWNER -> getDefaultSupportedDifferences(
                getValues(entry, File::getCheckOutOwner, UserValue::new),
                getValues(compareToEntry, File::getCheckOutOwner, UserValue::new));
            case SIZE -> getDefaultSupportedDifferences(
                getValues(entry, File::getByteSize, LongValue::new),
                getValues(compareToEntry, File::getByteSize, LongValue::new));
        };
    }

    /**
     * The extractor is a Guava Function because Iterables.transform takes one. The value
     * constructor is a java.util.function.Function passed on to SimplestObjectValueSet.
     */
    private final <T> ValueSet<T> getValues(Entry entry, Function<Attachment, T> fromAttachment, java.util.function.Function<T, Value<T>> toValue)
    {
        return new SimplestObjectValueSet<>(getMemoizedRawValues(entry, fromAttachment), toValue);
    }

    /**
     * Passing entry::getAttachments as the Iterable means the attachments are fetched only when
     * iteration starts, not when the value set is created.
     */
    private final <T> Iterable<T> getMemoizedRawValues(Entry entry, Function<Attachment, T> fromAttachment)
    {
        // transform and filter are lazy views. The nonNull filter removes attachments that lack
        // the property, so three attachments where one has no description give two values.
        Iterable<T> rawValues =
            Iterables.filter(Iterables.transform(entry::getAttachments, fromAttachment), Objects::nonNull);
        return new Iterable<T>()
        {
            // A cached snapshot: the first iterator() call fills it and later calls reuse it.
            // Changes to the entry's attachments after the first iteration are not seen.
            private List<T> asList;

            @Override
            public final Iterator<T> iterator()
            {
                if (asList == null)
                {
                    // ImmutableList.copyOf rejects null elements, which the nonNull filter above
                    // keeps out.
                    asList = ImmutableList.copyOf(rawValues);
                }
                return asList.iterator();
            }
        };
    }

    /**
     * Adapts a Date getter to the Guava Function form that getValues expects. It returns null for
     * a missing date so that the nonNull filter drops it.
     */
    private final Function<Attachment, UTCDisplayDate> getAttachment2UTCDisplayDate(
        java.util.function.Function<Attachment, Date> attachment2date)
    {
        return attachment -> {
            Date date = attachment2date.apply(attachment);
            if (date == null)
            {
                return null;
            }
            return SimplestUTCDisplayDate.createDefaultInstance(date);
        };
    }

    /**
     * Each branch returns only when the term parses. Otherwise break leads to the superclass
     * result at the end.
     */
    @Override
    public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValue)
    {
        switch(valuesType)
        {
            case FILENAME:
            case EXTENSION:
            case CONTENT_TYPE:
            case DESCRIPTION:
                return createSimpleStringSearchValue(filterSearchTermValue);
            case VERSION:
                {
                    // Integer.MIN_VALUE is the marker for an unparsable term. So "12" gives
                    // IntegerValue(12), while "abc" and the literal "-2147483648" both fall back
                    // to the superclass.
                    int value = NativeTypeConversion.stringToInt(filterSearchTermValue, Integer.MIN_VALUE);
                    if (value != Integer.MIN_VALUE)
                    {
                        return new IntegerValue(value);
                    }
                }
                break;
            case LOCKED:
            case CHECKED_OUT:
                // Blank terms go to the superclass. Any non-blank text becomes a BooleanValue,
                // with false as the conversion default.
                if (StringUtils.isNotBlank(filterSearchTermValue))
                {
                    return new BooleanValue(NativeTypeConversion.stringToBoolean(filterSearchTermValue, false));
                }
                break;
            case DATE_CREATED:
            case DATE_LAST_MODIFIED:
                {
                    // Only a positive number is accepted. "0", negative numbers and unparsable
                    // text all fall back to the superclass.
                    long rawDate = NativeTypeConversion.stringToLong(filterSearchTermValue, Long.MIN_VALUE);
                    if (rawDate > 0L)
                    {
                        return new UTCDisplayDateValue(SimplestUTCDisplayDate.createDefaultInstance(rawDate));
                    }
                }
                break;
            case USER_CREATOR:
            case USER_LAST_MODIFIER:
            case USER_LOCK_OWNER:
            case USER_CHECKOUT_OWNER:
                {
                    // The user lookup is shared with UserRoleEntryField. A null result means no
                    // user matched, and the term goes to the superclass.
                    User user = UserRoleEntryField.getFilterSearchTermUser(context, filterSearchTermValue);
                    if (user != null)
                    {
                        return new UserValue(user);
                    }
                }
                break;
            case SIZE:
                {
                    // As with VERSION, Long.MIN_VALUE marks a failed parse, so that exact value
                    // cannot be searched as a size.
                    long value = NativeTypeConversion.stringToLong(filterSearchTermValue, Long.MIN_VALUE);
                    if (value != Long.MIN_VALUE)
                    {
                        return new LongValue(value);
                    }
                }
                break;
            default:
                break;
        }
        // Reached for any term that did not parse in its branch.
        return super.getFilterSearchTermValue(context, filterSearchTermValue);
    }

}
