/*
 * Caches per-user permission masks in two tiers in front of a PermissionsProvider, computing any
 * missing mask synchronously on the caller's thread. A user enters the slower tier (a hash table
 * plus a fixed ring of slots that evicts oldest-first) on its first cached lookup. It moves into
 * the small fast tier (a hash map plus an array that evicts the entry with the oldest hit
 * timestamp) on its next cached hit, and the displaced fast entry goes back into the slow tier.
 * All state lives in one cachedata object that expireAll replaces as a whole, while per-user and
 * per-project expiry reset entries in place. Locks are taken in the order ring, fast array, fast
 * map, and the fast map is replaced by an edited copy rather than changed in place.
 */
package tsi.cache;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.cache.PermissionsCacheStats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.function.Predicate;

import tsi.admin.ServerAdmin;

/**
 * Two-level CLOCK permissions cache
 * In case of main cache misses, *synchronously* fetches data from the provider
 *
 */
public final class FastPermissionsCache extends AbstractPermissionsCache {
    /**
     * Means that the server permissions should be computed.
     */
    private static final short SERVERID = (short) -1;
    public static final int DEFAULT_FASTCACHE_SIZE = 20;
    public static final int DEFAULT_SLOWCACHE_SIZE = 400;
    private static final boolean validate = false;
    private static final boolean dumparrlist = false;

    /**
     * Estimates map memory as 36 fixed bytes plus one 8-byte long per project slot for each entry.
     * For example, 3 entries with maxProject 4 give 36 + 3 * 8 * 5 = 156 bytes. A null map counts
     * as zero.
     */
    private static final int getHashtableOverhead(Map<?, ?> h, int maxProject) {
        if (h == null) {
            return 0;
        }
        // these are conservative estimates
        int per_entry = 8 *             // one long
            (maxProject+1);             // per project
        return 36 +                     // Hashtable's members
            h.size() * per_entry;       // Total overhead
    }

    /**
     * Cached state for one user: permission masks indexed by project id plus one, a lazily built
     * table of project lists keyed by single-bit mask index, and the bookkeeping that places the
     * entry in its tier. indexpos is an L1 array slot or an L2 ring slot, depending on whichcache.
     */
    private final class usercache {
        int uid;
        int indexpos;
        // 0 - full,  1 - partial, 2 - none
        int whichcache;
        // System.nanoTime() of the last cache hit for this user
        long tstamp;

        // Per project permission mask.  "Null" project is at position 0, not -1.
        static final long UNINIT_PROJ = -1;
        /**
         * Entry k + 1 holds project k's mask, so a project id maps to index id + 1 and SERVERID
         * (-1) maps to 0. UNINIT_PROJ marks a mask not yet fetched from the provider.
         */
        long pjmasks[];
        /**
         * For each single-bit mask index (0 to 63), the cached list of project ids whose mask has
         * that bit. getprojects only builds it while the user is in L1, and it is set to null
         * whenever a project is expired or the user is demoted.
         */
        short pjsacl[][];

        /**
         * Starts outside both tiers with every mask unfetched; the caller sets whichcache and
         * indexpos when it links the entry into a tier.
         */
        usercache(int uid, int pjs) {
            Debug.permcache.println("creating uid ",uid);
            this.uid = uid;
            this.indexpos = -1;
            this.whichcache = 2;
            this.pjmasks = new long[pjs];
            for (int i = 0 ; i < pjs ; i++) {
                this.pjmasks[i] = UNINIT_PROJ;
            }
            this.pjsacl = null;
        }

        /**
         * Grows the mask array to maxproj + 1 entries, keeping the fetched masks and marking the
         * new entries unfetched. For example, a 4-entry array expanded with maxproj 9 becomes 10
         * entries, with entries 4 to 9 set to UNINIT_PROJ. maxproj + 1 must be at least the
         * current length, or the copy throws.
         */
        void expandperm(int maxproj) {
            int amt = maxproj + 1;
            long tm[] = new long[amt];
            System.arraycopy(this.pjmasks, 0, tm, 0, this.pjmasks.length);
            for(int i = this.pjmasks.length;i < amt; i++) {
                tm[i] = UNINIT_PROJ;
            }
            this.pjmasks = tm;
        }

        @Override
        public final String toString() { return ""+uid; }
    }

    /**
     * Virtual "CLOCK" circular arrays.  next pointers maintained.  Supports insertion (first-free),
     * refresh.
     */
    private final class indexlist {
        // value << 32 | prev << 16 | next
        private long listdata[];
        private int listsz;
        private int headindex = 0;
        private int tailindex = 0;

        /** Special value -2 indicates empty slot */
        static final long EMPTYSLOT = -2;
        /**
         * Negative values survive the packing because get shifts right arithmetically: -2 shifted
         * into the high half reads back as -2.
         */
        private static final long EMPTYSLOT_SHIFTED = EMPTYSLOT << 32;

