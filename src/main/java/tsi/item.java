package tsi;

import com.bralatix.sdk.view.Heading;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.ConfiguredToken;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.sdk.search.NativeFulltextQuery;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.TsiDbAdminFactory;
import tsi.pump.Inflator;
import tsi.pump.RecatSummary;
import tsi.render.ItemToken;
import tsi.render.TsiDbItemRenderer;
import tsi.render.tokenConfigured;
import tsi.render.tokenImg;
import tsi.render.tokenMarker;
import tsi.render.tokenTag;
import tsi.render.tokenText;
import tsi.render.tokenTractionView;
import tsi.render.tokenURL;
import tsi.render.tokenURLA;
import tsi.render.tokenURLB;
import tsi.sdk.Entry_;
import tsi.sdk.JournalRequest_;

public class item {

	// approximate fixed size of the instance fields
	private static final int INSTANCE_FIELD_OVERHEAD_BYTES = 42;

	public short itemId = 0;
	public String inflator = null;

	// list of label name ids
	private final CatList catlist = new CatList();

	public Vector<String> uiRS;

	final public Vector<ItemToken> tokens = new Vector<ItemToken>();

	public String inputText;

	////////////////////////////////////////////////
	//
	// Normal
	//

	@Override
	public final String toString() {
		// A new item has itemId 0, so it prints "ID = 0". Only a negative id is shown as having no
		// ID.
		StringBuilder ret = new StringBuilder();
		ret.append("TSIDB item ");
		if(itemId<0) {
			ret.append(" (no ID yet)");
		} else {
			ret.append("ID = ");
			ret.append(itemId);
		}
		return ret.toString();
	}

	// set the "text" contents of the item, but "raw"
	public void setTextRaw(String s){
		inputText = s;
	}

	public void setText(String s) {
		inputText = Transformer.inputJournalPost().transform(s);
	}

	public String getText(Entry_ entry) {
		entry msg = entry.getMsg();
		TsiDbItemRenderer rend = msg.getOrSetRenderer(entry.jreq());
		rend.setJournalRequestIfUnset(entry.jreq());
		rend.setItemId(itemId);
		rend.setEntry(entry);
		return getText(msg);
	}

	public String getText(entry msg, JournalRequest_ jreq) {
		TsiDbItemRenderer rend = msg.getOrSetRenderer(jreq);
		rend.setJournalRequestIfUnset(jreq);
		rend.setItemId(itemId);
		return getText(msg, rend);
	}

	/**
	 * Uses {@code msg.getOrSetRenderer()}.
	 */
	public String getText(entry msg) {
		return getText(msg, msg.getOrSetRenderer());
	}

	public String getText(entry msg, TsiDbItemRenderer rend) {
		rend.setItemId(itemId);
		
		String text = getRenderedItemText(msg, rend);
		
		// Only the title, outside edit mode, is wrapped as a formerly named article, and the
		// wrapping is applied after the normal rendering.
		if (forceHistoricalNameTitleText(msg, rend)) {
			return getFormerlyNamedArticleTitle(text);
		} else {
			return text;
		}
	}
	
	public String getTextForFulltext(entry msg, NativeFulltextQuery query) {
		return getText(msg, msg.getFulltextRenderer(query.getJournalRequest()));
	}

	/**
	 * Check whether an item is empty
	 *
	 * @return true if every token, including any token replacing the
	 *         inflator, is empty; false otherwise.
	 */
	public boolean isEmpty(Entry_ entry, JournalRequest_ jreq) {
		return isEmptyImpl(entry, jreq);
	}

	/**
	 * Fast mode lasts only for this check; the try-with-resources ends it even if a token throws.
	 */
	public boolean isEmptyForSnippet(Entry_ entry, JournalRequest_ jreq) {
		// check in fast mode
		try (Resource fastMode = ThreadLocalData.startFastMode()) {
			return isEmptyImpl(entry, jreq);
		}
	}

	/**
	 * The renderer is bound to this item and entry before the tokens are asked, because token
	 * emptiness is judged through the renderer. The inflator replacement is checked too, so an
	 * item with no non-empty tokens can still be non-empty.
	 */
	private final boolean isEmptyImpl(Entry_ entry, JournalRequest_ jreq) {
		entry msg = entry.getMsg();
		TsiDbItemRenderer rend = msg.getOrSetRenderer(jreq);
		rend.setJournalRequestIfUnset(jreq);
		rend.setItemId(itemId);
		rend.setEntry(entry);
		for (ItemToken token : tokens)
			if (!token.isEmpty(rend, msg, this))
				return false;
		ItemToken inflatorToken = getTokenToReplaceInflator(msg, rend);
		if (inflatorToken != null && !inflatorToken.isEmpty(rend, msg, this))
			return false;
		return true;
	}

