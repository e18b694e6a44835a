/*
 * Gives one journal entry, as read for one request, the behaviour the Entry interface asks for:
 * titles, items, attachments, history, comment threads, snippets, search hits, dates and
 * permissions. Subclasses supply the storage-specific parts: the meta and atom lookups, item
 * loading, item data, the comment test, the first embedded image and reloading. The constructor
 * fixes the request, the entry info and the IDs, and most derived data is then computed on first
 * use and kept in instance fields. Work that is costly and shared between entry objects, such as
 * standard dates and share folders, is cached in the request context's shared data under keys
 * built by sharedDataKey. Search state comes from the request's evaluator and, when a unified
 * search context is present, from a scored matches supplier plus a lazily created unified search
 * result.
 */
package core.traction.sdk;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Attribution;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.EntryPermissions;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.File;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.SimpleAttribution;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.SimpleIcon;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.EntryPermission;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.ReferenceGrouper;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.CollectionAttachmentIterator;
import com.bralatix.sdk.iter.CollectionItemIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.search.unified.ScoringScale;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.token.EntryDecorator;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;
import com.bralatix.sdk.token.PseudoToken;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SearchTermHighlighter;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.StandardSearchResultHighlighter;
import com.bralatix.sdk.util.StandardSnippetSize;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.ForwardingHeading;
import com.bralatix.sdk.view.Heading;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;
import com.bralatix.sdk.view.SimpleSection;
import com.bralatix.sdk.view.SimpleStaticHeading;
import com.bralatix.search.EntryType;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.Meta;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.sdk.edit.MailReply_;
import core.traction.sdk.edit.NewEdit_;
import core.traction.sdk.edit.NewEntry_;
import core.traction.sdk.edit.NewErasure_;
import core.traction.sdk.edit.NewSingleReclassify_;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.util.PMUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.EntryProperties;
import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.eval.Evaluator;
import tsi.eval.Matches;
import tsi.eval.Operand;
import tsi.eval.ScoredMatches;
import tsi.eval.UnscoredMatches;
import tsi.file.FileRepositoryUtil;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.data.LabelGrouper_;
import tsi.sdk.data.ReferenceGrouper_;
import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.token.PseudoTokens;

/**
 * Base class for entry implementations.
 *
 * @param <J> info type of journals that can contain this type of entry
 * @param <R> journal reference type, specifically references to journals that can contain this type of entry
 * @param <I> item data type of this entry
 * @param <P> project that can contain this entry
 * @param <U> user type of this entry
 * @param <T> traction ID type of this entry
 * @param <N> page name type of this entry
 * @param <A> atom factory type that can reach atoms for this entry
 *
 */
public abstract class AbstractEntry<J extends JournalInfo<J>, R, I, P extends Project_, U extends User_, T extends TractionId_, N extends PageName_, A extends AtomFactory<P, U, T, ?, ?, N>> implements Entry {
	public static final int OLD_RECORD_TYPE_PING_RECORD = 6;
	public static final int OLD_RECORD_TYPE_PING_CONTENT = 160;
	public static final int OLD_RECORD_TYPE_TRACKBACK = 7;
	
	/**
	 * Sentinel cached in firstEmbedded when no embedded image exists, so loadFirstEmbeddedImage
	 * runs only once; getFirstEmbeddedImage turns it back into null for callers.
	 */
	private static final Icon NO_ICON = new SimpleIcon(new IconFile.InvalidIconFile(Icon.ImageResourceType.CONTENT_THUMBNAIL));
	
	/**
	 * Stored entry_style values carry this prefix; getEntryStyle strips it, so a stored
	 * "entrystyleblog" is reported as "blog".
	 */
	private static final String ENTRY_STYLE_PREFIX = "entrystyle";
	
	/**
	 * Keeps every item except the title; getBodyItems filters with it.
	 */
	private static final Predicate<Item> NON_TITLE = item -> !item.isTitle();
	/**
	 * Keeps an item only if it is neither the title nor synthetic; summaries are built from this
	 * narrower set than the body.
	 */
	private static final Predicate<Item> NON_TITLE_NON_SYNTHETIC = item -> item.isTitle() || item.isSynthetic() ? false : true; 

	/*
	 * variables initialized in the constructor to link together the various parts of computing an entry for
	 * a particular request
	 */
	protected final JournalRequest_ mainJRequest;
	/**
	 * Not final, unlike the other request-linked fields; it starts as the main request's entry
	 * format.
	 */
	protected EntryFormat entryFormat;
	protected final J journalInfo;

	/**
	 * Info for the exact version this object represents; most property, email header and item data
	 * reads go through it.
	 */
	protected final EntryInfo<J, ?, R, I, T, N, A> entryInfo;
	
	/**
	 * Info for the first version of the entry, paired with originalId.
	 */
	protected final EntryInfo<J, ?, R, I, T, N, A> originalEntryInfo;
	
	/**
	 * ID this entry was loaded as; for exact entries it names one version, and it drives equals,
	 * hashCode, toString and the version navigation methods.
	 */
	protected final T tractionId;
	/**
	 * ID of the first version; permalinks, share folders, attachment roots, history lookups and
	 * new comments all use it so they cover every version.
	 */
	protected final T originalId;
	/**
	 * Row of a database query this entry came from, or null; modifyScopeForEntryResult exposes it
	 * to the scope and isFromDbQueryResult tests it.
	 */
	protected final Map<String, String> dbQueryResult;
	/**
	 * Search hit this entry came from, or null; when present its snippet and score take priority
	 * over computed ones.
	 */
	protected final SearchResult<?> searchResult;
	
	//can point to a reference that was traversed to get to the current entry, null if the current entry
	//was loaded by ID or through some other means
	protected final Reference sourceReference;

	/*
	 * variables that can be initialized in the constructor if needed, otherwise they default to null and have
	 * methods that initialize them if needed
	 */
	protected LabelsQueryImpl<?> labelsQuery;
	/**
	 * Cached by getEntryClass; stays null until first asked for unless a subclass sets it earlier.
	 */
	protected EntryClass entryClass;
	
	/**
	 * Returned as is by getCommentReferenceType; set once in the constructor.
	 */
	protected final ReferenceType commentReferenceType;

	/*
	 * variables that have internal methods creating them when they're needed, just adds clarity instead
	 * of guessing what the initialized versions would look like
	 */
	private ItemCollection<I> items;
	
	//initialized lazily only if actually needed
	private String snippetHtml;
	
	/**
	 * Set once in the constructor to an unscored or scored matches supplier depending on whether a
	 * unified search context exists; its get() evaluates at most once.
	 */
	private final Supplier<? extends Matches<?>> activeSearchMatches;

	
	/**
	 * Holds the entry's loaded attachments split by whether they appear inline in the content;
	 * both lists are built once in createSeparatedAttachments.
	 */
	private static final class SeparatedAttachments {
		private final List<Attachment> inline;
		private final List<Attachment> nonInline;
		
		private SeparatedAttachments(List<Attachment> inline, List<Attachment> nonInline) {
			this.inline = inline;
			this.nonInline = nonInline;
		}
		
		public final List<Attachment> getInline() {
			return inline;
		}
		
		public final List<Attachment> getNonInline() {
			return nonInline;
		}
	}

	/**
	 * Keeps three renderings of one item, each computed on first request; the item itself is
	 * fetched through the supplier only when a missing form is needed.
	 */
	public static final class ItemRenderingCache {
		private final Supplier<Item> item;
		private String content;
		private String contentText;
		private String contentHtmlText;
		
		private ItemRenderingCache(Supplier<Item> item) { 
			this.item = item;
		}
		
		/**
		 * A null rendering is not remembered, so an item whose content is null is asked again on
		 * every call.
		 */
		public final String getOrRenderContent() {
			if (content == null) {
				content = item.get().getContent();
			}
			return content;
		}
		
		public final String getOrRenderContentText() {
			if (contentText == null) {
				contentText = item.get().getContentText();
			}
			return contentText;
		}
		
		public final String getOrRenderContentHtmlText() {
			if (contentHtmlText == null) {
				contentHtmlText = item.get().getContentHtmlText();
			}
			return contentHtmlText;
		}
	}
	
	/**
	 * Per-version cache of standard dates, stored in the request's shared data so other entry
	 * objects for the same version reuse the results.
	 */
	private static final class StandardDates {
		//The standard dates implementation returns null for undefined dates, but this supplier can't, so
		//instead we'll return this placeholder and convert it to null in the getter
		public static final UTCDisplayDate NO_DATE_PLACEHOLDER = new UTCDisplayDate() {

			@Override
			public final DateType getType() {
				return DateType.NONE;
			}

			@Override
			public final java.util.Date getDate() {
				// Reaching this means the sentinel leaked past StandardDates.get; it logs and
				// returns the current time instead of failing.
				Debug.logWarning(Debug.sdk, new UnsupportedOperationException(), "place-holder UTCDisplayDate getDate method should never be called");
				return new java.util.Date();
			}

			@Override
			public final boolean isAllDay() {
				return false;
			}
		};
		
		//computing standard dates is expensive and there is no need to do it multiple times for the same entry
		private final Map<String, UTCDisplayDate> dates = new HashMap<>();
		
		public final UTCDisplayDate get(DateType type, Function<String, UTCDisplayDate> entry2date) {
			// Not computeIfAbsent: a derived date (an entry class's custom date) reads other dates of the same entry
			// while it is computed, and the map may not change inside computeIfAbsent.
			UTCDisplayDate ret = dates.get(type.getName());
			if (ret == null) {
				ret = entry2date.apply(type.getName());
				// The null guard applies only to suppliers that can return null; with entry2date
				// every computed value, including the sentinel, is stored.
				if (ret != null) dates.put(type.getName(), ret);
			}
			// Identity check against the sentinel: callers of getStandardDate receive null for a
			// date the entry does not have.
			if (ret == NO_DATE_PLACEHOLDER) {
				return null;
			}
			return ret;
		}
	}
	
	/**
	 * Follows comment targets upward until an item whose entry has no target, returning that item
	 * as the thread root. saw guards against cycles: when the next target's ID is already
	 * recorded, the walk stops at the current item. For a comment C on an item of B, which
	 * comments on an item of A, starting at the B item it returns the A item.
	 */
	private static final Item get_comment_root(Item target, Set<TractionId> saw) {
		Item next = target.getEntry().getCommentTarget();
		if (next == null) {
			return target;
		}
		if (saw.contains(next.getTractionId())) {
			return target;
		}
		saw.add(target.getTractionId());
		return get_comment_root(next, saw);
	}
	
	/**
	 * Normalizes a title for comparing a comment title with its parent's: empty text gives "", a
	 * leading case-insensitive "re:" is cut off and the rest trimmed, so "RE: Budget " and
	 * "Budget" both become "Budget".
	 */
	private static final String getNormalizedTitleContentForCommentTitleComparison(Item titleItem) {
		String titleText = titleItem.getContentText();
		if (StringUtils.isEmpty(titleText)) {
			return "";
		}
		if (Strings.CI.startsWith(titleText, "re:")) {
			return StringUtil.getTrimmedSubstring(titleText, 3);
		} else {
			return titleText.trim();
		}
	}
	
	/**
	 * Derives the request used to walk a comment thread: a copy with volume 'c', max results -1,
	 * offset 0 and a fresh EntryFormat, so paging and formatting from the caller do not cut the
	 * thread short. definitelyLoadedAllItems treats volume 'c' as having all items.
	 */
	protected static final CJournalRequest getJournalRequestForCommentThread(CJournalRequest jrequest) {
		JournalRequest jreq = jrequest.copy();
		jreq.setVolume('c');
		jreq.setMaxResults(-1);
		jreq.setResultsOffset(0);
		jreq.setEntryFormat(new EntryFormat());
		return jreq;
	}
	
	/**
	 * Casts to AbstractEntry, so passing another Entry implementation raises ClassCastException.
	 */
	public static final EntryInfo<?,?,?,?,?,?,?> getEntryInfo(Entry entry) {
		return ((AbstractEntry<?,?,?,?,?,?,?,?>) entry).getEntryInfo();
	}
	
	/**
	 * Throws NullPointerException for a null ID, and MessageException when the ID is not of the
	 * attachment type (2) or belongs to a different entry than the one originalId names. Any
	 * version of the same entry is accepted.
	 */
	public static final void checkAttachedToEntryX(Entry entry, TractionId id, TractionId originalId) {
		Objects.requireNonNull(id, "attachment ID");
		//type 2: attachment ID
		if (id.getType() != 2) {
			throw new MessageException("Requested ID (" + id + ") is not an attachment.");
		}
		if (!id.isVersionOfSameEntry(entry.getContext(), originalId)) {
			throw new MessageException("The attachment ID " + id + " is not associated with any version of " + entry + ".");
		}
	}
	
	/**
	 * Same checks as checkAttachedToEntryX but for section IDs, which have type 4.
	 */
	public static final void checkSectionAssociatedWithEntryX(Entry entry, TractionId id, TractionId originalId) {
		Objects.requireNonNull(id, "section ID");
		//type 4: section ID
		if (id.getType() != 4) {
			throw new MessageException("Requested ID (" + id + ") is not a section.");
		}
		if (!id.isVersionOfSameEntry(entry.getContext(), originalId)) {
			throw new MessageException("The section ID " + id + " is not associated with any version of " + entry + ".");
		}
	}
	