        /**
         * Links every slot into one circular doubly linked ring in index order (slot 0's prev is
         * the last slot, and the last slot's next is 0), all marked EMPTYSLOT. Head and tail both
         * start at 0, meaning empty. Occupied slots run from headindex along next pointers up to,
         * but not including, tailindex, the slot append fills next. Indices are packed into 16
         * bits, so sz may not exceed 65536.
         */
        indexlist(int sz) {
            this.listsz = sz;
            this.listdata = new long[sz];
            this.listdata[0] = (long)(sz-1) << 16 | 1L | EMPTYSLOT_SHIFTED;
            int i;
            for (i = 1 ; i < sz-1 ; i++) {
                this.listdata[i] = (long)(i-1) <<16 | i+1 | EMPTYSLOT_SHIFTED;
            }
            this.listdata[i] = (long)(i-1) << 16 | 0 | EMPTYSLOT_SHIFTED;
        }

        /**
         * Debug output: walks the occupied run from head to tail, prints the tail and the slot
         * after it, then prints every slot in array order.
         */
        void dumplist(String header) {
            if (!Debug.permcache.enabled()) { return; }
            Debug.permcache.println("|||||"+header+"|||||");
            Debug.permcache.println("headindex="+this.headindex);
            Debug.permcache.println("tailindex="+this.tailindex);
            int i=headindex;
            while (i != tailindex) {
                Debug.permcache.println("node "+i+" val="+get(i)+" prev="+((this.listdata[i] >> 16) & 0xffffL)+" next="+(this.listdata[i] & 0xffffL));
                i = (int)(this.listdata[i] & 0xffffL);
            }
            Debug.permcache.println("node tail= "+i+" val="+get(i)+" prev="+((this.listdata[i] >> 16) & 0xffffL)+" next="+(this.listdata[i] & 0xffffL));
            i = (int)(this.listdata[i] & 0xffffL);
            Debug.permcache.println("node tail+1= "+i+" val="+get(i)+" prev="+((this.listdata[i] >> 16) & 0xffffL)+" next="+(this.listdata[i] & 0xffffL));

            Debug.permcache.println("____ARRAY_____");
            for (i = 0 ; i < this.listdata.length ; i++) {
                Debug.permcache.println("pos= "+i+" val="+get(i)+" prev="+((this.listdata[i] >> 16) & 0xffffL)+" next="+(this.listdata[i] & 0xffffL));
            }
        }

        // returns the data value at the specified location
        int get(int pos) {
            return (int)(this.listdata[pos] >> 32);
        }

        // adds an element with the specified data, returning the virtual list index
        int append(int val) {
            // Writes val into the tail slot's high half while keeping its prev/next links, then
            // advances the tail to the following slot. The returned physical slot index is what
            // usercache.indexpos stores for later remove calls. Both callers call freelast first
            // so the tail slot is empty.
            int retval = this.tailindex;
            long data = this.listdata[retval];
            int nextp = (int)(data & 0xffffL);
            if (get(this.tailindex) != EMPTYSLOT) {
                Debug.err.println("permcache append not going into EMPTY");
            }
            this.listdata[retval] = (((long)val) << 32) | (data & 0xffffffffL);
            this.tailindex = nextp;
            return retval;
        }

        // frees up the last element, returning the data value of the freed element, or EMPTYSLOT if nothing
        int freelast() {
            // If the slot after the tail is the head, the ring has no spare slot: the head
            // (oldest) value is cleared and the head advances. As long as each append follows a
            // freelast, the ring never holds more than listsz - 1 values. With listsz 3, after A
            // and B fill slots 0 and 1, this returns A and empties slot 0, and the next append
            // fills slot 2. Otherwise the slot after the tail must already be empty, and nothing
            // is freed.
            int nextp = (int)(this.listdata[this.tailindex] & 0xffffL);
            int retind;
            if (nextp == this.headindex) {
                this.headindex = (int)(this.listdata[nextp] & 0xffffL);
                retind = (int)(this.listdata[nextp] >> 32);
                if (retind==EMPTYSLOT) {
                    Debug.err.println("index list - head points to empty slot");
                }
                this.listdata[nextp] = (EMPTYSLOT << 32) | (this.listdata[nextp] & 0xffffffffL);
            } else {
                if (this.listdata[nextp] >> 32 != EMPTYSLOT) {
                    Debug.logWarning(Debug.permcache, new IllegalStateException(), "index list - non-free slot in freelast");
                    dumplist("Freelast ERROR");
                }
                retind = (int)EMPTYSLOT;
            }
            return retind;
        }

