/*
 * Keeps a disk-backed inverted index from each indexed word to a list of hits (entry fqid plus
 * item id), and answers word, prefix and phrase queries against it. Words map to numeric ids
 * through a trie. wordinfo objects cache each word's hit list in wordinfohash. Additions are
 * staged on fresh copies kept in dirtyVec until flush writes them through idxout and drops every
 * cached list. add and remove render each item's text, tokenize it and pass each token through
 * modindex to ftable. hit_data wraps a wordinfo for query callers and loads its hits only when
 * they are first needed.
 */
package tsi;

import com.bralatix.sdk.util.NativeFulltextSearchUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.datamgr.dataHandler;
import tsi.datamgr.datamgr;
import tsi.eval.StopList;
import tsi.render.TsiDbItemRenderer;
import tsi.sdk.JournalRequest_;

/**
 *  This is the text searcher. It creates and maintains a full-text index of all the words in
 *  a project. When the search mechanism is called, the information can be pulled off based
 *  on this index
 */
public class ftsearch implements ftwrapper
{
    /**
     * Passed together with FREECNT to the dataHandler constructor in idxout.
     */
    private final static int WORDCNT  = 35000;
    private final static int FREECNT  = 1300;
    /**
     * Email header text is always indexed under item id 0, the same id that add uses for every
     * item when item-level granularity is off.
     */
    private final static short EMAIL_HEADER = 0;

    /**
     * Carries the running hit table into and out of phraseAddIndexedWord, because that method
     * returns the first-word flag and cmpHits hands back a new table.
     */
    private static final class HitsWrapper {
        public Hashtable<Long, Long> hits;
    }

    public static ftsearch createInstance(tsiDb.FulltextIndexStorage method, final String fname, final boolean rebuild) throws IOException {
        final ftsearch result;
        switch (method) {
        case MEMORY:
            result = new ftsearchcore(fname, rebuild);
            break;
        case MMAP_NIO:
            result = new ftsearch(fname, rebuild, true);
            break;
        default:
            result = new ftsearch(fname, rebuild, false);
            break;
        }
        return result;
    }

    /**
     * Query handle for one word; a count of -1 means the word's hits have not been read from the
     * index yet.
     */
    public class hit_data
    {
	public int count;
	private wordinfo wi;

	hit_data(wordinfo w)
	{
	    if(w.data != null) {
		count = w.data.size();
	    } else {
		count = -1;
	    }
	    wi = w;
	}

	/**
	 * Handle for a word with no hits: count is 0, so numhits returns 0 without touching the index,
	 * and findItems skips it.
	 */
	hit_data(String wd)
	{
	    count = 0;
	    wi = null;
	}

	void setwi(wordinfo w)
	{
	    wi = w;
	    if(w.data != null) {
		count = w.data.size();
	    } else {
		count = -1;
	    }
	}

	int numhits() throws IOException
	{
	    ensureCount();
	    return count;
	}
	
	/**
	 * On first use, reads the hit list under the tsiDb.Ftsearch lock and caches its size, so later
	 * calls cost nothing.
	 */
	private final void ensureCount() throws IOException {
		if(count == -1) {
		    synchronized(tsiDb.Ftsearch) {
			wordindex.read(wi.id,wi);
		    }
		    count = wi.data.size();
		}
	}

	boolean hasHits() throws IOException{
	    if(numhits() > 0) 
		return true;
	    return false;
	}

	boolean hasNoHits() throws IOException{
	    if(numhits() == 0) 
		return true;
	    return false;
	}

	/**
	 * Intersection step: returns a new table with only those keys from this word's hits, limited
	 * to project proj (-1 means all projects), that are also in h. With additem the key is fqid
	 * shifted left 16 bits OR'd with the low 16 bits of itemId, so fqid 5 with item 3 gives
	 * 327683. wi.data must already be loaded.
	 */
	Hashtable <Long,Long> cmpHits(Hashtable<Long,Long>h,int proj,boolean additem) throws IOException
	{
	    Hashtable <Long,Long> nh = new Hashtable<Long,Long>();
	    Enumeration en = wi.data.elements();
	    while(en.hasMoreElements()) {
		hitinfo hi = (hitinfo)en.nextElement();
		if(proj == -1 || proj
		   == entry.projid(hi.fqid))
		{
		    Long n;
		    if(additem)
			n = new Long((hi.fqid << 16) | (hi.itemId & 0xffff));
		    else
			n = new Long(hi.fqid);
		    if(h.get(n) != null) {
			nh.put(n,n);
		    }
		}
	    }
	    return(nh);
	}

