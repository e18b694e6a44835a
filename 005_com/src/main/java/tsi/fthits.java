package tsi;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.search.NativeFulltextQuery;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.atilika.kuromoji.Token;
import org.atilika.kuromoji.Tokenizer;

import tsi.admin.ServerAdmin;
import tsi.text.Tokenization;

public class fthits implements logical_ops {

	/**
	 * enumeration of boolean operations supported by the fulltext search system
	 */
	public enum FunctionType { AND, OR };

	/**
	 * substring search wildcard
	 */
	private static final String SUBSTRING = "*";

	/**
	 * substring search quotes
	 */
	private static final String PHRASESTRING = "\"";

	protected abstract class UnsupportedSearchExpressionException
		extends MessageException {
		private static final long serialVersionUID = -690372150586018511L;

		protected UnsupportedSearchExpressionException(String msg) {
			super(msg);
		}

		@Override
		public final String toString() {
			final String msg = super.toString();
			// Drops everything up to and including the first colon, normally a type prefix. A
			// colon at position 0 is kept, because the test requires a position above 0.
			final int colonpos = msg.indexOf(":");
			if (colonpos > 0) {
				return msg.substring(colonpos + 1);
			}
			return msg;
		}
	}

	public static final class UnsupportedPhraseSearchWithWildcardException
		extends MessageException {
		private static final long serialVersionUID = 6015258109436638581L;

		private UnsupportedPhraseSearchWithWildcardException(String search) {
			super(i18n.msg("error_message_native_fulltext_search_wildcard_unsupported", search));
		}
	}

	/**
	 * takes a phrase and splits it into individual words to be searched used by
	 * command line utilities only at this point
	 */
	public static void main(String[] args) {
		if (ArrayUtils.isEmpty(args)) {
			System.out
					.println("usage: java tsi.fthits [a nasty search phrase with lots of punctuation, in quotes]");
			System.out
					.println("Takes a phrase and returns the search words, excluding those on the stop list");
			return;
		}
		ftsearch ft = new ftsearch();
		System.out.println("phrase = " + args[0]);
		Vector<String> v = ft.splitWords(args[0], true);
		System.out.print("search terms = ");
		for (int i = 0; i < v.size(); i++) {
			System.out.print("[" + v.elementAt(i) + "] ");
		}
		System.out.println("");
	}

	public static final boolean hasNoFulltextIndex() {
		return !SimpleProperties.loadBoolean(
				ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults()
			,	"ftbuild"
			,	true
			);
	}

	/**
	 * pagename search interface
	 * 
	 * @param projids
	 *            search by these project or &lt;none&gt; for all
	 * @param search
	 *            search expression
	 * @param maxret
	 *            max rows to return or -1 for all
	 */
	public static final List<pagenamehistory> searchPageNames(
			short[] projids, String search, int maxret) throws IOException
	{
        // An empty or null search returns an empty list rather than null.
        if (search==null || search.length()==0)
            return new ArrayList<pagenamehistory>();

		// create a hashset out of the projids for ease of processing
		Set<Short> hs = null;
		if (projids != null) {
			hs = new HashSet<Short>();
			for (int i = 0; i < projids.length; i++) {
				hs.add(projids[i]);
			}
		}
		fthits fth = new fthits();
		ftsearch ft = tsiDb.Pnsearch;

		// this does the same thing as getHitVector but on Dictionary names
		Vector<String> words = ft.splitWords(search, true);
		long[] retr = null;
		retr = fth.getHitVector1_(ft, -1, words, FunctionType.AND, new nameops());
		List<pagenamehistory> retpn = null;
		// Null is returned when the words have no hits.
		if (retr != null)
			retpn = ft.findRawItems(hs, retr, maxret);
		return retpn;
	}