        // remove a specified entry value from the list
        void remove(int p) {
            // Unlinks slot p from the occupied run, moving the head past it when p is the head. It
            // then splices p back in right after the tail as an empty slot, so the occupied run
            // stays contiguous and p is reused by the second append from now.
            long data = this.listdata[p];
            int prev = (int)((data >> 16) & 0xffffL);
            int next = (int)(data & 0xffffL);
            if (get(p)==EMPTYSLOT) {
                Debug.logWarning(Debug.permcache, new IllegalStateException(), "PermissionCache indexlist remove removed something that was empty");
            }
            if (p == this.headindex) {
                this.headindex = next;
            }
            this.listdata[prev] &= ~0xffffL;
            this.listdata[prev] |= next;
            this.listdata[next] &= ~0xffff0000L;
            this.listdata[next] |= prev << 16;

            // Re-insert p between the tail and the tail's old successor, updating both neighbours'
            // links.
            next = (int)(this.listdata[this.tailindex] & 0xffffL);
            this.listdata[this.tailindex] &= ~0xffffL;
            this.listdata[this.tailindex] |= p;
            this.listdata[p] = (EMPTYSLOT << 32) | (this.tailindex << 16) | next;
            this.listdata[next] &= ~0xffff0000L;
            this.listdata[next] |= ((long)p) << 16;
        }

        // invoke the expirefn on all of the items of the list until the expirefn returns a negative value
        void iterateall(cachedata cdata, int offsetproj) {
            // Stops at the tail or at the first empty slot, so occupied slots are visited oldest
            // first.
            for (int i = this.headindex ; i != this.tailindex ; i = (int)(this.listdata[i] & 0xffffL)) {
                int v = cdata.expirefn(i, offsetproj);
                if (v < 0)
                    break;
            }
        }

        // get the size of this list
        int getsize() {
            // Returns the slot count given at construction, not the number of occupied slots.
            return listsz;
        }
    }

    /**
     * Holds both tiers and the statistics counters together, so expireAll can discard all of them
     * by replacing one reference. L1 is fullcache plus the fixed array fullcache_list, where null
     * entries are free. L2 is partialcache plus the ring partialcache_list, whose values are user
     * ids. Promotion, demotion and expiry keep a user in at most one tier, and its whichcache and
     * indexpos say which tier and where.
     */
    private final class cachedata {
        static final int IN_L1 = 0;
        static final int IN_L2 = 1;
        static final int IN_NONE = 2;

        // maximum project index
        private int maxproj;

        // timing and accounting stats
        int stat_toL1;
        int stat_toL2;
        int stat_fromL1toL2;
        int stat_droppedL2;
        int stat_fetchL1;
        int stat_fetchL2;
        int stat_expireuser;
        int stat_expireproj;
        int stat_expireall;

        /**
         * L1 slots; a slot's index is the indexpos of the usercache stored there.
         */
        private usercache fullcache_list[];
        private indexlist partialcache_list;
        /**
         * Never edited after assignment: every update copies it, edits the copy and assigns the
         * copy. This lets getuc call get on it without holding a lock while another thread
         * updates.
         */
        private HashMap<Integer, usercache> fullcache;
        private Hashtable<Integer, usercache> partialcache;

        /**
         * Only raises the bound. Since the field starts at 0, a negative max leaves it at 0.
         */
        void setPjMax(int max) {
            if(max <= this.maxproj) return;
            this.maxproj = max;
        }

        /**
         * Sizes both tiers from the server configuration each time it runs, so an expireAll picks
         * up changed sizes. Each map's initial capacity is 4/3 of its tier size, for example 20
         * gives 26.
         */
        cachedata(int maxp) {
            int fastCacheSize = getFastCacheSize();
            int slowCacheSize = getSlowCacheSize();
            Debug.cache.println("Permissions cache sizes: fast = ",fastCacheSize,", slow = ",slowCacheSize);
            this.fullcache = new HashMap<Integer, usercache>(fastCacheSize * 4 / 3);
            this.partialcache = new Hashtable<Integer, usercache>(slowCacheSize * 4 / 3);
            this.fullcache_list = new usercache[fastCacheSize];
            this.partialcache_list = new indexlist(slowCacheSize);

            this.stat_toL1 = 0;
            this.stat_toL2 = 0;
            this.stat_fromL1toL2 = 0;
            this.stat_droppedL2 = 0;
            this.stat_fetchL1 = 0;
            this.stat_fetchL2 = 0;
            this.stat_expireuser = 0;
            this.stat_expireproj = 0;
            this.stat_expireall = 0;

            this.setPjMax(maxp);
        }