	public boolean hasContentTokens() {
		if (tokens.isEmpty()){
			return false;
		}
		for (ItemToken t : tokens){
			// markers and empty text tokens are not counted as content
			if (t instanceof tokenMarker || (t instanceof tokenText && t.isEmpty()))
				continue;
			return true;
		}
		return false;
	}

	/**
	 * For the title only, an excised entry and two request types return fixed localized text
	 * before any token is rendered, so their tokens never affect the title.
	 */
	private final String getRenderedItemText(entry msg, TsiDbItemRenderer rend) {
		if (itemId == 0) {
			if (msg.isExcised()) {
				return i18n.core("erased_title");
			}

			switch (msg.getRequest()) {
			case 10:
				return i18n.core("Erased_Entries");
			case 13:
				return i18n.core("Emailed_Entries");
			}
		}

		// A blank title becomes the localized "untitled" text, except for request type 8, which
		// keeps an empty title.
		String rawText = getRenderedItemTextRaw(msg, rend);
		if (itemId == 0 && StringUtils.isBlank(rawText)) {
			if (msg.getRequest() == 8) {
				return "";
			}
			return i18n.core("untitled");
		}
		return rawText;
	}

	//------------------------------------------------------
	//
	// Construction of raw item text
	//

	private final String getRenderedItemTextRaw(final entry msg, final TsiDbItemRenderer rend) {
		return StringWriteUtil.getPrintedString(renderConsumer(msg, rend));
	}

	/**
	 * The order is fixed: entry properties, then tokens, then the inflator replacement. The meter
	 * is ended in finally, so a failing token still closes the timing.
	 */
	private final Consumer<PrintWriter> renderConsumer(final entry msg, final TsiDbItemRenderer rend) {
		return out -> {
			long meter = Meter.contentRenderItemGeneral.start();
			try {
				addEntryProps(msg, rend, out);
				addTokenRenderings(msg, rend, out);
				addInflatorFromToken(msg, rend, out);
				out.flush();
			} finally {
				Meter.contentRenderItemGeneral.end(meter);
			}
		};
	}

	private final void addEntryProps(entry msg, TsiDbItemRenderer rend, PrintWriter out) {
		if (includeEntryProperties(rend)) {
			msg.getEntryProperties().printForFulltext(out, rend::wantsEntryHasSectionsText);
		}
	}

	private final void addTokenRenderings(entry msg, TsiDbItemRenderer rend, PrintWriter out) {
		for (ItemToken token : tokens) {
			renderToken(token, msg, rend, out);
		}
	}

	private final void addInflatorFromToken(entry msg, TsiDbItemRenderer rend, PrintWriter out) {
		ItemToken fromInflator = getTokenToReplaceInflator(msg, rend);
		if (fromInflator != null) {
			if (Debug.render.enabled()) {
				Debug.render.println("Inflator for ", Entry.Type.toName(msg.getRequest()), " entry ", //
						msg.getTractionId(), " converted to ", fromInflator, ".");
			}
			renderToken(fromInflator, msg, rend, out);
		}
	}

	//------------------------------------------------------
	//
	// Inflator handling
	//

	/**
	 * Entry props are included only in the title.
	 */
	private final boolean includeEntryProperties(TsiDbItemRenderer rend) {
		// Renderer type 3 on the title is the only case that prints entry properties.
		return itemId == 0 && rend.type == 3;
	}
	
	private final boolean hasInflator() {
		if (inflator == null) {
			return false;
		}
		return true;
	}

	private final boolean hasNonAttachmentInflator() {
		if (!hasInflator()) {
			return false;
		}
		return Inflator.getEncodingType(inflator) != Inflator.Type.ATTACHMENT;
	}

	//------------------------------------------------------
	//
	// Rendering a particular item token
	//

	private final void renderToken(ItemToken token, entry msg, TsiDbItemRenderer rend, PrintWriter out) {
		// An IO failure is logged and rendering goes on with the next token, so the text can come
		// out partial instead of failing.
		try {
			token.render(rend, msg, this, out);
		} catch (IOException e) {
			Debug.logError(e, "Output failed for " + token + " in " + msg + ":" + this);
		}
	}

	//------------------------------------------------------
	//
	// Replacing the inflator of reclassified entries
	//

	private final RecatSummary getRecatSummary(TsiDbItemRenderer rend) {
		return rend.getRecatSummary();
	}