	/**
	 * Union step: adds each matching key to h, and putIfAbsent keeps any entry already there.
	 */
	void findHits(Hashtable<Long, Long> h, int proj, boolean additem) throws IOException {
	    Enumeration en = wi.data.elements();
	    while(en.hasMoreElements()) {
		final hitinfo hi = (hitinfo)en.nextElement();
		if(proj == -1 || proj
		   == entry.projid(hi.fqid))
		{
		    Long n;
		    if(additem)
			n = new Long((hi.fqid << 16) | (hi.itemId & 0xffff));
		    else
			n = new Long(hi.fqid);
		    h.putIfAbsent(n, n);
		}
	    }
	}

	/**
	 * Skips only consecutive repeats of an fqid, so hits with fqids 7, 7, 9, 7 add 7, 9, 7.
	 * wi.data must already be loaded.
	 */
	void findHits(List<? super Long> ret, int proj)
	{
	    long lastid = -1;
	    Enumeration en = wi.data.elements();

	    while(en.hasMoreElements()) {
		hitinfo h = (hitinfo)en.nextElement();
		if(proj == -1 || proj
		   == entry.projid(h.fqid))
		{
		    if(lastid != h.fqid) {
			lastid = h.fqid;
			ret.add(Long.valueOf(lastid));
		    }
		}
	    }
	}
    }

    
    /**
     * clearStopList turns this off, and isIndexed then accepts every non-empty string.
     */
    private boolean usestoplist = true;
    /**
     * Staged copies keyed by word id, since wordinfo equality uses only id. Putting a new copy
     * replaces the earlier one for that word. flush writes and empties this table.
     */
    Hashtable<wordinfo, wordinfo> dirtyVec;
    idxout wordindex; // this is the dataHandler for the word index
    private trie wordtrie;
    /**
     * Per-word cache filled by find; flush and clear empty it.
     */
    private HashMap<String, wordinfo> wordinfohash;
    final boolean useNio;

    public ftsearch() {
        useNio = false;
    }

    public ftsearch(final String fname, final boolean rebuild, final boolean useNio) throws IOException {
	this.useNio = useNio;
        wordtrie  = new trie(fname + "_trie", rebuild);
        wordindex = new idxout(fname, rebuild);
        // A rebuild expects many more distinct words, so both tables start larger.
        int guessamt = rebuild ? 20000 : 2000;
        wordinfohash = new HashMap<String, wordinfo>(guessamt);
        dirtyVec =    new Hashtable<wordinfo, wordinfo>(guessamt);
    }

    @Override
	public String name() {
	return "disk-based+" + (useNio ? "NIO" : "BufferedRandomAccessFile");
    }

    @Override
    public void add(JournalRequest_ jreq, entry msg) throws IOException {
	checkIndex();
	final long fqid = entry.fqid(msg.getProjectId(), msg.getMessageId());
	final TsiDbItemRenderer ftrender = new TsiDbItemRenderer(3, msg, msg.context, null, jreq);
	for (item itm : msg.getItemElements()) {
	    final String str = getSafeRendering(msg, ftrender, itm);
	    if (StringUtils.isBlank(str)) continue;
	    final short useItemId;
	    if (tsiDb.buildFulltextIndexWithItemLevelGranularity()) {
		useItemId = itm.itemId;
	    } else {
		useItemId = 0;
	    }
	    try {
		modindex(str, fqid, useItemId, false, null);
	    } catch (IOException e) {
		Debug.logError("There was a problem adding the fulltext rendering of the item " + msg.getTractionId().getItemId(itm.itemId) + " to the fulltext index.");
		throw e;
	    }
	}
	final String emailHeaders = ftrender.getEntryInfo().getEmailHeadersFulltextRendering();
	if (StringUtils.isNotBlank(emailHeaders)) {
	    modindex(emailHeaders, fqid, EMAIL_HEADER, false, null);
	}
    }