        /**
         * Drops a user from whichever tier holds it, taking the ring lock and then the L1 locks in
         * the same order getuc uses. An L2 entry leaves both the map and the ring. An L1 entry
         * leaves a copied map, and its array slot is nulled so the next promotion reuses that
         * slot.
         */
        void expuser(int userid) {
            Integer uidObj = Integer.valueOf(userid);
            synchronized (this.partialcache_list) {
                usercache uc;
                if ((uc = this.partialcache.get(uidObj)) != null) {
                    if (this.partialcache.remove(uidObj) == null) {
                        Debug.err.println("PermissionCache expuser didn't find object in partialcache");
                    } else {
                        this.partialcache_list.remove(uc.indexpos);
                        Debug.permcache.println("Expiring ",uidObj," from L2");
                    }
                }
                if ((uc = this.fullcache.get(uidObj)) != null) {
                    Debug.permcache.println("Expiring ",uidObj," from L1");
                    synchronized (this.fullcache_list) {
                        synchronized(this.fullcache) {
                            HashMap<Integer, usercache> ths = new HashMap<Integer, usercache>(this.fullcache);
                            if (ths.remove(uidObj) == null) {
                                Debug.logWarning("PermissionCache expuser didn't find "+uidObj+" in fullcache_list.");
                            }
                            this.fullcache_list[uc.indexpos] = null;
                            this.fullcache = ths;
                        }
                    }
                }
            }
        }

        // return -1 to cancel iteration
        int expirefn(int pos, int offsetproj) {
            // Called by indexlist.iterateall for each occupied ring slot. It looks up the user
            // stored there, resets that user's mask at offsetproj to unfetched and drops its
            // cached project lists, since any of them may include or exclude the expired project.
            // Returns -1 only on an empty slot, which ends the walk; a user id with no L2 entry is
            // logged and skipped.
            usercache uc;
            synchronized (this.partialcache_list) {
                int uid;
                if ((uid = this.partialcache_list.get(pos)) == (int)indexlist.EMPTYSLOT) {
                    Debug.permcache.println("Empty slot found in indexlist");
                    return -1;
                }
                uc = this.partialcache.get(uid);
            }
            if (uc != null) {
                // Arrays shorter than offsetproj + 1 have no entry to reset; expandperm adds it
                // later as unfetched.
                if (uc.pjmasks.length > offsetproj) {
                    uc.pjmasks[offsetproj] = usercache.UNINIT_PROJ;
                }
                uc.pjsacl = null;
            } else {
            Debug.permcache.println("Something is messed up in partialcache (expproj)/expirefn");
            }
            return 0;
        }

        /**
         * The server mask lives at offset 0, so passing SERVERID clears server masks. Walks L2
         * through the ring, then every non-null L1 slot, holding the ring lock throughout so no
         * user moves between tiers during the walk.
         */
        void expproj(short projid) {
            int offsetproj = projid + 1;
            Debug.permcache.println("Expiring project expproj called");
            synchronized (this.partialcache_list) {
                this.partialcache_list.iterateall(this, offsetproj);

                synchronized(this.fullcache_list) {
                    for (int i = 0 ; i < this.fullcache_list.length ; i++) {
                        usercache uc = this.fullcache_list[i];
                        if (uc != null) {
                            if (uc.pjmasks.length > offsetproj) {
                                uc.pjmasks[offsetproj] = usercache.UNINIT_PROJ;
                            }
                            uc.pjsacl = null;
                        }
                    }
                }
            }
        }

