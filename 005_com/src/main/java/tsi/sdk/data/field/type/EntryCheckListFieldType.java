/*
 * Builds the options of a check list field from journal entries. getCheckListEntries turns the
 * field's stored or default values into distinct valid TractionIds and fetches those entries
 * through a journal request narrowed by an optional configured search and a custom filter.
 * EntryDataProvider then renders each entry into a ViewData option through one shared SDL
 * evaluator. ValueFormat, chosen from the entry_value_format setting, decides which ID string
 * becomes each option's value, while the static getEntryIdSpecToIdFunction parses stored values
 * back by their shape. Subclasses change which entries are eligible by overriding
 * getEligibleEntrySearch and getEligibleEntryCustomFilter.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.EntryType;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.ArrayList;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * A check list field that presents the user with a list of entry options to select from.
 */
public class EntryCheckListFieldType extends CheckListFieldType {

	/**
	 * Field configuration key holding an infix search expression; when it is non-blank, only
	 * entries matching it can become options.
	 */
	private static final String FIELD_PROP_NAME_ELIGIBLE_ENTRY_SEARCH = "eligible_entry_search";
	
	/**
	 * Option value for TRACTION_ID_STRING: the entry's original TractionId with its item part
	 * removed, as text; toString gives the function a readable label instead of the anonymous
	 * class name.
	 */
	private static final Function<Entry, String> ENTRY_TO_TRACTION_ID_STRING = new Function<Entry, String>() {
		@Override
		public final String toString() {
			return "Entry TractionID name provider";
		}
		
		@Override
		public final String apply(Entry entry) {
			return entry.getTractionId().getOriginal().removeItem().toString();
		}
	};
	
	/**
	 * Option value for FQID: the original TractionId's FQID, made into a string with
	 * String.valueOf.
	 */
	private static final Function<Entry, String> ENTRY_TO_FQID_STRING = new Function<Entry, String>() {
		@Override
		public final String toString() {
			return "Entry FQID provider";
		}
		
		@Override
		public final String apply(Entry entry) {
			return String.valueOf(entry.getTractionId().getOriginal().getFqid());
		}
	};
	
	private static final Function<Entry, String> ENTRY_TO_DOCUMENT_ID_STRING = new Function<Entry, String>() {
		@Override
		public final String toString() {
			return "Entry Document ID provider";
		}
		
		@Override
		public final String apply(Entry entry) {
			return entry.getDocumentId();
		}
	};
	
	/**
	 * Reads TRACTION_ID_STRING values back by passing the whole string to the context's rapid
	 * selector.
	 */
	private static final BiFunction<Context, String, TractionId> TRACTION_ID_STRING_TO_TRACTION_ID = new BiFunction<Context, String, TractionId>() {
		@Override
		public final String toString() {
			return "TractionId parser";
		}

		@Override
		public TractionId apply(Context context, String idSpec) {
			return context.getRapidSelector().parseTractionId(idSpec);
		}
	};
	
	/**
	 * Reads FQID values back: the string is read as a long, with Long.MIN_VALUE passed as the
	 * default for text that cannot be read, and the number goes to the SDK factory.
	 */
	private static final BiFunction<Context, String, TractionId> FQID_ID_STRING_TO_TRACTION_ID = new BiFunction<Context, String, TractionId>() {
		@Override
		public final String toString() {
			return "FQID spec parser";
		}

		@Override
		public TractionId apply(Context context, String idSpec) {
			return context.getSdkFactory().createTractionId(
					context, NativeTypeConversion.stringToLong(idSpec, Long.MIN_VALUE)
				);
		}
	};
	
	private static final BiFunction<Context, String, TractionId> DOCUMENT_ID_STRING_TO_TRACTION_ID = new BiFunction<Context, String, TractionId>() {
		@Override
		public final String toString() {
			return "Document ID spec parser";
		}

		@Override
		public final TractionId apply(Context context, String idSpec) {
			return EntryType.getTractionId(context, idSpec);
		}
	};

	/**
	 * Pairs each way of writing an entry as an option value with the parser that turns such a
	 * value back into a TractionId.
	 */
	public static enum ValueFormat {
		TRACTION_ID_STRING(ENTRY_TO_TRACTION_ID_STRING, TRACTION_ID_STRING_TO_TRACTION_ID), 
		FQID(ENTRY_TO_FQID_STRING, FQID_ID_STRING_TO_TRACTION_ID), 
		DOCUMENT_ID(ENTRY_TO_DOCUMENT_ID_STRING, DOCUMENT_ID_STRING_TO_TRACTION_ID),
		;
		