    /**
     * A RuntimeException from rendering is logged and recorded as a build warning, and null is
     * returned so add skips that item instead of aborting.
     */
    private final String getSafeRendering(final entry msg, final TsiDbItemRenderer ftrender, final item itm) {
	try {
	    return itm.getText(msg, ftrender);
	} catch (RuntimeException e) {
	    String errorMessage = "Unexpected problem rendering item " + msg.getTractionId().getItemId(itm.itemId) + " for fulltext indexing";
	    Debug.logError(e, errorMessage);
	    tsiDb.registerFtBuildWarning(errorMessage + ": " + e.getMessage());
	    return null;
	}
    }

    @Override
    public void remove(JournalRequest_ jreq, entry omsg) throws IOException
    {
	checkIndex();
	long fqid = entry.fqid(omsg.getProjectId(), omsg.getMessageId());
	final TsiDbItemRenderer ftrender = new TsiDbItemRenderer(3, omsg, omsg.context, null, jreq);
	Hashtable<String, String> h = new Hashtable<String, String>();
	for (item itm : omsg.getItemElements()) {
	    ftrender.setItemId(itm.itemId);
	    modindex(itm.getText(omsg, ftrender), fqid, itm.itemId, true, h);
	}
    }

    @Override
    public ftsearch getFtsearch() {
	return this;
    }
    
    public void clearStopList() {
	usestoplist = false;
    }
    
    /**
     * Empty or null is never indexed. A one-character string is indexed only if its code is above
     * 255 and it is not a stop word, so "a" or "7" is never indexed. Longer strings are indexed
     * unless the stop list holds them, ignoring case.
     */
    public boolean isIndexed(String str) {
	if(StringUtils.isEmpty(str))
	    return false;
	if (!usestoplist) return true;
	if(str.length() == 1) {
	    char ch = str.charAt(0);
	    if(ch > 255) {
		if(!(StopList.containsIgnoreCase(str)))
		    return true;
	    } 
	} else {
	    if(!(StopList.containsIgnoreCase(str)))
		return true;
	} 
	return false;
    }

    /**
     * One hit; equality and hashing use both fqid and itemId.
     */
    static final class hitinfo {
	final long fqid;
	final short itemId;	    

	hitinfo(long fqidValue, int id) {
	    fqid = fqidValue;
	    itemId = (short)id;
	}
	
	@Override
	public final boolean equals(Object other) {
	    if(!(other instanceof hitinfo)) return false;
	    return isSameEntryAndItem((hitinfo)other);
	}
	
	@Override
	public final int hashCode() {
	    return Objects.hash(fqid,itemId);
	}

	public final boolean isSameEntryAndItem(hitinfo h)
	{
	    if(h.fqid == fqid && h.itemId == itemId)
		return true;
	    return false;
	}

	/**
	 * Ignores itemId; the erase path uses this to drop all of an entry's hits.
	 */
	public boolean isSameEntry(hitinfo h)
	{
	    if(h.fqid == fqid)
		return true;
	    return false;
	}
    }

    /**
     * Identity is the id alone, so str, dirty and data do not affect equals or hashCode. A null
     * data list means the hits have not been read.
     */
    final class wordinfo
    {
	String str;
	int id;
	boolean dirty;
	Vector<hitinfo> data;

	wordinfo(String wd, int num)
	{
	    str = wd;
	    dirty = true;
	    id = num;
	    data = null;
	}
	
	// Create a duplicate but with an empty Vector
	wordinfo(ftsearch.wordinfo wi)
	{
	    str = wi.str;
	    dirty = true; 
	    id = wi.id;
	    data = new Vector<>();
	}
	
	/**
	 * Records this copy in dirtyVec, displacing any earlier staged copy with the same id.
	 */
	void makeDirty()
	{
	    dirty = true;
	    dirtyVec.put(this, this);
	}
	
	@Override
	public final String toString()
	{
	    return "word '" + str + "' (" + id + " - " + ((dirty == true) ? "dirty" : "clean") + ")";
	}
	
	@Override
	public final int hashCode()
	{
	    return id;
	}
	