        // Get the cached val, if cacheit then cache the info
        private usercache getuc(Integer uidObj, boolean cacheit) {
            // Returns the user's entry. When cacheit is false and the user is in neither tier, it
            // returns null; with cacheit true every path sets uc, so it never returns null. An L1
            // hit is served without locks. An L2 hit with cacheit promotes the user to L1, and a
            // miss with cacheit creates an L2 entry, so a user needs two cached lookups to reach
            // L1. Every hit refreshes tstamp, which L1 eviction compares.
            usercache uc;
            if ((uc = this.fullcache.get(uidObj)) != null) {
                this.stat_fetchL1++;
                uc.tstamp = System.nanoTime();
            } else {
                synchronized(this.partialcache_list) {
                    if ((uc = this.partialcache.get(uidObj)) != null) {
                        this.stat_fetchL2++;
                        uc.tstamp = System.nanoTime();
                        // Move usercache into fullcache here, if space available
                        // otherwise evict the least recently used entry
                        if (cacheit) {
                            // Promotion first takes the user out of both L2 structures, so it is
                            // never in two tiers at once.
                            if (this.partialcache.remove(uidObj) == null) {
                                Debug.err.println("getuc permlist remove failed #1");
                            }

                            this.partialcache_list.remove(uc.indexpos);

                            Debug.permcache.println("Moving ",uidObj," from L2 to L1");
                            this.stat_toL1++;
                            synchronized (this.fullcache_list) {
                                // Uses the first free L1 slot. If none is free, it picks the entry
                                // whose tstamp lags furthest behind uc's fresh stamp, with later
                                // slots winning ties. Only non-negative differences count, so if
                                // every entry was stamped after uc, cpos stays 0. For example,
                                // with stamps 100, 40, 70 and uc at 120, the differences 20, 80,
                                // 50 select slot 1.
                                long maxp = 0;
                                int cpos = 0;
                                boolean done = false;
                                // Stays EMPTYSLOT when a free slot was used, telling the map
                                // update below that no user left L1.
                                long rmoldid = (int)indexlist.EMPTYSLOT;
                                for (int i = 0 ; i < this.fullcache_list.length ; i++) {
                                    usercache tuc;
                                    if ((tuc = this.fullcache_list[i]) != null) {
                                        long tdiff;
                                        if ((tdiff = uc.tstamp-tuc.tstamp) >= maxp) {
                                            maxp = tdiff;
                                            cpos = i;
                                        }
                                    } else {
                                        // free location, just use that instead.
                                        uc.indexpos = i;
                                        uc.whichcache = IN_L1;
                                        this.fullcache_list[i] = uc;
                                        done = true;
                                        break;
                                    }
                                }
                                // Demote the chosen entry into L2, evicting the oldest L2 user if
                                // the ring is full, then put uc in the vacated array slot.
                                if (!done) {
                                    usercache tuc = this.fullcache_list[cpos];
                                    // re-claim the per-project arrays here
                                    tuc.pjsacl = null;

                                    Debug.permcache.println("Moving ",tuc," from L1 to L2 with tdelta ",maxp);
                                    this.stat_fromL1toL2++;

                                    int nextu;
                                    if ((nextu = this.partialcache_list.freelast()) != (int)indexlist.EMPTYSLOT) {
                                        Debug.permcache.println("L2 Full, removing ",nextu);
                                        stat_droppedL2++;
                                        if (this.partialcache.remove(Integer.valueOf(nextu)) == null) {
                                            Debug.err.println("getuc permlist remove failed #3");
                                        }
                                    }

                                    tuc.whichcache = IN_L2;
                                    tuc.indexpos = this.partialcache_list.append(tuc.uid);
                                    this.partialcache.put(tuc.uid,tuc);

                                    uc.indexpos = cpos;
                                    uc.whichcache = IN_L1;
                                    rmoldid = tuc.uid;
                                    this.fullcache_list[cpos] = uc;
                                }

                                // Build the new L1 map from a copy: drop the demoted user if there
                                // is one, add uc, and publish it with one assignment.
                                synchronized(this.fullcache) {
                                    HashMap<Integer, usercache> ths = new HashMap<Integer, usercache>(this.fullcache);

                                    if (rmoldid != (int)indexlist.EMPTYSLOT && ths.remove((int)rmoldid) == null) {
                                        Debug.err.println("getuc permlist fullcache swap failed");
                                    }
                                    ths.put(uidObj, uc);
                                    this.fullcache = ths;
                                }
                            }
                        }
                    } else if ((uc = fullcache.get(uidObj)) != null) {
                        // Reached when another thread promoted this user between the unlocked L1
                        // check and taking the ring lock, so the user is found in L1 instead of
                        // being treated as a miss.
                        this.stat_fetchL1++;
                        uc.tstamp = System.nanoTime();
                    } else {
                        // not in either cache.  Should add it if cacheit is true here, or return null otherwise.
                        if (cacheit) {
                            // A new user starts in L2 with one unfetched mask for the server and
                            // each project below maxproj; getperm fills them on demand.
                            uc = new usercache(uidObj, this.maxproj + 1);
                            uc.tstamp = System.nanoTime();
                            uc.whichcache = IN_L2;

                            Debug.permcache.println("Moving ",uidObj," into L2");
                            this.stat_toL2++;
                            // this will remove whatever is the oldest.
                            int nextu;
                            // Free a ring slot first, dropping the oldest L2 user from the map
                            // when the ring is full, so the append below lands in an empty slot.
                            if ((nextu = this.partialcache_list.freelast()) != (int)indexlist.EMPTYSLOT) {
                                Debug.permcache.println("L2 Full, removing ",nextu);
                                this.stat_droppedL2++;
                                if (this.partialcache.remove(nextu) == null) {
                                    Debug.err.println("getuc permlist remove failed #4 "+nextu);
                                    this.partialcache_list.dumplist("After #4 "+nextu);
                                }
                            }
                            uc.indexpos = this.partialcache_list.append(uc.uid);
                            this.partialcache.put(uidObj, uc);
                        }
                    }
                }
            }
            return uc;
        }