	/**
	 * Raw edit_sections property text, trimmed, or empty when absent; hasSections treats empty as
	 * no sections.
	 */
	public static final String getSectionListDataRaw(Entry entry) {
		return SimpleProperties.loadTrimmedOrEmpty(entry.getProperties(), "edit_sections");
	}
	
	public static final String getSectionListDataRaw(EntryInfo<?,?,?,?,?,?,?> entry) {
		return SimpleProperties.loadTrimmedOrEmpty(entry.getProperties(), "edit_sections");
	}
	
	/**
	 * Tests the given version's raw section data, so it also works on versions that were never
	 * loaded as entries, as findOtherVersionWithSectionId does.
	 */
	public static final boolean hasMatchingSection(EntryInfo<?,?,?,?,?,?,?> entry, String id) {
		return ClassicSectionListProperty.hasMatchingSection(getSectionListDataRaw(entry), id);
	}
	
	/**
	 * Parses the section list freshly on each call, scoped to the original ID's project and the
	 * original ID; getSections and getSection depend on it.
	 */
	public static final ClassicSectionListProperty getSectionListProperty(Entry entry) {
		TractionId originalId = entry.getOriginalId();
		return ClassicSectionListProperty
			.loadInstance(SectionList.Type.ENTRY, getSectionListDataRaw(entry), originalId.getProject(), null, originalId);
	}

	protected AbstractEntry(J journalInfo, T tractionId, T originalId, EntryInfo<J, ?, R, I, T, N, A> entryInfo, EntryInfo<J, ?, R, I, T, N, A> originalEntryInfo, JournalRequest_ jreq, LabelsQueryImpl<?> labelsQuery, ReferenceType commentReferenceType, Map<String, String> dbQueryResult, SearchResult<?> searchResult, Reference sourceReference) {
		this.journalInfo = journalInfo;
		this.mainJRequest = jreq;
		this.tractionId = tractionId;
		this.originalId = originalId;
		this.entryInfo = entryInfo;
		this.originalEntryInfo = originalEntryInfo;
		this.entryFormat = jreq.getEntryFormat();
		this.labelsQuery = labelsQuery;
		this.commentReferenceType = commentReferenceType;
		this.dbQueryResult = dbQueryResult;
		this.searchResult = searchResult;
		this.sourceReference = sourceReference;
		// With a unified search context the entry gets scored matches and a memoized unified
		// result; without one, unscored matches and no unified result. The unifiedSearchResult
		// field is declared further down but is also final and set here.
		UnifiedSearchFindContext<Entry> findContext = mainJRequest.getUnifiedSearchContext(Entry.class);
		if (findContext == null) {
			unifiedSearchResult = null;
			activeSearchMatches = new MemoizingEntryMatchesSupplier<UnscoredMatches>(UnscoredMatches.FACTORY);
		} else {
			unifiedSearchResult = new MemoizingUnifiedSearchResultSuppiler(findContext);
			activeSearchMatches = new MemoizingEntryMatchesSupplier<ScoredMatches>(ScoredMatches.FACTORY);
		}
	}
	
	@Override
	public final CJournalRequest getJournalRequest() {
		return mainJRequest;
	}