	/**
	 * The replacement token is rendered after the item's own tokens. Returning null in any case
	 * below means the inflator is left as it is.
	 */
	private final ItemToken getTokenToReplaceInflator(entry msg, TsiDbItemRenderer rend) {
		// Condition 1: id is 0 for the title or 1 for the body.
		if (itemId != 0 && itemId != 1)
			return null;
		// Condition 2: the message is a reclassification.
		if (!msg.isReclassification())
			return null;
		// Condition 3: attachment inflators are not replaced.
		if (!hasNonAttachmentInflator())
			return null;
		// Condition 4: the item has no recat token of its own.
		if (hasRecatToken())
			return null;
		// Condition 5: a recat summary is available.
		RecatSummary recatSummary = getRecatSummary(rend);
		if (recatSummary == null)
			return null;

		if (itemId == 0)
			return recatSummary.getTokenToReplaceInflatorInTitle();
		else
			return recatSummary.getTokenToReplaceInflatorInBody();
	}

	private final boolean hasRecatToken() {
		for (ItemToken token : tokens)
			if (isRecatToken(token))
				return true;
		return false;
	}

	private static final boolean isRecatToken(ItemToken t) {
		if (t instanceof tokenConfigured && StringUtils.equalsAny(t.getName(), //
				"sreclasstitle", "sreclassbody", "mreclasstitle", "mreclassbody")) {
			return true;
		}
		return false;
	}