        /**
         * Maps projid to its mask slot (SERVERID to 0, project 3 to 4) and finds the user with
         * getuc. It asks the provider only when that slot is unfetched, storing the result for the
         * next call. When the user is not cached and cacheit is false, the mask is computed and
         * returned without storing anything.
         */
        long getperm(int userid, short projid, boolean cacheit) {
            int offsetproj = projid+1;
            Integer uidObj = Integer.valueOf(userid);
            usercache uc = getuc(uidObj, cacheit);
            // Not cached, and ! cacheit... compute, and return value
            if (uc == null) {
                if (projid == SERVERID) {
                    return provider.computeServerPermissions(userid);
                } else {
                    return provider.computeProjectPermissions(userid, projid);
                }
            } else {
                // if the projects were lazily created, expand the array here
                if (uc.pjmasks.length <= offsetproj) {
                    // Arrays created before setProjectMax raised maxproj are shorter. After
                    // growing, offsetproj must still be at most maxproj for the read below.
                    uc.expandperm(this.maxproj);
                }
                long mask;
                if ((mask = uc.pjmasks[offsetproj]) == usercache.UNINIT_PROJ) {
                    // upgrade, and save object
                    if (projid == SERVERID) {
                        mask = provider.computeServerPermissions(userid);
                    } else {
                        mask = provider.computeProjectPermissions(userid, projid);
                    }
                    uc.pjmasks[offsetproj] = mask;
                }
                return mask;
            }
        }

        // fetch uids with projectids
        int[] getprojusers(long mask, short projid, boolean nocache) {
            // Times the scan with the debug timer; the finally ends the timing even if the
            // provider throws.
            long start = Debug.permcache.timerStart();
            try {
                return getprojusers_(mask, projid, nocache);
            } finally {
                Debug.permcache.timerEnd(start);
            }
        }

        /**
         * Scans every user id from the user manager and keeps those whose mask shares any bit with
         * mask. Matches are written back into rids itself, which works because the write index cnt
         * never passes the read index p, and the first cnt entries are copied out. With nocache
         * the provider is asked for every user. Otherwise getperm runs with cacheit false, so
         * cached users answer from and fill their masks, uncached users are computed without being
         * added, and a full scan never inserts users.
         */
        private final int[] getprojusers_(long mask, short projid, boolean nocache) {
            int rids[] = admin().getUserManager().getAllUserIds();
            int cnt = 0;
            if (nocache) {
                for (int p = 0 ; p < rids.length; p++) {
                    int uid = rids[p];
                    long usermask;
                    if (projid == SERVERID) {
                        usermask = provider.computeServerPermissions(uid);
                    } else {
                        usermask = provider.computeProjectPermissions(uid, projid);
                    }

                    if((usermask & mask) != 0) {
                        rids[cnt++] = uid;
                    }
                }
            } else {
                for (int p = 0 ; p < rids.length; p++) {
                    int uid = rids[p];
                    long usermask = getperm(uid, projid, false);

                    if((usermask & mask) != 0) {
                        rids[cnt++] = uid;
                    }
                }
           }
            int iret[] = new int[cnt];
            System.arraycopy(rids,0, iret, 0, cnt);
            return iret;
        }

       // Returns uniq value if only one bit is set in the long'ish value. (index of the bit position)
        int onlysinglebit(long mask) {
            // Examines the mask one byte at a time from the low end. A second non-zero byte, or a
            // byte whose sbmask entry is 0, gives -1; otherwise the result is the byte index times
            // 8 plus that byte's sbmask entry. Zero has no bit set and returns -1 at once.
            if (mask == 0) { return -1; }
            boolean foundone = false;
            int retv = 0;
            for (int i = 0 ; i < 8 ; i++) {
                int offt = (int)(mask & 0xff);
                if (offt != 0) {
                    if (foundone) { return -1; }
                    int p;
                    if ((p = sbmask[offt]) == 0) { return -1; }

                    retv = i*8 + p;
                    foundone = true;
                }
                mask >>= 8;
            }
            return retv;
        }

        // fetch projectids for a user
        short[] rawgetprojects(int userid, long mask, Predicate<? super Project> filter) {
            short rets[] = new short[this.maxproj];
            int cnt = 0;
            for (short j = 0; j < this.maxproj; j++)  {
                if (filter.test(atoms().getProject(j))) {
                    long pmask;
                    pmask = getProjectPermissions(userid, j);
                    if ((pmask & mask) != 0) {
                        rets[cnt++] = j;
                    }
                }
            }
            short retv[] = new short[cnt];
            System.arraycopy(rets,0,retv,0,cnt);
            return retv;
        }