	private static final void printDebugVector(String s, Vector<?> v) {
		if (Debug.ftsearch.enabled()) {
			Debug.ftsearch.print(s);
			if (v == null)
				Debug.ftsearch.print("null");
			else {
				Enumeration<?> e = v.elements();
				while (e.hasMoreElements())
					Debug.ftsearch.print("[", e.nextElement().toString(), "] ");
			}
			Debug.ftsearch.println("");
		}
	}

	private static final void displayHitVector(PrintWriter out, String banner,
			List<Long> hits) {
		out.println("-------------------------------------------------------\n"
				+ banner);
		if (hits == null) {
			out.println("Hitvector was null");
			return;
		}
		boolean dup;
		int k;
		for (k = 0; k < hits.size(); k++) {
			dup = false;
			// Adjacent equal ids are flagged; ids that are equal but not next to each other are
			// not.
			if (k > 0) {
				dup = hits.get(k).longValue() == hits.get(k - 1).longValue();
			}
			final int projid = entry.projid(hits.get(k).longValue());
			final int recid = entry.recid(hits.get(k).longValue());
			final Date dt = tsiDb.Meta.getEntryDate(projid, recid);
			out.println(k + " f=" + hits.get(k) + " p=" + projid + " r="
					+ recid + " d= " + dt.toString() + (dup ? " -- dup!" : ""));
		}
	}

	/**
	 * Buckets are by strictly-greater thresholds, for example 101 to 1000 hits counts toward
	 * r1000, and more than 100000 counts toward r100000plus.
	 */
	private static final Stats.Counter getSizeStatsCounter(long[] ret) {
		// Track stats as a function of the size of the resulting set.
		if (ret == null || ret.length == 0)
			return Stats.r0;
		else if (ret.length > 100000)
			return Stats.r100000plus;
		else if (ret.length > 10000)
			return Stats.r100000;
		else if (ret.length > 1000)
			return Stats.r10000;
		else if (ret.length > 100)
			return Stats.r1000;
		else if (ret.length > 10)
			return Stats.r100;
		else
			return Stats.r10;
	}

	/**
	 * @param msg
	 *            search the entry that this represents
	 * @param query
	 *            search for this string.
	 * 
	 * @return a vector of itemids (Integer) containing hits, one per matching
	 *         item. if query found no matches, returns null.
	 */
	private final Vector<Integer> bruteforce(entry msg,
			NativeFulltextQuery query)
	{
		Vector<Integer> ret = null;
		Iterator<item> it = msg.getItemElements();
		while (it.hasNext()) {
			item cur = it.next();
			if (bruteforceItem(msg, cur, query)) {
				if (ret == null)
					ret = new Vector<Integer>();
				ret.addElement((int)cur.itemId);
			}
		}
		printDebugVector("bruteforce results = ", ret);
		return ret;
	}

	private final boolean bruteforceItem(entry msg, item cur,
			NativeFulltextQuery query) {
		String src = cur.getText(msg, msg.getFulltextRenderer(query.getJournalRequest()));
		// The search string is compared as given, so for a case-insensitive query it is expected
		// to be lower case already.
		if (!query.isCaseSensitive()) {
			src = src.toLowerCase();
		}
		// Inflator text is appended, so it is searched together with the item text.
		if (cur.inflator != null)
			src += cur.inflator;
		// A plain substring hit returns early. The match pattern is tried only when the substring
		// is not found.
		if (src.indexOf(query.getSearch()) != -1)
			return true;
		Pattern p;
		if ((p = query.getMatchPattern()) != null) {
			return p.matcher(src).find();
		}
		return false;
	}

	private final Vector<Integer> bruteforceItems(entry msg,
			Vector<Integer> items, NativeFulltextQuery query) {
		if (items == null)
			return null;
		Vector<Integer> ret = null;
		Enumeration<Integer> en = items.elements();
		while (en.hasMoreElements()) {
			Integer itemIdObj = en.nextElement();
			item cur = msg.getItemId(itemIdObj);
			if (bruteforceItem(msg, cur, query)) {
				if (ret == null)
					ret = new Vector<Integer>();
				ret.addElement(itemIdObj);
			}
		}
		printDebugVector("bruteforceItem results = ", ret);
		return ret;
	}