	@Override
	public final boolean equals(Object other)
	{
	    if(!(other instanceof wordinfo)) return false;
	    wordinfo otherWi = (wordinfo)other;
	    if (id == otherWi.id) return true;
	    return false;
	}
    }

    /** Hook for verifying the word index; does nothing here */
    public void checkIndex() throws IOException 
    {

    }

    /** close the word index, requires a full flush to disk */
    public void close() throws IOException
    {
        // Flushing first writes all staged hits before the stores close. Afterwards every field is
        // null, so the instance cannot be used again.
        flush(true);
        dirtyVec = null;
        wordinfohash.clear();
        wordinfohash = null;
        wordindex.close();
        wordindex = null;
        wordtrie.close();
        wordtrie = null;
    }

    /** 
     * Adds a symbol into the fulltext table with a single hit for the given entry.
     */
    public synchronized void addsymbol(String wd, long fqid) throws IOException
    {
	wordinfo  wi;
	hitinfo   hi;
	if((wi = find(wd)) == null)
	{
	    wi = addword(wd);
	} else {
	    /* I can't be certain that this isn't a valid case, so only log it */
	    Debug.logWarning(Debug.ftsearch, new IllegalStateException(), "Duplicate Message-ID (" + "addsymbol" + ", fqid =" + fqid + ")");
	    if(wi.data == null)
	    {
		wordindex.read(wi.id, wi);
	    }
	}
	// The staged copy starts with an empty list, so only this new hit is staged for writing,
	// whatever hits the original had loaded.
	hi = new hitinfo(fqid, 0);
	wi = new wordinfo(wi);
	wi.data.addElement(hi);
	wi.makeDirty();
    }

	/**
	 * Applies one token: erasing removes the entry's hits and writes the shortened list at once,
	 * while adding stages the hit on a dirty copy for the next flush.
	 */
	private void ftable(String wd, long fqid, short itemid, boolean erase, Hashtable<String, String> h, ftsearch.hitinfo hi) throws IOException {
		if (isIndexed(wd)) {

			if (erase) {
				wordinfo v;
				// h holds words already erased for this entry, so a repeated token does no second
				// read or write.
				if (h.get(wd) == null) {
					v = find(wd); // get hits and remove this entry's hits from them
					if (v != null) {
						if (v.data == null) {
							wordindex.read(v.id, v);
						}
						Vector<hitinfo> vec = v.data;
						int sz = vec.size();
						// The index advances only when nothing was removed, because removing
						// shifts the next hit into slot i.
						for (int i = 0; i < sz;) {
							hitinfo hinfo = vec.elementAt(i);
							if (hinfo.isSameEntry(hi)) {
								vec.removeElementAt(i);
								sz--;
							} else
								i++;
						}
						// Written with append false. The list is then dropped while the cached
						// wordinfo stays, so the next reader reloads it from disk.
						wordindex.write(v.id, v.data.size(), wordindex.computeBlockSize(), v, false);
						v.data.removeAllElements();
						v.data = null;
						v = null;
						ServerAdmin.doMemoryCleanupIfNecessary();
						h.put(wd, wd);
					}
				}
			} else // add the hit to the word
			{
				wordinfo v;
				if ((v = find(wd)) == null) {
					// addword returns null if the trie cannot find the word just added, and the
					// hit is then dropped.
					v = addword(wd);
					if (v != null) {
						updateinternaltable(v, hi);
						v = new wordinfo(v);
						v.data.addElement(hi);
						v.makeDirty();
					}
				} else {
					updateinternaltable(v, hi);

					wordinfo wi;
					// If a copy of this word is already staged, the hit joins that copy; otherwise
					// a new copy holding only this hit is staged.
					if ((wi = dirtyVec.get(v)) != null) {
						v = wi;
						// avoid adding the same entry/item hit twice in a row
						int sz = v.data.size();
						// Only a hit that repeats the last one is skipped, so the same entry and
						// item can still appear more than once when it is not adjacent. The check
						// applies whenever at least one hit is already present.
						if ((sz < 1) || !(v.data.elementAt(sz - 1).isSameEntryAndItem(hi))) {
							v.data.addElement(hi);
						}
					} else {
						v = new wordinfo(v);
						v.data.addElement(hi);
						v.makeDirty();
					}
				} // end else
			}
		}

	}
	