        // Returns cached array, if available!
        short[] getprojects(int userid, long mask, Predicate<? super Project> filter) {
            // Looks up the user with cacheit true, so the user is created or promoted and uc is
            // never null. For a single-bit mask with the ACTIVE filter, the list already built for
            // that bit is returned as a copy, so callers cannot alter the cached array. Any other
            // mask or filter computes the list from the masks.
            boolean singlebitpass;
            Debug.permcache.timerStart();
            usercache uc = getuc(userid, true);
            short pja[][];

            int ind;
            // Use only cached information if possible.
            if ((ind = onlysinglebit(mask)) >= 0 && filter == ActiveStatusFilter.ACTIVE) {
                // Cached lists are only used and built for the ACTIVE filter, compared by
                // reference, so an equivalent but different filter object always recomputes.
                singlebitpass = true;
                // return cached list if the information exists
                if ((pja = uc.pjsacl) != null && pja[ind] != null) {
                    short rets[] = new short[pja[ind].length];

                    System.arraycopy(pja[ind], 0, rets, 0, rets.length);
                    return rets;
                }
            } else {
                singlebitpass = false;
                pja = null;
            }

            // Force region allocated by larger project
            if (uc.pjmasks.length <= this.maxproj) {
                // Grow to maxproj + 1 entries so the loop below covers projects 0 to maxproj - 1.
                uc.expandperm(this.maxproj);
            }

            long pjm[] = uc.pjmasks;
            short rets[] = new short[pjm.length];
            int cnt = 0;
            // pjm[0] should always be serverid, though!
            for (short j = 0; j < (pjm.length-1); j++) {
                // Project j's mask is at j + 1. An unfetched one goes through getperm with cacheit
                // false, which, while the user is still cached, stores the fetched mask on this
                // same entry without moving it between tiers.
                if (filter.test(atoms().getProject(j))) {
                    long pmask;
                    if ((pmask = pjm[j+1]) == usercache.UNINIT_PROJ) {
                        pmask = getperm(userid, j, false);
                    }

                    if ((pmask & mask) != 0) {
                        rets[cnt++] = j;
                    }
                }
            }
            // The list is saved only for an L1 user on a single-bit ACTIVE query, and an existing
            // list for that bit is left as is. L2 users keep no lists, which limits their memory
            // to the mask array.
            if (uc.whichcache == IN_L1 && singlebitpass) {
                if ((pja = uc.pjsacl) == null) {
                    pja = new short[64][];
                }
                if (pja[ind] == null) {
                    short retv[] = new short[cnt];
                    System.arraycopy(rets,0,retv,0,cnt);
                    pja[ind] = retv;
                }
                uc.pjsacl = pja;
            }

            // Return a separate trimmed copy, so the array stored in pjsacl is never handed to the
            // caller.
            short retv[] = new short[cnt];
            System.arraycopy(rets,0,retv,0,cnt);
            return retv;
        }

    }

    // put in own cachedata object for atomicity
    private final byte sbmask[] = new byte[256];
    /**
     * Replaced as a whole by expireAll; volatile so other threads see the new object.
     */
    private volatile cachedata cdata;
    // maxProject is always one more than the largest max handed to setProjectMax
    private volatile int maxProject;

    /**
     * Starts with maxProject 0, so cachedata receives -1 and its maxproj stays 0 until
     * setProjectMax raises it.
     */
    public FastPermissionsCache(JournalInfo<?> journalInfo, PermissionsProvider provider) {
        super(journalInfo, provider);
        this.maxProject = 0;
        this.cdata = new cachedata(maxProject - 1);
        for (int i = 0 ; i < 8 ; i++) {
            this.sbmask[i<<1] = (byte)i;
        }
        if (Debug.log != null) {
            Debug.log.println("PermissionsCache initialized for " + journalInfo + ".");
        }
    }

    @Override
    public final void setProjectMax(int max) {
        // Only grows: with max 9, cdata.maxproj becomes 9 and maxProject becomes 10, and a later
        // call with 5 changes nothing. Existing user arrays are grown lazily by expandperm.
        if (this.maxProject < (max+1)) {
            this.cdata.setPjMax(max);
            this.maxProject = max+1;
        }
    }

