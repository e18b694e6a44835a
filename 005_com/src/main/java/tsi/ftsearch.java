/*
 * Maintains a disk-backed inverted word index that maps each word to a list of hits, each hit
 * being an entry fqid plus an item id, and runs word, prefix and phrase lookups against it. Word
 * ids come from a trie, wordinfohash caches wordinfo objects by word, and hit lists are read
 * lazily from the idxout file into wordinfo.data. Adding text splits it into tokens, and ftable
 * collects new hits in fresh wordinfo copies registered in dirtyVec; those stay in memory until
 * flush writes each one to its word's slot and clears both dirtyVec and the word cache. Erasing
 * reads a word's list, strips the entry's hits and writes the list back at once. Phrase search
 * intersects per-word hit sets keyed by (fqid<<16)|itemId.
 */
package tsi;

import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import tsi.admin.ServerAdmin;
import tsi.datamgr.dataHandler;
import tsi.datamgr.datamgr;
import tsi.eval.StopList;
import tsi.render.TsiDbItemRenderer;
import tsi.sdk.JournalRequest_;
import tsi.text.WordSplitter;
import tsi.text.WordsUtil;

/**
 * Fulltext search class. Each instance of this class encapsulates the logic of
 * the disk-based fulltext search engine.
 * <p>
 * The disk-based fulltext search engine uses either NIO or
 * BufferedRandomAccessFile for its index file.
 * <p>
 * The fulltext search engine consists of three parts: (a) The word trie lookup
 * table that stores all words indexed by the fulltext search engine along with
 * the ID that indexes into the word index file. (b) The incremental memory-based
 * index that holds changes to the disk-based index file that have been applied
 * since the last flush to disk. (c) The disk-based word index file which stores
 * references to {@link entry} and {@link item}. The references are encoded in
 * the format (long) fqid + (short) item id.
 */
public class ftsearch implements ftwrapper {
    
    /**
     * Whether stop-listed words are skipped when indexing.
     */
    private boolean usestoplist = true;
    /**
     * The incremental memory-based index.
     */
    Hashtable<wordinfo, wordinfo> dirtyVec;
    /**
     * The disk-based index file.
     */
    idxout wordindex;
    /**
     * The word trie.
     */
    private trie wordtrie;
    /**
     * The word hash for word lookup.
     */
    private HashMap<String, wordinfo> wordinfohash;

    /*
     * Capacity settings for the word index file.
     */
    private static final int WORDCNT=35000;
    /**
     * Passed together with WORDCNT to the dataHandler constructor in idxout.
     */
    private static final int FREECNT=1300;

    /**
     * The maximum token length passed to the word splitter.
     */
    private static final int MAX_TOKENLEN=1024;
    
    /**
     * Constructs an empty ftsearch object without any index files.
     */
    public ftsearch() {
    }

    /**
     * Constructs a new ftsearch object with the specified file name. If 'rebuild'
     * is 'false', the existing index is opened in read/write mode.
     * @param fname the name of the fulltext index file
     * @param rebuild whether the fulltext index is being rebuilt
     * @throws IOException
     */
    public ftsearch(String fname, boolean rebuild) throws IOException {
        // An ftMethod of 2 selects NIO and any other value selects BufferedRandomAccessFile;
        // idxout applies the same test to choose its driver mode.
        Debug.log.println("Using disk-based fulltext search engine+" + ((tsiDb.ftMethod == 2) ? "NIO." : "BufferedRandomAccessFile."));

        // The trie lives in a separate file named fname+"_trie" and assigns the numeric word ids
        // that address hit lists in the index file.
        wordtrie = new trie(fname+"_trie", rebuild);
        wordindex = new idxout(fname, rebuild);
        // A rebuild expects many new words, so both maps start larger; this is only an initial
        // capacity and the maps still grow as needed.
        int guessamt = rebuild ? 20000 : 2000;
        wordinfohash = new HashMap<String, wordinfo> (guessamt);
        dirtyVec = new Hashtable<wordinfo, wordinfo> (guessamt);
    }

    /**
     * Returns a string descriptor which determines how the fulltext index is
     * performed.
     */
    @Override
    public String name() {
        return "disk-based+" + ((tsiDb.ftMethod == 2) ? "NIO" : "BufferedRandomAccessFile");
    }