		private final Function<Entry, String> entryToIdProvider;
		private final BiFunction<Context, String, TractionId> entryIdSpecToId;
		
		/**
		 * A null entry_value_format gives TRACTION_ID_STRING; 'tractionid' and 'documentid' are
		 * matched ignoring case; any other text, such as 'FQID', goes to
		 * ObjectsUtil.enumFromString with TRACTION_ID_STRING as its fallback argument.
		 */
		private static final ValueFormat getFormat(Field field) {
			final String requestedFormat = SimpleProperties.loadTrimmedOrNull(
					field.getConfiguration(), "entry_value_format");
			if (requestedFormat == null) {
				return TRACTION_ID_STRING; // default for "tractionid"
			} else {
				// These aliases are matched by hand because they differ from the constant names
				// TRACTION_ID_STRING and DOCUMENT_ID.
				if ("tractionid".equalsIgnoreCase(requestedFormat)) {
					return TRACTION_ID_STRING;
				} else
				if ("documentid".equalsIgnoreCase(requestedFormat)) {
					return DOCUMENT_ID;
				} else {
					return (ValueFormat) ObjectsUtil.enumFromString(
							ValueFormat.class, requestedFormat, TRACTION_ID_STRING);
				}
			}
		}
		
		private ValueFormat(final Function<Entry, String> entryToIdProvider,
				final BiFunction<Context, String, TractionId> entryIdSpecToId) {
			this.entryToIdProvider = entryToIdProvider;
			this.entryIdSpecToId = entryIdSpecToId;
		}
		
		/**
		 * Binds the context so that callers get a one-argument parser for this format's values.
		 */
		public final Function<String, TractionId> getEntryIdSpecToIdFunction(Context context) {
			return idSpec -> {
				return entryIdSpecToId.apply(context, idSpec);
			};
		}
	}

	/**
	 * Builds one option: 'value' comes from the chosen format, 'type' is the entry's custom type,
	 * and 'checkbox' is 'f' for separators and 't' for all other entries.
	 */
	public static final ViewData createOptionViewDataForEntry(
			Entry entry, ValueFormat format, SdlEvaluator entryOptionHtmlSdlEval) {
		ViewData entryOptionData = new ViewData();
		entryOptionData.putProperty("value", format.entryToIdProvider.apply(entry));
		entryOptionData.putProperty("type", entry.getCustomEntryType());
		entryOptionData.putProperty("checkbox", entry.isSeparator()? "f" : "t");
		// The evaluator is shared by every option, so the current entry must be set before eval;
		// otherwise the HTML would be rendered for the previous entry.
		entryOptionHtmlSdlEval.getScope().setCurrentEntry(entry);
		entryOptionData.setOutput(entryOptionHtmlSdlEval.eval());
		return entryOptionData;
	}

	/**
	 * Parses a stored value by its shape, without knowing the format. Blank text gives null, and
	 * text with a colon goes to EntryType.getTractionId. A number such as '12345' becomes a
	 * TractionId from that FQID. Other text, for which stringToLong returns the Long.MIN_VALUE
	 * default, goes to the rapid selector.
	 */
	public static final Function<String, TractionId> getEntryIdSpecToIdFunction(final Context context) {
		return idSpec -> {
			if (StringUtils.isBlank(idSpec)) {
				return null;
			} else {
				if (idSpec.indexOf(':') != -1) {
					return EntryType.getTractionId(context, idSpec);
				} else {
					final long fqid = NativeTypeConversion.stringToLong(idSpec, Long.MIN_VALUE);
					if (fqid == Long.MIN_VALUE) {
						return context.getRapidSelector().parseTractionId(idSpec);
					} else {
						return context.getSdkFactory().createTractionId(context, fqid);
					}
				}
			}
		};
	}

	/**
	 * Reads the value format and the entry_html_sdl template, which defaults to empty, once at
	 * construction and reuses both on every getFieldData call.
	 */
	protected final class EntryDataProvider extends AbstractDataProvider {
		
		private final ValueFormat format;
		private final String entryItemHtmlTemplate;
		
		public EntryDataProvider(
				final Context context, final FormDefinition definition, final Field field) {
			super(context, definition, field);
			this.format = ValueFormat.getFormat(field);
			this.entryItemHtmlTemplate = SimpleProperties.loadString(field.getConfiguration(), "entry_html_sdl", "");
		}