	/**
	 * Called before each hit is staged, for both new and existing words.
	 */
	void updateinternaltable(wordinfo wi, hitinfo hi) throws IOException{
	    //nothiing to do as this has no persisitence beyond the disk
	}
    
    /**
     * A null string is ignored. One hitinfo object is shared by every token of the string. The
     * tokenizer is called with false here and with true in phraseAdd.
     */
    public synchronized void modindex(String str, long fqid, short itemid, boolean erase, Hashtable<String, String> h) throws IOException
    {
	if(str == null)
	    return;
	hitinfo hi = new hitinfo(fqid, itemid);

	for (String st : NativeFulltextSearchUtil.getTokensForIndexingOrQuerying(str, false)) {
	    ftable(st, fqid, itemid, erase, h, hi);
	}
    }

    /**
     * Checks the cache first and then the trie. A negative trie result means an unknown word: null
     * is returned and nothing is cached. Trie ids are narrowed to int.
     */
    synchronized wordinfo find(String search) throws IOException
    {
	wordinfo wi;
	if((wi = wordinfohash.get(search)) == null)
	{
	    long id = wordtrie.find(search);
	    if(id >= 0)
	    {
		wi = new wordinfo(search, (int) id);
		wordinfohash.put(wi.str, wi);
	    }	    
	}
	return(wi);
    }

    /**
     * Returns the fqid of the word's first stored hit, or -1 when the word is unknown or has no
     * hits. This pairs with addsymbol, which stores one hit per symbol.
     */
    public long getid(String str) throws IOException 
    {
	long retval = -1L;
	wordinfo wi;
	if((wi = find(str)) != null)
	{
	    synchronized(this)
	    {
		if(wi.data == null)
		{
		    wordindex.read(wi.id, wi);
		}
	    }
	    if(wi.data != null && !wi.data.isEmpty())
	    {
		retval = wi.data.elementAt(0).fqid; 
	    }
	}
	return(retval);
    }
    
    /**
     * Gives the looked-up wordinfo a new empty list, replacing any hits it had loaded.
     */
    synchronized wordinfo addword(String wd) throws IOException
    {
	wordtrie.add(wd);
	wordinfo t = find(wd);
	if(t == null) {
		Debug.logSevere(null, "Native fulltext: the word \"" + wd + "\" was not found immediately after having been added. To resolve this issue, please perform a full index rebuild.");
		return null;
	}
	t.data = new Vector<>();
	return(t);
    }
    
    /**
     * Adds one handle per trie word that matches the prefix. IOException is logged and swallowed,
     * so v may end up holding only some matches.
     */
    public void wordStartsWith(Vector<hit_data> v, String search) {
	try {
	    List<String> words = wordtrie.wordmatch(search);
	    
	    for(String str : words) {
		wordinfo wi = find(str);
		if (wi == null) {
		    Debug.logWarning(Debug.ftsearch, new NullPointerException(), "Failed to find wordinfo for word " + (str == null ? "(NONE)" : ("'" + str + "'")));
		    continue;
		}
		v.addElement(new hit_data(wi));
	    }
	} catch (IOException e) {
	    Debug.logWarning(Debug.journal, e, "Unexpected error in ftsearch.wordStartsWith");
	}
    }

    public void wordHas(Vector<hit_data> v, String search) {
    }

    /**
     * Stop words add nothing. Lower-casing happens after the stop-list check. An unknown word
     * still adds an empty handle, so the caller sees zero hits instead of a missing term.
     */
    public void wordAdd(Vector<hit_data> v, String search) {
	try {
	    if (isIndexed(search)) {
	      search = search.toLowerCase();
	      wordinfo wi;
	      if ((wi = find(search)) != null) { 
		v.addElement(new hit_data(wi));
	      } else { 
		v.addElement(new hit_data(search));
	      }
	    }
	} catch (IOException e) {
	  Debug.logWarning(Debug.journal, e, "Unexpected error in ftsearch.wordAdd");
	}
    }

