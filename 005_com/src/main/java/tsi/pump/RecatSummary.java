package tsi.pump;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.ReclassificationSummary;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import tsi.entry;
import tsi.item;
import tsi.render.ItemToken;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

/**
 * Base class for reclassification summary data related to entries; provides means of
 * obtaining information encoded in entries of this type and tokens that replace the
 * raw inflator data.
 */
public abstract class RecatSummary implements ReclassificationSummary {

/************************************************************************************************/
/* Fields                                                                                       */
/************************************************************************************************/
	
	// context
	protected final Context_ ctx;
	protected final JournalRequest_ jreq;
	protected final entry msg;
	
/************************************************************************************************/
/* Constructors                                                                                 */
/************************************************************************************************/
	
	protected RecatSummary(Context_ ctx, JournalRequest_ jreq, entry msg)
	{
		this.ctx  = ctx;
		this.jreq = jreq;
		this.msg  = msg;
	}
	
/************************************************************************************************/
/* Methods                                                                                      */
/************************************************************************************************/
	
	/**
	 * Finds all entries that were subjected to reclassification.
	 */
	@Override
	public final EntryIterator getTargetEntries(CJournalRequest jreq)
	{
		List<? extends TractionId> targets = getTargetIds();
		// Target lookups go through the journal from the shared context, but they use the request
		// passed in, not the stored jreq.
		return ctx.getJournal().getEntries(targets.toArray(new TractionId[targets.size()]),jreq);
	}
	
	/**
	 * Loaded lazily on first lookup and then reused. Nothing synchronizes access, so one instance
	 * is not meant to be shared across threads.
	 */
	private Multimap<Inflator.Type,String> type2inflators = null;
	
	/**
	 * Finds the first inflator of the requested type whose third character matches the
	 * given prefix, loading the entry's inflators on first use.
	 */
	protected final String findInflator(Inflator.Type requestedType, char prefix)
	{
		if (type2inflators == null) {
			loadInflators();
		}
		Collection<String> encodings = type2inflators.get(requestedType);
		// ArrayListMultimap.get returns an empty collection for a missing key, so the loop below
		// is what produces null in that case.
		if (encodings == null) {
			return null;
		}
		for (String encoding : encodings) {
			// Character 2 is the subtype that follows the two-character prefix. Encodings of
			// length 2 or less can never match.
			if (encoding.length() > 2  &&  encoding.charAt(2) == prefix) {
				// When several inflators share a type and subtype, only the first one in item
				// order is used.
				return encoding;
			}
		}
		return null;
	}
	
	/**
	 * Loads reclassification inflator data from the current entry indexed by inflator sub-type
	 * into the {@code type2inflators} field.
	 */
	private final void loadInflators()
	{
		type2inflators = ArrayListMultimap.create();
		// develop a safe entry
		entry useMsg = getEntryWithInflators();
		Iterator<item> items = useMsg.itemIteratorForSdkEntry();
		while (items.hasNext()) {
			item current = items.next();
			// Null items and items with no inflator are skipped. Encodings of an undefined type
			// are never indexed, so they cannot be found later.
			if (current != null  &&  current.inflator != null) {
				Inflator.Type currentType = Inflator.getEncodingType(current.inflator);
				if (currentType == Inflator.Type.UNDEFINED) {
					continue;
				}
				type2inflators.put(currentType,current.inflator);
			}
		}
	}
	
	/**
	 * Retrieves an entry instance that includes both strings and a body, unless the existing
	 * cached instance includes both.
	 */
	private final entry getEntryWithInflators() {
		if (msg.includesBody() && msg.includesStrings())
			return msg;
		return msg.getEntryWithBodyAndStrings(jreq);
	}
	
	/**
	 * Initializes a tokenizing parser corresponding to the given inflator.
	 * @see RecatInflatorTokenizer
	 */
	protected final RecatInflatorTokenizer getTokenizer(String inflator) {
		return RecatInflatorTokenizer.createInstance(inflator);
	}
	
	/**
	 * Gathers the given number of label names from an inflator data stream.
	 */
	protected void parseLabels(int count, RecatInflatorTokenizer tokenizer, Collection<LabelName> labels)
	{
		for (int i = 0; i < count; i++) {
			parseLabel(tokenizer,labels);
		}
	}
	
	/**
	 * Parses a single label name token.  Loads the label into the provided collection if its
	 * project is readable; duplicates are avoided.
	 */
	protected void parseLabel(RecatInflatorTokenizer tokenizer, Collection<LabelName> list)
	{
		RapidSelector rs = ctx.getRapidSelector();
		String labelNameSpec = tokenizer.next();
		try {
			LabelName ret = rs.parseLabelName(labelNameSpec, msg.getTractionId().getProject());
			// A label is kept only if its project passes the read check and it is not already in
			// the collection. contains is linear, so adding n labels costs O(n²).
			if (ctx.getSecurityManager().checkReadQ(ret.getProject()) && !list.contains(ret))
				list.add(ret);
		} catch (UnrecognizedLabelException e) {
			Debug.logWarning(Debug.sdk, e, "Unexpected error parsing label name '" +labelNameSpec+ 
					"' appearing in reclassification summary for "+msg);
		}
	}
	
	/**
	 * Converts an encoded traction ID using the context's rapid selector.
	 */
	protected final TractionId parseTractionId(String id)
	{
		return ctx.getRapidSelector().parseTractionId(id);
	}
	
	/**
	 * Produces a token that will be used to supply a replacement for the raw inflator data in the
	 * headline.
	 */
	abstract public ItemToken getTokenToReplaceInflatorInTitle();
	
	/**
	 * Produces a token that will be used to supply a replacement for the raw inflator data in the
	 * body item.
	 */
	abstract public ItemToken getTokenToReplaceInflatorInBody();

}