	/**
	 * @param msg
	 *            search the entry that this represents
	 * @param query
	 *            search for this string.
	 * 
	 * @return a vector of itemids (Integer) containing hits. if the values are
	 *         positive, then they represent matches in the text of the item.
	 *         note that each matching itemid occurs once for each match in the
	 *         item. if the value is negative, then it represents a match in the
	 *         "objects"; the negative value corresponds to the object id. if
	 *         query found no matches, returns null.
	 */
	private final Vector<Integer> findInItemUsingIndex(ftsearch ft,
			entry msg, NativeFulltextQuery query) throws IOException {
		Vector<ftsearch.hit_data> lookw = new Vector<ftsearch.hit_data>();
		switch (query.getMatchType()) {
		case WORD_PREFIX:
			ft.wordStartsWith(lookw, query.getSearch());
			break;
		case WORD_SUFFIX:
			ft.wordHas(lookw, query.getSearch());
			break;
		case PHRASE:
			ft.phraseAdd(lookw, query.getSearch(), msg.getProjectId());
			break;
		default:
			ft.wordAdd(lookw, query.getSearch());
			break;
		}
		int recnum = msg.getMessageId();
		int num;
		// When corrections apply, the index is searched under the correction's record number
		// instead of the message id. A non-positive correction keeps the message id.
		if (msg.isCorrectionsApplied()) {
			if ((num = msg.getCorrection()) > 0) {
				recnum = num;
			}
		}
		Vector<Integer> ret = ft.findItems(
				msg.getProjectId(),
				recnum,
				lookw
				);
		printDebugVector("findInItemUsingIndex results = ", ret);
		return ret;
	}

	private static final ftsearch getIndexForFindInItem() throws IOException {
		if (!SimpleProperties.loadBoolean(
				ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults()
			,	"ftbuild"
			,	true)) {
			return null;
		}
		final ftsearch ft = tsiDb.Ftsearch.getFtsearch();
		if (ft == null) {
			return null;
		}
		// A flag value of 1 disables index use here, so callers fall back to scanning.
		if (tsiDb.ftflags == 1) {
			return null;
		}
		ft.checkIndex();
		return ft;
	}

	/**
	 * @param msg
	 *            search the entry that this represents
	 * @param query
	 *            search for this string.
	 * 
	 * @return a vector of itemids (Integer) containing hits. if the values are
	 *         positive, then they represent matches in the text of the item.
	 *         if the value is negative, then it represents a match in the
	 *         "objects"; the negative value corresponds to the object id. if
	 *         query found no matches, returns null.
	 */
	public final synchronized Vector<Integer> findInItem(entry msg,
			NativeFulltextQuery query) throws IOException {

		// Literal queries, or running without the index build, always use a direct scan of item
		// text.
		if (query.isLiteral() || hasNoFulltextIndex()) {
			Debug.ftsearch.println("findInItem falling back to literal matching.");
			return bruteforce(msg, query);
		}

		final ftsearch useIndex = getIndexForFindInItem();
		final NativeFulltextQuery.MatchType useMatchType = query.getMatchType();

		Debug.ftsearch.println("findInItem using match type " + useMatchType);

		switch (useMatchType) {
		case PHRASE:
			// The index narrows a phrase search to candidate items, and each candidate is then
			// checked against the real text.
			if (useIndex != null) {
				return bruteforceItems(msg, findInItemUsingIndex(useIndex, msg, query), query);
			} else {		
				return bruteforce(msg, query);
			}
		default:
			// The index is used only for case-insensitive searches on words it holds.
			// Case-sensitive searches and words that are not indexed fall back to scanning.
			if ((useIndex == null
					|| useIndex.isIndexed(query.getSearch()))
					&& !query.isCaseSensitive()) {
				if (useIndex != null) {
					return findInItemUsingIndex(useIndex, msg, query);
				} else {
					// no index built yet
					return bruteforce(msg, query);
				}
			} else {
				// word(s) not indexed or case sensitive search
				return bruteforce(msg, query);
			}
		}
	}