    /**
     * Intersects the hits of each indexed token at entry-and-item level, stopping once the set is
     * empty. This finds items holding all the words, not words in sequence. The caller always gets
     * exactly one new handle: an empty one, or one with the shared hits.
     */
    public void phraseAdd(Vector<hit_data> v, String search, int proj) throws IOException {
        if (search == null) return;
      hit_data hd = new hit_data("");
      Hashtable<Long,Long> h = new Hashtable<>();
      boolean firstWordAdd = true;
      // Check for phrases
      Vector<wordinfo> wivs = new Vector<>();
      HitsWrapper ha = new HitsWrapper();

      search = search.toLowerCase();

    for (String word : NativeFulltextSearchUtil.getTokensForIndexingOrQuerying(search, true)) {
      if (!isIndexed(word)) continue;
  
      ha.hits = h;
      firstWordAdd = phraseAddIndexedWord(word, hd, wivs, ha, proj, v, firstWordAdd);
      h = ha.hits;
      if (h.isEmpty()) break;
    }
      if(h.isEmpty()) {
		  v.addElement(new hit_data(""));
      }
      else {
          // A synthetic word with id -1 whose list is already set, so hit_data takes its count
          // from the list and never reads the index.
          wordinfo wi = new wordinfo("", -1);
          wi.data = new Vector<>();
          
          h.values().stream().mapToLong(Long::longValue).mapToObj(this::createHitInfoFromResultFqItemId).forEach(wi.data::add);

          hd = new hit_data(wi);
          v.addElement(hd);
      }
    }

    /**
     * Reverses the key from cmpHits: 327683 gives fqid 5 and item 3.
     */
    private hitinfo createHitInfoFromResultFqItemId(long fqItemId) {
        return new hitinfo(fqItemId >> 16, (int)(fqItemId & 0xFFFF));
    }

    /**
     * Returns the updated first-word flag. An unknown word clears the table, so the phrase has no
     * hits.
     */
    private boolean phraseAddIndexedWord(String indexedWord, hit_data hd, Vector<wordinfo> wivs, HitsWrapper ha, int proj, Vector<hit_data> v, boolean firstWordAdd) throws IOException {
        wordinfo wi = find(indexedWord);
        Hashtable<Long, Long> h = ha.hits;
        if(wi == null) {
          h.clear();
          return firstWordAdd;
          // No match for this word no phrase for the whole!
        } 
        wivs.addElement(wi);
        hd.setwi(wi);
        // Loads the hits before findHits or cmpHits walk them.
        hd.numhits();
        if(firstWordAdd) {
          firstWordAdd = false;
          hd.findHits(h, proj, true);
        }
        else
        {
          h = hd.cmpHits(h, proj, true); // retrieve message Ids
          ha.hits = h;
        }
        return firstWordAdd;
    }


    /**
     * Writes each dirty staged copy with the fixed block size, then releases its list. Clearing
     * wordinfohash makes a later find build a fresh wordinfo that reloads from disk.
     */
    @Override
    public synchronized void flush(boolean append) throws IOException {
        int sz = wordindex.computeBlockSize();

        Enumeration<wordinfo> en = dirtyVec.elements();
        while(en.hasMoreElements()) {
            final wordinfo wi = en.nextElement();
            if (!wi.dirty) continue;
            final int num = wi.data.size();
            wordindex.write(wi.id, num, sz, wi, append);
            wi.dirty = false;
            wi.data = null;
        }
        dirtyVec.clear();
        wordtrie.flush();

        wordinfohash.clear();
        wordindex.flush();

    }

    // For one instance this is a nop
    @Override
	public synchronized void waitForIdle() {	    
    }
    
    @Override
	public synchronized void clear() {
	wordinfohash.clear();
    }

