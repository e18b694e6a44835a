package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;

import java.io.PrintWriter;

/**
 * Token {@link EntryField} to provide access to the {@link User} attribution of {@link Entry}
 * objects.
 * 
 */
public final class AttributionEntryField extends EntryField {
	
	private static final String PROP_NAME_TYPE = "type";
	
	/**
	 * The type of attribution returned by the getAttribution() method.
	 */
	private volatile Entry.AttributionDisplayType type;
	
	/**
	 * @return Always {@code false} since there is only ever at most one result for an Entry object.
	 */
	@Override
	public final boolean supportsMultipleValues() {
		// An entry has a single attribution, though it may be null.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ValueSet<User> getValues(Entry entry) {
		
		// getAttribution handles the standard exclusions of attributions for standard tokens by calling matchesRequiredType
		return createDefaultValueSetForUser(getAttribution(entry));
	}
	
	@Override
	protected ValueDifferences<User> getSupportedDifferences(Entry current, Entry previous) {
		
		return getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}
	
	@Override
	public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValue) {
		
		// Text that does not resolve to a user is still searchable as a plain string.
		final User user = UserRoleEntryField.getFilterSearchTermUser(context, filterSearchTermValue);
		if (user == null) {
			return createSimpleStringSearchValue(filterSearchTermValue);
		} else {
			return new UserValue(user);
		}
	}
	
	/**
	 * @return Always false, as the "type" configuration property is optional.
	 */
	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setConfiguration(Configuration config) {
		
		super.setConfiguration(config);
		
		// A missing or unrecognized type property defaults to ORIGINAL.
		type = Entry.AttributionDisplayType.fromString(config.getProperty(PROP_NAME_TYPE), Entry.AttributionDisplayType.ORIGINAL);
	}
	
	@Override
	public final String getObjectTypeName() {
		return "user";
	}
	
	/**
	 * 
	 * @return the type of User attribution to provide to rendering.
	 */
	public final Entry.AttributionDisplayType getType() {
		return type;
	}
	
	/**
	 * Returns an attribution for the given entry with attempt to provide info in the type
	 * requested.
	 */
	public final User getAttribution(Entry entry) {
		
		// Entries outside the required type get no attribution at all.
		if (!matchesRequiredType(entry)) {
			return null;
		}
		
		switch (type) {
		case LAST_UPDATE:
			return entry.getUpdateAuthor();
			
		case PUBLISHED_VERSION:
			return entry.getPublishedVersionAuthor();
			
		case NONE:
			return null;
			
		// ORIGINAL and any other display type land here.
		default:
			
			// entries of type 1 are attributed to their update author
			if (entry.getEntryType() == 1) {
				return entry.getUpdateAuthor();
			} else {
				return entry.getAuthor();
			}
		}
	}
}