	/**
	 * The table maps each id to itself, so its values are the distinct ids. Hashtable order is
	 * unspecified, so the returned array is unordered, unlike the fn_or result.
	 */
	private long[] fn_and_merge(Hashtable<Long,Long> reth) {
		// convert the hashtable to an array
		int numret = 0;
		long[] pass1array = new long[reth.size()];
		Enumeration<Long> en = reth.elements();
		while (en.hasMoreElements()) {
			pass1array[numret++] = en.nextElement().longValue();
		}
		return pass1array;
	}

	@Override
	public long[] fn_and(Vector<ftsearch.hit_data> lookw,int proj) throws IOException {
		int i,j;
		int sz = lookw.size();
		ftsearch.hit_data hi[] = new ftsearch.hit_data[sz];
		for (i=0; i<sz; i++) {
			hi[i] = lookw.elementAt(i);
			// Any word with no hits makes the AND empty, so null is returned without reading any
			// hit lists.
			if (hi[i].numhits() == 0) {
				return null;
			}
		}
		// sort by number of occurrences -- small first
		for (i=0; i<sz; i++) {
			for (j=i+1; j<sz; j++) {
				if (hi[i].count > hi[j].count) {
					ftsearch.hit_data htmp = hi[i];
					hi[i] = hi[j];
					hi[j] = htmp;
				}
			}
		}
		// The smallest hit list seeds the candidate set, and each larger list can only shrink it.
		// An empty set at any step ends the search early with null.
		Hashtable<Long,Long> reth = new Hashtable<Long,Long>();
		hi[0].findHits(reth,proj,false);
		if (reth.size() == 0) {
			return null;
		}
		for (i=1; i<sz; i++) {
			reth = hi[i].cmpHits(reth,proj,false);
			if (reth.size() == 0) {
				return null;
			}
		}

		return fn_and_merge(reth);
	}

	@Override
	public long[] fn_or(Vector<ftsearch.hit_data> lookw,int proj) throws IOException {
		Vector<Vector<Long>> vret = new Vector<Vector<Long>>();
		Enumeration<ftsearch.hit_data> lookwEn = lookw.elements();
		while (lookwEn.hasMoreElements()) {
			ftsearch.hit_data hd = lookwEn.nextElement();
			if (hd.numhits() > 0) {
				Vector<Long> ret = new Vector<Long>();
				// lookw can conglomerate all the entryid's being hit and we
				// don't know what proj we're dealing with here -- queries
				// can be by message id as well as by project id
				hd.findHits(ret,proj);
				if (ret.size() > 0) {
					vret.addElement(ret);
				}
			}
		}
		// The total count is an upper bound; duplicates make the final count smaller, which is why
		// the array is trimmed at the end.
		int numret = 0;
		Enumeration<Vector<Long>> vretEn = vret.elements();
		while (vretEn.hasMoreElements()) {
			Vector<Long> v = vretEn.nextElement();
			numret += v.size();
		}
		if (numret == 0) {
			return null;
		}
		long[] pass1array = new long[numret];
		numret = 0;
		// Repeatedly emits the head whose entry date is earliest across all lists, so the result
		// is ordered by date, assuming each list is already date-ordered. Heads equal to the last
		// emitted id are dropped before comparing, which removes duplicates shared between
		// adjacent emissions.
		nextLeast:
		while (vret.size() > 0) {
			long fqid;
			int least = 0;
			Vector<Long> v = vret.elementAt(least);
			fqid = v.elementAt(0).longValue();
			if (numret > 0) { // remove dups
				long lastadded = pass1array[numret-1];
				// A list can hold the same id several times in a row; all of them are skipped, and
				// an emptied list is removed before it can be compared.
				while (lastadded == fqid) {
					v.removeElementAt(0);
					if (v.isEmpty()) {
						vret.removeElement(v);
						// Restarts from the new first list, because removing the empty one shifted
						// the indexes.
						continue nextLeast;
					}
					fqid = v.elementAt(0).longValue();
				}
			}
			Date leastdate = tsiDb.Meta.getEntryDate(entry.projid(fqid),entry.recid(fqid));
			int i = 1;
			nextCandidate:
			while (i < vret.size()) {
				v = vret.elementAt(i);
				fqid = v.elementAt(0).longValue();
				if (numret > 0) { // remove dups
					long lastadded = pass1array[numret-1];
					while (lastadded == fqid) {
						v.removeElementAt(0);
						if (v.isEmpty()) {
							vret.removeElement(v);
							// The removal shifts the next list into slot i, so i is not advanced.
							continue nextCandidate;
						}
						fqid = v.elementAt(0).longValue();
					}
				}
				Date dt = tsiDb.Meta.getEntryDate(entry.projid(fqid),entry.recid(fqid));
				if (dt.before(leastdate)) {
					leastdate = dt;
					least = i;
				}
				i++;
			}
			v = vret.elementAt(least);
			pass1array[numret++] = v.elementAt(0).longValue();
			v.removeElementAt(0);
			if (v.isEmpty()) {
				vret.removeElement(v);
			}
		}
		long[] pass2array = new long[numret];
		System.arraycopy(pass1array,0,pass2array,0,numret);
		return pass2array;
	}