    /**
     * Adds the designated {@link entry} entry to the fulltext index. If any of
     * the entry's {@link item} items cannot be rendered, the problem is logged
     * and the method proceeds to the next {@link item} item. The entry's email
     * headers are indexed as item 0.
     * 
     * @throws IOException
     */
    @Override
    public void add(JournalRequest_ jreq, entry msg) throws IOException {
        // checkIndex is an empty hook here.
        checkIndex();
        // Every hit for this entry carries this packed project/message value, and remove computes
        // it the same way to find those hits again.
        final long fqid = entry.fqid(msg.getProjectId(), msg.getMessageId());
        // One renderer serves all items; setItemId retargets it before each getText call.
        TsiDbItemRenderer ftrender = new TsiDbItemRenderer(3, msg, msg.context, null, jreq);
        final Iterator<item> it = msg.getItemElements();
        short item;
        for(;it.hasNext();) {
				    final item me = it.next();
				    ftrender.setItemId(me.itemId);
				    final String str;
				    // Only RuntimeException from rendering is caught: it is logged and registered
				    // as a build warning and the loop moves on, while an IOException from modindex
				    // is logged and rethrown, aborting the entry.
				    try {
				        str = me.getText(msg, ftrender);
				    } catch (RuntimeException e) {
				        final String errorMessage = "Unexpected problem rendering item " + msg.getTractionId() + ".0" + me.itemId + " for fulltext indexing";
				        Debug.logError(e, errorMessage);
				        tsiDb.registerFtBuildWarning(errorMessage + ": " + e.getMessage());
				        continue;
				    }
            item = me.itemId;
            // With ftflags equal to 1, every item's hits are stored under item 0, so lookups then
            // resolve to the entry but not to a specific item.
            if (tsiDb.ftflags == 1) {
                item = 0;
            }
            // A null, empty or one-character rendering adds nothing.
            if(str == null || str.length() <= 1) {
                continue;
            }
            try {
                modindex(str, fqid, item, false, null);
            } catch (IOException e) {
                Debug.logError(null, "There was a problem adding the fulltext rendering of the item " + msg.getTractionId() + ".0" + me.itemId + " to the fulltext index.");
                throw e;
            }
        }
        // Header values 0, 1, 3 and 2 are joined in that order with spaces and indexed as item 0,
        // the same item id that ftflags mode uses.
        final StringBuffer sb = new StringBuffer();
        String hs;
        if((hs=msg.getEmailHeader(0)) != null) {
            sb.append(hs); sb.append(' ');
        }
        if((hs=msg.getEmailHeader(1)) != null) {
            sb.append(hs); sb.append(' ');
        }
        if((hs=msg.getEmailHeader(3)) != null) {
            sb.append(hs); sb.append(' ');
        }
        if((hs=msg.getEmailHeader(2)) != null) {
            sb.append(hs); sb.append(' ');
        }
        modindex(sb.toString(), fqid, (short)0, false, null);
    }

    /**
     * Erase mode in ftable drops every hit carrying this fqid regardless of item id, so the item
     * id passed here does not change what is removed, and a word is cleared from the entry as soon
     * as it appears in any item.
     */
    @Override
    public void remove(JournalRequest_ jreq, entry omsg) throws IOException {
        checkIndex();
        final Iterator<item> it = omsg.getItemElements();
        final long fqid = entry.fqid(omsg.getProjectId(), omsg.getMessageId());
        TsiDbItemRenderer ftrender = new TsiDbItemRenderer(3, omsg, omsg.context, null, jreq);
        // Shared across all items of the entry so that a word already cleared is not read and
        // rewritten again when it recurs in a later item.
        final Hashtable<String, String> h = new Hashtable<String, String>();
        for(;it.hasNext();) {
            final item me = it.next();
            ftrender.setItemId(me.itemId);
            modindex(me.getText(omsg, ftrender), fqid, me.itemId, true, h);
        }
    }

    @Override
    public ftsearch getFtsearch() {	
        return this;
    }

    /**
     * Disables the stoplist.
     */
    public void clearStopList() {
        // Once disabled, isIndexed accepts every token, including stop words and single Latin-1
        // characters.
        usestoplist = false;
    }

