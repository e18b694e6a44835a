/*
 * Exposes one chosen attribute of every attachment on an entry as a multi-valued token field, such
 * as file names, sizes, dates or users. validateConfiguration checks the values_type property, and
 * setConfiguration turns it into an enum. getValues, getSupportedDifferences and
 * getFilterSearchTermValue then switch on that enum. For values, each case pairs an extractor
 * applied to each attachment with a constructor that wraps each result as a typed Value, and both
 * feed a lazily built, cached list of non-null raw values. Search text is parsed into the same
 * value type so filters compare like with like.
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
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Token {@link EntryField} which provides access to one or more property
 * values for every {@link Attachment} associated with an {@link Entry}.
 * 
 */
public final class AttachmentPropertyValuesEntryField extends EntryField {
	
	/**
	 * Configuration property whose text must match a ValuesType constant name.
	 * ObjectsUtil.enumFromString does the match in both validation and setup.
	 */
	private static final String PROP_NAME_VALUES_TYPE = "values_type";
	
	private static enum ValuesType {
		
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
		
		SIZE
		
	}
	
	/**
	 * Set by setConfiguration and read by every switch below. It is null when the configured text
	 * matches no constant, which validateConfiguration reports beforehand.
	 */
	private volatile ValuesType valuesType;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		
		final String valueTypeStr = config.getProperty(PROP_NAME_VALUES_TYPE);
		// A missing or whitespace-only value is reported under its fully qualified name. Following
		// the validation convention here, true is returned to mean the configuration has a
		// problem.
		if (StringUtils.isBlank(valueTypeStr)) {
			
			printRequiredPropertyMissingOrEmpty(errorStream, config.fullyQualify(PROP_NAME_VALUES_TYPE));
			return true;
		}
		
		// ensure values_type refers to a recognized type
		if (ObjectsUtil.enumFromString(ValuesType.class, valueTypeStr, null) == null) {
			
			// The error stream may be null, so the message is only printed when one is supplied;
			// the result is true either way.
			if (errorStream != null) {
				errorStream.println("The values_type did not refer to a known value type.");
			}
			return true;
		}
		
		// looks OK
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setConfiguration(Configuration config) {
		
		super.setConfiguration(config);
		
		// determine what type of values we will provide at runtime
		valuesType = ObjectsUtil.enumFromString(ValuesType.class, config.getProperty(PROP_NAME_VALUES_TYPE), null);
	}
	