	@Override
	public final boolean equals(Object o) {
		// Equality depends on both the traction ID and exactness, so an exact version and the
		// non-exact view with the same ID are different objects to sets and maps.
		if (o instanceof AbstractEntry) {
			AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> e = (AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) o;
			return isExact() == e.isExact() && getTractionId().equals(e.getTractionId());
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Negating the hash for exact entries keeps hashCode consistent with equals while
		// separating the two views: an ID hashing to 42 gives -42 when exact and 42 otherwise.
		if (isExact()) {
			return -getTractionId().hashCode();
		} else {
			return getTractionId().hashCode();
		}
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder(getTractionId().toString());
		if (isExact()) {
			sb.append(" (exact)");
		}
		return sb.toString();
	}

	@Override
	public final boolean isPreview() {
		return entryInfo.isPreview();
	}

	@Override
	public final String getResultId() {
		// A result ID set through setResultId overrides the default, which is the decimal form of
		// the traction ID's fqid.
		if (resultId == null) {
			return String.valueOf(getTractionId().getFqid());
		} else {
			return resultId;
		}
	}
	
	@Override
	public final GetProperty getProperties() {
		return entryInfo.getProperties();
	}
	
	@Override
	public final java.util.Date getPublishedVersionPublishedDate() {
		// Null when no version is currently published; otherwise the date is found from
		// references, not from the version itself.
		TractionId id = getCurrentPublishedId();
		if (id == null) {
			return null;
		}
		java.util.Date latestPublishDate = null;
		ReferenceSet xrefs = getReferences();
		// Scans incoming PUBLISHES references and keeps the latest date among positive ones that
		// target the current published ID; with positive publishes on two dates the later wins,
		// and none gives null.
		ReferenceIterator i = xrefs.getReferenceGrid().getReferences(ReferenceType.PUBLISHES, Reference.DIRECTION_INCOMING);
		i.reset();
		while (i.hasNext()) {
			Reference next = i.next();
			if (id.equals(next.getTargetId()) && next.isPositive()) {
				java.util.Date publishDate = next.getDate();
				if (latestPublishDate == null || publishDate.after(latestPublishDate)) {
					latestPublishDate = publishDate;
				}
			}
		}
		return latestPublishDate;
	}
	
	@Override
	public final User getPublishedVersionAuthor() {
		TractionId id = getCurrentPublishedId();
		if (id == null) {
			return null;
		}
		try {
			// Loads the published version as an exact entry with a copy of the main request; load
			// or permission failures are logged and reported as null, which getAttribution falls
			// back on.
			return getJournal().getExactEntry(id, mainJRequest.copy()).getUpdateAuthor();
		} catch (JournalException|AuthenticationException e) {
			Debug.logWarning(Debug.sdk, e, "");
			return null;
		}
	}
	
	@Override
	public final UTCDisplayDate getDisplayDate() {
		// Exact versions and most non-plain entry types show the creation date; others use the
		// project's configured default date type.
		if (shouldForceAttributionAndDisplayDateToOriginal()) {
			return getStandardDate(Entry.StandardIntrinsicDateType.CREATED);
		} else {
			return getStandardDate(tractionId.getProject().getSettings().getDefaultEntryDateDisplayType());
		}
	}

	@Override
	public final String getPath() {
		return "/traction/permalink/" + getTractionId().getName();
	}
	
	/**
	 * Ascending list of version IDs visible to the requester; without history permission it holds
	 * only this version.
	 */
	@Override
	public final SortedSet<? extends TractionId> getHistoryIds() {
		return getHistoryIdsImpl();
	}
	
	@Override
	public final TractionId getPreviousVersionId() {
		// Previous and next navigation applies only to exact versions; non-exact entries always
		// get null.
		if (!isExact()) {
			return null;
		}
		
		// Walks the ascending history until this version, remembering the last ID seen: with
		// history v1, v2, v3 and this at v2 it returns v1, and at v1 it returns null.
		Iterator<? extends TractionId> iter = getHistoryIds().iterator();
		TractionId last = null;
		while (iter.hasNext()) {
			TractionId id = iter.next();
			if (tractionId.equals(id)) {
				break;
			}
			last = id;
		}
		return last;
	}
	
	@Override
	public final TractionId getNextVersionId() {
		if (!isExact()) {
			return null;
		}
		
		// Returns the element right after this version in ascending history: v2 in v1, v2, v3
		// gives v3, while v3 gives null.
		Iterator<? extends TractionId> iter = getHistoryIds().iterator();
		while (iter.hasNext()) {
			TractionId id = iter.next();
			if (tractionId.equals(id)) {
				if (iter.hasNext()) {
					return iter.next();
				} else {
					break;
				}
			}
		}
		return null;
	}

	@Override
	public final boolean isOriginal() {
		// The original is the earliest version in the visible history, so for a user who cannot
		// read history the single version shown counts as original.
		if (tractionId.equals(getHistoryIdsImpl().first())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean isCurrent() {
		// Checks in order: current draft, current published, then for exact versions whether this
		// is the last visible history ID, and otherwise whether the entry info was moved to the
		// latest version.
		if (isCurrentDraft()) {
			return true;
		} else if (isCurrentPublished()) {
			return true;
		} else if (isExact()) {
			return getTractionId().equals(getHistoryIds().last());
		} else {
			return entryInfo.isWarpedToLatest();
		}
	}

	@Override
	public final TractionId getOriginalId() {
		return originalId;
	}
	
	@Override
	public final String getTitle() {
		// The title comes from the item rendering cache, so the title item is loaded only when the
		// title is first rendered.
		return titleItemRenderingCache.getOrRenderContent();
	}
	
	@Override
	public final String getTitle(TextFormat format) {
		if (format == null) {
			return getTitle();
		} else {
			// TEXT_ONLY forms are returned directly; for the other formats, a title rendered as
			// plain text under a TEXT_ONLY renderer set is converted to HTML first.
			switch(format) {
			case TEXT_ONLY_FOR_HTML:
				return titleItemRenderingCache.getOrRenderContentHtmlText();
			case TEXT_ONLY:
				return titleItemRenderingCache.getOrRenderContentText();
			default:
				String title = getTitle();
				if (getRenderingFormat() == TextFormat.TEXT_ONLY) {
					return Transformer.textOnlyToHtml().transform(title);
				} else {
					return title;
				}
			}
		}
	}
	
	@Override
	public final String getTitleText() {
		return titleItemRenderingCache.getOrRenderContentText();
	}

	@Override
	public final String getTitleHtmlText() {
		return titleItemRenderingCache.getOrRenderContentHtmlText();
	}
	
	@Override
	public final IdMatchResult checkIsAndHas(TractionId id) {
		// Null or invalid IDs never match; the entry-level comparison runs first, and only a match
		// on this entry or another of its versions goes on to the item, attachment or section
		// check in subIdMatchResult.
		if (id == null || !id.isValid()) {
			return IdMatchResult.NO_MATCH;
		}
		TractionId.EntryMatchStatus entryMatch = getTractionId().getEntryMatchStatus(ctx(), id);
		return switch (entryMatch) {
		case DIFFERENT_VERSION, IDENTICAL -> subIdMatchResult(id);
		case NONE -> IdMatchResult.NO_MATCH;
		};
	}

	@Override
	public final String getSnippetHtml() {
		// Computed once per entry object by loadSnippetHtml.
		if (snippetHtml == null) {
			snippetHtml = loadSnippetHtml();
		}
		return snippetHtml;
	}

	@Override
	public final String getSnippet(TextFormat format) {
		// A search result's own snippet wins in any format; otherwise the HTML snippet is used and
		// converted, with a null format treated as HTML.
		if (searchResult != null) {
			return searchResult.getSnippet(format);
		} else {
			String snippetHtml = getSnippetHtml();
			return switch (ObjectUtils.getIfNull(format, TextFormat.HTML)) {
				case HTML -> snippetHtml;
				case TEXT_ONLY -> Transformer.htmlToTextOnly().transform(snippetHtml);
				case TEXT_ONLY_FOR_HTML -> Transformer.htmlToTextOnlyForHtml().transform(snippetHtml);
			};
		}
	}

	@Override
	public final String getSnippet(SnippetSize snippetSize, SearchTermHighlighter termHighlighter, String betweenParts, TextFormat outputFormat, SearchResultHighlighter.Options options) {
		// Each null argument gets a default: TEXT_ONLY_FOR_HTML output, the format's default term
		// highlighter, MEDIUM size, " ... " between parts and the computed-snippet options; the
		// items come lazily from getItemsForSnippetComputation.
		outputFormat = ObjectUtils.getIfNull(outputFormat, TextFormat.TEXT_ONLY_FOR_HTML);
		return getComputedSnippet(
			this::getItemsForSnippetComputation,
			getSnippetSearchResultHighlighter(snippetSize, termHighlighter, betweenParts, outputFormat),
			outputFormat,
			ObjectUtils.getIfNull(options, COMPUTED_ENTRY_SNIPPET_OPTIONS));
	}

	@Override
	public final void modifyScopeForEntryResult(Scope scope) {
		// Puts this entry's database row and traversed reference into the scope, so later
		// evaluation in that scope sees the result's context; either may be null.
		JdbcUtil.setCurrentQueryResult(scope, dbQueryResult);
		scope.setCurrentReference(sourceReference);
	}

	@Override
	public final Reference getSourceReference() {
		return sourceReference;
	}
	
	@Override
	public final SearchResult<?> getSearchResult() {
		return searchResult;
	}
	
	/**
	 * Overrides getDate for sorting only when set; null means use getDate.
	 */
	private Date sortDate = null;
	/**
	 * -1 means no thread position has been assigned.
	 */
	private int threadPosition = -1;
	/**
	 * Loaded on first need by attachments() and then reused by every attachment method.
	 */
	private AbstractEntry<J, R, I, P, U, T, N, A>.LoadedAttachments attachments;

	@Override
	public final Date getSortDate() {
		return (sortDate != null) ? sortDate : getDate();
	}

	@Override
	public final void setSortDate(Date sortDate) {
		this.sortDate = sortDate;
	}

	@Override
	public final long getAge() {
		// Age in milliseconds from the last update to the context's current date: an entry updated
		// one hour earlier gives 3,600,000.
		java.util.Date lastupdate = getDateUpdated();
		java.util.Date today = ctx().getTodaysDate();
		return (today.getTime() - lastupdate.getTime());
	}

	@Override
	public final int getThreadPosition() {
		return threadPosition;
	}

	public final void setThreadPosition(int threadPosition) {
		this.threadPosition = threadPosition;
	}
	
	/**
	 * Item IDs that matched the active search, or null when no search is evaluated for this
	 * request.
	 */
	protected final Set<Integer> getMatchingItemIds() {
		Matches<?> entryMatches = activeSearchMatches.get();
		if (entryMatches == null) {
			return null;
		}
		return entryMatches.getSdkMatchingItemIds();
	}
	
	public final boolean isItemSearchHit(int itemId) {
		Matches<?> entryMatches = activeSearchMatches.get();
		if (entryMatches == null) {
			return false;
		}
		// Empty or identity matches are not treated as item hits, so the result is true only when
		// the search matched specific items and this item is among them.
		if (!entryMatches.isEmpty() && !entryMatches.isIdentity()) {
			if (entryMatches.includes(itemId)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	protected final boolean labelRequestInEffect() {
		// A label request is in effect only when a labels query exists and is not empty.
		if (labelsQuery == null) {
			return false;
		}
		if (labelsQuery.isEmpty()) {
			return false;
		}
		return true;
	}
	
	@Override
	public final Attachment getAttachment(TractionId id) throws AuthenticationException, DocumentLoadFailedException {
		// Validation makes sure the ID is an attachment ID of this entry before the lookup; other
		// versions' attachment IDs pass the check but are looked up by number in this version's
		// attachments.
		checkAttachedToEntryX(this, id, originalId);
		return attachments().getAttachment(id);
	}

	@Override
	public final Attachment getAttachment(int number) throws AuthenticationException, DocumentLoadFailedException {
		// No type or entry check here: the number is turned into an attachment ID of this traction
		// ID and looked up directly.
		return attachments().getAttachment(getTractionId().getAttachmentId(number));
	}

	@Override
	public final Attachment getCapturedAttachment(String url) throws AuthenticationException, DocumentLoadFailedException {
		StringUtil.checkNotBlankX(url, "URL spec");
		// Captured URLs are recorded in the entry properties with an attachment number; a negative
		// number means the URL was never captured, giving null.
		int attachmentNumber = EntryProperties.getAttachedUrlNumber(getProperties(), url);
		if (attachmentNumber < 0) {
			return null;
		}
		try {
			return attachments().getAttachment(getTractionId().getAttachmentId(attachmentNumber));
		} catch (RuntimeException e) {
			// Unchecked failures during lookup become a FileNotFoundException that keeps the
			// original as its cause.
			throw new FileNotFoundException("The resource from the URL " + url + " does not appear to be attached to this entry anymore.", e);
		}
	}
	
	@Override
	public final boolean hasCapturedAttachment(String url) {
		if (StringUtils.isBlank(url)) {
			return false;
		}
		int attachmentNumber = EntryProperties.getAttachedUrlNumber(getProperties(), url);
		if (attachmentNumber < 0) {
			return false;
		}
		// Also true when the number is known but its attachment failed to load; see
		// LoadedAttachments.hasAttachmentNumber.
		return hasAttachment(attachmentNumber);
	}

	@Override
	public boolean hasAttachment(int attachmentNumber) {
		return attachments().hasAttachmentNumber(attachmentNumber);
	}

	@Override
	public final AttachmentIterator getAttachments() {
		return attachments().getAll();
	}

	@Override
	public final int getAttachmentCount() {
		// Counts successfully loaded attachments only; ones that failed are left out.
		return attachments().getCountAll();
	}
	
	public final boolean isEligibleForShareFolder() {
		// Only content entries that are neither proxies nor templates qualify;
		// canCreateShareFolder adds permission and repository checks on top.
		if (isContent()) {
			if (!isProxy() && !isTemplate()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final AttachmentIterator getInlineImages() {
		return attachments().getInline();
	}
	
	@Override
	public final int getInlineImageCount() {
		return attachments().getCountInline();
	}
	
	@Override
	public final AttachmentIterator getNonInlineAttachments() {
		return attachments().getNonInline();
	}

	@Override
	public final int getNonInlineAttachmentCount() {
		return attachments().getCountNonInline();
	}

	@Override
	public final boolean hasInlineImages() {
		// Based on the first embedded image found by the subclass, not on the inline attachment
		// list, so it can differ from getInlineImageCount.
		if (getFirstEmbeddedImage() == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public final String getPermalink(TractionUrlGenerator urlgen) {
		return urlgen.permalink(originalId);
	}

	@Override
	public final String getTrackbackUrl(TractionUrlGenerator urlgen) {
		return urlgen.trackback(originalId);
	}
	
	@Override
	public final UserSet getContributors() {
		Set<User> ret = new LinkedHashSet<User>();
		// Looks up the author of each visible version in ascending order; the LinkedHashSet keeps
		// one copy of each user in first-contribution order, and versions whose author cannot be
		// loaded are logged and skipped.
		for (TractionId id : getHistoryIds()) {
			try {
				ret.add(atoms().getUser(
					Engine.meta.getAuthorId(id.getFqid())));
			} catch (EntryOutOfRangeException e) {
				Debug.logError(e, "Failed to load author ID of a version of " + this);
			}
		}
		return CollectionUserSet.getUserSet(ret);
	}

	@Override
	public final Attribution<AttributionDisplayType> getAttribution() {
		// Uses the same forcing rule as getDisplayDate: exact versions and non-plain entry types
		// always credit the original author.
		if (shouldForceAttributionAndDisplayDateToOriginal()) {
			return getAttribution(AttributionDisplayType.ORIGINAL);
		} else {
			return getAttribution(tractionId.getProject().getSettings().getDefaultEntryAttributionDisplayType());
		}
	}
	
	@Override
	public final boolean isSearchHit() {
		
		Matches<?> entryMatches = activeSearchMatches.get();
		// A search must be active and produce non-empty matches for a hit.
		if (entryMatches == null || (entryMatches.isEmpty())) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public final int getSearchHitScore(ScoringScale scale) {
		
		// Order of preference: the search result's score, then noMatch() + 1 when no search is
		// evaluated, then the evaluated matches' score.
		if (searchResult != null) {
			return searchResult.getScore(scale);
		} else {
			Matches<?> entryMatches = activeSearchMatches.get();
			if (entryMatches == null) {
				return scale.noMatch() + 1;
			} else {
				return entryMatches.getScore(scale);
			}
		}
	}
	
	@Override
	public final boolean isSearchActive() {

		if (activeSearchMatches.get() == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public final boolean isItemSearchActive() {

		Matches<?> matches = activeSearchMatches.get(); 
		
		if (matches == null) {
			return false;
		} else {
			return matches.isItemLevelMatch();
		}
	}

	@Override
	public final int getSignificantReferencesCount() {
		return getReferences().getSignificantReferencesCount();
	}

	@Override
	public final boolean hasSignificantReferences() {
		return getReferences().hasSignificantReferences();
	}

	@Override
	public final boolean hasReferences() {
		return getReferences().hasReferences();
	}

	@Override
	public final Item getCommentRoot() {
		Item target = getCommentTarget();
		// Null when this entry is not a comment; otherwise the walk in get_comment_root finds the
		// item at the top of the comment chain.
		return (target != null) ? get_comment_root(target, new HashSet<>()) : null;
	}

	@Override
	public final boolean isComment() {
		// The comment flag is computed once through getInitIsComment and kept in isComment.
		fillInIsComment();
		return isComment;
	}
	
	@Override
	public ReferenceType getCommentReferenceType() {
		return commentReferenceType;
	}

	/**
	 * Boxed so null can mark a comment flag that has not been computed yet.
	 */
	private Boolean isComment;
	/**
	 * Ascending visible history, built once by getHistoryIdsImpl.
	 */
	private ImmutableSortedSet<T> history; 
	/**
	 * Memoized so repeated getProxy calls share one Proxy built from this entry.
	 */
	private final Supplier<Proxy> proxy = Suppliers.memoize(() -> Proxy.fromEntry(this));
	private EmailAddress emailReplyAddress;
	/**
	 * Root-first item IDs of the comment chain above this entry, built by fillInPath.
	 */
	private List<TractionId> threadPathIds;
	private LabelGrouper labelGrouper;
	private ReferenceGrouper_ referenceGrouper;
	private TokenRendererSet rendererSet;
	/**
	 * Declared but not read or written anywhere in this class.
	 */
	private I leadItem;
	private String resultId;
	/**
	 * Supplies the title item lazily, so title rendering avoids loading all items when they are
	 * not yet loaded.
	 */
	private final ItemRenderingCache titleItemRenderingCache = new ItemRenderingCache(this::getTitleItem);
	/**
	 * Per-entry cache of field value sets, created by entryFieldValues on first use.
	 */
	private Function<EntryField, EntryField.ValueSet<?>> entryFieldValuesCache;
	private String documentId;
	/**
	 * Boxed so null marks a size that has not been computed.
	 */
	private Long approximateByteSize;
	private Icon firstEmbedded;
	/**
	 * Null when the request has no unified search context; findContext and getUnifiedSearchResult
	 * both test this.
	 */
	private final MemoizingUnifiedSearchResultSuppiler unifiedSearchResult;
	
	@Override
	public final ItemIterator getItems() {
		// Each call wraps the loaded items in a new iterator, so callers never share iteration
		// state.
		return createItemIterator(getOrLoadItems().getAll());
	}
	
	@Override
	public final ItemIterator getBodyItems() {
		return createItemIterator(getOrLoadItems().getAll(), NON_TITLE);
	}
	
	@Override
	public final ItemIterator getSummaryItems() {
		return createItemIterator(getOrLoadItems().getAll(), NON_TITLE_NON_SYNTHETIC);
	}
	
	@Override
	public final Item getLeadItem() {
		return getOrLoadItems().getLead();
	}

	@Override
	public final Item getTitleItem() {
		// Before items are loaded, a standalone title item is built from the entry's item data so
		// that rendering a title does not force a full item load; afterwards the loaded
		// collection's title is used.
		if (items == null) {
			return AbstractItem.createTitleItem(getEntryItemData());
		} else {
			return items.getTitle();
		}
	}
	
	@Override
	public final Item getItemByNumber(int number) {
		// Numbers that can never exist return null without loading items.
		if (ItemCollection.isImpossibleNumber(number)) {
			return null;
		} else {
			return getOrLoadItems().getByNumber(number);
		}
	}
	
	@Override
	public final Item getItemById(int id) {
		if (ItemCollection.isImpossibleId(id)) {
			return null;
		} else {
			return getOrLoadItems().getById(id);
		}
	}
	
	@Override
	public final ItemIterator getFlattenedThreadItems(boolean forceLabeledItems) {
		List<AbstractItem<I>> localItemList = getOrLoadItems().getAll();
		if (includeTitleItemInFlattenedThreadItems(forceLabeledItems, localItemList)) {
			return createItemIterator(localItemList);
		} else {
			// The sublist from index 1 drops the first item, the title position, when the title
			// should not appear in the flattened thread.
			return createItemIterator(localItemList.subList(1, localItemList.size()));
		}
	}

	@Override
	public final ItemIterator getCommentItems(boolean forceLabeledItems) {
		List<AbstractItem<I>> localItemList = getOrLoadItems().getAll();
		if (includeTitleItemInCommentItems(forceLabeledItems, localItemList)) {
			return createItemIterator(localItemList);
		} else {
			// Same trimming as getFlattenedThreadItems but with the comment-view rule from
			// includeTitleItemInCommentItems.
			return createItemIterator(localItemList.subList(1, localItemList.size()));
		}
	}
	
	@Override
	public final boolean showCommentTitle(boolean forceLabeledItems) {
		// Rules in order: non-comments always show the title; with forceLabeledItems an unlabeled
		// title is shown; an entry class hiding comment titles hides it; otherwise it is hidden
		// only when it equals the default "Re:" form of the parent's title.
		if (!isComment()) {
			return true;
		}
		if (forceLabeledItems && getTitleItem().getLabels().getNormal().isEmpty()) {
			return true;
		}
		if (getEntryClass().hideCommentTitle()) {
			return false;
		}
		return !hasDefaultCommentTitle();
	}
	
	@Override
	public final void decorate(PrintWriter out) throws IOException {
		TokenRendererSet set = getTokenRendererSet();
		// The decorator comes from the entry class for the current renderer set; with none found,
		// a warning is logged and nothing is written.
		EntryDecorator decorator = getEntryClass().getEntryDecorator(this, set);
		if (decorator == null) {
			Debug.logWarning("No entry decorator could be found for this " + getEntryClass() + " for renderer " + set);
			return;
		}
		decorator.decorate(this, out);
	}

	@Override
	public final void renderField(String fieldName, PrintWriter out) throws IOException {
		EntryFieldRenderer renderer = getFieldRenderer(fieldName);
		if (renderer == null) {
			Debug.logWarning("No entry field '" + fieldName + "' could be found.");
			return;
		}
		renderer.render(this, out);
	}
	
	@Override
	public final EntryFieldRenderer getFieldRenderer(String fieldName) {
		return getTokenRendererSet().getFieldRenderer(fieldName);
	}
	
	@Override
	public final EntryFieldRenderer getFieldRenderer(String fieldName, String rendererSetName) {
		// Looks the renderer up in a named renderer set for this request instead of the entry's
		// cached default set.
		return ConfigurationManager.getTokenFactory().getSet(rendererSetName, mainJRequest).getFieldRenderer(fieldName);
	}

	@Override
	public final void renderField(EntryFieldRenderer renderer, PrintWriter out) throws IOException {
		if (renderer == null) {
			Debug.logWarning("No EntryFieldRenderer was supplied.");
			return;
		}
		renderer.render(this, out);
	}

	@Override
	public final TokenRendererSet getTokenRendererSet() {
		if (rendererSet == null) {
			// A null set name asks the token factory for the request's default set; the result is
			// cached per entry.
			rendererSet = ConfigurationManager.getTokenFactory().getSet(null, mainJRequest);
		}
		return rendererSet;
	}

	@Override
	public final LabelName getLabelName() {
		return entryInfo.getEntryLabelName();
	}

	@Override
	public final Proxy getProxy() {
		if (isProxy()) {
			return proxy.get();
		} else {
			return null;
		}
	}
	
	@Override
	public final TractionId getTractionId() {
		return tractionId;
	}
	
	@Override
	public final TractionId getVersionId() {
		// Built from the fqid of this version's info, so it names the exact version even when
		// tractionId does not.
		return atoms().getEntryId(entryInfo.getFqid());
	}

	@Override
	public final EntryClass getEntryClass() {
		if (entryClass == null) {
			entryClass = entryInfo.getEntryClass();
		}
		return entryClass;
	}
	@Override
	public final SectionList getSections() {
		// Sections are parsed again on each call; nothing is cached.
		return getSectionListProperty(this).getSections(ctx());
	}
	
	@Override
	public final Section getSection(TractionId id) {
		checkSectionAssociatedWithEntryX(this, id, originalId);
		// The ID is validated as a section ID of this entry first; a section ID from another
		// version can still resolve if the same section ID exists here.
		return SimpleSection.findSection(id.getSectionId(), getSections());
	}
	
	@Override
	public final Section getSection(String id) {
		return SimpleSection.findSection(id, getSections());
	}
	
	@Override
	public final boolean hasSections() {
		// Presence of any raw section data counts as having sections, without parsing it.
		return !getSectionListDataRaw(this).isEmpty();
	}

	@Override
	public final String getUpdateDescription() {
		return SimpleProperties.loadString(getProperties(), "edit_desc");
	}

	@Override
	public final GetProperty getBlockProperties(String block) {
		return getProperties().getNamespace(block);
	}

	@Override
	public final String getEntryStyle() {
		// A missing or blank style, including one that is only the prefix, falls back to
		// "article".
		String str = Strings.CS.removeStart(SimpleProperties.loadString(getProperties(), "entry_style"), ENTRY_STYLE_PREFIX);
		if (StringUtils.isBlank(str)) {
			return Entry.DisplayStyle.ARTICLE.name().toLowerCase();
		} else {
			return str;
		}
	}
	
	@Override
	public final String getCustomEntryType() {
		// The entry info's custom type takes priority; the _class property is used only when the
		// first lookup yields null.
		String fromCustomType = getCustomEntryTypeFromCustomType();
		if (fromCustomType != null) {
			return fromCustomType;
		} else {
			return getCustomEntryTypeFromEntryClassProperty();
		}
	}

	private final String getCustomEntryTypeFromCustomType() {
		return getEntryClassFromNameNullOnDefault(entryInfo.getCustomEntryType());
	}

	private final String getCustomEntryTypeFromEntryClassProperty() {
		return getEntryClassFromNameNullOnDefault(SimpleProperties.loadString(getProperties(), "_class", null));
	}

	//unknown class names are returned as is, the default entry class yields null
	private final String getEntryClassFromNameNullOnDefault(String className) {
		// Unknown class names are returned unchanged, a known default class gives null, and any
		// other known class gives its canonical name, so a differently spelled name that the
		// registry resolves is normalized.
		if (className == null) {
			return null;
		}
		EntryClass fromClassName = ConfigurationManager.getEntryClasses().getEntryClass(className);
		if (fromClassName == null) {
			return className;
		}
		if (fromClassName.isDefault()) {
			return null;
		} else {
			return fromClassName.getName();
		}
	}

	private List<Entry> threadActivity;

	@Override
	public List<Entry> getThreadActivity() {
		// An entry whose thread was never explored reports no activity; callers get a copy so they
		// cannot change the stored list.
		if (threadActivity == null) {
			return ImmutableList.of();
		}
		return new ArrayList<Entry>(threadActivity);
	}

	@Override
	public boolean hasThreadActivity() {
		return (threadActivity != null) && (!threadActivity.isEmpty());
	}

	@Override
	public int getActiveThreadSize() {
		// Goes through threadActivity(), which creates an empty list when none exists, so this
		// returns 0 instead of failing.
		return threadActivity().size();
	}

	private CommentThread_ commentThread;
	
	@Override
	public final CommentThread getCommentThread(CJournalRequest jrequest) {
		// A null request means a copy of the main request; the thread is built only on the first
		// call, so later calls return the same thread whatever request they pass.
		if (jrequest == null) {
			jrequest = mainJRequest.copy();
		}
		fillInCommentThread(jrequest);
		return commentThread;
	}
	
	@Override
	public final EmailHeaders getEmailHeaders() {
		return entryInfo.getEmailHeaders();
	}

	@Override
	public final DocumentType getDocumentType() {
		// A document type registered for the custom entry type wins; otherwise comments, then
		// entries with email headers, then the plain entry type.
		DocumentType type = ConfigurationManager.getSearchFactory().getDocumentType(getCustomEntryType());
		if (type != null) {
			return type;
		} else if (isComment()) {
			return DocumentType.commentType();
		} else if (hasEmailHeaders()) {
			return DocumentType.emailType();
		} else {
			return DocumentType.entryType();
		}
	}

	@Override
	public final String getDocumentId() {
		if (documentId == null) {
			// Computed once per entry object and reused.
			documentId = EntryType.getEntryDocumentId(this);
		}
		return documentId;
	}

	@Override
	public final String getDocumentIdForRequest(Document.RequestMode mode) {
		return EntryType.getEntryDocumentIdForRequest(this, mode);
	}

	@Override
	public final String getDocumentIdForSearchIndex() {
		return EntryType.getEntryDocumentIdForSearchIndex(this);
	}

	@Override
	public final String getDocumentIdForSearchIndex(boolean draftMode) {
		return EntryType.getEntryDocumentIdForSearchIndex(this, draftMode);
	}

	@Override
	public final long getApproximateByteSize() {
		// Sum of the items' approximate rendering sizes, computed once; this loads all items.
		if (approximateByteSize == null) {
			approximateByteSize = getApproximateByteSizeImpl();
		}
		return approximateByteSize;
	}
	
	@Override
	public final EntryPermissions getPermissions() {
		// Previews get no permissions; other entries get a fresh view whose checks run against the
		// current context on each call.
		if (isPreview()) {
			return EntryPermissions.NONE;
		} else {
			return new EntryPermissionsImpl();
		}
	}

	@Override
	public final Set<Status> getStatuses() {
		return Status.statusMaskToStatuses(getStatus());
	}
	
	@Override
	public final boolean isUnlocked() {
		return !isLocked();
	}

	@Override
	public final String getDefaultCommentTitle() {
		return getDefaultCommentTitle("default_email_reply_subject");
	}

	@Override
	public final String getDefaultCommentTitle(String i18nFormatResourceName) {
		
		String parentTitle = getTitleText();
		// A blank parent title gives an empty default. A title already starting with "re:" in any
		// case is reused as is, so replies do not pile up prefixes; other titles go through the
		// given i18n format resource.
		if (StringUtils.isNotBlank(parentTitle)) {
			if (Strings.CI.startsWith(parentTitle, "re:")) {
				return parentTitle;
			} else {
				return i18n.core(i18nFormatResourceName, new String[] { parentTitle });
			}
		} else {
			return ""; 
		}
	}
	
	/**
	 * The SORTING date is always computed directly. Caching it
	 * would freeze a value that depends on per-instance state, while the shared cache key ignores
	 * sortDate.
	 */
	@Override
	public final UTCDisplayDate getStandardDate(DateType type) {
		// Non-sorting dates are read through the shared cache, which turns its missing-date
		// sentinel back into null.
		if (type == null) {
			return null;
		}
		if (type == StandardIntrinsicDateType.SORTING) {
			return type.getDateFromEntry(this);
		} else {
			return getStandardDates().get(type, entry2date(type));
		}
	}

	@Override
	public final UTCCalendarDateRange getCalendarDateRange(boolean forIcal) {
		return getEntryClass().getCalendarDateRange(this, forIcal);
	}
	
	@Override
	public final boolean isComplete() {
		Project eProj = tractionId.getProject();
		// Complete when any normal label on the title item belongs to this entry's own project and
		// is a done label; done labels from other projects do not count.
		return getTitleItem().getLabels().getNormal().stream().map(Label::getLabelName).filter(labelName -> eProj.equals(labelName.getProject())).anyMatch(LabelName::isDone);
	}

	@Override
	public final java.util.Date getDateCompleted() {
		// Incomplete entries give null. Otherwise the latest date among reclassifications in
		// either direction that added a done label of this project is used; a complete entry
		// without such a reclassification also gives null.
		if (isComplete()) {
			Project eProj = tractionId.getProject();
			java.util.Date date = null;
			ReclassificationIterator recats = getReferences().getReclassifications(Reference.DIRECTION_BOTH);
			while (recats.hasNext()) {
				Reclassification recat = recats.nextReclassification();
				for (LabelName ln : recat.getAdded()) {
					if (ln.getProject().equals(eProj) && ln.isDone()) {
						java.util.Date recatDate = recat.getDate();
						if (date == null || date.before(recatDate)) {
							date = recatDate;
						}
					}
				}
			}
			return date;
		} else {
			return null;
		}
	}
	
	@Override
	public final EntrySet getSeparators(CJournalRequest jrequest) {
		// Separator entries are found by original ID, so every version shares them.
		return SimpleEntrySet.createInstance(jrequest, PMUtil.getSeparatorEntries(jrequest, getOriginalId()), null, "separators");
	}
	
	@Override
	public final EntryIterator getRelatedGoals(CJournalRequest jrequest) {
		// The goal, milestone and related lookups each build their own RelatedEntries for the
		// given request.
		return RelatedEntries.fromEntry(this, jrequest).getRelatedGoals();
	}
	
	@Override
	public final EntryIterator getRelatedMilestones(CJournalRequest jrequest) {
		return RelatedEntries.fromEntry(this, jrequest).getRelatedMilestones();
	}
	
	@Override
	public final EntryIterator getRelatedEntries(CJournalRequest jrequest) {
		return RelatedEntries.fromEntry(this, jrequest).getRelatedGeneral();
	}

	@Override
	public final UserSet getMentionedUsers() {
		return CollectionUserSet.getUserSet(entryInfo.getMentionedUsers());
	}

	@Override
	public final EmailAddress getEmailReplyAddress() {
		// Runs the lookup chain once; afterwards emailReplyAddress is never null, so the result is
		// cached even when empty.
		fillInEmailReplyAddress();
		return emailReplyAddress;	
	}

	@Override
	public final List<TractionId> getCommentThreadAncestors() {
		// Built on first call and then reused.
		if (threadPathIds == null) {
			fillInPath();
		}
		return threadPathIds;
	}
	
	
	@Override
	public final Set<IndexEntryType> getClaimingIndexEntryTypes() {
		return ConfigurationManager.getIndexEntryTypes().getIndexEntryTypes(entryInfo.getIndexEntryTypeClassifyEntryData());
	}
	
	@Override
	public final LabelGrouper getLabelGrouper() {
		if (labelGrouper == null) {
			// Groups with the entry class's label buckets and this entry's project; built once per
			// entry.
			labelGrouper = new LabelGrouper_(ctx(), getLabelNameBuckets(), getTractionId().getProject());
		}
		return labelGrouper;
	}
	
	@Override
	public final ReferenceGrouper getReferenceGrouper() {
		if (referenceGrouper == null) {
			// Unlike the label grouper, this uses the containing project returned by
			// getContainingProject.
			referenceGrouper = new ReferenceGrouper_(ctx(), getReferenceBuckets(), getContainingProject());
		}
		return referenceGrouper;
	}
	
	@Override
	public final boolean isClaimedBy(IndexEntryType type) {
		return type.claims(getEntryInfo().getIndexEntryTypeClassifyEntryData());
	}
	
	@Override
	public final File getShare() throws AuthenticationException, DocumentLoadFailedException {
		// The load attempt, success or failure, is cached softly in shared data under a key built
		// from the original ID, so all versions of the entry share one share-folder lookup per
		// context.
		return sharedData().
			getOrCreateAndPutSoft(sharedFolderKey(), File.FileLoadAttempt.class, this::tryToLoadShare).
			get();
	}
	
	@Override
	public final File getAttachmentsRoot() throws AuthenticationException, DocumentLoadFailedException {
		// Same caching pattern as getShare, keyed by the original ID, for the entry's attachment
		// directory.
		return sharedData().
			getOrCreateAndPutSoft(attachmentsRootFolderKey(), File.FileLoadAttempt.class, this::tryToLoadAttachmentsRoot).
			get();
	}
	
	@Override
	public final EntryField.ValueSet<?> getValues(EntryField entryField) {
		return entryFieldValues().apply(entryField);
	}
	
	@Override
	public final NewEdit createNewEdit(NewContentEntry.ContentFormat format) throws AuthenticationException {
		// Previews cannot be edited; the message points the user to the private draft.
		if (isPreview()) {
			throw new MessageException("Can't edit a preview entry. Resume the private draft.");
		}
		Context_ ctx = ctx();
		boolean exact = isExact();
		// An exact entry edits that version's ID; otherwise the edit starts from the original ID,
		// and the exactness flag is passed along.
		return NewEdit_.createInstance(ctx, exact ? getTractionId() : getOriginalId(), format, null, exact, true);
	}
	
	@Override
	public final NewEntry createNewComment(Project postProject) throws AuthenticationException {
		if (isPreview()) {
			throw new MessageException("Can't comment on a preview entry. Resume the private draft and post it first.");
		}
		// Comments always target the original ID, so a comment on any version attaches to the
		// entry as a whole.
		return NewEntry_.createNewCommentEntry(ctx(), (Project_) postProject, (TractionId_) getOriginalId(), null);
	}
	
	@Override
	public final MailReply createMailReply(Project postProject) throws AuthenticationException {
		if (isPreview()) {
			throw new MessageException("Can't create an email reply to a preview entry. Resume the private draft and post it first.");
		}
		return MailReply_.createNormalMailReply(ctx(), (Project_) postProject, ImmutableSet.of(getOriginalId()), null);
	}
	
	@Override
	public final NewSingleReclassify createNewSingleReclassify() throws AuthenticationException {
		return NewSingleReclassify_.createInstance(this);
	}
	
	@Override
	public final NewErasure createNewErasure() throws AuthenticationException {
		return NewErasure_.createInstance(this);
	}
	
	@Override
	public final boolean hasThumbnail() {
		// True when the entry class supplies a custom thumbnail or any embedded image exists;
		// getThumbnail uses the same order and adds the project logo as a final fallback.
		if (getEntryClass().hasCustomThumbnail(this) || hasInlineImages()) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public final Icon getThumbnail() {
		Icon custom = getEntryClass().getCustomThumbnail(this);
		if (custom != null) {
			return custom;
		}
		Icon firstEmbedded = getFirstEmbeddedImage();
		if (firstEmbedded != null) {
			return firstEmbedded;
		}
		return getContainingProject().getSettings().getLogo(ctx()).getImage();
	}
	
	@Override
	public final Collection<ModerationStateVersionDifferences> getModerationStateDifferences() throws AuthenticationException {
		// Reading the full moderation history requires history read permission; the check throws
		// otherwise.
		ctx().security().checkReadHistoryX(originalId);
		return ModerationStateDifferences.createInstance(this).getAllDifferences();
	}

	@Override
	public final ModerationStateCurrentVersions getCurrentModerationState() {
		return ModerationStateDifferences.createInstance(this).getCurrentState();
	}
	
	@Override
	public final Entry getPreviousVersion(CJournalRequest jrequest) throws AuthenticationException, JournalException {
		// Only exact versions can step to neighbours; with no neighbour a not-found exception is
		// thrown rather than null, and a null request means a clean one.
		if (!isExact()) {
			throw new MessageException("This is not an exact version of this entry.");
		}
		TractionId previousId = getPreviousVersionId();
		if (previousId == null) {
			throw new GenericNotFoundMessageException("No previous version of " + getTractionId() + ".");
		}
		if (jrequest == null) {
			jrequest = ctx().createCleanJournalRequest();
		}
		return getJournal().getExactEntry(previousId, jrequest);
	}
	
	@Override
	public final Entry getNextVersion(CJournalRequest jrequest) throws AuthenticationException, JournalException {
		if (!isExact()) {
			throw new MessageException("This is not an exact version of this entry.");
		}
		TractionId nextId = getNextVersionId();
		if (nextId == null) {
			throw new GenericNotFoundMessageException("No next version of " + getTractionId() + ".");
		}
		if (jrequest == null) {
			jrequest = ctx().createCleanJournalRequest();
		}
		return getJournal().getExactEntry(nextId, jrequest);
	}
	
	@Override
	public final Entry getPublishedVersion(CJournalRequest jrequest) throws JournalException {
		// The request must not be in draft preview mode, or the draft would be loaded again: a
		// null request becomes a clean non-preview one, and a preview request is copied with
		// preview turned off.
		if (hasPublished()) {
			if (jrequest == null) {
				JournalRequest jreq = ctx().createCleanJournalRequest();
				jreq.setDraftPreviewMode(false);
				jrequest = jreq;
			} else if (jrequest.isDraftPreviewMode(null, getTractionId())) {
				JournalRequest jreq = jrequest.copy();
				jreq.setDraftPreviewMode(false);
				jrequest = jreq;
			}
			try {
				return journalInfo.getSdkJournalImpl().getEntry(originalId, jrequest);
			} catch (AuthenticationException e) {
				Debug.logWarning(Debug.sdk, e, "Failed to load published version of an entry that has already been loaded.");
			}
		}
		throw new GenericNotFoundMessageException("There is no published version of " + originalId + ".");
	}
	
	@Override
	public final Entry getDraftVersion(CJournalRequest jrequest) throws AuthenticationException, JournalException {
		// Mirrors getPublishedVersion: the request is forced into draft preview mode, copying it
		// when needed.
		if (hasDraft()) {
			if (jrequest == null) {
				JournalRequest jreq = ctx().createCleanJournalRequest();
				jreq.setDraftPreviewMode(true);
				jrequest = jreq;
			} else if (!jrequest.isDraftPreviewMode(null, getTractionId())) {
				JournalRequest jreq = jrequest.copy();
				jreq.setDraftPreviewMode(true);
				jrequest = jreq;
			}
			return journalInfo.getSdkJournalImpl().getEntry(originalId, jrequest);
		} else {
			// Without a draft, the draft-read permission check runs before the not-found exception
			// is thrown.
			ctx().security().checkReadDraftsX(getContainingProject());
			throw new GenericNotFoundMessageException("There is no draft version of " + originalId + ".");
		}
	}

	@Override
    public final Entry reload(CJournalRequest jrequest) {
		// Reloading with the very same request object returns this entry; a null request becomes a
		// clean request.
		if (jrequest == mainJRequest) {
			return this;
		}
		if (jrequest == null) {
			jrequest = ctx().createCleanJournalRequest();
		}
		return reloadImpl((JournalRequest_) jrequest);
	}
	
	@Override
	public Entry reloadExact(CJournalRequest jrequest) {
		// Returns this only when already exact and loaded with the same request object; a
		// non-exact entry is always reloaded.
		if (isExact() && jrequest == mainJRequest) {
			return this;
		}
		if (jrequest == null) {
			jrequest = ctx().createCleanJournalRequest();
		}
		return reloadExactImpl((JournalRequest_) jrequest);
	}

	@Override
	public final MetadataDifferences getMetadataDifferences() throws AuthenticationException, JournalException {
		// previousVersionIfExists gives null for the first version, and that null is passed on as
		// the earlier side.
		return EntryMetadataDifferences.createInstance(
			previousVersionIfExists(), this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final MetadataDifferences getMetadataDifferences(Entry previousVersion) {
		return EntryMetadataDifferences.createInstance(
			(AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) previousVersion, this);
	}
	
	@Override
	public final EntryIterator getErasureTargets(CJournalRequest jrequest) {
		if (jrequest == null) {
			// A null request becomes a clean request sorted newest first; the targets are already
			// filtered by read permission in erasureTargets.
			JournalRequest jreq = ctx().createCleanJournalRequest();
			jreq.setSortOrder(CJournalRequest.SORT_NEWEST_FIRST);
			jrequest = jreq;
		}
		return getJournal().getExactEntries(erasureTargets(), jrequest);
	}
	
	@Override
	public final UnifiedSearchResult<? extends Entry> getUnifiedSearchResult() {
 		if (unifiedSearchResult == null) {
 			return null;
 		} else {
 			return unifiedSearchResult.get();
 		}
	}
	
	@Override
	public final boolean matchesSearch(SearchExpression search) {
		return search.test(this);
	}
	
	@Override
	public final String getPropertiesRenderingForFulltext() {
		// The filter supplied to printForFulltext accepts every property.
		return StringWriteUtil.getPrintedString(out -> entryInfo.getEntryProperties().printForFulltext(out, () -> true));
	}
	
	@Override
	public final boolean isFromDbQueryResult() {
		if (dbQueryResult == null) {
			return false;
		} else {
			return true;
		}
	}
	
	protected abstract Meta<J, ? extends AbstractEntry<J, R, I, P, U, T, N, A>, R, T, N, A> meta();
	protected abstract AtomFactory<P, U, T, ?, ?, ?> atoms();
	
	protected abstract Entry reloadImpl(JournalRequest_ jrequest);
	protected abstract Entry reloadExactImpl(JournalRequest_ jrequest);

	protected final PseudoToken createPseudoToken(CJournalRequest itemJreq) {
		return PseudoTokens.createPseudoToken(this, itemJreq);
	}
	
	protected final List<? extends LabelNameBucket> getLabelNameBuckets() {
		return getEntryClass().getLabelNameBuckets();
	}
	
	protected final List<? extends ReferenceBucket> getReferenceBuckets() {
		return getEntryClass().getReferenceBuckets();
	}
	
	protected final void setResultId (String resultId) {
		this.resultId = resultId;
	}

	/**
	 * Subclass decides whether this entry is a comment; called at most once through
	 * fillInIsComment.
	 */
	protected abstract boolean getInitIsComment();
	private final void fillInIsComment() {
		if (isComment == null) {
			isComment = getInitIsComment();
		}
	}
	
	private final List<Entry> threadActivity() {
		if (threadActivity == null) {
			threadActivity = new ArrayList<Entry>();
		}
		return threadActivity;
	}
	
	/**
	 * Builds a separate thread from the comment-thread request and stores only its activity list;
	 * the commentThread field used by getCommentThread stays untouched.
	 */
	protected final void exploreThread() {
		CommentThread_ thread = new CommentThread_(this, null);
		CJournalRequest jr = getJournalRequestForCommentThread(mainJRequest);
		fillInCommentThread(thread, jr, "|", null);
		threadActivity = new ArrayList<Entry>(thread.getActivity(jr));
	}
	
	private final boolean includeTitleItemInFlattenedThreadItems(boolean unlessLabeled, List<AbstractItem<I>> localItemList) {
		// An empty item list includes the title trivially. With unlessLabeled, an unlabeled title
		// is included. Comments then hide a default "Re:" title and otherwise follow
		// hideCommentTitle; non-comments follow hideEntryTitleInFlattenedThread.
		if (localItemList.isEmpty()) {
			return true;
		}
		if (unlessLabeled && localItemList.getFirst().getLabels().getNormal().isEmpty()) {
			return true;
		}
		if (isComment()) {
			if (hasDefaultCommentTitle()) {
				return false;
			} else {
				return !getEntryClass().hideCommentTitle();
			}
		} else {
			return !getEntryClass().hideEntryTitleInFlattenedThread();
		}
	}

	private final boolean includeTitleItemInCommentItems(boolean unlessLabeled, List<AbstractItem<I>> localItemList) {
		// Non-comments always keep the title. With unlessLabeled a title that has normal labels is
		// kept; otherwise a default "Re:" title or an entry class that hides comment titles drops
		// it.
		if (localItemList.isEmpty() || !isComment()) {
			return true;
		}
		if (unlessLabeled && !localItemList.getFirst().getLabels().getNormal().isEmpty()) {
			return true;
		}
		if (hasDefaultCommentTitle()) {
			return false;
		}
		if (getEntryClass().hideCommentTitle()) {
			return false;
		}
		return true;
	}
	
	protected final boolean hasDefaultCommentTitle() {
		// Without a comment target there is nothing to compare, so false. A target that is not a
		// title item is replaced by its entry's title item before both titles are normalized and
		// compared.
		Item parentItem = getCommentTarget();
		if (parentItem == null) {
			return false;
		}
		Item parentTitleItem;
		if (parentItem.isTitle()) {
			parentTitleItem = parentItem;
		} else {
			parentTitleItem = parentItem.getEntry().getTitleItem();
		}
		return getNormalizedTitleContentForCommentTitleComparison(parentTitleItem)
			.equals(getNormalizedTitleContentForCommentTitleComparison(getTitleItem()));
	}
	
	public final Context_ ctx() {
		// Every context lookup in this class goes through the main request's context.
		return mainJRequest.ctx;
	}
	
	public final Journal getJournal() {
		return ctx().getJournal();
	}

	public final JournalRequest_ jreq() {
		return mainJRequest;
	}

	public final EntryInfo<J, ?, R, I, T, N, A> getEntryInfo() {
		return entryInfo;
	}

	public final TextFormat getRenderingFormat() {
		// The text format of the request's renderer set; getTitle(TextFormat) uses it to decide
		// whether a title needs converting to HTML.
		return mainJRequest.getRendererSet().getTextFormat();
	}

	public final boolean hasEmailHeaders() {
		return entryInfo.hasEmailHeaders();
	}

	public final SortedSet<T> getHistoryIdsImpl() {
		if (history == null) {
			// Sorted ascending with TractionId_.ENTRY_ASCENDING; first() is the original and
			// last() the newest visible version, which isOriginal and isCurrent rely on.
			history = ImmutableSortedSet.copyOf(TractionId_.ENTRY_ASCENDING, getInitHistory());
		}
		return history;
	}

	public final List<Entry> getFlattenedThread(CJournalRequest jrequest) {
		// The thread root is included only when this entry is itself a comment.
		return getFlattenedThread(jrequest, isComment());
	}
	
	public final List<Entry> getFlattenedThread(CJournalRequest jrequest, boolean includeThreadRoot) {
		return Engine.journal.getSdkJournalImpl().getFlattenedThread(this, jrequest, includeThreadRoot);
	}
	
	public final Entry getLatest(CJournalRequest jrequest) throws AuthenticationException, JournalException {
		return getJournal().getEntry(getOriginalId(), jrequest);
	}
	
	/**
	 * Wraps a heading so its URL points at one item of this entry.
	 */
	private final class ItemHeading extends ForwardingHeading {
		
		private final int itemId;
		private final Heading heading;
		
		private ItemHeading(int itemId, Heading heading) {
			this.itemId = itemId;
			this.heading = heading;
		}

		@Override
		protected final Heading delegate() {
			return heading;
		}

		@Override
		public final String getUrl(TractionUrlGenerator urlgen) {
			// Ignores the generator argument and uses the current scope's URL generator for the
			// single-item link.
			return ctx().getCurrentScope().getCurrentUrlGenerator().singleItem(getTractionId().getItemId(itemId));
		}
	}
	
	public final Heading createHeading(int itemId, int headingLevel, int minimumLevel, String headingText, TextFormat headingTextFormat) {
		// The heading text is reflowed for this entry before the heading is created.
		return new ItemHeading(itemId, SimpleStaticHeading.createInstance(headingLevel, minimumLevel, AbstractItem.getReflowedContent(this, headingText), headingTextFormat, null));
	}
	
	protected final boolean definitelyLoadedAllItems() {
		// Volumes 'c' and 'n' load every item, so a missing item can be judged from the loaded
		// list alone; the ID match checks use this to skip rechecking this version.
		switch (jreq().getVolume()) {
		case 'c': //comment threads always include the entire thread
		case 'n':
			return true;
		default:
			return false;
		}
	}
	
	final CommentThread_ commentThread() {
		return commentThread;
	}

	public final List<AbstractItem<I>> getRawItems() {
		return getOrLoadItems().getAll();
	}
	
	public final Project_ project() {
		return tractionId.project();
	}
	
	public final String getComputedSnippet(Supplier<Stream<AbstractItem<I>>> useItems) {
		return getComputedSnippet(useItems, mainJRequest.getSearchHighlighter(), TextFormat.HTML, COMPUTED_ENTRY_SNIPPET_OPTIONS);
	}
	
	protected final ItemCollection<I> getOrLoadItems() {
		// Items are loaded once with the main request and then shared by every item accessor.
		if (items == null) {
			items = loadItems();
		}
		return items;
	}
	
	protected final ItemIterator createItemIterator(Iterable<AbstractItem<I>> localItemList) {
		return createItemIterator(localItemList, null);
	}
	
	protected final ItemIterator createItemIterator(Iterable<AbstractItem<I>> localItemList, Predicate<? super Item> filter) {
		Iterable<AbstractItem<I>> useItems;
		if (filter == null) {
			useItems = localItemList;
		} else {
			// The filter is applied lazily as the iterator advances; the list is not copied.
			useItems = Iterables.filter(localItemList, filter::test);
		}
		return new CollectionItemIterator(useItems);
	}

	protected abstract ItemCollection<I> loadItems(JournalRequest_ jrequest);
	protected abstract EntryItemData<I> getEntryItemData();
	protected abstract boolean wasSelfPublished();
	
	protected final ItemCollection<I> loadItems() {
		return loadItems(mainJRequest);
	}
	
	protected final boolean isSelfReferenceToExact(Reference outgoingRef) {
		// A reference counts as a self reference only when both its source and target belong to
		// this same entry.
		if (tractionId.isSameEntry(outgoingRef.getTargetId()) && tractionId.isSameEntry(outgoingRef.getTractionId())) {
			return true;
		} else {
			return false;
		}
	}

	protected final TractionId_ tractionId() {
		return tractionId;
	}

	public final TractionId_ originalId() {
		return originalId;
	}
	
	protected abstract Icon loadFirstEmbeddedImage();
	
	private final boolean shouldFillInRealEditHistory(boolean recordPermissionsConflicts) {
		// Draft preview mode is switched on only for the history check, and the try-with-resources
		// restores the previous mode afterwards.
		try (Resource modified = ctx().changeDraftPreviewMode(true)) {
			boolean okay = checkReadHistory();
			// A denied check can be recorded on the request as a permissions conflict when the
			// caller asks for it.
			if (!okay && recordPermissionsConflicts) {
				mainJRequest.setHadPermissionsConflict(true);
			}
			return okay;
		}
	}
	
    private final boolean checkReadHistory() {
    	return ctx().security().checkReadHistoryQ(originalId);
    }
	
	private final Set<T> getInitHistory() {
		// Collects the traction IDs of all visible versions into a set that getHistoryIdsImpl then
		// sorts.
		return ImmutableSet.copyOf(visibleVersions(true)
			.map(EntryInfo::getTractionId)
			.iterator());
	}
	
	private final Stream<? extends EntryInfo<?, ?, ?, ?, T, ?, ?>> visibleVersions(boolean recordPermissionsConflicts) {
		// Without history permission only this version is visible.
		if (!shouldFillInRealEditHistory(recordPermissionsConflicts)) {
			//user not allowed to view history
			return Stream.of(entryInfo);
		}
		try {
			// Visibility is tested with a copy of the main request, so the filter cannot change
			// the request itself.
			final JournalRequest_ useJreq = (JournalRequest_) mainJRequest.copy();
			return meta().getHistory(originalId.getFqid())
				.stream()
				.filter(useJreq::isVisible);
		} catch (EntryOutOfRangeException e) {
			Debug.logError(e, "Failed to load entry history for " + originalId);
			return Stream.empty();
		}
	}
	
	private final Stream<? extends EntryInfo<?, ?, ?, ?, T, ?, ?>> visibleVersionsForSearch(boolean includeThisVersion) {
		
		// Never records permission conflicts, since it serves ID lookups rather than history
		// display.
		Stream<? extends EntryInfo<?, ?, ?, ?, T, ?, ?>> visibleVersions = visibleVersions(false);
		if (!includeThisVersion) {
			// Versions are told apart by fqid, so only this exact version is removed.
			final long fqid = entryInfo.getFqid();
			visibleVersions = visibleVersions.filter(e -> fqid != e.getFqid());
		}
		return visibleVersions;
	}
	
	private final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> previousVersionIfExists() throws AuthenticationException, JournalException {
		TractionId previousVersionId = getPreviousVersionId();
		if (previousVersionId == null) {
			return null;
		} else {
			return (AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) getJournal().getExactEntry(previousVersionId, ctx().createCleanJournalRequest());
		}
	}
	
	private final List<? extends TractionId_> getInlineAttachmentIds() {
		// Invalid embedded media IDs are dropped and the rest reduced to their original form, so
		// they match attachments from any version.
		return entryInfo.getEmbeddedMediaIds(mainJRequest).stream()
			.filter(TractionId_::isValid)
			.map(TractionId_::original)
			.collect(Collectors.toList());
				
	}
	
	private final SeparatedAttachments createSeparatedAttachments(List<Attachment> all) {
		List<? extends TractionId> inlineIds = getInlineAttachmentIds();
		// No inline IDs means every attachment is non-inline, without scanning.
		if (inlineIds.isEmpty()) {
			return new SeparatedAttachments(ImmutableList.of(), all);
		}
		ImmutableList.Builder<Attachment> inline = ImmutableList.builder();
		ImmutableList.Builder<Attachment> nonInline = ImmutableList.builder();
		for (Attachment attach : all) {
			// Compares original IDs, so an attachment counts as inline even when its version
			// differs from the embedded reference.
			if (inlineIds.contains(attach.getTractionId().getOriginal())) {
				inline.add(attach);
			} else {
				nonInline.add(attach);
			}
		}
		return new SeparatedAttachments(inline.build(), nonInline.build());
	}
	
	private final boolean shouldForceAttributionAndDisplayDateToOriginal() {
		// Exact versions always credit the original; non-exact entries of type -3 or 0 use the
		// project settings, and all other types are forced to the original.
		if (isExact()) {
			return true;
		} else {
			switch (getEntryType()) {
			case -3:
			case 0:
				return false;
			default:
				return true;
			}
		}
	}
	
	private final Attribution<AttributionDisplayType> getAttribution(AttributionDisplayType type) {
		switch (type) {
		case LAST_UPDATE:
			return new SimpleAttribution<AttributionDisplayType>(AttributionDisplayType.LAST_UPDATE, getUpdateAuthor());
		case PUBLISHED_VERSION:
			// Published-version attribution applies only while this is the current published
			// version; otherwise, or when that author cannot be loaded, it falls back to the last
			// update author.
			if (!isCurrentPublished()) {
				return getAttribution(AttributionDisplayType.LAST_UPDATE);
			}
			User publishedVersionAuthor = getPublishedVersionAuthor();
			if (publishedVersionAuthor == null) {
				//exception while loading published version
				return getAttribution(AttributionDisplayType.LAST_UPDATE);
			} else {
				return new SimpleAttribution<AttributionDisplayType>(AttributionDisplayType.PUBLISHED_VERSION, publishedVersionAuthor);
			}
		case NONE:
			return new SimpleAttribution<AttributionDisplayType>(AttributionDisplayType.NONE, null);
		default:
			// ORIGINAL and any other type credit the entry's author.
			return new SimpleAttribution<AttributionDisplayType>(AttributionDisplayType.ORIGINAL, getAuthor());
		}
	}
	
	private final ItemIterator getItemsForCommentThread(CJournalRequest threadJreq) {
		// Loads items freshly with the thread request rather than using the cached items of the
		// main request.
		return createItemIterator(loadItems((JournalRequest_) threadJreq).getAll());
	}

	private final Function<EntryField, EntryField.ValueSet<?>> entryFieldValues() {
		if (entryFieldValuesCache == null) {
			entryFieldValuesCache = EntryField.createValueSetCache(this);
		}
		return entryFieldValuesCache;
	}
	
	private final String loadSnippetHtml() {
		// A non-blank snippet from the search result wins; a blank one falls through to the
		// entry's own snippet.
		if (searchResult != null) {
			String fromSearchResult = searchResult.getSnippetHtml();
			if (StringUtils.isNotBlank(fromSearchResult)) {
				return fromSearchResult;
			}
		}
		AbstractItem<I> snippetItem = getSnippetItem();
		// The lead item's content serves as the snippet only for volume 's' requests on eligible
		// entries; otherwise the snippet is computed from the entry's items.
		if (snippetItem == null) {
			return getComputedSnippet(this::getItemsForSnippetComputation);
		} else {
			return snippetItem.getContentSafe();
		}
	}
	
	private final Icon getFirstEmbeddedImage() {
		// A null result from the subclass is stored as NO_ICON, so the load is not repeated.
		if (firstEmbedded == null) {
			firstEmbedded = loadFirstEmbeddedImage();
			if (firstEmbedded == null) {
				firstEmbedded = NO_ICON;
			}
		}
		if (firstEmbedded == NO_ICON) {
			//NO_ICON only marks that there is no embedded image
			return null;
		}
		return firstEmbedded;
	}

	private final AbstractEntry<J, R, I, P, U, T, N, A>.LoadedAttachments attachments() {
		if (attachments == null) {
			attachments = loadAllAttachments();
		}
		return attachments;
	}
	
	private final class LoadedAttachments {
		private final SortedMap<Integer, Attachment> id2attachment;
		private final Map<Integer, Exception> id2error;
		private SeparatedAttachments separated;
		private Set<Integer> attachmentIdNumbers;
		
		private LoadedAttachments(SortedMap<Integer, Attachment> id2attachment, Map<Integer, Exception> id2error) {
			this.id2attachment = id2attachment;
			this.id2error = id2error;
		}
		
		public final Attachment getAttachment(TractionId attachmentId) throws AuthenticationException, DocumentLoadFailedException {
			// Attachments are keyed by the numeric ID taken from the attachment ID.
			int id = attachmentId.getId();
			Exception error = id2error.get(id);
			// A recorded load error is rethrown as its own type when it is an authentication, load
			// or unchecked exception, and wrapped otherwise.
			if (error != null) {
				switch (error) {
				case AuthenticationException ae: throw ae;
				case DocumentLoadFailedException dlfe: throw dlfe;
				case RuntimeException re: throw re;
				default: throw TractionRuntimeException.fromException(error);
				}
			}
			Attachment attachment = id2attachment.get(id);
			if (attachment == null) {
				// A number with neither an attachment nor an error gives FileNotFoundException.
				throw new FileNotFoundException("The attachment " + attachmentId + " does not exist.");
			}
			return attachment;
		}
		
		public final int getCountAll() {
			return id2attachment.size();
		}
		
		public final int getCountInline() {
			return separated().getInline().size();
		}
		
		public final int getCountNonInline() {
			return separated().getNonInline().size();
		}
		
		public final AttachmentIterator getAll() {
			// Read-only view of the loaded attachments in ascending number order, since the map is
			// a TreeMap.
			return new CollectionAttachmentIterator(Collections.unmodifiableCollection(id2attachment.values()));
		}
		
		public final AttachmentIterator getInline() {
			return new CollectionAttachmentIterator(separated().getInline());
		}
		
		public final AttachmentIterator getNonInline() {
			return new CollectionAttachmentIterator(separated().getNonInline());
		}
		
		public final boolean hasAttachmentNumber(int attachmentNumber) {			
			// A number whose load failed still counts as present.
			if (id2attachment.containsKey(attachmentNumber) || id2error.containsKey(attachmentNumber)) {
				return true;
			} else {
				return false;
			}
		}
		
		private final SeparatedAttachments separated() {
			if (separated == null) {
				// The inline split is computed on first need from a copy of the loaded
				// attachments.
				separated = createSeparatedAttachments(ImmutableList.copyOf(id2attachment.values()));
			}
			return separated;
		}
	}

	private final AbstractEntry<J, R, I, P, U, T, N, A>.LoadedAttachments loadAllAttachments() {
		FileRepository store = attachmentStore();
		List<? extends AttachmentInfo> attachments = store.load(this);
		SortedMap<Integer, Attachment> id2attachment = new TreeMap<>();
		Map<Integer, Exception> id2error = new HashMap<>();
		// With nothing stored, empty maps are returned without further work.
		if (CollectionsUtil.isNullOrEmpty(attachments)) {
			return new LoadedAttachments(id2attachment, id2error);
		}
		Attachment attachment;
		Exception already;
		for (AttachmentInfo info : attachments) {
			// Each attachment is keyed by the numeric part of its traction ID.
			int number = info.getTractionId().getId();
			try {
				attachment = store.getAttachment(mainJRequest, info, this, null, false);
			} catch (AuthenticationException e) {
				// A failure is recorded only when no attachment with that number loaded earlier;
				// further failures for the same number are attached as suppressed exceptions to
				// the first one.
				if (!id2attachment.containsKey(number)) {
					already = id2error.get(number);
					if (already == null) {
						id2error.put(number, e);
					} else {
						already.addSuppressed(e);
					}
				}
				if (Debug.sdk.enabled()) {
					// Permission failures are logged as info and only when SDK debugging is
					// enabled, unlike load failures, which are always logged as errors.
					Debug.logInfo(Debug.sdk, e, "The requesting user doesn't seem to be able to read " + info + " attached to " + this);
				}
				continue;
			} catch (DocumentLoadFailedException|RuntimeException e) {
				if (!id2attachment.containsKey(number)) {
					already = id2error.get(number);
					if (already == null) {
						id2error.put(number, e);
					} else {
						already.addSuppressed(e);
					}
				}
				Debug.logError(e, "Failed to load attachment for " + info + " which was supposed to be attached to " + this);
				continue;
			}
			// On a duplicate number the first attachment is kept and the duplicate only logged.
			Attachment duplicate = id2attachment.putIfAbsent(number, attachment);
			if (duplicate != null) {
				Debug.logWarning("Loaded duplicate attachment " + attachment + " to " + this + ".");
			}
		}
		return new LoadedAttachments(id2attachment, id2error);
	}

	protected final FileRepository attachmentStore() {
		return journalInfo.getFileRepository();
	}

	private final AbstractItem<I> getSnippetItem() {
		// Ineligible entries get no lead-item snippet.
		if (isIneligibleForSnippet()) {
			return null;
		}
		if (mainJRequest.getVolume() == 's') {
			return getOrLoadItems().getLead();
		} else {
			return null;
		}
	}
	
	private final Stream<AbstractItem<I>> getItemsForSnippetComputation() {
		// Ineligible entries yield no items, so the computed snippet is built from an empty
		// stream.
		if (isIneligibleForSnippet()) {
			return Stream.empty();
		}
		return getOrLoadItems().getForSnippetComputation();
	}
	
	private final boolean isIneligibleForSnippet() {
		// A non-exact entry moved to its latest version whose type is UPDATE is ineligible, as is
		// any erased entry.
		if (entryInfo.isWarpedToLatest() &&
			getEntryType() == Entry.Type.UPDATE) {
			return true;
		}
		
		//erased entries get no snippet
		if (wasErased()) {
			return true;
		}
		
		return false;
	}
	
	private final StandardSearchResultHighlighter getSnippetSearchResultHighlighter(SnippetSize snippetSize, SearchTermHighlighter termHighlighter, String betweenParts, TextFormat outputFormat) {
		return StandardSearchResultHighlighter.createInstance(
			mainJRequest.getSearchResultHighlighterTerms(),
			ObjectUtils.getIfNull(termHighlighter, SearchResultHighlighter.getDefaultSearchTermHighlighter(outputFormat)),
			ObjectUtils.getIfNull(snippetSize, StandardSnippetSize.MEDIUM),
			ObjectUtils.getIfNull(betweenParts, " ... "));
	}

	private final String getComputedSnippet(Supplier<Stream<AbstractItem<I>>> useItems, SearchResultHighlighter highlighter, TextFormat outputFormat, SearchResultHighlighter.Options options) {
		// The items stream is supplied lazily and read only when the highlighter asks for it;
		// content is treated as HTML and rendered in the requested format.
		return highlighter.getHighlightedText(
				() -> useItems.get().map(AbstractItem::getContentSafeForSnippet).iterator(),
				TextFormat.HTML, outputFormat, options);
	}
	
	private final SharedData sharedData() {
		return ctx().getSharedData();
	}
	
	private final File.FileLoadAttempt tryToLoadShare() {
		try {
			// Every outcome becomes a load attempt, so permission, load and unchecked failures are
			// cached alongside successes instead of propagating from the cache.
			return new File.SuccessfulFileLoadAttempt(getTractionId().getShare(ctx()));
		} catch (AuthenticationException e) {
			return new File.NotAllowedFileLoadAttempt(e);
		} catch (DocumentLoadFailedException e) {
			return new File.FailedFileLoadAttempt(e);
		} catch (RuntimeException e) {
			return new File.ErrorFileLoadAttempt(e);
		}
	}
	
	private final File.FileLoadAttempt tryToLoadAttachmentsRoot() {
		try {
			// The path is derived from the original ID, and the file is read with a clean request
			// rather than the main one.
			String path = FileRepositoryUtil.getEntryAttachmentDirectorySubPathFromOriginalId(originalId);
			return new File.SuccessfulFileLoadAttempt(getJournal().getFile(path, ctx().createCleanJournalRequest()));
		} catch (AuthenticationException e) {
			return new File.NotAllowedFileLoadAttempt(e);
		} catch (DocumentLoadFailedException e) {
			return new File.FailedFileLoadAttempt(e);
		} catch (RuntimeException e) {
			return new File.ErrorFileLoadAttempt(e);
		}
	}
	
	private final String sharedFolderKey() {
		return sharedDataKey("shareFolder", true);
	}
	
	private final String attachmentsRootFolderKey() {
		return sharedDataKey("attachmentsRoot", true);
	}

	private final long getApproximateByteSizeImpl() {
		return getRawItems().stream().mapToLong(AbstractItem::getApproximateRenderingByteSize).sum();
	}
	
	/**
	 * Dates are cached per version, not for all versions, since different versions can have
	 * different dates.
	 */
	private final String standardDateKey() {
		return sharedDataKey("standardDates", false);
	}
	
	/**
	 * Builds keys of the form "_Entry_" + name + "_" + ID name: for all versions the original ID's
	 * name, otherwise this ID's name with "_exact" appended for exact entries, so the exact and
	 * non-exact views never share an entry in the cache.
	 */
	private final String sharedDataKey(String name, boolean forAllVersions) {
		StringBuilder ret = new StringBuilder();
		ret.append("_Entry_");
		ret.append(name);
		ret.append('_');
		if (forAllVersions) {
			ret.append(getOriginalId().getName());
		} else {
			ret.append(getTractionId().getName());
			if (isExact()) {
				ret.append("_exact");
			}
		}
		return ret.toString();
	}

	private final Function<String, UTCDisplayDate> entry2date(DateType type) {
		// A missing date becomes the placeholder so StandardDates caches it; the key name passed
		// in is not used.
		return name -> ObjectUtils
			.getIfNull(
				type.getDateFromEntry(this),
				StandardDates.NO_DATE_PLACEHOLDER);
	}
	
	private final StandardDates getStandardDates() {
		// Created on first use and stored softly in shared data, so it may be dropped and rebuilt.
		return sharedData().getOrCreateAndPutSoft(standardDateKey(), StandardDates.class, StandardDates::new);
	}
	
	private final void fillInCommentThread(CJournalRequest threadJreq) {
		// Built only once; later calls keep the first thread.
		if (commentThread != null) {
			return;
		}
		// The seen list starts as "|" so that every ID added later is enclosed in pipes.
		fillInCommentThread(threadJreq, "|", null);
	}
	
	private final void fillInCommentThread(CJournalRequest threadJreq, String alreadySeen, CommentThread_ parentThread) {
		// Each entry in the thread gets its own CommentThread_ linked to its parent's.
		commentThread = new CommentThread_(this, parentThread);
		fillInCommentThread(commentThread, getJournalRequestForCommentThread(threadJreq), alreadySeen, parentThread);
	}
	
	private final void fillInCommentThread(CommentThread_ ct, CJournalRequest threadJreq, String alreadySeen, CommentThread_ parentThread) {
		//the root must be added for recursion to make any sense
		alreadySeen += getTractionId() + "|";
		List<AbstractEntry<?,?,?,?,?,?,?,?>> children = new ArrayList<AbstractEntry<?,?,?,?,?,?,?,?>>();
		ItemIterator items = getItemsForCommentThread(threadJreq);
		while (items.hasNext()) {
			Item item = items.next();
			EntryIterator itemComments;
			int itemid;

			// Synthetic items are skipped and not searched for comments.
			if (item.isSynthetic()) {
				continue;
			}
			//note that this input entry is added already and doesn't need to be considered
			//if it comes back as a child of its own thread
			itemComments = item.getComments(threadJreq);

			itemid = item.getId();
			while (itemComments.hasNext()) {

				Entry itemComment = itemComments.next();

				// A comment whose ID is already on the path is skipped, which stops cycles:
				// reaching A again from "|A|B|" is ignored.
				boolean isMentioned = alreadySeen.contains("|" + itemComment.getTractionId() + "|");
				if (isMentioned) {
					continue;
				}

				ct.addComment(itemid, (AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) itemComment);
				children.add((AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) itemComment);
			}
		}
		// Children are recursed into only after every item of this entry has been scanned, so
		// comments attach breadth-first per level.
		for (AbstractEntry<?,?,?,?,?,?,?,?> child : children) {
			child.fillInCommentThread(threadJreq, alreadySeen, ct);
		}
	}
	
	private final Entry getEntryFromEntryLabelName(CJournalRequest jrequest, String requiredEntryType, String requiredOtherEntryType) {
		
		// With a required entry type, any other custom type gives null.
		if (requiredEntryType != null) {
			if (!requiredEntryType.equals(getCustomEntryType())) {
				return null;
			}
		}
		
		// Tries each matching system label in turn and returns the first linked entry that loads;
		// unreadable entries are logged as info, other failures as errors, and the next label is
		// tried.
		LabelIterator i = getTitleItem().getLabels().getSystem(ImmutableSet.of(requiredOtherEntryType));
		while (i.hasNext()) {
			Label l = i.next();
			TractionId otherEntryId = l.getLabelName().getTractionId();
			try {
				JournalRequest_ jreq = ((JournalRequest_) jrequest).createChildRequest();
				// The child request covers all dates and turns search off, so neither the focus
				// range nor an active search hides the linked entry.
				jreq.setFocusRange(StandardDateRange.createSimpleAllInstance(jrequest.getContext().getTodaysDate()));
				jreq.setSearchActive(false);
				return getJournal().getEntry(otherEntryId, jreq);
			} catch (AuthenticationException | DraftNotVisibleException e) {
				Debug.logInfo(Debug.sdk, e, "Not allowed to read the entry " + otherEntryId);
			} catch (JournalException e) {
				Debug.logError(e, "Unexpected failure loading " + otherEntryId);
			}
		}
		return null;
	}
	
	private final EntryIterator getEntriesFromEntryLabelNames(CJournalRequest jrequest, String requiredEntryType, String requiredOtherEntryType) {
		
		if (requiredEntryType != null) {
			// A type mismatch gives null, while no matching labels gives an empty iterator.
			if (!requiredEntryType.equals(getCustomEntryType())) {
				return null;
			}
		}
		
		// The LinkedHashSet drops duplicate IDs while keeping label order.
		Set<TractionId> ids = getTitleItem().getLabels().getSystem(ImmutableSet.of(requiredOtherEntryType)).stream()
			.map(Label::getLabelName)
			.map(LabelName::getTractionId)
			.collect(Collectors.toCollection(LinkedHashSet::new));
		if (ids.isEmpty()) {
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}
		return getJournal().getEntries(ids, jrequest);
	}

	private final void fillInPath() {
		ImmutableList.Builder<TractionId> builder = ImmutableList.builder();
		Set<TractionId> entryIds = new HashSet<TractionId>();
		// This entry's original ID is seeded so a chain looping back to it stops there.
		entryIds.add(getOriginalId());
		visitCommentParent(getCommentTarget(), builder, entryIds);
		threadPathIds = builder.build();
	}
	
	/**
	 * Recurses to the top of the chain before adding, so the path comes out root first: for C
	 * commenting on an item of B, which comments on an item of A, the list is the A item then the
	 * B item.
	 */
	private final void visitCommentParent(Item commentTarget, ImmutableList.Builder<TractionId> path, Set<TractionId> entryIds) {
		if (commentTarget == null) {
			return;
		}
		TractionId itemId = commentTarget.getTractionId().getOriginal();
		TractionId entryId = itemId.removeItem();
		// add returns false for an entry already visited, which ends the walk.
		if (!entryIds.add(entryId)) {
			return; //loop detected
		}
		visitCommentParent(commentTarget.getEntry().getCommentTarget(), path, entryIds);
		path.add(itemId);
	}

	private final void fillInEmailReplyAddress() {
		if (emailReplyAddress != null) {
			return;
		}
		// Order of preference: reply-to header, from header, then the author's address; if none
		// exists an empty address is stored so the lookup is not repeated.
		if (fillInEmailReplyInfoFromEmailHeaders()) {
			return;
		}
		if (fillInRecipientAddressFromEntryAuthorOrProps()) {
			return;
		}
		emailReplyAddress = new EmailAddress("", null);
	}

	private final boolean fillInEmailReplyInfoFromEmailHeaders() {
		EmailHeaders headers = getEmailHeaders();
		if (headers == null) {
			return false;
		}

		String address;

		address = headers.getHeader("reply-to");
		if (StringUtils.isNotBlank(address)) {
			emailReplyAddress = new EmailAddress(
				MailUtil.getRawAddressFromFriendlyEncoding(address),
				MailUtil.getFriendlyNameFromFriendlyEncoding(address));
			return true;
		}

		address = headers.getHeader("from");
		if (StringUtils.isNotBlank(address)) {
			emailReplyAddress = new EmailAddress(
				MailUtil.getRawAddressFromFriendlyEncoding(address),
				MailUtil.getFriendlyNameFromFriendlyEncoding(address));
			return true;
		}

		return false;
	}

	private final boolean fillInRecipientAddressFromEntryAuthorOrProps() {
		String authorName, authorEmailAddress;
		User author = getAuthor();
		// Named accounts supply name and preferred email; other authors' details come from the
		// author_name and author_email properties.
		if (author.isNamedAccount()) {
			authorName = author.getFullName();
			authorEmailAddress = author.getPreferredEmail(ctx());
		} else {
			GetProperty eprops = getProperties();
			authorName = SimpleProperties.loadString(eprops, "author_name");
			authorEmailAddress = SimpleProperties.loadString(eprops, "author_email");
		}
		// Only a non-blank email address counts; a name alone is not enough.
		if (StringUtils.isNotBlank(authorEmailAddress)) {
			emailReplyAddress = new EmailAddress(authorEmailAddress, authorName);
			return true;
		}
		return false;
	}

	private final GetProperty erasureProperties() {
		return getProperties().getNamespace("__erase");
	}

	@SuppressWarnings("unchecked")
	final Set<T> erasureTargets() {
		// Reads the "targets" set from the "__erase" namespace, converts each string to a long
		// fqid, turns it into an entry ID and keeps only IDs the user may read.
		return SimpleProperties
			.loadSet(erasureProperties(), "targets")
			.stream()
			.map(NativeTypeConversion.STRING2LONG)
			.map(fqid -> atoms().getEntryId(fqid))
			.filter(id -> ctx().security().checkReadQ(id, PermissionsTestModerationMode.PERMISSION))
			.collect(Collectors.toSet());
	}
	
	private final UnifiedSearchFindContext<Entry> findContext() {
		// The find context is held by the unified result supplier, so it exists only when the
		// request had one.
		if (unifiedSearchResult != null) {
			return unifiedSearchResult.findContext;
		} else {
			return null;
		}
	}
	
	private final <M extends Matches<M>> M loadMatches(Matches.Factory<M> matchFactory) {
		Evaluator evaluator = mainJRequest.evaluator();
		// No evaluator means no active search, and the matches stay null.
		if (evaluator != null) {
			return evaluator.eval(new Operand(this, findContext()), matchFactory);
		} else {
			return null;
		}
	}
	
	private final IdMatchResult subIdMatchResult(TractionId id) {
		// Types: 1 item number, 2 attachment, 3 item ID, 4 section; any other type matches this
		// entry exactly.
		switch (id.getType()) {
		case 2: //attachment
			return attachmentNumberMatchResult(id.getId());
		case 3: //item ID
			return itemIdMatchResult(id.getId());
		case 1: //item number
			return itemNumberMatchResult(id.getId());
		case 4: //section
			return sectionIdMatchResult(id.getSectionId());
		default:
			return IdMatchResult.EXACT_AVAILABLE;
		}
	}
	
	private final IdMatchResult itemIdMatchResult(int id) {
		if (id < 0) {
			return IdMatchResult.EXACT_UNAVAILABLE;
		}
		boolean includeThisVersion = true;
		// When all items are loaded a direct hit is final; a miss means this version lacks the ID,
		// so only other versions are searched.
		if (definitelyLoadedAllItems()) {
			if (getItemById(id) != null) {
				return IdMatchResult.EXACT_AVAILABLE;
			}
			includeThisVersion = false;
		}
		TractionId versionId = findVersionWithItemId(id, includeThisVersion);
		if (versionId == null) {
			return IdMatchResult.EXACT_NONE;
		} else {
			return IdMatchResult.thisEntryButOnOtherVersion(versionId);
		}
	}
	
	private final IdMatchResult itemNumberMatchResult(int number) {
		if (number < 0) {
			return IdMatchResult.EXACT_UNAVAILABLE;
		}
		boolean includeThisVersion = true;
		// Same logic as itemIdMatchResult but by item number.
		if (definitelyLoadedAllItems()) {
			if (getItemByNumber(number) != null) {
				return IdMatchResult.EXACT_AVAILABLE;
			}
			includeThisVersion = false;
		}
		TractionId versionId = findVersionWithItemNumber(number, includeThisVersion);
		if (versionId == null) {
			return IdMatchResult.EXACT_NONE;
		} else {
			return IdMatchResult.thisEntryButOnOtherVersion(versionId);
		}
	}
	
	private final IdMatchResult attachmentNumberMatchResult(int number) {
		// Valid numbers run from 1 up to one below the next attachment number: with next number 5,
		// numbers 1 to 4 are checked and 0 or 5 are unavailable.
		if (number <= 0 || number >= entryInfo.getNextAttachmentNumber()) {
			return IdMatchResult.EXACT_UNAVAILABLE;
		}
		if (hasAttachment(number)) {
			return IdMatchResult.EXACT_AVAILABLE;
		}
		// This version was already checked through hasAttachment, so only other versions are
		// searched.
		TractionId versionId = findVersionWithAttachmentNumber(number, false);
		if (versionId == null) {
			return IdMatchResult.EXACT_NONE;
		} else {
			return IdMatchResult.thisEntryButOnOtherVersion(versionId);
		}
	}
	
	private final IdMatchResult sectionIdMatchResult(String id) {
		// hasSection is not declared in this class; the local check runs before other versions are
		// searched.
		if (hasSection(id)) {
			return IdMatchResult.EXACT_AVAILABLE;
		}
		TractionId versionId = findOtherVersionWithSectionId(id);
		if (versionId == null) {
			return IdMatchResult.EXACT_NONE;
		} else {
			return IdMatchResult.thisEntryButOnOtherVersion(versionId);
		}
	}
	
	private final T findVersionWithItemId(int id, boolean includeThisVersion) {
		if (id < 0) {
			return null;
		}			
		// findAny means any matching version may be returned, not necessarily the nearest.
		return visibleVersionsForSearch(includeThisVersion)
			.filter(e -> e.hasItemId(id))
			.map(EntryInfo::getTractionId)
			.findAny()
			.orElse(null);
	}
	
	private final T findVersionWithItemNumber(int number, boolean includeThisVersion) {
		if (number < 0) {
			return null;
		}
		// A version has item number n when n is below its item count: with 3 items, numbers 0 to 2
		// exist.
		return visibleVersionsForSearch(includeThisVersion)
			.filter(e -> number < e.getItemCount())
			.map(EntryInfo::getTractionId)
			.findAny()
			.orElse(null);
	}
	
	private final T findVersionWithAttachmentNumber(int number, boolean includeThisVersion) {
		if (number < 0) {
			return null;
		}
		// A version has attachment number n when n is below its next attachment number.
		return visibleVersionsForSearch(includeThisVersion)
			.filter(e -> number < e.getNextAttachmentNumber())
			.map(EntryInfo::getTractionId)
			.findAny()
			.orElse(null);
	}
	private final T findOtherVersionWithSectionId(String id) {
		return visibleVersionsForSearch(false)
			.filter(e -> hasMatchingSection(e, id))
			.map(EntryInfo::getTractionId)
			.findAny()
			.orElse(null);
	}
	
	private final class EntryPermissionsImpl implements EntryPermissions {

		@Override
		public final String getEncoding() {
			// Collects the character of each permission held and sorts them, so the encoding is
			// stable regardless of enum order.
			StringBuilder encoding = new StringBuilder();
			List<Character> asChars = new ArrayList<Character>();
			for (EntryPermission perm : EntryPermission.values()) {
				if (hasPermission(perm)) {
					asChars.add(Character.valueOf(perm.getChar()));
				}
			}
			Collections.sort(asChars);
			for (Character c : asChars) {
				encoding.append(c.charValue());
			}
			return encoding.toString();
		}

		@Override
		public final boolean canEdit() {
			// Needs both the security check and the entry class's own edit rule.
			if (checkEditQ()) {
				return getEntryClass().canEdit(ctx(), tractionId);
			} else {
				return false;
			}
		}

		@Override
		public final boolean canReadHistory() {
			return security().checkReadHistoryQ(tractionId);
		}

		@Override
		public final boolean canErase() {
			// Exact versions need the erase-exact permission; other entries need permission to
			// erase all versions.
			if (isExact()) {
				return security().checkEraseExactQ(tractionId);
			} else {
				return security().checkEraseAllQ(tractionId);
			}
		}

		@Override
		public final boolean canPublish() {
			return security().checkPublishQ(tractionId);
		}

		@Override
		public final boolean canReadDrafts() {
			return security().checkReadDraftQ(tractionId);
		}

		@Override
		public final boolean canComment() {
			// After the security check, the entry class's comment rule applies only when comments
			// inherit the entry class by default.
			if (security().checkCommentQ(tractionId, null)) {
				EntryClass entryClass = getEntryClass();
				if (entryClass.commentsInheritEntryClassByDefault()) {
					return entryClass.canComment(ctx(), tractionId, null);
				} else {
					return true;
				}
			} else {
				return false;
			}
		}

		@Override
		public final boolean canReclassify() {
			// Passes a null project to the reclassify check.
			return security().checkReclassifyQ((Project) null);
		}
		
		@Override
		public final boolean canLock() {
			return security().checkLockQ(tractionId.getProject());
		}
		
		@Override
		public final boolean canCreateShareFolder() {
			// Requires an eligible entry, AUTHOR permission on the share URL of the original ID,
			// and a WebDAV file repository on the server.
			if (isEligibleForShareFolder() &&
				security().checkFileQ(
					tractionId.getOriginal().getShareURL(null),
					Permission.AUTHOR) &&
				ServerAdmin.getJournalInfo().getFileRepository().isWebDAV()) {
				return true;
			} else {
				return false;
			}
		}
		
		private final TractionSecurityManager_ security() {
			return ctx().security();
		}
		private final boolean checkEditQ() {
			if (isExact()) {
				return security().checkEditExactQ(tractionId);
			} else {
				return security().checkEditQ(tractionId);
			}
		}
	}

	private final class MemoizingEntryMatchesSupplier<M extends Matches<M>> implements Supplier<M> {
		private Matches.Factory<M> matchFactory;
		private M matches;
		
		private MemoizingEntryMatchesSupplier(Matches.Factory<M> matchFactory) {
			this.matchFactory = matchFactory;
		}
		
		@Override
		public final M get() {
			// The factory is cleared in a finally block, so evaluation is tried only once even if
			// it throws; later calls return whatever was stored, null after a failure.
			if (matchFactory != null) {
				try {
					matches = loadMatches(matchFactory);
				} finally {
					matchFactory = null;
				}
			}
			return matches;
		}
	}
	
	private final class MemoizingUnifiedSearchResultSuppiler implements Supplier<UnifiedSearchResult<? extends Entry>> {
		
		private final UnifiedSearchFindContext<Entry> findContext;
		private UnifiedSearchResult<? extends Entry> result;
		
		private MemoizingUnifiedSearchResultSuppiler(UnifiedSearchFindContext<Entry> findContext) {
			this.findContext = findContext;
		}
		
		@Override
		public final UnifiedSearchResult<? extends Entry> get() {
			// The result is created once from the find context for this entry and then reused.
			if (result == null) {
				result = findContext.createResult(AbstractEntry.this);
			}
			return result;
		}
	}
}