	/**
	 * @param proj
	 *            fulltext_search this project, or -1 for all.
	 * @param words
	 *            find messages that contain these words.
	 * @param fn
	 *            words should be AND'ed or OR'd?
	 * 
	 * @return a vector of (Long). each value represents an entry -- it has a
	 *         unique value (long) for both the message id and the project id.
	 */
	public synchronized List<Long> getHitVector(int proj, List<String> words,
			FunctionType fn) throws IOException {
		// A null result from the lower level becomes an empty list, so callers never receive null
		// here.
		long[] v = getHitVector1(proj, words, fn);
		if (v == null)
			return Collections.emptyList();

		// now do corrections checking
		List<Long> retvec = new ArrayList<Long>();
		// This logs the raw hits before any correction heads are added.
		if (Debug.ftsearch.enabled()) {
			displayHitVector(Debug.ftsearch, "original hitvector w/o head of chain added",
					Arrays.asList(ArrayUtils.toObject(v)));
		}
		Hashtable<Long,Long> h = new Hashtable<Long,Long>();
		for (int i = 0; i < v.length; i++) {
			// Each hit is expanded through its correction chain. The table h is shared across all
			// hits, so heads already added are not added again.
			tsiDb.Meta.addCorrectionHeads(v[i], retvec, h);
		}
		if (Debug.ftsearch.enabled()) {
			displayHitVector(Debug.ftsearch, "hitvector w/o dups", retvec);
		}
		return retvec;
	}

	private final synchronized long[] getHitVector1(int proj, List<String> words,
			FunctionType fn) throws IOException {
		long[] ret = null;
		long start = Stats.search.enter();
		try {
			final ftsearch ft = tsiDb.Ftsearch.getFtsearch();
			ret = getHitVector1_(ft, proj, words, fn, this);
		} finally {
			Stats.search.exit(start);
			// This runs in finally, so the size bucket is counted even when the search throws; a
			// null result is counted as zero hits.
			getSizeStatsCounter(ret).incrementCounter();
		}
		return ret;
	}