    /** 
     * This is the find all items method
     * the found items are added to the returned vector
     * @param eligibleItemIds the element_id of all journal entries that should be considered
     */
    public synchronized Vector<Integer> findItems(int proj,
					      int rec,
					      Vector<hit_data> strlist, Set<Integer> eligibleItemIds)
        throws IOException
    {
	// Collects item ids for the single entry proj/rec from every handle, loading unread lists on
	// the way. A null eligibleItemIds means no filter. An id can repeat when several words or hits
	// name the same item.
	long myfqid = entry.fqid(proj,rec);
	Vector<Integer> ret = new Vector<>();
	Enumeration<hit_data> en = strlist.elements();
	while(en.hasMoreElements()) {
	    hit_data hd = en.nextElement();
	    if(hd.count < 0)
	    {
		if(hd.wi.data == null)
		{
		    wordindex.read(hd.wi.id, hd.wi);
		}
		hd.count = hd.wi.data.size();
	    }

	    if(hd.count > 0) {
		Enumeration<hitinfo> en1 = hd.wi.data.elements();
		while(en1.hasMoreElements()) {
		    hitinfo h = en1.nextElement();
		    if(h.fqid == myfqid) {
                Integer itemId = (int)h.itemId; // automatic widening
			if(eligibleItemIds == null || eligibleItemIds.contains(itemId)) {
			    ret.addElement(itemId);
			}
		    }
		}
	    }
	}
	return(ret);
    }

    /** 
     * This is the find all items method for raw search
     *
     */
    public synchronized List<pagenamehistory> findRawItems(Set<?> hproj, long[] ans, int maxret)
        throws IOException
    {
	// Builds one result per distinct trie name, keeping the first id seen, for projects in hproj
	// (null means all).
	List<pagenamehistory> ret = new ArrayList<>();
	short projid;
	Set<String> hs = new HashSet<>();

	for(long an : ans) {
	    projid = pagenamehistory.projidFromPageNameId(an);
	    if(hproj == null || hproj.contains(projid)) {
		pagenamehistory pn = new pagenamehistory();
		pn.operation = 8;
		pn.name = tsiDb.Meta.pn.getPageNameFromNameTable(entry.recid(an));
		String hst = tsiDb.Meta.cvtpagename2triename(projid, pn.name);
		if(!hs.contains(hst)) { // Only keep the first reference
		    long tans = tsiDb.Meta.pn.getPageNameId(projid, pn.name, 0);
		    // -1 means the name has no id, so the target id is built from -1 and fqid is -1.
		    if(tans == -1) {
			pn.targetNameId = pagenamehistory.idfromidx(projid, -1);
			pn.fqid = -1;
		    } else {
			pn.fqid = tsiDb.Meta.pn.getFqidOfPageName(projid,
								  pn.name,
								  tans,
								  0);
			pn.targetNameId = pagenamehistory.idfromidx(projid, (int) tans);
		    }
		    hs.add(hst);
		    ret.add(pn);
		    // Checked after adding, with a post-decrement: maxret 2 lets three results through
		    // before the break, so up to maxret+1 are returned.
		    if(maxret-- <= 0) {
			break;
		    }
		}
	    }
	}
	hs.clear();
	return(ret);
    }

    /**
     * Stores each word's hit list as a run of fixed records in the block store.
     */
    class idxout extends dataHandler<wordinfo>
    {
        idxout(final String fname, boolean rebuild) throws IOException
	{
            // The driver mode depends on useNio. An existing index is switched to read-write,
            // while a rebuild skips that call.
            super(tsiDb.iodriver,
                    (useNio ? 1 : 2),
                    fname, rebuild, true, WORDCNT, FREECNT);
			if(!rebuild)
				makeRW();
		}

		@Override
		public int computeBlockSize() {
			// Matches one hit as writeBlock lays it out: a long fqid followed by a short item id.
			return 10;
		}

		@Override
		public void writeBlock(datamgr dm, int i, wordinfo wi)
				throws IOException {
			// Hits are written in list order, and readBlock reads them back in that same order.
			Vector<hitinfo> v = wi.data;
			Enumeration<hitinfo> en = v.elements();
			while (en.hasMoreElements()) {
				hitinfo h = en.nextElement();
				dm.putLong(h.fqid);
				dm.putShort(h.itemId);
			}

		}

		@Override
		public void readBlock(datamgr dm, int sz, wordinfo wi)
				throws IOException {
			// Replaces any list the word had with sz records read from the store.
			wi.data = new Vector<hitinfo>();
			Vector<hitinfo> v = wi.data;
			v.ensureCapacity(sz);
			for (int i = 0; i < sz; i++) {
				long l = dm.getLong();
				short ind = dm.getShort();
				v.addElement(new hitinfo(l, ind));
			}
		}

		}
	}