		@Override
		public final ArrayList<ViewContent> getFieldData(final GetProperty formValues) {
			final ArrayList<ViewContent> ret = new ArrayList<ViewContent>();
			final EntryIterator entries = getCheckListEntries(context, definition, field, formValues);
			// The evaluator is created and checked only when at least one entry exists, so a field
			// with no entries returns an empty list even if its template is unusable.
			if (entries.hasNext()) {
				final SdlEvaluator entryOptionHtmlSdlEval = 
					context.getSdlFactory().createSdlEvaluator(context, entryItemHtmlTemplate);
				// An unresolvable template aborts the whole list with a ConfigurationException
				// instead of rendering options without HTML.
				if (!entryOptionHtmlSdlEval.isValid()) {
					throw new ConfigurationException(
							"Unable to render entry check list HTML because the SDL template '" 
									+ entryItemHtmlTemplate + "' could not be resolved.");
				}
				while (entries.hasNext()) {
					ret.add(createOptionViewDataForEntry(entries.next(), format, entryOptionHtmlSdlEval));
				}
			}
			return ret;
		}
		
	}
	
	@Override
	protected final DataProvider getCheckListDataProvider(Context context, FormDefinition definition, Field field) {
		return new EntryDataProvider(context, definition, field);
	}

	/**
	 * Stored values are read under the field's name, and withDefaults falls back to the form's
	 * 'default' property namespace.
	 */
	protected EntryIterator getCheckListEntries(
			final Context context, final FormDefinition definition, final Field field, final GetProperty formValues) {
		final GetProperty sourceValues = formValues.withDefaults(definition.getFormProperties().getNamespace("default"));
		// Null results and invalid IDs are dropped and duplicates removed, so the values '12345',
		// ' ' and '12345' yield one ID.
		final TractionId[] ids = SimpleProperties.loadSet(sourceValues, field.getName())
		        .stream()
		        .map(EntryCheckListFieldType.getEntryIdSpecToIdFunction(context))
		        .filter(Objects::nonNull)
		        .filter(TractionId::isValid)
		        .distinct()
		        .toArray(TractionId[]::new);
		// Only the optional search, the custom filter and volume 't' are set on this clean
		// request.
		final JournalRequest jrequest = context.createCleanJournalRequest();
		final SearchExpression search = getEligibleEntrySearch(context, definition, field);
		if (search != null) {
			jrequest.setSearch(search);
			jrequest.setSearchActive(true);
		}
		final Predicate<? super Entry> customFilter = getEligibleEntryCustomFilter(context, definition, field);
		if (customFilter != null) {
			jrequest.setCustomFilter(customFilter);
		}
		jrequest.setVolume('t');
		return context.getJournal().getEntries(ids, jrequest);
	}
	
	/**
	 * Creates an optional custom filter for postloading logic that allows you to process every
	 * incoming entry based on any criteria that is too complex to encapsulate in an 
	 * {@link #getEligibleEntrySearch(Context, FormDefinition, Field) initial search pre-filter}. 
	 * Generally the following two phases of search result processing are:<ol>
	 * <li>If a {@link #getEligibleEntrySearch(Context, FormDefinition, Field) search} is returned,
	 * one of the first things that will be done is that all of the IDs 
	 * supplied will be looked up and only those passing the search will continue to the next phase
	 * <li>If a custom filter predicate is returned, the remaining entries will be passed to the 
	 * {@link Predicate#test(Object)} method and the return value determines if that entry should
	 * be included in the final list
	 * </ol>
	 * 
	 * @return a predicate instance that will be asked to check any provided entry to 
	 * see if it fits a set up filter criteria; by default this accepts separators and
	 * entries whose class is a normal action target
	 */
	protected Predicate<? super Entry> getEligibleEntryCustomFilter(
			final Context context, final FormDefinition definition, final Field field) {
		return entry -> {
			// Separators pass even though they are not action targets;
			// createOptionViewDataForEntry gives them checkbox 'f'.
			if (!entry.isSeparator() && !entry.getEntryClass().isNormalActionTarget()) {
				return false;
			} else {
				return true;
			}
		};
	}
	
	/**
	 * Returns null when eligible_entry_search is blank or fails to parse. A parse failure is
	 * logged as a warning, and the options are then limited only by the custom filter.
	 */
	protected SearchExpression getEligibleEntrySearch(final Context context, final FormDefinition definition, final Field field) {
		final String searchExprStr = field.getConfiguration().getProperty(FIELD_PROP_NAME_ELIGIBLE_ENTRY_SEARCH);
		if (StringUtils.isBlank(searchExprStr)) {
			return null;
		} else {
			try {
				return context.getSdkFactory().createInfixExpression(searchExprStr, 2, (Project)null, context);
			} catch (InvalidSearchException e) {
				Debug.logWarning(Debug.forms, e, "Can't apply search '" + searchExprStr + "' to " + field);
				return null;
			}
		}
	}
}