	private synchronized long[] getHitVector1_(ftsearch ft, int proj, List<String> words,
			FunctionType fn, logical_ops ops) throws IOException {
		Vector<ftsearch.hit_data> lookw = new Vector<ftsearch.hit_data>();
		Vector<long[]> wildand = null;
		ft.checkIndex();
		String search;
		Iterator<String> wordsEn = words.iterator();
		while (wordsEn.hasNext()) {
			search = wordsEn.next();
			// A term that begins with a quote is a phrase search. A wildcard after the first
			// character is rejected, because phrases cannot be combined with substring matching.
			if (search.startsWith(PHRASESTRING)) {
				if (search.indexOf(SUBSTRING) > 0) {
					throw new UnsupportedPhraseSearchWithWildcardException(search);
				} else {
					ft.phraseAdd(lookw, search.substring(PHRASESTRING.length()),
							proj);
				}
			} else if (search.endsWith(SUBSTRING)) {
				if (fn == FunctionType.OR) {
					ft.wordStartsWith(lookw, search.substring(0, search.length()
							- SUBSTRING.length()));
				} else {
					Vector<ftsearch.hit_data> lookregex = new Vector<ftsearch.hit_data>();
					ft.wordStartsWith(lookregex, search.substring(0, search
							.length()
							- SUBSTRING.length()));
					if (wildand == null) {
						wildand = new Vector<long[]>();
					}
					long[] larray = ops.fn_or(lookregex, proj);
					if (larray != null) {
						wildand.addElement(larray);
					} else {
						// The term matched nothing, so the whole AND query matches nothing.
						return null;
					}
				}
			} else if (search.startsWith(SUBSTRING)) {
				if (fn == FunctionType.OR) {
					ft.wordHas(lookw, search.substring(SUBSTRING.length()));
				} else {
					Vector<ftsearch.hit_data> lookregex = new Vector<ftsearch.hit_data>();
					ft.wordHas(lookregex, search.substring(SUBSTRING.length()));
					if (wildand == null) {
						wildand = new Vector<long[]>();
					}
					long[] larray = ops.fn_or(lookregex, proj);
					if (larray != null) {
						wildand.addElement(larray);
					} else {
						return null;
					}
				}
			} else {
				// With the tokenizer enabled, one term can become several index words, for example
				// in unsegmented Japanese text. Under AND every token must then match.
				if (ServerAdmin.getServerSettings().useKuromojiTokenizerForSplittingWords()) {
					final Tokenizer tokenizer = Tokenization.getKuromojiTokenizer();
					for (final Token token : tokenizer.tokenize(search)) {
						final String subterm = token.getSurfaceForm();
						ft.wordAdd(lookw, subterm);
					}
				} else {
					ft.wordAdd(lookw, search);
				}
			}
		}
		long[] larray;
		switch (fn) {
		case OR:
			if (lookw.size() == 0) {
				return null;
			}
			return ops.fn_or(lookw, proj);
		case AND:
			if (wildand == null) {
				if (lookw.size() == 0) {
					return null;
				}
				return ops.fn_and(lookw, proj);
			}
			Hashtable<Long,Long> h;
			// The plain words are ANDed into one extra list, which is then intersected with the
			// wildcard lists.
			if (lookw.size() > 0) {
				larray = ops.fn_and(lookw, proj);
				if (larray != null) {
					wildand.addElement(larray);
				} else {
					return null;
				}
			}
			int i;
			Hashtable<Long,Long> h1;
			h = new Hashtable<Long,Long>();
			i = 0;
			Enumeration<long[]> wildandEn = wildand.elements();
			while (wildandEn.hasMoreElements()) {
				larray = wildandEn.nextElement();
				// The first list fills the set. Each later list keeps only the ids already
				// present, and an empty intersection ends the search with null.
				if (i == 0) { // special case -- first one
					for (int j = 0; j < larray.length; j++) {
						Long l = Long.valueOf(larray[j]);
						h.put(l, l);
					}
				} else {
					h1 = new Hashtable<Long,Long>();
					for (int j = 0; j < larray.length; j++) {
						Long l = Long.valueOf(larray[j]);
						if (h.get(l) != null) {
							h1.put(l, l);
						}
					}
					if (h1.size() == 0) {
						return null;
					} else {
						h = h1;
					}
				}
				i++;
			}
			return fn_and_merge(h);
		default:
			break;
		}
		return null;
	}
}