	/**
	 * @return Always {@code true}.
	 */
	@Override
	public final boolean supportsMultipleValues() {
		return true;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public final ValueSet<? extends Object> getValues(Entry entry) {
		
		// Every case reads its attribute through the same getValues helper. String-like attributes
		// go through createSimpleStringValue, while the rest get IntegerValue, BooleanValue,
		// UTCDisplayDateValue, UserValue or LongValue wrappers matching the extractor's return
		// type.
		switch (valuesType) {
		case FILENAME:
			
			return getValues(entry, File::getFilename, this::createSimpleStringValue);
		
		case EXTENSION:
			return getValues(entry, FileInfo::getExtension, this::createSimpleStringValue);
		
		case CONTENT_TYPE:
			
			return getValues(entry, File::getContentType, this::createSimpleStringValue);
			
		case DESCRIPTION:
			
			return getValues(entry, File::getDescription, this::createSimpleStringValue);
			
		case VERSION:
			return getValues(entry, File::getVersion, IntegerValue::new);
			
		case LOCKED:
			
			return getValues(entry, File::isLocked, BooleanValue::new);
			
		case CHECKED_OUT:
			
			return getValues(entry, File::isCheckedOut, BooleanValue::new);
			
		case DATE_CREATED:
			
			// Dates are first converted to UTCDisplayDate. An attachment with no creation date
			// yields null, which is then dropped from the value set rather than wrapped.
			return getValues(entry, getAttachment2UTCDisplayDate(File::getDateCreated), UTCDisplayDateValue::new);
			
		case DATE_LAST_MODIFIED:
			
			return getValues(entry, getAttachment2UTCDisplayDate(File::getDateLastModified), UTCDisplayDateValue::new);
			
		case USER_CREATOR:
			
			return getValues(entry, File::getCreatedBy, UserValue::new);
			
		case USER_LAST_MODIFIER:
			
			return getValues(entry, File::getLastModifiedBy, UserValue::new);
			
		case USER_LOCK_OWNER:
			
			return getValues(entry, File::getLockOwner, UserValue::new);

		case USER_CHECKOUT_OWNER:
			
			return getValues(entry, File::getCheckOutOwner, UserValue::new);
			
		case SIZE:
			
			return getValues(entry, File::getByteSize, LongValue::new);
			
		default:
			
			// Returns an empty value set for any constant not handled above.
			return emptyValues();
		}
	}
	
	@Override
	protected ValueDifferences<?> getSupportedDifferences(Entry current, Entry previous) {
		
		// Builds the value sets for the current and previous entry with the identical extractor
		// and wrapper, so the default difference logic compares like-typed values. For example,
		// attachments a.txt and b.txt now against only a.txt before gives two filenames compared
		// with one.
		switch (valuesType) {
		case FILENAME:
			
			return getDefaultSupportedDifferences(
					getValues(current, File::getFilename, this::createSimpleStringValue),
					getValues(previous, File::getFilename, this::createSimpleStringValue));
		
		case EXTENSION:
			
			return getDefaultSupportedDifferences(
					getValues(current, FileInfo::getExtension, this::createSimpleStringValue), 
					getValues(previous, FileInfo::getExtension, this::createSimpleStringValue));
			
		case CONTENT_TYPE:
			
			return getDefaultSupportedDifferences(
					getValues(current, File::getContentType, this::createSimpleStringValue),
					getValues(previous, File::getContentType, this::createSimpleStringValue));
			
		case DESCRIPTION:
			
			return getDefaultSupportedDifferences(
					getValues(current, File::getDescription, this::createSimpleStringValue),
					getValues(previous, File::getDescription, this::createSimpleStringValue));
			
		case VERSION:
			
			return getDefaultSupportedDifferences(
					getValues(current, File::getVersion, IntegerValue::new),
					getValues(previous, File::getVersion, IntegerValue::new));
			
		case LOCKED:
			
			return getDefaultSupportedDifferences(
					getValues(current, File::isLocked, BooleanValue::new),
					getValues(previous, File::isLocked, BooleanValue::new));
			
		case CHECKED_OUT:

			return getDefaultSupportedDifferences(
					getValues(current, File::isCheckedOut, BooleanValue::new),
					getValues(previous, File::isCheckedOut, BooleanValue::new));
			
		case DATE_CREATED:
			
			return getDefaultSupportedDifferences(
					getValues(current, getAttachment2UTCDisplayDate(File::getDateCreated), UTCDisplayDateValue::new),
					getValues(previous, getAttachment2UTCDisplayDate(File::getDateCreated), UTCDisplayDateValue::new));
			
		case DATE_LAST_MODIFIED:
			
			return getDefaultSupportedDifferences(
					getValues(current, getAttachment2UTCDisplayDate(File::getDateLastModified), UTCDisplayDateValue::new),
					getValues(previous, getAttachment2UTCDisplayDate(File::getDateLastModified), UTCDisplayDateValue::new));
			
		case USER_CREATOR:
			
			return getDefaultSupportedDifferences(
					getValues(current, File::getCreatedBy, UserValue::new),
					getValues(previous, File::getCreatedBy, UserValue::new));
			
		case USER_LAST_MODIFIER:
			
			return getDefaultSupportedDifferences(
					getValues(current, File::getLastModifiedBy, UserValue::new),
					getValues(previous, File::getLastModifiedBy, UserValue::new));
			
		case USER_LOCK_OWNER:
			
			return getDefaultSupportedDifferences(
					getValues(current, File::getLockOwner, UserValue::new),
					getValues(previous, File::getLockOwner, UserValue::new));
			
		case USER_CHECKOUT_OWNER:

			return getDefaultSupportedDifferences(
					getValues(current, File::getCheckOutOwner, UserValue::new),
					getValues(previous, File::getCheckOutOwner, UserValue::new));
			
		case SIZE:
			
			return getDefaultSupportedDifferences(
					getValues(current, File::getByteSize, LongValue::new),
					getValues(previous, File::getByteSize, LongValue::new));
			
		default:
			
			// Falls back to four empty sets, so no difference of any kind is reported.
			return new SimpleValueDifferences<>(emptyValues(), emptyValues(), emptyValues(), emptyValues());
		}
	}
	
	private final <T> ValueSet<T> getValues(
			Entry entry, 
			Function<Attachment, T> fromAttachment, 
			java.util.function.Function<T, Value<T>> toValue) {
		
		// The raw values are computed once per returned set and wrapped by SimplestObjectValueSet
		// using toValue. The extractor must be a Guava Function because it is passed to
		// Iterables.transform.
		return new SimplestObjectValueSet<>(getMemoizedRawValues(entry, fromAttachment), toValue);
	}
	
	/**
	 * Perform the transformation only once since there is a lot of computation going on
	 * behind the scenes that wrapping in an Guava Iterables.transform() would cause to be 
	 * repeated, especially for callers that are traversing the values multiple times.
	 * 
	 * @return a memoized list of non-null values
	 */
	private final <T> Iterable<T> getMemoizedRawValues(Entry entry, Function<Attachment, T> fromAttachment) {
		
		return new Iterable<T>() {

			// Cache filled by the first call to iterator() and reused by later calls. The entry's
			// attachments are therefore read at first iteration, not when this Iterable is
			// created.
			private List<T> asList;
			
			@Override
			public final Iterator<T> iterator() {
				if (asList == null) {
					// Nulls must be filtered before ImmutableList.copyOf, which rejects null
					// elements. An entry with three attachments, one of them without a
					// description, yields two description values; an entry with no attachments
					// yields an empty list.
					asList = ImmutableList.copyOf(Iterables.filter(Iterables.transform(entry::getAttachments, fromAttachment), Objects::nonNull));
				}
				return asList.iterator();
			}
		};
	}
	
	/**
	 * Creates a {@code Function} which can transform an {@code Attachment} object into an {@code UTCDisplayDate} object 
	 * using a SimplestUTCDisplayDate.createDefaultInstance(Date) initializer.
	 * 
	 * @param attachment2date a transformer function which when applied to an {@code Attachment} object may return 
	 * 		  a {@code Date} object.
	 */
	private final Function<Attachment, UTCDisplayDate> getAttachment2UTCDisplayDate(java.util.function.Function<Attachment, Date> attachment2date) {
		
		// Wraps a plain Date extractor so it can feed getValues. A null date stays null, so the
		// caller's non-null filter removes it instead of a display date being built from nothing.
		return attachment -> {
			final Date date = attachment2date.apply(attachment);
			
			if (date == null) {
				return null;
					
			} else {
				return SimplestUTCDisplayDate.createDefaultInstance(date);
			}
		};
	}
	
	@Override
	public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
		
		// Search text is parsed into the same value type the chosen attribute produces. When
		// parsing fails, the case breaks out and the superclass decides the search value.
		switch (valuesType) {
		case FILENAME:
		case EXTENSION:
		case CONTENT_TYPE:
		case DESCRIPTION:
			
			return createSimpleStringSearchValue(filterSearchTermValueText);
			
		case VERSION:
			
			// Integer.MIN_VALUE marks a failed parse. Text like "3" gives IntegerValue 3, while
			// "abc" and the literal minimum int both fall through to the superclass.
			final int intValue = NativeTypeConversion.stringToInt(filterSearchTermValueText, Integer.MIN_VALUE);
			if (intValue != Integer.MIN_VALUE) {
				return new IntegerValue(intValue);
			}
			break;
			
		case LOCKED:
		case CHECKED_OUT:
			
			// Blank text is left to the superclass; any other text is converted with false as the
			// fallback result.
			if (StringUtils.isNotBlank(filterSearchTermValueText)) {
				return new BooleanValue(NativeTypeConversion.stringToBoolean(filterSearchTermValueText, false));
			}
			break;
			
		case DATE_CREATED:
		case DATE_LAST_MODIFIED:
			
			final long rawDateValue = NativeTypeConversion.stringToLong(filterSearchTermValueText, Long.MIN_VALUE);
			// Only positive millisecond values count as dates here. "0", negative numbers and
			// unparsable text all fall through to the superclass.
			if (rawDateValue > 0) {
				return new UTCDisplayDateValue(SimplestUTCDisplayDate.createDefaultInstance(rawDateValue));
			}
			break;
			
		case USER_CREATOR:
		case USER_LAST_MODIFIER:
		case USER_LOCK_OWNER:
		case USER_CHECKOUT_OWNER:
			
			// User lookup is shared with UserRoleEntryField; text that resolves to no user falls
			// through.
			final User user = UserRoleEntryField.getFilterSearchTermUser(context, filterSearchTermValueText);
			if (user != null) {
				return new UserValue(user);
			}
			break;
			
		case SIZE:
			
			final long longValue = NativeTypeConversion.stringToLong(filterSearchTermValueText, Long.MIN_VALUE);
			// Long.MIN_VALUE is the failure marker, so "2048" yields LongValue 2048 while
			// non-numeric text falls through.
			if (longValue != Long.MIN_VALUE) {
				return new LongValue(longValue);
			}
			break;
		}
		
		// Common fallback for every case above whose text did not parse.
		return super.getFilterSearchTermValue(context, filterSearchTermValueText);
	}
	
}