    /* indexes a word UNLESS
     *    1. the word is on the stop-list, or
     *    2. the word is a single character not above U+00FF
     */
    public boolean isIndexed(String str) {
    		// A single character up to U+00FF such as "a" is always rejected, a single character
    		// above it is accepted unless StopList contains it, and any longer word is accepted
    		// unless StopList contains it.
    		boolean retval=false;
     	  if (!usestoplist) {
     	     return true;
     	  }
        if (str.length() == 1) {
        		char ch = str.charAt(0);
            if (ch > 255 && !StopList.contains(str)) {
                retval=true;
            }
        } else if (!StopList.contains(str)) {
        	retval=true;
        }
        return retval;
    }


    /**
     * One hit: the entry fqid and item id; the int item id is narrowed to a short, keeping its low
     * 16 bits. equals compares both fields and serves ftable's duplicate check, while checkid
     * compares only fqid and serves erasure of all of an entry's items.
     */
    class hitinfo {
        long fqid;
        short itemId;

        hitinfo(long fid, int id) {
            fqid = fid;
            itemId = (short)id;
        }
        public boolean equals(hitinfo h) {
            if (h.fqid==fqid && h.itemId==itemId) return true;
            return false;
        }
        public boolean checkid(hitinfo h) {
            if (h.fqid==fqid) return true;
            return false;
        }
    }

    /**
     * A word, its trie id and, when loaded, its hit list; data is null until read from the index
     * file. hashCode and equals use only id, so two distinct wordinfo objects for the same word
     * match, which lets dirtyVec.get find the pending copy from the cached one.
     */
    class wordinfo {
        String str;
        int id;			/* this is the word index into the word-list */
        boolean dirty;
        Vector<hitinfo> data;

        wordinfo(String wd, int num) {
            str = new String(wd);
            dirty = true;
            id = num;
            data = null;
        }

        /**
         * Keeps the word and id but starts with an empty list, so the copy collects only hits
         * added since the last flush; flush passes that list to wordindex.write along with its
         * append flag.
         */
        wordinfo(wordinfo wi) {
            str = wi.str;
            dirty = true;
            id = wi.id;
            data = new Vector<hitinfo>();
        }

        /**
         * Because dirtyVec matches by id, this replaces any earlier pending copy for the same
         * word.
         */
        void makeDirty() {
            dirty = true;
            dirtyVec.put(this, this);
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public boolean equals(Object obj) {
            wordinfo n = (wordinfo)obj;
            return (n.id==id);
        }

    }

    public void checkIndex() throws IOException {
    }