	private final boolean forceHistoricalNameTitleText(entry msg, TsiDbItemRenderer rend) {
		if (itemId != 0) return false; // only title
		if (rend.getTokenRendererSet().isForEdit()) return false; // never for edit
		if (SimpleProperties.loadBoolean(msg.getEntryProperties(), "was_named", false)
				&& msg.getProject().getProjectDataInterpreter().requiresNamedArticles()) {
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------------
	//
	// Miscellaneous
	//

	public static final String getFormerlyNamedArticleTitle(String text) {
		return i18n.core("formerly_named_article_title", new String[] { text });
	}

	/**
	 * This is a fixed-cost estimate, not a measurement. For example, one tokenURLB and one
	 * tokenImg give 100 + 50 = 150. Token types not listed add nothing.
	 */
	public final long getApproximateRenderingByteSize() {
		long byteSize = 0L;
		for (ItemToken token : tokens) {
			if (token instanceof tokenText) {
				byteSize += ((tokenText) token).getOriginalLength();
			} else if (token instanceof tokenURL) {
				byteSize += ((tokenURL) token).getText().length();
			} else if (token instanceof tokenTractionView || token instanceof tokenURLA || token instanceof tokenImg) {
				byteSize += 50L;
			} else if (token instanceof tokenURLB) {
				byteSize += 100L;
			} else if (token instanceof ConfiguredToken) {
				byteSize += 250L;
			}
			// other tokens are not counted
		}
		return byteSize;
	}
	
	
	public final int getMoreAccurateByteSize() {
		return INSTANCE_FIELD_OVERHEAD_BYTES + getMoreAccurateDataSize();
	}
	
	/**
	 * The estimate starts at 4, then adds 8 per label id and 4 per reference in uiRS and tokens.
	 * For example, 2 labels and 3 tokens give 4 + 16 + 12 = 32, before the sizes of the strings
	 * and tokens are added.
	 */
	private int getMoreAccurateDataSize() {
		int ret=4;
		ret += catlist.size()*8;
		ret += JavaUtil.getApproximateInternalByteSize(inflator);
		if(uiRS != null){
			ret += 4*uiRS.size();
			for(String s : uiRS){
				ret += JavaUtil.getApproximateInternalByteSize(s);
			}
		}
		ret += 4*tokens.size();
		for(ItemToken t : tokens){
			ret += t.getApproximateByteSize();
		}
		return ret;
	}
	
	////////////////////////////////////////////////////////////////
	//
	// Categories/labels stored on items
	//

	/**
	 * Add a category/label id to the item. Don't add duplicates.
	 * 
	 * @param catid the label name id
	 * @return true if the category was not previously on the item, false if it
	 *         was already present.
	 */
	public final boolean addCat(int catid) {
		return catlist.add(catid);
	}

	/**
	 * Remove a category/label id from the item.
	 * 
	 * @param catid the label name id
	 * @return true if the category was present
	 */
	public final boolean remCat(int catid) {
		return catlist.remove(catid);
	}

	/**
	 * Get a list of label/category ids on the item.
	 * 
	 * @return the label ids, or an empty immutable list if there are none
	 */
	public final List<Integer> getLabelIds() {
		return catlist.get();
	}

	/**
	 * This is a lazy view: each element is converted when it is iterated, over the list that
	 * getLabelIds returned.
	 */
	public final Iterable<Long> getLabelIdsLong() {
		return Iterables.transform(getLabelIds(), labelId -> labelId.longValue());
	}

	public final boolean hasLabels() {
		if (catlist.isEmpty()) {
			return false;
		}
		return true;
	}

	public final void clearCats() {
		catlist.clear();
	}

	public final void addCats(Set<Integer> newCatList) {
		catlist.addAll(newCatList);
	}

	/**
	 * @return A reference to the items tokens. If it is important to be able to
	 *         modify the tokens, copy them first.
	 */
	public Iterable<ItemToken> getTokens() {
		// The live Vector is returned, so later changes to the tokens show through this reference.
		return tokens;
	}

	/**
	 * Thread-safe holder of the label name ids of an item.
	 */
	private static final class CatList {

		private volatile CopyOnWriteArrayList<Integer> labelNameIds;

		private static final String labelIdToString(Integer labelNameId) {
			// Building this string looks up names in the current journal's atoms for every label.
			return labelNameId + "=>" + TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms().getLabelName(labelNameId.intValue()).getName(null);
		}

		@Override
		public final String toString() {
			// The field is read once into a local, so a concurrent clear() cannot turn it null
			// between the check and the join.
			CopyOnWriteArrayList<Integer> current = labelNameIds;
			if (current == null)
				return "[no labels]";
			return StringUtil.join(Iterables.transform(current, CatList::labelIdToString), ',');
		}

		public final boolean add(int labelNameId) {
			Integer labelNameIdObj = Integer.valueOf(labelNameId);
			synchronized (this) {
				if (labelNameIds == null) {
					labelNameIds = new CopyOnWriteArrayList<Integer>(Collections.singletonList(labelNameIdObj));
					return true;
				} else {
					// addIfAbsent keeps the ids unique, which the return value of addCat relies
					// on.
					return labelNameIds.addIfAbsent(labelNameIdObj);
				}
			}
		}

		public final boolean remove(int labelNameId) {
			Integer labelNameIdObj = Integer.valueOf(labelNameId);
			synchronized (this) {
				if (labelNameIds == null) {
					return false;
				} else {
					return labelNameIds.remove(labelNameIdObj);
				}
			}
		}

		public final void addAll(Set<Integer> newCatIds) {
			// A null or empty set changes nothing and does not create the list.
			if (CollectionsUtil.isNullOrEmpty(newCatIds)) {
				return;
			}
			synchronized (this) {
				if (labelNameIds == null) {
					// The source is a Set, so the new list starts without duplicates. Later calls
					// use addAllAbsent to keep it that way.
					labelNameIds = new CopyOnWriteArrayList<>(newCatIds);
				} else {
					labelNameIds.addAllAbsent(newCatIds);
				}
			}
		}

		public final void clear() {
			synchronized (this) {
				if (labelNameIds != null) {
					labelNameIds = null;
				}
			}
		}

		public final int size() {
			return CollectionsUtil.size(labelNameIds);
		}

		public final boolean isEmpty() {
			return CollectionsUtil.isNullOrEmpty(labelNameIds);
		}

		public final List<Integer> get() {
			// This returns the live copy-on-write list, or an immutable empty list when there are
			// no labels. Callers must not add to the empty case.
			return ObjectsUtil.defaultIfNull(labelNameIds, ImmutableList::of);
		}
	}

	/** An item that is a heading: its rendering is one heading element, h1 to h6. */
	private static final Pattern HEADING = Pattern.compile("\\s*<h([1-6])(?:\\s[^>]*)?>(.*)</h\\1>\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The heading of this item when it is a heading element (its first token after the item's markers is its heading
	 * tag) of a level from minimumLevel to maximumLevel; otherwise null.
	 */
	public Heading getHeading(Entry_ entry, int minimumLevel, int maximumLevel) {
		ItemToken first = Iterables.find(tokens, token -> !(token instanceof tokenMarker), null);
		if (!(first instanceof tokenTag tag) || !StringUtils.startsWithIgnoreCase(tag.getText(), "<h")) {
			return null;
		}
		Matcher heading = HEADING.matcher(getText(entry.getMsg()));
		if (!heading.matches()) {
			return null;
		}
		int level = heading.group(1).charAt(0) - '0';
		if (level < minimumLevel || level > maximumLevel) {
			return null;
		}
		return entry.createHeading(itemId, level, minimumLevel, heading.group(2), TextFormat.HTML);
	}
}