    @Override
    protected final void populateStats(PermissionsCacheStats stats) {
        // Reads cdata once, so every figure comes from the same object even if expireAll swaps it
        // in the meantime.
        cachedata useCdata = this.cdata;
        stats.numProjects = useCdata.maxproj;
        stats.numUsersKnown = useCdata.fullcache.size()+useCdata.partialcache.size();
        stats.totalByteSize = 0;
        // Rough estimate of 36 bytes per known user plus 8 per project mask; 5 users with maxproj
        // 10 give 5 * (36 + 80) = 580 bytes. To that are added map overheads, 8 bytes per L1 array
        // reference, 512 bytes plus 2 per id for each built project-list table, and the ring.
        stats.totalByteSize += stats.numUsersKnown*(36+(useCdata.maxproj*8));
        stats.totalByteSize += getHashtableOverhead(useCdata.fullcache, this.maxProject);
        stats.totalByteSize += getHashtableOverhead(useCdata.partialcache, this.maxProject);
        stats.totalByteSize += useCdata.fullcache_list.length*8; // add in the array of references to inner objects
        for (int i = 0 ; i < useCdata.fullcache_list.length; i++) {
            usercache uc = useCdata.fullcache_list[i];
            short sarr[][];
            if (uc != null && (sarr = uc.pjsacl) != null) {
                stats.totalByteSize += 8*64;//array overhead
                for (int j = 0 ; j < 64; j++) {
                    if (sarr[j] != null) stats.totalByteSize += sarr[j].length * 2; // two bytes per value
                }
            }
        }
        // indexlist - 8 bytes per slot plus three 4-byte fields
        stats.totalByteSize += useCdata.partialcache_list.getsize()*8 + 4+4+4;
        // Counters are copied and then reset, so each call reports activity since the previous
        // call.
        stats.toL1fromL2 = useCdata.stat_toL1;
        stats.toL2 = useCdata.stat_toL2;
        stats.fromL1toL2 = useCdata.stat_fromL1toL2;
        stats.droppedL2 = useCdata.stat_droppedL2;
        stats.fetchL1 = useCdata.stat_fetchL1;
        stats.fetchL2 = useCdata.stat_fetchL2;
        stats.expireuser = useCdata.stat_expireuser;
        stats.expireproj = useCdata.stat_expireproj;
        stats.expireall = useCdata.stat_expireall;
        useCdata.stat_toL1 = 0;
        useCdata.stat_toL2 = 0;
        useCdata.stat_fromL1toL2 = 0;
        useCdata.stat_droppedL2 = 0;
        useCdata.stat_fetchL1 = 0;
        useCdata.stat_fetchL2 = 0;
        useCdata.stat_expireuser = 0;
        useCdata.stat_expireproj = 0;
        useCdata.stat_expireall = 0;
    }

    /**
     * Read from the server configuration at each cachedata construction, so a new size takes
     * effect at the next expireAll.
     */
    private final int getFastCacheSize() {
        return ServerAdmin.getServerDataInterpreter().getL1PermissionsCacheSize();
    }

    private final int getSlowCacheSize() {
        return ServerAdmin.getServerDataInterpreter().getL2PermissionsCacheSize();
    }

    @Override
    public long getProjectPermissions(int userid, short projid) {
        // Caches the user with cacheit true, so a second call for the same user promotes it to L1.
        return cdata.getperm(userid, projid, true);
    }

    @Override
    public int[] getProjectUsers(long mask, short projid) {
        // Uses getperm with cacheit false for each user, so the scan adds no users to the cache.
        return this.cdata.getprojusers(mask, projid, false);
    }

    @Override
    public short[] getProjects(int userid, long mask, Predicate<? super Project> filter) {
        return this.cdata.getprojects(userid, mask, filter);
    }

    @Override
    public boolean hasActiveProject(int userid, long  mask) {
        // Checks projects 0 to maxproj - 1 in order and returns at the first active one whose mask
        // shares a bit with mask. Each check goes through getProjectPermissions, so it caches the
        // user and the mask.
        for (short j = 0; j < this.cdata.maxproj; j++) {
            if(atoms().getProject(j).isActive()) {
                long pmask = getProjectPermissions(userid, j);
                if ((pmask & mask) != 0) return true;
            }
        }
        return false;
    }

    @Override
    public long getServerPermissions(int userid) {
        // SERVERID maps to mask slot 0 of the user's array.
        return this.cdata.getperm(userid, SERVERID, true);
    }

    @Override
    public int[] getServerUsers(long mask) {
        return this.cdata.getprojusers(mask, SERVERID, false);
    }

    @Override
    public void expireProject(short projid) {
        // Resets this project's mask for every cached user and drops their cached project lists;
        // users stay in their tiers.
        this.cdata.stat_expireproj++;
        this.cdata.expproj(projid);
    }

    @Override
    public void expireUser(int userid) {
        // Removes the user from both tiers entirely, so its next cached lookup starts over in L2.
        this.cdata.stat_expireuser++;
        this.cdata.expuser(userid);
    }

    @Override
    public void expireAll() {
        // Replacing cdata drops every user, mask and counter in one assignment, re-reads the tier
        // sizes and keeps the same project bound. Only the expireAll counter is carried over,
        // incremented by one.
        int oldStatExpireAll = this.cdata.stat_expireall;
        this.cdata = new cachedata(this.maxProject-1);
        this.cdata.stat_expireall = oldStatExpireAll + 1;
    }

}