    /**
     * Pending hits are written with append set before the files close; the fields are then set to
     * null, so the instance cannot be used afterwards.
     */
    public void close() throws IOException {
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
     * Adds the specified symbol and entry reference to the fulltext index.
     * @param wd the symbol to add to the fulltext index
     * @param fqid the entry reference at which the word was found
     * @throws IOException
     */
    public synchronized void addsymbol(String wd, long fqid) throws IOException {
        // The symbol is indexed whole, without word splitting, as item 0; an existing word only
        // logs a duplicate warning and has its list loaded before a new pending copy holding just
        // this hit is made dirty.
        wordinfo wi;

        if(null == (wi = find(wd))) {
            wi = addword(wd);
        } else {
            Debug.mail.println("Warning: duplicate Message-ID");
            if(wi.data == null) {
                wordindex.read(wi.id, wi);
            }
        }

        final hitinfo hi = new hitinfo(fqid, 0);
        wi = new wordinfo(wi); 
        wi.data.addElement(hi); wi.makeDirty();
    }

    /**
     * Handles one token. Erase mode rewrites the word's on-disk list at once, while add mode only
     * touches the pending copy in dirtyVec.
     */
    private void ftable(String wd, long fqid, short itemid, boolean erase, Hashtable<String, String> h, hitinfo hi) throws IOException {
        wordinfo v, wi;

        if(isIndexed(wd)) {
            if(erase) {
                // A word already recorded in h has been cleared for this entry, so it is skipped.
                if(h.get(wd) == null) {
                    if((v = find(wd)) != null) {
                        if(v.data == null) {
                            wordindex.read(v.id, v);
                        }
                        final Vector<hitinfo> vec = v.data;
                        int i;
                        int sz = vec.size();
                        // After a removal i is not advanced because the next element shifts into
                        // slot i; e.g. hits [(7,1),(7,2),(9,1)] with fqid 7 become [(9,1)].
                        for(i=0; i<sz;) {
                            final hitinfo hinfo = vec.elementAt(i);
                            if(hinfo.checkid(hi)) {
                                vec.removeElementAt(i);
                                sz--;
                                continue;
                            }
                            i++;
                        }
                        // The list is written back with block size 10 and append false, then its
                        // data is dropped so the next read reloads it from the file.
                        final int nblocks = wordindex.computeBlockSize();
                        wordindex.write(v.id, v.data.size(), nblocks, v, false);
                        v.data.removeAllElements();
                        v.data = null;
                        v = null;
                        ServerAdmin.getServerDataInterpreter().flushIfNecessary(0);
                        // Records the word so later items of the same entry skip it.
                        final String newstr = new String(wd);
                        h.put(newstr, newstr);
                    }
                }
            } else {
                // A new word gets an id from the trie and an empty list through addword; the
                // pending copy then holds only this hit.
                if((v = find(wd)) == null) {
                    v = addword(wd);
                    updateinternaltable(v, hi); 
                    v = new wordinfo(v); 
                    v.data.addElement(hi);  
                    v.makeDirty();
                } else {
                    updateinternaltable(v, hi);
                    // The pending copy is found through the id-based equality. Only its last hit
                    // is checked, so a word repeated within one modindex call, which feeds one
                    // item's tokens in a row, adds a single hit; e.g. "this this this" for (4,55)
                    // stores (4,55) once.
                    if ((wi=dirtyVec.get(v)) != null) {
                        v = wi;
                        final int sz=v.data.size();
                        if (sz==0 || !v.data.elementAt(sz-1).equals(hi)) {
                            v.data.addElement(hi);
                        }
                    } else {
                        // The first change since the last flush starts a new pending copy; the
                        // word's on-disk list stays untouched until flush.
                        v = new wordinfo(v); 
                        v.data.addElement(hi);  
                        v.makeDirty();
                    }
                } 
            }
        }
    }

    //hook for subclasses; does nothing here
    void
        updateinternaltable(wordinfo wi, hitinfo hi) throws IOException {}


    

    /**
     * Splits a String into word tokens using the configured WordSplitter.
     * @param trybuiltin passed on to {@code WordSplitter.getInstance}
     */
    public final Vector<String> splitWords(String str, boolean trybuiltin) {
        // The configured splitter fills retlist, using MAX_TOKENLEN as its token length limit.
        final Vector<String> retlist=new Vector<String>();
        WordSplitter.getInstance(trybuiltin).splitWords(str, retlist, MAX_TOKENLEN);
        return retlist;
    }

    /**
     * Synchronously update the index with the designated String.
     */
    public synchronized void modindex(String str, long fqid, short itemid, boolean erase, Hashtable<String, String> h) throws IOException {
        // A null string is ignored. One hitinfo object is created per call and shared by every
        // token, so the same instance may sit in several word lists.
        if(str == null) {
            return;
        }
        final hitinfo hi = new hitinfo(fqid, itemid);
        final Vector<String> strs=splitWords(str, false);
        Iterator<String> it=strs.iterator();
        while(it.hasNext()) {
            final String st=it.next();
            ftable(st, fqid, itemid, erase, h, hi);
        }
    }

    /**
     * Checks the cache first, then the trie; a negative trie result means the word is unknown and
     * null is returned. A word found in the trie gets a wordinfo with data still null, so callers
     * must read the list before using it, and since flush clears the cache, a fresh object is
     * built afterwards.
     */
    synchronized wordinfo find(String search) throws IOException {
        wordinfo wi;
        if((wi = wordinfohash.get(search)) == null) {
            final long id;
            if ((id=wordtrie.find(search)) >= 0) {
                wi = new wordinfo(search, (int)id);
                wordinfohash.put(wi.str, wi);
            }
        }
        return wi;
    }

    /**
     * Returns the fqid of the word's first stored hit, or -1 when the word is unknown or has no
     * hits; the file read happens under this instance's lock.
     */
    public long getid(String str) throws IOException {
        long retval=-1;
        final wordinfo wi = find(str);
        if (wi != null) {
            synchronized(this)  {
                if(wi.data == null) {
                    wordindex.read(wi.id, wi);
                }
            }
            if(wi.data != null && !wi.data.isEmpty()) {
                retval=wi.data.elementAt(0).fqid;
            }
        }
        return retval;
    }

    /**
     * After adding to the trie, the word is looked up again to learn its id; a new word has no
     * stored hits, so data starts as an empty list without a file read.
     */
    synchronized wordinfo addword(String wd) throws IOException {
        wordtrie.add(wd);
        wordinfo t;
        t = find(wd);
        if (t==null) {
            Debug.logSevere(null, "Native fulltext: the word \"" + wd + "\" was not found immediately after having been added. To resolve this issue, please perform a full index rebuild.");
        }
        t.data = new Vector<hitinfo>();
        return t;
    }

    /* adds a hit entry for every indexed word starting with search */
    public void wordStartsWith(Vector<hit_data> v, String search) {
        // Each word the trie matches for the prefix becomes a hit_data, with count -1 when its
        // list is not loaded yet; on an IOException the warning is logged and any hits already
        // added stay in v.
        final Iterator<String> it;
        try {
            final List<String> words=wordtrie.wordmatch(search);
            it=words.iterator();
            while(it.hasNext()) {
                final String str=it.next();
                v.addElement(new hit_data(find(str)));
            }
        } catch (IOException e) {
            Debug.logWarning(Debug.journal, e, "Unexpected error in ftsearch.wordStartsWith");
        }
    }

    //hook for subclasses; does nothing here
    public void
        wordHas(Vector<hit_data> v, String search) {}

    //not used in phrase matching
    public void wordAdd(Vector<hit_data> v, String search) {
        // Stop-listed words add nothing, and the term is lowercased only after that check. An
        // unknown word still adds a hit_data with count 0, so the caller sees a zero-result term.
        try {
            if(isIndexed(search)) {
                search=search.toLowerCase();
                final wordinfo wi;
                if((wi=find(search)) != null) {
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
     * Applies one phrase word to the running hit set: a non-indexed word leaves it unchanged, an
     * unknown word empties it, the first known word seeds it through findHits, and each later one
     * narrows it through cmpHits. The keys hold fqid and item id with no word position, so a match
     * means all words occur in the same item. Returns the updated first-time flag.
     */
    private boolean padd(String wd,
            hit_data hd, Vector<wordinfo> wivs,
            HitsWrapper ha, int proj,
            Vector<hit_data> v, boolean ftime) throws IOException {
        wordinfo wi;
        // h is the caller's own table, so clear() empties it in place.
        Hashtable<Long, Long> h = ha.hits;
        if(isIndexed(wd)) {
            if((wi = find(wd)) != null) {
                wivs.addElement(wi);
                hd.setwi(wi);
                hd.numhits();
                if(ftime) {
                    hd.findHits(h, proj, true);
                    ftime = false;
                } else {
                    h = hd.cmpHits(h, proj, true);
                    ha.hits = h;
                }
            } else {
                h.clear();
            }
        }
        return ftime;
    }

    /**
     * Splits the query, intersects the per-word hit sets and appends exactly one hit_data to v: an
     * empty one when nothing matches, otherwise one built on a temporary word with id -1 that
     * holds the decoded hits.
     */
    public void phraseAdd(Vector<hit_data> v, String search, int proj) throws IOException {
        wordinfo wi;
        hit_data hd;
        if (search==null) {
            return;
        }
        hd=new hit_data("");
        Hashtable<Long, Long> h=new Hashtable<Long, Long>();
        boolean firsttime=true;
        final Vector<wordinfo> wivs=new Vector<wordinfo>();
        final HitsWrapper ha=new HitsWrapper();
        search=search.toLowerCase();
        // Without a parse locale, characters below 0x100 that WordsUtil marks as phrase separators
        // split words and every character at or above 0x100 counts as a word character; e.g. "foo,
        // bar" gives "foo" and "bar".
        if (tsiDb.ftparselocale==null) {
            final char[] carr=search.toLowerCase().toCharArray();
            int pos=0;
            String wd;
            char ch;
            int last=0, len=carr.length;

            for (;pos<len;) {
                // Skips separators; reaching the end of the query ends the scan.
                for (;last<len;++last) {
                    ch=carr[last];
                    if (ch>=0x100 || !WordsUtil.isPhraseSeparator(ch)) {
                        break;
                    }
                }
                if (len==last) break;
                // Extends pos up to the next separator or the end of the query.
                for (pos=last;pos<len;++pos) {
                    ch=carr[pos];
                    if (ch<0x100 && WordsUtil.isPhraseSeparator(ch)) {
                        break;
                    }
                }
                wd=new String(carr, last, pos-last);
                last=pos;
                ha.hits=h;
                // One-character tokens are skipped; once the set is empty the scan stops, because
                // later words can only narrow it.
                if (wd.length()>1) {
                    firsttime=padd(wd, hd, wivs, ha, proj, v, firsttime);
                    h=ha.hits; 
                    if (h.size()==0) break;
                }
            }
        } else {
            // Segments of length 1 or starting with whitespace are skipped. The loop breaks only
            // when an indexed word leaves the set empty, so a stop word met before the first
            // indexed word, while the set is still empty, does not end the search.
            final BreakIterator boundary=BreakIterator.getWordInstance(tsiDb.ftparselocale);
            boundary.setText(search);
            int start=boundary.first();
            int end=boundary.next();
            String sstr;
            while (end!=-1) {
                sstr=search.substring(start, end);
                if (sstr.length()!=1 && !Character.isWhitespace(sstr.charAt(0))) {
                    ha.hits=h;
                    firsttime=padd(sstr, hd, wivs, ha, proj, v, firsttime);
                    h=ha.hits;
                    if (isIndexed(sstr) && h.size()==0) break;
                }
                start=end;
                end=boundary.next();
            }
        }
        // Also reached when no query word was indexed, since the set then never got seeded.
        if (h.size()==0) {
            v.addElement(new hit_data(""));   //0 results
            return;
        }
        wi=new wordinfo("", -1);
        wi.data=new Vector<hitinfo>();
        final Enumeration<Long> en=h.elements();
        long lv;
        Long l;
        hitinfo hinfo;
        while (en.hasMoreElements()) {
            l=en.nextElement(); lv=l.longValue();
            // Reverses the key packing: e.g. fqid 5 and item 3 give key 327683, and 327683>>16 is
            // 5 and 327683&0xffff is 3; the round trip holds only while fqid fits in 48 bits,
            // since the left shift drops its top 16.
            hinfo=new hitinfo((lv>>16), (int)(lv&0xffff));
            wi.data.addElement(hinfo);
        }
        hd=new hit_data(wi); 
        v.addElement(hd);
    }

    /**
     * Each pending copy is written with the shared block size and the caller's append flag, then
     * marked clean and its data dropped. Clearing dirtyVec and wordinfohash afterwards forces
     * later lookups back to the trie and the file, and the trie is flushed before the index file.
     */
    @Override
    public synchronized void flush(boolean append) throws IOException {
        int num;
        final int sz=wordindex.computeBlockSize();
        final Enumeration<wordinfo> en=dirtyVec.elements();
        wordinfo wi;
        while (en.hasMoreElements()) {
            wi=en.nextElement();
            // Skips any copy already marked clean.
            if (!wi.dirty) continue;
            num=wi.data.size();
            wordindex.write(wi.id, num,  sz, wi, append);
            wi.dirty=false;
            wi.data=null;
        }
        dirtyVec.clear();
        wordtrie.flush();
        wordinfohash.clear();
        wordindex.flush();
    }

    @Override
    public synchronized void waitForIdle() {}

    /**
     * Only the word cache is dropped; pending hits in dirtyVec remain and are still written by the
     * next flush.
     */
    @Override
    public synchronized void clear() {
        wordinfohash.clear();
    }

    /* return the item ids of the given record that are hit by any of the listed words */
    public synchronized Vector<Integer> findItems(int proj, int rec, Vector<hit_data> strlist) throws IOException {
        // Computed the same way as in add, so it matches the fqids stored for that record.
        final long myfqid = entry.fqid(proj, rec);
        
        final Vector<Integer> ret = new Vector<Integer>();
        final Enumeration<hit_data> en = strlist.elements();
        while(en.hasMoreElements()) {
            final hit_data hd = en.nextElement();
            // A count of -1 means the list was never loaded; a hit_data made for an unknown word
            // has count 0 and no wordinfo, so both branches skip it.
            if(hd.count < 0) {
                if(hd.wi.data == null) {
                    wordindex.read(hd.wi.id, hd.wi);
                }
                hd.count = hd.wi.data.size();
            }
            // An item hit by several listed words is added once per word, so the result can repeat
            // item ids.
            if(hd.count > 0) {
                final Enumeration<hitinfo> en1 = hd.wi.data.elements();
                while(en1.hasMoreElements()) {
                    final hitinfo h = en1.nextElement();
                    if(h.fqid == myfqid) {
                        ret.addElement(new Integer(h.itemId));
                    }
                }
            }
        }
        return ret;
    }

    /*
     *if hproj is null, include ANY projid.
     *EDGE CASE: if a pagename matches several on-disk pages or no pages, the pagename will be returned only 1x.
     *This edge case is similar to the general case about a pagename moved to multiple disk chains, and then
     *its history evaluated.
     */
    public synchronized List<pagenamehistory> findRawItems(Set<?> hproj, long[] ans, int maxret) throws IOException {
        // hs holds the trie-name form of every name already returned, so each name appears at most
        // once.
        final List<pagenamehistory> ret = new ArrayList<pagenamehistory>();
        final Set<String> hs = new HashSet<String>();

        for(int i=0;i<ans.length;i++) {
            final short projid = pagenamehistory.projidFromPageNameId(ans[i]);
            // The set is probed with a Short, so hproj must hold Short values for a match.
            if(hproj != null && !hproj.contains(new Short(projid))) {
                continue;
            }

            final pagenamehistory pn = new pagenamehistory();
            pn.operation = 8;
            pn.name = tsiDb.Meta.pn.getPageNameFromNameTable(entry.recid(ans[i]));

            final String hst = tsiDb.Meta.cvtpagename2triename(projid,pn.name);
            if(hs.contains(hst)) {
                continue;
            }
            final long tans = tsiDb.Meta.pn.getPageNameId(projid,pn.name,0);
            // A result of -1 means the name has no current page; the entry is still returned, with
            // fqid -1 and a target id built from index -1.
            if(tans == -1) {
                pn.targetNameId = pagenamehistory.idfromidx(projid, -1);
                pn.fqid = -1;	//dud pagenameid
            } else {
                pn.fqid = tsiDb.Meta.pn.getFqidOfPageName(projid,pn.name,tans,0);
                pn.targetNameId = pagenamehistory.idfromidx(projid, (int)tans);
            }
            hs.add(hst);
            ret.add(pn);

            // The counter is tested after each add, so maxret 2 yields at most 3 entries.
            if(maxret-- <= 0) {
                break;
            }
        }
        hs.clear();
        return ret;
    }

    /**
     * Stores each word's hit list in the dataHandler file; driver mode 1 is used when ftMethod is
     * 2 and mode 2 otherwise. An existing index is opened read/write.
     */
    class idxout extends dataHandler {
        
        idxout(String fname, boolean rebuild) throws IOException  {
            super(tsiDb.iodriver, tsiDb.ftMethod==2?1:2, fname, rebuild, true, WORDCNT, FREECNT);
            if (!rebuild) {
                makeRW();
            }
        }

        @Override
        public int computeBlockSize() {
            // The block size that ftable and flush pass to every write.
            return 10;
        }

        @Override
        public void writeBlock(datamgr dm, int i, Object o) throws IOException {
            // Writes each hit as a long fqid followed by a short item id, in list order; readBlock
            // must read the fields in the same order.
            final Vector<hitinfo> v = ((wordinfo)o).data;
            final Enumeration<hitinfo> en = v.elements();
            while(en.hasMoreElements()) {
                final hitinfo h = en.nextElement();
                dm.putLong(h.fqid);
                dm.putShort(h.itemId);
            }
        }

        @Override
        public void readBlock(datamgr dm, int sz, Object o) throws IOException {
            // Replaces any current list with sz hits read from the file.
            final wordinfo wi = (wordinfo)o;
            wi.data = new Vector<hitinfo>();
            final Vector<hitinfo> v = wi.data;
            v.ensureCapacity(sz);
            for(int i = 0;i < sz;i++) {
                final long l = dm.getLong();
                final short ind = dm.getShort();
                v.addElement(new hitinfo(l, ind));
            }
        }
    }

    /**
     * Result for one query term; count -1 means the word's list is not loaded yet and 0 means no
     * hits.
     */
    public class hit_data {
        public int count;
        private wordinfo wi;
        hit_data(wordinfo info) {
            if(info.data != null) {
                count = info.data.size();
            } else {
                count = -1;
            }
            wi = info;
        }
        hit_data(String search) {
            count = 0;
            wi = null;
        }
        void setwi(wordinfo info) {
            wi = info;
            if(info.data != null) {
                count = info.data.size();
            } else {
                count = -1;
            }
        }
        int numhits() throws IOException {
            if(count == -1) {
                synchronized(tsiDb.Ftsearch) {    //locks the global fulltext engine rather than this instance
                    wordindex.read(wi.id, wi);
                }
                count = wi.data.size();
            }
            return count;
        }
        /**
         * Returns a new table holding the keys of this word's hits that are also in h, restricted
         * to project proj unless proj is -1; h itself is not modified.
         */
        Hashtable<Long, Long> cmpHits(Hashtable<Long, Long> h, int proj, boolean additem) throws IOException {
            final Hashtable<Long, Long> nh = new Hashtable<Long, Long>();
            final Enumeration<hitinfo> en = wi.data.elements();
            while(en.hasMoreElements()) {
                final hitinfo hi = en.nextElement();
                if(proj != -1 && proj != entry.projid(hi.fqid)) {
                    continue;
                }
                // With additem the key packs fqid above a 16-bit item id, so matches must share
                // the item; without it only the entry must match.
                final Long n = (additem?new Long((hi.fqid<<16)|(hi.itemId&0xffff)):new Long(hi.fqid));
                if(h.get(n) != null) {
                    nh.put(n, n);
                }
            }
            return nh;
        }
        /**
         * Adds this word's keys to h, filtered by project in the same way, to seed the running
         * set.
         */
        void findHits(Hashtable<Long, Long> h, int proj, boolean additem) throws IOException {
            final Enumeration<hitinfo> en = wi.data.elements();
            while(en.hasMoreElements()) {
                final hitinfo hi = en.nextElement();
                if(proj != -1 && proj != entry.projid(hi.fqid)) {
                    continue;
                }
                final Long n = (additem?new Long((hi.fqid<<16)|(hi.itemId&0xffff)):new Long(hi.fqid));
                if(h.get(n) == null) {
                    h.put(n, n);
                }
            }
        }
        /**
         * Adds each entry's fqid once, assuming that hits of the same entry are adjacent in the
         * list; e.g. [(7,1),(7,2),(9,1)] gives 7 and 9.
         */
        void findHits(Vector<? super Long> ret, int proj) {
            long lastid = -1;
            final Enumeration<hitinfo> en = wi.data.elements();
            while(en.hasMoreElements()) {
                final hitinfo h = en.nextElement();
                if(proj != -1 && proj != entry.projid(h.fqid)) {
                    continue;
                }
                if(lastid == h.fqid) {
                    continue;
                }
                lastid = h.fqid;
                ret.addElement(new Long(lastid));
            }
        }
    }

    /**
     * Returns an ftsearchcore, which the return type requires to be an ftsearch subtype.
     */
    public static ftsearch getOldMethod(String fname, boolean rebuild) throws IOException {
        return new ftsearchcore(fname, rebuild);
    }
    
    /********************TEST DRIVER*************************************/
    public static void main(String[] argv) throws IOException {
        // Builds a fresh index named "words" and indexes three strings, flushing without append
        // after each.
        final ftsearch ft = new ftsearch("words", true);
        ft.modindex("this test", 255, (short)4095, false, null);	/* id=255 */
        ft.flush(false);
        ft.modindex("test", 127, (short)15, false, null);
        ft.flush(false);
        // If "this" is indexed at all, the last-element check stores its hit for (4,55) only once.
        ft.modindex("this this this", 4, (short)55, false, null);
        ft.flush(false);
    }
}
