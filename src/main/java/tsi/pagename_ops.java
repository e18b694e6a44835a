/*
 * Maintains a persistent index of page names for journal entries: a trie maps each
 * project-qualified name to a trie id, two history tables keep per-name and per-id lists of add,
 * remove, rename and reference records, an int table flags names as assigned, unassigned or
 * orphaned, and a per-entry table holds each entry's link lists. process_entry is the write path:
 * it applies an entry's name operations and outgoing references, and moves reference records
 * between the name and id histories as names gain or lose an id. perturb_hidden, ext_linkop, pub
 * and unpub adjust the same tables when an entry is hidden, shown, published or unpublished, while
 * the getters and scanPageNames read them back. In each working list element 0 is a header holding
 * the current id and owner, and real records start at index 1. init must run before any other
 * method, and link list changes mark the entry dirty and are written one slot at a time by
 * jewrite.
 */
package tsi;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.RequestModerationParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the page name history, the assignment tables and the
 * per-entry page links.
 */
public class pagename_ops{

//------------------------------------------
// fields


	public static final int OUTGOING_PAGENAMES=0;
	/**
	 * These three values index both journal_entry.pnpointers and the blocks starting at
	 * pnmmapidblock in pn_je; JE_ARRAY_SIZE is their count, so adding a list means raising it too.
	 */
	public static final int PAGENAME_OPS=1;
	public static final int OUTGOING_PUB_PAGENAMES=2;
	public static final int JE_ARRAY_SIZE=3;

	trie pn_names;      // The first is a trie where we figure out the page names.
	/**
	 * Both history tables keep two lists per key: slot key*2 is the working list, whose element 0
	 * is the header and whose later elements are operations and op-8 references, and slot key*2+1
	 * holds published records kept newest first by insertlist.
	 */
	idx_pn pn_idhist;   // History (and links) by page name id
	idx_pn pn_namehist; // History (and links) by name
	/**
	 * Slots 1, 2 and 3 hold the assigned, unassigned and orphaned arrays, indexed by trie id; a
	 * set cell is 0x10000 ORed with the project id, e.g. project 7 gives 0x10007, and 0 means not
	 * set.
	 */
	idx_int pn_int;     // This one ints store general info
	/**
	 * Each entry owns JE_ARRAY_SIZE consecutive blocks here, starting at its pnmmapidblock.
	 */
	idx_pn pn_je;       // Page link lists of the journal entries

//-----------------------------------------
// consts

	public static final int PAGENAME_ADDED = 0x1;
	/**
	 * ADDED, REMOVED and SET equal the operation codes 1, 2 and 4 stored in history records, so
	 * they also work as a mask on pagenamehistory.operation; code 8 marks a referring entry and
	 * 0x40 marks a synthetic operation.
	 */
	public static final int PAGENAME_REMOVED = 0x2;
	public static final int PAGENAME_SET = 0x4;
	public static final int PAGENAME_ASSIGNED = 0x8;
	/**
	 * These three select which pn_int array scanPageNames reads (slots 1, 2 and 3).
	 */
	public static final int PAGENAME_UNASSIGNED=0x10;
	public static final int PAGENAME_ORPHANED=0x20;


//----------------------------------
//  initialization stuff

	/**
	 * The pagename class manages pagenames in
	 * journalentries for rapid access.
	 */
	public void init(boolean Rebuild) throws IOException{
		// Rebuild is passed to every table constructor; until this runs every table field is null.
		pn_names=new trie( "pagename_trie", Rebuild);
		pn_namehist=new idx_pn("pagename_hist", Rebuild);
		pn_idhist=new idx_pn("pagenameid_hist", Rebuild);
		pn_int=new idx_int("pagename_info", Rebuild);
		pn_je=new idx_pn("pagename_je", Rebuild);
	}

	public void flush() throws IOException{
		// Writes all five tables; the page name search index is flushed separately at the end of
		// process_entry.
		pn_names.flush();
		pn_idhist.flush();
		pn_namehist.flush();
		pn_je.flush();
		pn_int.flush();
	}

//--------------------------------
// misc stuff

	private int check_whichtable(int projid, int whichtable){
		// Falls back to the outgoing table for a negative project id or one without draft
		// publishing, so a request for OUTGOING_PUB_PAGENAMES on such a project reads the outgoing
		// data.
		if(projid<0)return OUTGOING_PAGENAMES;
		return (tsiDb.Meta.isDraftPublishEnabled((short)projid)) ? whichtable:OUTGOING_PAGENAMES;
	}
	/**
	 * Re-syncs the tables after je's hidden flag changes: when hidden, its own operations are
	 * undone by synthetic inverses and its references are withdrawn; when shown, operations
	 * missing from the history are replayed and its references added back.
	 */
	void perturb_hidden(entry msg, journal_entry je) throws IOException,EntryOutOfRangeException{
		ArrayList<pagenamehistory> an=getpagelinks(je, PAGENAME_OPS);
		boolean canremove;
		if(je.isHidden()){
			if(an!=null){
				ArrayList<pagenamehistory> ehist;
				// The entire history includes corrections, so only records whose fqid is je's own
				// are undone.
				ehist=getentryhistory(je.fqid, true);
				for(int ind=0;ind<ehist.size();ind++){
					pagenamehistory pn=ehist.get(ind);
					if(pn.fqid==je.fqid)switch(pn.operation){
						// An add is undone only if no later record removes or renames the same id;
						// otherwise a later change already depends on it and is left in place.
						case 1:
							canremove=true;
							for(int j=ind+1;j<ehist.size();j++){
								pagenamehistory fpn=ehist.get(j);
								if(fpn.operation==2 &&
									fpn.targetNameId==pn.targetNameId){
									canremove=false;
									break;
								}
								if(fpn.operation==4 &&
									fpn.targetNameId==pn.targetNameId){
									canremove=false;
									break;
								}
							}
               				if(canremove){
               					// The record is dropped first, then a synthetic remove is applied;
               					// 66 is 0x40|2, so process_entry changes the header and flags
               					// without appending a new history record, and nje is null so no
               					// link is added.
               					removefromhistory(pn);
               					ArrayList<pagenamehistory> tar=new ArrayList<pagenamehistory>();
               					pagenamehistory syn=new pagenamehistory(pn);
               					syn.operation=66;
               					tar.add(syn);
               					process_entry(msg, null, tar, null, je.fqid);
               				}
           					break;
						// A remove is undone unless a later add reuses the same name in the same
						// project, which would clash with reassigning it.
						case 2:
							canremove=true;
							for(int j=ind+1;j<ehist.size();j++){
								pagenamehistory fpn=ehist.get(j);
								if(fpn.operation==1 &&
									pagenamehistory.projidFromPageNameId(fpn.targetNameId)==
										pagenamehistory.projidFromPageNameId(pn.targetNameId) &&
									fpn.name.equals(pn.name)
								){
									canremove=false;
									break;
								}
							}
               				if(canremove){
               					removefromhistory(pn);
               					ArrayList<pagenamehistory> tar=new ArrayList<pagenamehistory>();
               					pagenamehistory syn=new pagenamehistory(pn);
               					// 65 is 0x40|1, a synthetic add that gives the name a fresh id.
               					syn.operation=65;
               					tar.add(syn);
               					process_entry(msg, null, tar, null, je.fqid);
               				}
           					break;
						// A rename is undone unless a later add targets the same id.
						case 4:
							canremove=true;
							for(int j=ind+1;j<ehist.size();j++){
								pagenamehistory fpn=ehist.get(j);
								if(fpn.operation==1 &&
									fpn.targetNameId==pn.targetNameId
								){
									canremove=false;
									break;
								}
							}
               				if(canremove){
               					removefromhistory(pn);
               					ArrayList<pagenamehistory> tar=new ArrayList<pagenamehistory>();
               					pagenamehistory syn=new pagenamehistory(pn);
               					// 68 is 0x40|4 with name and newname swapped, so the rename is
               					// played backwards.
               					syn.operation=68;
               					syn.newname=pn.name;
               					syn.name=pn.newname;
               					tar.add(syn);
               					process_entry(msg, null, tar, null, je.fqid);
               				}
           					break;
     				}
     			}
			}
			// References are withdrawn only when the entry is an original (correction -1) or its
			// correction equals its own record id.
			if(je.correction==-1 || je.correction==entry.recid(je.fqid)){
				ext_linkop(je.fqid, PAGENAME_REMOVED);
			}
		}else{
			// Replays each of je's own operations that inhistory cannot find, which are the ones
			// removefromhistory dropped when it was hidden.
			if(an!=null){
              	Iterator<pagenamehistory> it=an.iterator();
              	ArrayList<pagenamehistory> tar=new ArrayList<pagenamehistory>();
              	while(it.hasNext()){
					pagenamehistory pn=it.next();
					switch(pn.operation){
 						case 1:
							if(!inhistory(pn)){
								// An add is replayed only while the name has no outgoing id, so it
								// does not hit the already-assigned warning in process_entry.
								if(getPageNameId(
										pagenamehistory.projidFromPageNameId(pn.targetNameId),
										pn.name,
										OUTGOING_PAGENAMES)==-1){
									pagenamehistory syn=new pagenamehistory(pn);
									syn.operation=65;
									tar.add(syn);
								}
							}
							break;
 						case 2:
							if(!inhistory(pn)){
								// A remove is replayed only while the name still has an id.
								if(getPageNameId(
										pagenamehistory.projidFromPageNameId(pn.targetNameId),
										pn.name,
										OUTGOING_PAGENAMES)!=-1){
									pagenamehistory syn=new pagenamehistory(pn);
									syn.operation=66;
									tar.add(syn);
								}
							}
							break;
 						case 4:
							// A rename is replayed with no state check; process_entry itself
							// rejects a taken new name.
							if(!inhistory(pn)){
								pagenamehistory syn=new pagenamehistory(pn);
								syn.operation=68;
								tar.add(syn);
							}
							break;
     				}
      			}
      			if(tar.size()>0){
      	 			process_entry(msg, null, tar, null, je.fqid);
      			}
   			}
			// References are added back when the correction is at most the entry's record id,
			// which includes the -1 of an original.
			if(je.correction<=entry.recid(je.fqid)){
				ext_linkop(je.fqid, PAGENAME_ADDED);
			}
		}
	}

	/**
	 * Adds or withdraws the op-8 reference records of the entry's outgoing links, and updates the
	 * unassigned and orphaned flags to match; op must be PAGENAME_ADDED or PAGENAME_REMOVED, as
	 * any other value only rewrites the lists unchanged.
	 */
	public void ext_linkop(long fqid, int op) throws IOException{
		journal_entry tje=tsiDb.Meta.getJournalEntry(fqid);
		ArrayList<pagenamehistory> idresults = new ArrayList<pagenamehistory>();
		ArrayList<pagenamehistory> nresults = new ArrayList<pagenamehistory>();
		int[] unassigned=null;
		int[] orphaned=null;
		boolean unassigned_dirty=false;
		boolean orphaned_dirty=false;
		int nid, idx;
		ArrayList<int[]> ra=new ArrayList<int[]>();
		ra.add(new int[1]);
		// read fills the single-element list in place, so the same list is reused for slot 3 after
		// a fresh placeholder is set.
		pn_int.read(2, ra);
		unassigned=ra.get(0);
		ra.set(0, new int[1]);
		pn_int.read(3, ra);
		orphaned=ra.get(0);

		// An entry with no outgoing links leaves every table untouched.
		ArrayList<pagenamehistory> ar=getpagelinks(tje, OUTGOING_PAGENAMES);
		if(ar==null)return;
   		Iterator<pagenamehistory> nit=ar.iterator();
   		while(nit.hasNext()){
			pagenamehistory npn=nit.next();
			short projid=pagenamehistory.projidFromPageNameId(npn.targetNameId);
			String triename=tsiDb.Meta.cvtpagename2triename(projid, npn.name);
			nid=(int)pn_names.findraw(triename);
			// A name missing from the trie or with an empty list is logged and skipped, and the
			// remaining links are still processed.
			if(nid<0){
				System.err.println("Something is wrong - nid is -1");
				continue;
			}

			nresults.clear();
			pn_namehist.read(nid*2, nresults);
			if(nresults.size()<=0){
				System.err.println("Something is wrong - nresults is empty");
				continue;
			}

			// The header's id decides where references live: under the id history once the name is
			// assigned, under the name history while it is not.
			long targid=nresults.get(0).targetNameId;
			// Only an id index above 0 takes the id path; index 0 and -1 fall to the name-history
			// path.
			if((idx=pagenamehistory.pagenameidx(targid))>0){

				idresults.clear();
				pn_idhist.read(idx*2, idresults);
				if(op==PAGENAME_REMOVED){
					if(idresults.size()>0){
						// Check to see if we are the only ones.
						boolean stillactive=false;
						// Starting at 1 skips the header; this entry's op-8 records are removed
						// and any other entry's op-8 record keeps the name active.
						for(int i=1; i<idresults.size();i++){
							pagenamehistory apn=idresults.get(i);
							if(apn.operation==8){
								if(apn.fqid==fqid){
									idresults.remove(i);
									i--;
								}else{
									stillactive=true;
								}
							}
						}
						// With no referrer left the assigned name becomes orphaned, stored as
						// 0x10000 plus the project id.
						if(!stillactive){
							orphaned=resizearray(orphaned, nid);
							orphaned[nid]=0x10000 | (projid&0x00FFFF);
							orphaned_dirty=true;
						}
					}
				}else if(op==PAGENAME_ADDED){
					// Adding appends a copy of the link as an op-8 record with this fqid and the
					// header's id, and clears any orphan mark because the name now has a referrer.
					pagenamehistory npn1=new pagenamehistory(npn);
					npn1.operation=8;
					npn1.fqid=fqid;
					npn1.targetNameId=targid;
					idresults.add(npn1);
					orphaned=resizearray(orphaned, nid);
					if(orphaned[nid]!=0){
						orphaned_dirty=true;
						orphaned[nid]=0;
					}
				}
				// The id list is written back in both directions even when nothing was removed.
				pn_idhist.write(idx*2, pn_idhist.calculateTotalBlocks(idresults),
					pn_idhist.computeBlockSize(), idresults, false);
			}else{
				if(op==PAGENAME_REMOVED){
					// Check to see if we are the only ones.
					boolean stillactive=false;
					// Same removal as above, but on the name list, since an unassigned name keeps
					// its references there.
					for(int i=1; i<nresults.size();i++){
						pagenamehistory apn=nresults.get(i);
						if(apn.operation==8){
							if(apn.fqid==fqid){
								nresults.remove(i);
								i--;
							}else{
								stillactive=true;
							}
						}
					}
					// The unassigned array lists only names that something links to, so the flag
					// is cleared once no referrer remains.
					if(!stillactive){
						unassigned=resizearray(unassigned, nid);
						unassigned[nid]=0;
						unassigned_dirty=true;
					}
				}else if(op==PAGENAME_ADDED){
					pagenamehistory npn1=new pagenamehistory(npn);
					npn1.operation=8;
					npn1.fqid=fqid;
					npn1.targetNameId=npn.targetNameId;
					nresults.add(npn1);
					unassigned=resizearray(unassigned, nid);
					// The flag is set only when it was zero, so the dirty bit reflects a real
					// change and avoids a needless write.
					if(unassigned[nid]==0){
						unassigned_dirty=true;
						unassigned[nid]=0x10000|(projid&0x00FFFF);
					}
				}
				pn_namehist.write(nid*2, pn_namehist.calculateTotalBlocks(nresults),
						pn_namehist.computeBlockSize(), nresults, false);
			}
		}

 		// Only arrays that changed are written back.
 		if(unassigned_dirty){
			ra.set(0, unassigned);
			pn_int.write(2, unassigned.length, pn_int.computeBlockSize(), ra, false);
		}
		if(orphaned_dirty){
			ra.set(0, orphaned);
			pn_int.write(3, orphaned.length, pn_int.computeBlockSize(), ra, false);
		}
	}

	/**
	 * True when the name's working list holds a record, past the header, with the same fqid,
	 * targetNameId and operation; a name missing from the trie gives false.
	 */
	private boolean inhistory(pagenamehistory pn) throws IOException{
		ArrayList<pagenamehistory> nresults = new ArrayList<pagenamehistory>();
		int nid;
		short projid=pagenamehistory.projidFromPageNameId(pn.targetNameId);
		String triename=tsiDb.Meta.cvtpagename2triename(projid, pn.name);
		nid=(int)pn_names.findraw(triename);
		if(nid>=0){
			// Look for a matching record in the name history.
			pn_namehist.read(nid*2, nresults);
			if(nresults.size()>0){
				for(int i=1;i<nresults.size();i++){
					pagenamehistory apn=nresults.get(i);
					if(apn.fqid==pn.fqid &&
					apn.targetNameId==pn.targetNameId &&
					apn.operation==pn.operation
					){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Deletes the first record matching pn's fqid, targetNameId and operation from the name list
	 * and then from the id list named by the header's id, writing both lists back; nothing happens
	 * if the name is not in the trie or its list is empty.
	 */
	private void removefromhistory(pagenamehistory pn) throws IOException{
		ArrayList<pagenamehistory> idresults = new ArrayList<pagenamehistory>();
		ArrayList<pagenamehistory> nresults = new ArrayList<pagenamehistory>();
		int nid, idx;
		short projid=pagenamehistory.projidFromPageNameId(pn.targetNameId);
		String triename=tsiDb.Meta.cvtpagename2triename(projid, pn.name);
		nid=(int)pn_names.findraw(triename);
		if(nid>=0){
			pn_namehist.read(nid*2, nresults);
			if(nresults.size()>0){
				for(int i=1;i<nresults.size();i++){
					pagenamehistory apn=nresults.get(i);
					if(apn.fqid==pn.fqid &&
					apn.targetNameId==pn.targetNameId &&
					apn.operation==pn.operation
					){
						nresults.remove(i);
						i--;
						break;
					}
				}
				// The header is read after the removal; it cannot have been removed because the
				// loop starts at index 1.
				pagenamehistory  apn=nresults.get(0);
				if((idx=pagenamehistory.pagenameidx(apn.targetNameId))!=-1){
					// Remove the matching record from the id history as well.
					pn_idhist.read(idx*2, idresults);
					for(int i=1;i<idresults.size();i++){
						pagenamehistory npn=idresults.get(i);
						if(npn.fqid==pn.fqid &&
						npn.targetNameId==pn.targetNameId &&
						npn.operation==pn.operation
						){
							idresults.remove(i);
							i--;
							break;
						}
					}
					pn_idhist.write(idx*2, pn_idhist.calculateTotalBlocks(idresults),
							pn_idhist.computeBlockSize(), idresults, false);
				}
				pn_namehist.write(nid*2, pn_namehist.calculateTotalBlocks(nresults),
						pn_namehist.computeBlockSize(), nresults, false);
			}
		}
	}

	/**
	 * @param idx the record index in src
	 * @return the records, or null if there are none
	 */
	private ArrayList<pagenamehistory> getpgarrdata(int idx, idx_pn src) throws IOException{
		ArrayList<pagenamehistory> results=new ArrayList<pagenamehistory>();
		// An empty read yields null rather than an empty list, so callers test for null only.
		src.read(idx, results);
		if(results.size()>0)return results;
		return null;
	}

	/**
	 * Returns element 0 of the slot, which is the header for a working slot and the newest record
	 * for a published slot.
	 */
	private pagenamehistory getpgdata(int idx, idx_pn src) throws IOException{
		ArrayList<pagenamehistory> results=getpgarrdata(idx, src);
		if(results!=null)return results.get(0);
		return null;
	}

	/**
	 * For id index v the outgoing name is the header name in slot v*2 and the published name is
	 * the newest record in slot v*2+1, e.g. v=5 reads slot 10 or 11; a negative index gives null.
	 */
	public String getPageName(long pageNameId, int whichtable) throws IOException{
		int v;
		short pjid=pagenamehistory.projidFromPageNameId(pageNameId);
		whichtable=check_whichtable(pjid, whichtable);
		if((v=pagenamehistory.pagenameidx(pageNameId))<0)return null;
		pagenamehistory pn=getpgdata( ( v*2)+
					( (whichtable==OUTGOING_PAGENAMES) ? 0:1), pn_idhist);
		return (pn!=null) ? pn.name:null;
	}

	public String getPageNameFromNameTable(int idx) throws IOException{
		// idx is a trie id, and the header name is the name's current spelling.
		pagenamehistory pn=getpgdata( idx*2, pn_namehist);
		return (pn!=null) ? pn.name:null;
	}

	/**
	 * Returns the fqids of the entries that refer to this page name id.
	 */
	public ArrayList<Long> getReferencedFqids(long pageNameId) throws IOException{
		ArrayList<Long> retar=new ArrayList<Long>();
		int idx=pagenamehistory.pagenameidx(pageNameId);
		// Index 0 and negative indexes return an empty list; past the header, only op-8 records
		// count.
		if(idx>0){
			ArrayList<pagenamehistory> idresults = new ArrayList<pagenamehistory>();
			pn_idhist.read(idx*2, idresults);
			for(int i=1;i<idresults.size();i++){
				pagenamehistory pn=idresults.get(i);
				if(pn.operation==8){
					retar.add(Long.valueOf(pn.fqid));
				}
			}
		}
		return retar;
	}

	/**
	 * Returns the fqids of the entries that refer to this page name.
	 */
	public ArrayList<Long> getReferencedFqids(short projid, String name) throws IOException{
		// Reads op-8 records from the name list, where references sit while the name is
		// unassigned; xfer_refers moves them to the id list on assignment, so an assigned name
		// usually gives few or none here.
		ArrayList<Long> retar=new ArrayList<Long>();
		int nid;
		String triename=tsiDb.Meta.cvtpagename2triename(projid, name);
		nid=(int)pn_names.findraw(triename);
		if(nid>=0){
			ArrayList<pagenamehistory> nresults = new ArrayList<pagenamehistory>();
			pn_namehist.read(nid*2, nresults);
			for(int i=1;i<nresults.size();i++){
				pagenamehistory tpn=nresults.get(i);
				if(tpn.operation==8){
					retar.add(Long.valueOf(tpn.fqid));
				}
			}
		}
		return retar;
	}

	/** This gets the PageNameId of a name, or -1 if the name is not assigned.
	 */
	public long getPageNameId(short projid, String pageName, int whichtable) throws IOException{
		int nid;
		long ret=-1;
		pagenamehistory pn;
		// Project -1 is always read from the outgoing table, and any lower project id yields -1 at
		// once.
		if(projid==-1)whichtable=OUTGOING_PAGENAMES;
		if(projid<-1)return ret;
		whichtable=check_whichtable(projid, whichtable);
		// Only a trie id above 0 counts as found.
		if((nid=(int)pn_names.findraw(
				tsiDb.Meta.cvtpagename2triename(projid, pageName)
			))>0){
			// The outgoing header holds -1 while the name is unassigned; the published slot gives
			// the newest published record, whose id is returned unless it is a remove.
			if((pn=getpgdata( (nid*2)+ ((whichtable==
				OUTGOING_PAGENAMES) ? 0:1), pn_namehist))!=null &&
				pn.operation!=2){
				ret=pn.targetNameId;
			}
		}
		return ret;
	}

	/** This gets the fqid of the entry that owns
	 * the page name.
	 */
	public long getFqidOfPageName(short projid, String pageName, long tnid, int whichtable) throws IOException{
		pagenamehistory pn;
		long ret=-1;
		if(projid==-1)whichtable=OUTGOING_PAGENAMES;
		if(projid<-1)return ret;
		whichtable=check_whichtable(projid, whichtable);
		// Outgoing: the owner is the fqid stored in the id history header; a tnid of -1 means the
		// id is looked up by name first.
		if(whichtable==OUTGOING_PAGENAMES){
			long id=(tnid==-1) ? getPageNameId(projid, pageName, whichtable) : tnid;
			int idx=pagenamehistory.pagenameidx(id);
			if(idx>=0){
				if((pn=getpgdata(idx*2, pn_idhist))!=null){
					ret=pn.fqid;
				}
			}
		}else{
			int nid;
			// Published: the owner is the fqid of the newest record in the name's published slot.
			if((nid=(int)pn_names.findraw(
					tsiDb.Meta.cvtpagename2triename(projid, pageName)
				))>0){
				if((pn=getpgdata((nid*2)+1, pn_namehist))!=null){
					ret=pn.fqid;
				}
			}
		}
		return ret;
	}

	/** Get the history for this page name.
	 * The matching history entries are added in reverse order.
	 */
	public void getPageNameHistory(short projid, String pagenm, int operation, Collection pagenameList) throws IOException{
		pagenamehistory pn;
		int nid;
		// The loop on --num>0 visits records from the last down to index 1, leaving the header
		// out; operation is a mask, e.g. PAGENAME_ADDED|PAGENAME_REMOVED (3) collects adds and
		// removes.
		if((nid=(int)pn_names.findraw(tsiDb.Meta.cvtpagename2triename(projid, pagenm)))>0){
			ArrayList<pagenamehistory> results=new ArrayList<pagenamehistory>();
			pn_namehist.read(nid*2, results);
			int num;
			if((num=results.size())>0)while(--num>0){
				pn=results.get(num);
				if((pn.operation&operation)!=0)pagenameList.add(pn);
			}
		}
	}

	public void getPageNameIdHistory(long pagenameId, daterange sr, int operation, Collection<? super pagenamehistory> pagenameList) throws IOException{
    	pagenamehistory pn;

		ArrayList<pagenamehistory> results=new ArrayList<pagenamehistory>();
		// Walks the id list from the end; records after endDateRaw are skipped and the first
		// record before startDateRaw ends the scan, which relies on the list being in ascending
		// date order.
		pn_idhist.read(pagenamehistory.pagenameidx(pagenameId)*2, results);
		int num;
		if((num=results.size())>0)while(--num>0){
			pn=results.get(num); // Results are in reverse.
			if(pn.opDateRaw<=sr.endDateRaw){
				if(pn.opDateRaw<sr.startDateRaw)return;
				if((pn.operation & operation)!=0)pagenameList.add(pn);
			}
		}
	}
//===================================================
// Utility methods

	public ArrayList<pagenamehistory> scanPageNames(short[] projids, daterange dt,
		int req, RequestModerationParameters reqc
		) throws IOException{
		HashSet<Short> hs;
		ArrayList<pagenamehistory> results=new ArrayList<pagenamehistory>();
		pagenamehistory pn;
		journal_entry je;
		hs=new HashSet<Short>();
    	// scanPageNameSetup fills hs with the project ids to include and returns the entries in
    	// range; an empty set becomes null, which means no project filter.
    	ArrayList<journal_entry> src_jes=tsiDb.Meta.scanPageNameSetup(projids, dt, hs);
		if(hs.size()==0)hs=null;
		int maxindex=src_jes.size();
		try{
			// Table-state records are gathered first, each kind from its pn_int slot (1, 2 or 3).
			if((req&PAGENAME_ASSIGNED)!=0)
				readpninfo(PAGENAME_ASSIGNED, hs, dt, 1, results, reqc);
			if((req&PAGENAME_UNASSIGNED)!=0)
				readpninfo(PAGENAME_UNASSIGNED, hs, dt, 2, results, reqc);
			if((req&PAGENAME_ORPHANED)!=0)
				readpninfo(PAGENAME_ORPHANED, hs, dt, 3, results, reqc);
		}catch(EntryOutOfRangeException e){
			throw new IOException(e);
		}
		// Operation records come from entries between dt.startind and dt.stopind, capped at the
		// list size; the mask works because ADDED, REMOVED and SET equal the operation codes.
		if((req&(PAGENAME_ADDED|PAGENAME_REMOVED|PAGENAME_SET))!=0)
			for(int i=dt.startind;i<dt.stopind && i<maxindex;i++){
       			je=src_jes.get(i);
				if(hs==null)
				{}
				else if(!hs.contains(Short.valueOf((short)entry.projid(je.fqid))))continue;
      			ArrayList<pagenamehistory> an=getpagelinks(je, PAGENAME_OPS);
      			if(an!=null){
      		 		Iterator<pagenamehistory> it=an.iterator();
      		 		while(it.hasNext()){
						pn=it.next();
						if((pn.operation&req)!=0){
							results.add(pn);
						}
					}
   				}
			}
		// hs is cleared here because it is dropped after this method.
		if(hs!=null)hs.clear();
		// The whole list is reversed, so entry operations come first, last index first, followed
		// by the table records in reverse order.
		return reverse_results(results);
	}

	/**
	 * Turns each set cell i of pn_int slot index into a result record built from the header of
	 * name list i*2, filtered by project, by a date range and by rules specific to orphaned and
	 * unassigned names.
	 */
	private void readpninfo(int type, HashSet<Short> hs, daterange dt, int index,
		ArrayList<pagenamehistory> res, RequestModerationParameters reqc) throws IOException, EntryOutOfRangeException{

		ArrayList ra=new ArrayList();
		ra.add(new int[1]);
		pn_int.read(index, ra);
		int[] ans=(int[])ra.get(0);
		pagenamehistory pn, npn, apn;
		short tpj;
    	for(int i=0;i<ans.length;i++){
    		ArrayList<pagenamehistory> results;
			if(ans[i]==0)continue;
      		if(hs==null)
				{}
			else if(!hs.contains(Short.valueOf((short)(ans[i]&0xFFFF))))continue;
      		// The header is a fresh read, so it is modified and added to res as it stands.
      		if((results=getpgarrdata(i*2, pn_namehist))!=null){
          		pn=results.get(0);
				int idx=-1;
				// Assigned and orphaned names take the header's id index; unassigned names keep
				// -1, so their targetNameId is built with index -1.
				switch(type){
					case PAGENAME_ASSIGNED:
					case PAGENAME_ORPHANED:
						idx=pagenamehistory.pagenameidx(pn.targetNameId);
						break;
				}
				pn.targetNameId=pagenamehistory.idfromidx( (short)(ans[i]&0xFFFF), idx);
				if(dt!=null){
					// Both date bounds are exclusive: a record dated exactly at the start or the
					// end is dropped.
					if(dt.startDateRaw>=pn.opDateRaw || dt.endDateRaw<=pn.opDateRaw)continue;
				}
				// An orphan whose owning entry currently has more than one name is skipped if any
				// of those names has a zero cell in this array, i.e. is not orphaned itself.
				if(type==PAGENAME_ORPHANED){
					idx=pagenamehistory.pagenameidx(pn.targetNameId);
					if((apn=getpgdata(idx*2, pn_idhist))!=null){
						if(apn.fqid!=-1){
							ArrayList<pagenamehistory> retpn=getPageNames(apn.fqid, OUTGOING_PAGENAMES, true);
							if(retpn.size()>1){
								Iterator<pagenamehistory> it=retpn.iterator();
								int nid;
								boolean foundone=false;
								while(it.hasNext()){
									npn=it.next();
									nid=(int)pn_names.findraw(tsiDb.Meta.cvtpagename2triename(pagenamehistory.projidFromPageNameId(npn.targetNameId), npn.name));
									if(ans[nid]==0){
										foundone=true;
										break;
									}
								}
								if(foundone)continue;
							}
						}else{
							System.err.println("Orphan not owned "+apn);
						}
					}else{
						System.err.println("Orphan idhist empty.");
					}
				}
				if(type==PAGENAME_UNASSIGNED){
					// Attempt to return the most recent pub, so if there is no recent pub
					// and there are non-pubs in the list, it is the most recent non-pub
					// which we want.
					if(pn.targetNameId==-1)continue;
					boolean foundpub=false;
					boolean pubonly;
					boolean draftsEnabled;
					String lastname=null;
					ArrayList<pagenamehistory> nresults=results;
					//
					// From latest to earliest we scan for publication status.
					// the last name (in an unpublished result set), indicates
					// what has been most recently added to the name.
					//
					draftsEnabled=tsiDb.Meta.isDraftPublishEnabled(tpj=pagenamehistory.projidFromPageNameId(pn.targetNameId));
					if(!draftsEnabled)pubonly=false;
					else pubonly=(!reqc.isDraftPreviewMode(Engine.atoms.getProject(tpj), null));

					// From the newest reference back, the first unpublished name is kept until a
					// published reference stops the scan; e.g. [header, A published "Alpha", B
					// draft "alpha"] gives "Alpha" when pubonly and "alpha" otherwise.
					for(int j=nresults.size()-1;j>=1;j--){
						npn=nresults.get(j);
						if(npn.operation!=8)continue;
						journal_entry je=tsiDb.Meta.getJournalEntry(npn.fqid);
						if(!je.isPublished()){
							if(lastname==null)lastname=npn.name;
							continue;
						}else{
							// Is a publication, we are done.
							foundpub=true;
							if(pubonly || lastname==null)lastname=npn.name;
							break;
						}
					}
					// With pubonly, a name referenced only by drafts is left out.
					if(pubonly && !foundpub)continue;
					if(lastname!=null)pn.name=lastname;

					// fqid carries a marker: -2 when drafts are enabled and no published reference
					// was found, -3 otherwise.
					if(!foundpub && draftsEnabled){
						pn.fqid=-2;
					}else{
						pn.fqid=-3;
					}
				}
				res.add(pn);
			}
		}
	}

	public ArrayList<pagenamehistory> getPageNames(long fqid, int whichtable, boolean applycorrections) throws IOException, EntryOutOfRangeException{
		// Passing null means removes and renames are not collected.
		return getpagenamesfromop(null, fqid, whichtable, applycorrections);
	}

	/**
	 * Replays the page name history of an entry up to its (published)
	 * date, skipping hidden entries.
	 *
	 * @param rens collects the removes and renames, can be null.
	 */
	private ArrayList<pagenamehistory> getpagenamesfromop(ArrayList<pagenamehistory> rens, long fqid, int whichtable,
			boolean applycorrections
		) throws IOException, EntryOutOfRangeException{

		pagenamehistory npn;
		// A project without draft publishing reads the outgoing table whatever whichtable asks
		// for.
		whichtable=check_whichtable(entry.projid(fqid), whichtable);

		ArrayList<pagenamehistory> hist=getentryhistory(fqid, true);
		if(hist==null)return null;
		long pubdtRaw=0;
		journal_entry je;
		// The replay cutoff is the entry's own date without corrections; with corrections on the
		// published table it is the date of the original's published version, e.g. original
		// published as record 42 uses record 42's date; otherwise it stays 0 and becomes the
		// current time.
		if(!applycorrections){
			je=tsiDb.Meta.getJournalEntry(fqid);
			pubdtRaw=je.msgDateRaw;
		}else{
			je=tsiDb.Meta.getJournalEntry(tsiDb.Meta.findOriginal(fqid));
			if(whichtable!=OUTGOING_PAGENAMES && je.published!=-1){
				je=tsiDb.Meta.getJournalEntry(entry.fqid(entry.projid(fqid), je.published));
				pubdtRaw=je.msgDateRaw;
			}
		}
		if(pubdtRaw==0)pubdtRaw=System.currentTimeMillis();
		Iterator<pagenamehistory> it=hist.iterator();
		HashMap<String, pagenamehistory> hm=new HashMap<String, pagenamehistory>();
		while(it.hasNext()){
			pagenamehistory pn=it.next();
			// Replay stops at the first record newer than the cutoff, which relies on the history
			// being in date order.
			if(pn.opDateRaw>pubdtRaw)break;
			// Operations of hidden entries are skipped, so a hidden correction has no effect on
			// the result.
			if(tsiDb.Meta.getJournalEntry(pn.fqid).isHidden())continue;
			short projid=pagenamehistory.projidFromPageNameId(pn.targetNameId);
			String triename=tsiDb.Meta.cvtpagename2triename(projid, pn.name);
			// The map is keyed by trie name: an add stores the record, a remove drops it, and a
			// rename drops the old key and stores a copy under the new name.
			switch(pn.operation){
				case 1:
					hm.put(triename, pn);
					break;
				case 2:
					hm.remove(triename);
					if(rens!=null){
						npn=new pagenamehistory(pn);
						rens.add(npn);
					}
					break;
				case 4:
					hm.remove(triename);
					npn=new pagenamehistory(pn);
					if(rens!=null){
						rens.add(pn);
					}
					npn.name=pn.newname;
					hm.put(tsiDb.Meta.cvtpagename2triename(projid, pn.newname), npn);
					break;
			}
		}
		// Values come from a HashMap, so the returned order is not defined.
		Iterator<pagenamehistory> nit=hm.values().iterator();
		ArrayList<pagenamehistory> retv=new ArrayList<pagenamehistory>();
		while(nit.hasNext()){
			pagenamehistory tpn=nit.next();
			retv.add(tpn);
		}
		return retv;
	}

	/**
	 * Removes records from the published slot nid*2+1 of pn_fd, by fqid when one is given and
	 * otherwise by targetNameId, and writes the slot back only if something changed.
	 */
	private void removefrom_pub(idx_pn pn_fd, int nid, long targetNameId, long fqid) throws IOException{
		ArrayList<pagenamehistory> publ=new ArrayList<pagenamehistory>();
		pn_fd.read(nid*2+1, publ);
		boolean dirty=false;
		if(fqid!=-1)for(int i=0;i<publ.size();i++){
			if(fqid==publ.get(i).fqid){
				publ.remove(i);
				i--;
				dirty=true;
			}
		} else for(int i=0;i<publ.size();i++){
				if(targetNameId==publ.get(i).targetNameId){
					publ.remove(i);
					i--;
					dirty=true;
				}
			}
		if(dirty){
			pn_fd.write(nid*2+1, pn_fd.calculateTotalBlocks(publ),
				pn_fd.computeBlockSize(), publ, false);
			// When the name's published list becomes empty its working header fqid is set to -1.
			if(publ.size()==0 && (pn_fd==pn_namehist)){
				publ.clear();
				pn_namehist.read(nid*2, publ);
				publ.get(0).fqid=-1;
				pn_fd.write(nid*2, pn_fd.calculateTotalBlocks(publ),
				pn_fd.computeBlockSize(), publ, false);
			}
		}
	}


	/**
	 * Copies the names the entry has as of its publication into the published slots of both
	 * histories, and first drops names it removed or renamed away; with alg 1 the entry's remove
	 * operations also purge the published records of the removed ids.
	 */
	public void pub(journal_entry je, int alg) throws IOException, EntryOutOfRangeException{
		int nid, idx;
		ArrayList<pagenamehistory> publ=new ArrayList<pagenamehistory>();

		ArrayList<pagenamehistory> rens=new ArrayList<pagenamehistory>();
		ArrayList<pagenamehistory> nms=getpagenamesfromop(rens, je.fqid, OUTGOING_PUB_PAGENAMES, true);
		Iterator<pagenamehistory> it=rens.iterator();

		pagenamehistory pn, npn;
		// Drop removed and renamed names from the published name table.
		while(it.hasNext()){
        	pn=it.next();
			nid=(int)pn_names.findraw(
				tsiDb.Meta.cvtpagename2triename(
					pagenamehistory.projidFromPageNameId(pn.targetNameId), pn.name));
			// Only a trie id above 0 is used, as in the getters.
			if(nid>0){
				removefrom_pub(pn_namehist, nid, pn.targetNameId, -1);
			}
		}

		it=nms.iterator();
		while(it.hasNext()){
			pn=it.next();
			idx=pagenamehistory.pagenameidx(pn.targetNameId);
			// A negative id index is logged and the name skipped.
			if(idx<0){
				Debug.logWarning("Outgoing pub name = "+pn.name+" has invalid id.");
				continue;
			}

			publ.clear();
			pn_idhist.read(idx*2+1, publ);
			// The copy is stamped with this entry's date and fqid; insertlist keeps each published
			// list newest first, so element 0 is the current published state.
			npn=new pagenamehistory(pn);
			npn.opDateRaw=je.msgDateRaw;
			npn.fqid=je.fqid;

			insertlist(publ, npn);

			pn_idhist.write(idx*2+1, pn_idhist.calculateTotalBlocks(publ),
				pn_idhist.computeBlockSize(), publ, false);

			// The name list is looked up by the current name, which after a rename is the new
			// name.
			nid=(int)pn_names.findraw(
				tsiDb.Meta.cvtpagename2triename(
					pagenamehistory.projidFromPageNameId(pn.targetNameId), npn.name));
			if(nid>0){
				publ.clear();
				pn_namehist.read(nid*2+1, publ);

				insertlist(publ, npn);

				pn_namehist.write(nid*2+1, pn_namehist.calculateTotalBlocks(publ),
					pn_namehist.computeBlockSize(), publ, false);
			}else{
				System.err.println("Not found "+npn.name+" in "+
					entry.projid(je.fqid)+" "+entry.recid(je.fqid));
			}
		}
		// alg 1 also purges removed ids from the published slots of both histories.
		if(alg==1){
			ArrayList<pagenamehistory> an=getpagelinks(je, PAGENAME_OPS);
			if(an!=null){
      		 	it=an.iterator();
				while(it.hasNext()){
					pn=it.next();
					if(pn.operation==2){
						idx=pagenamehistory.pagenameidx(pn.targetNameId);
						if(idx!=-1){
							removefrom_pub(pn_idhist, idx, pn.targetNameId, -1);
							nid=(int)pn_names.findraw(
								tsiDb.Meta.cvtpagename2triename(
									pagenamehistory.projidFromPageNameId(pn.targetNameId),
									pn.name
								)
							);
							removefrom_pub(pn_namehist, nid, pn.targetNameId, -1);
							// Every entry that references the removed id has its published link to
							// it cleared to fqid -1 and is marked dirty, so the change is saved
							// through its own write path.
							ArrayList<Long> fqa=getReferencedFqids(pn.targetNameId);
							Iterator<Long> nit=fqa.iterator();
							journal_entry nje;
							while(nit.hasNext()){
								nje=tsiDb.Meta.getJournalEntry(nit.next().longValue());
                        		if(nje.pnpointers!=null && nje.pnpointers[OUTGOING_PUB_PAGENAMES]!=null){
                        			ArrayList<pagenamehistory> links=nje.pnpointers[OUTGOING_PUB_PAGENAMES];
                        			Iterator<pagenamehistory> itn=links.iterator();
                        			while(itn.hasNext()){
                        				pagenamehistory tpn=itn.next();
                        				if(tpn.targetNameId==pn.targetNameId){
                        				tpn.fqid=-1;
                        				nje.markDirty();
		                        		}
                        			}
                        		}
							}
						}
					}
      	 		}
   			}
		}
	}

	/**
	 * With alg 1, each name added by this entry loses the entry's records from its published name
	 * list; the published id lists are left as they are.
	 */
	public void unpub(journal_entry je, int alg) throws IOException, EntryOutOfRangeException{
		int nid;
		pagenamehistory pn;
		if(alg==1){
			ArrayList<pagenamehistory> an=getpagelinks(je, PAGENAME_OPS);
			if(an!=null){
      		 	Iterator<pagenamehistory> it=an.iterator();
				while(it.hasNext()){
					pn=it.next();
					if(pn.operation==1){
						nid=(int)pn_names.findraw(
							tsiDb.Meta.cvtpagename2triename(
								pagenamehistory.projidFromPageNameId(pn.targetNameId),
								pn.name
							)
						);
						if(nid>0){
							removefrom_pub(pn_namehist, nid, -1, je.fqid);
						}
					}
      	 		}
   			}
		}
	}

	/**
	 * Inserts pn before the first element with an older date, keeping the list newest first; e.g.
	 * dates [30,20,10] with a new 20 puts it at position 2, after the existing 20.
	 */
	private void insertlist(ArrayList<pagenamehistory> a, pagenamehistory pn){
		int pos=0;
		pagenamehistory hpn;
		Iterator<pagenamehistory> nit=a.iterator();
		while(nit.hasNext()){
			hpn=nit.next();
			if(hpn.opDateRaw<pn.opDateRaw){
				a.add(pos, pn);
				return;
			}
			pos++;
		}
		a.add(pos,pn);
	}

	/**
	 * Finds the first link to the given name among the page links of an entry.
	 */
	public pagenamehistory findWikiEntry(String s, short projid, long fqid, int whichtable) throws IOException{
		// A project without draft publishing is answered from the outgoing table.
		whichtable=check_whichtable(entry.projid(fqid), whichtable);

		journal_entry je=tsiDb.Meta.getJournalEntry(fqid);
		ArrayList<pagenamehistory> op;
		if((op=getpagelinks(je, whichtable))==null)return null;

		pagenamehistory retpn=null;
		Iterator<pagenamehistory> it=op.iterator();
		while(it.hasNext()){
			pagenamehistory pn=it.next();
			// The first link with the same project and a case-insensitive name match decides the
			// result; the loop ends on it even when no record is returned.
			if(projid==pagenamehistory.projidFromPageNameId(pn.targetNameId)
				&& s.equalsIgnoreCase(pn.name)){
				// Outgoing: returns a copy renamed to the id's current header name, or null when
				// the link has no valid id.
				if(whichtable==OUTGOING_PAGENAMES){
					if(pagenamehistory.pagenameidx(pn.targetNameId)!=-1){
						pagenamehistory npn;
						npn=new pagenamehistory(pn);
						npn.name=getPageName(pn.targetNameId, whichtable);
						retpn=npn;
					}
					break;
				}
				// Published: the copy takes the name of the newest published record for the id; no
				// published record gives null.
				if(pagenamehistory.pagenameidx(pn.targetNameId)!=-1){
					pagenamehistory npn;
					pagenamehistory nnpn;
					npn=new pagenamehistory(pn);
					int v;
					v=pagenamehistory.pagenameidx(pn.targetNameId);
					nnpn=getpgdata( v*2+1, pn_idhist);
					if(nnpn!=null){
						npn.name=nnpn.name;
						retpn=npn;
					}
				}
				break;
			}
		}
		return retpn;
	}

	/**
	 * Builds a new reversed list; null and empty input are returned as is.
	 */
	private <T> ArrayList<T> reverse_results(ArrayList<T> op){
		if(op==null)return op;
		int sz=op.size();
		if(sz==0)return op;
		ArrayList<T> retarr=new ArrayList<T>();
		for(int i=sz-1;i>=0;i--){
			retarr.add(op.get(i));
		}
		return retarr;
	}

	/**
	 * Get the page name history of an entry, in reverse order.  With
	 * entire set, the corrections of the entry are included.
	 */
	public ArrayList<pagenamehistory> getEntryHistory(long fqid, boolean entire) throws IOException, EntryOutOfRangeException{
		return reverse_results(getentryhistory(fqid, entire));
	}

	/**
	 * Collects the PAGENAME_OPS lists of an entry in stored order; with entire it starts from the
	 * original and appends, in iteration order, those of the entries in its referencesIn[3] set.
	 */
	private ArrayList<pagenamehistory> getentryhistory(long fqid, boolean entire) throws IOException, EntryOutOfRangeException{
		journal_entry je;
		ArrayList<pagenamehistory> op=new ArrayList<pagenamehistory>();
		if(entire){
			je=tsiDb.Meta.getJournalEntry(tsiDb.Meta.findOriginal(fqid));
			ArrayList<pagenamehistory> tmpl;
			// An entry with bit 1 of flags set contributes no operations.
			if((je.flags & 1)==0){
				tmpl=getpagelinks(je, PAGENAME_OPS);
				if(tmpl!=null)op.addAll(tmpl);
			}
			je.loadReferences();
			journal_entry curje;
			if(je.referencesIn!=null && je.referencesIn[3]!=null){
				Iterator<meta_entry> it=je.referencesIn[3].iterator();
				while(it.hasNext()){
					meta_entry mta=it.next();
					curje=tsiDb.Meta.getJournalEntry(mta.getSourceFqid());
					if((curje.flags & 1)==0){
						ArrayList<pagenamehistory> tmpl1=getpagelinks(curje, PAGENAME_OPS);
						if(tmpl1!=null)op.addAll(tmpl1);
					}
				}
			}
		}else{
			je=tsiDb.Meta.getJournalEntry(fqid);
			ArrayList<pagenamehistory> tmpl;
			if((je.flags & 1)==0){
				tmpl=getpagelinks(je, PAGENAME_OPS);
				if(tmpl!=null)op.addAll(tmpl);
			}
		}
		return op;
	}

	/**
	 * Applies an entry's name operations (al) and outgoing references (c) to all tables, reading
	 * the three pn_int arrays once and writing them back at the end only if changed; nje, when
	 * given, receives each applied record as a page link, and reffqid becomes the fqid of
	 * references retargeted by xfer_refers.
	 */
	void process_entry(entry msg, List<pagenamehistory> c, List<pagenamehistory> al, journal_entry nje, long reffqid) throws IOException{
		int nid, idid;
		boolean assigned_dirty=false;
		boolean unassigned_dirty=false;
		boolean orphaned_dirty=false;
		boolean pnsearch_dirty=false;
		boolean detectederr;
		ArrayList<pagenamehistory> nresults=new ArrayList<pagenamehistory>();
		ArrayList<pagenamehistory> idresults=new ArrayList<pagenamehistory>();
		String triename;
		pagenamehistory pn;
 		int[] assigned=null;
 		int[] unassigned=null;
 		int[] orphaned=null;
 		// Slots 1, 2 and 3 are loaded only when there is work, and the arrays are grown in memory
 		// with resizearray as trie ids exceed their length.
 		if(c!=null||al!=null){
  			ArrayList<int[]> ra=new ArrayList<int[]>();
  			ra.add(new int[1]);
  			pn_int.read(1, ra);
  			assigned=ra.get(0);
  			ra.set(0, new int[1]);
  			pn_int.read(2, ra);
  			unassigned=ra.get(0);
  			ra.set(0, new int[1]);
  			pn_int.read(3, ra);
  			orphaned=ra.get(0);
 		}
  		if(al!=null){
   	 		Iterator<pagenamehistory> it=al.iterator();
   	 		while(it.hasNext()){
   		 		idid=-1;
				pn=it.next();
				boolean issynthetic=false;
				detectederr=false;
				// 0x40 marks a synthetic operation
				if((pn.operation&0x40)!=0){
					// The flag is stripped so the switch sees the plain code; synthetic operations
					// update headers and flags but are not appended to any history list.
					pn.operation=(short)(pn.operation&(~0x40));
					issynthetic=true;
				}
				short projid=pagenamehistory.projidFromPageNameId(pn.targetNameId);
				triename=tsiDb.Meta.cvtpagename2triename(projid, pn.name);
				nid=(int)pn_names.findraw(triename);
				idresults.clear();
				nresults.clear();
				// For a known name, the header's id leads to its id list; when that list is empty
				// a placeholder header with id -1 stands in and idid stays -1, so no id list is
				// written unless an add sets idid.
				if(nid!=-1){
					pn_namehist.read(nid*2, nresults);
					if(nresults.size()>0){
						pagenamehistory npn=nresults.get(0);
						if(npn.targetNameId!=-1){
							pn_idhist.read((idid=pagenamehistory.pagenameidx(npn.targetNameId))*2, idresults);
						}
						if(idresults.size()==0){
							npn=new pagenamehistory();
							npn.targetNameId=-1;
							npn.fqid=-1;
							npn.name=pn.name;
							npn.operation=4;
							npn.newname="";
							idid=-1;
							idresults.add(npn);
						}
					}
				}

				switch(pn.operation){
					case 1:
						// A name new to the trie gets a fresh trie id and is added to the search
						// index.
						if(nid==-1){
							nid=pn_names.getuid();
							pn_names.addraw(triename, nid);
							tsiDb.Pnsearch.modindex(pn.name,
								entry.fqid(projid, nid), (short) -1, false, new Hashtable<String, String>());
							pnsearch_dirty=true;
						}
						// Each add draws a fresh id from nextPageNameId, even for a name that was
						// assigned before.
						pn.targetNameId=pagenamehistory.idfromidx(projid, tsiDb.Meta.nextPageNameId++);
						if(nresults.size()>0){
							pagenamehistory curn=nresults.get(0);
							// A header that already has an id means the name is taken; the add is
							// logged and its history records are not written.
							if(curn.targetNameId!=-1){
								detectederr=true;
							}else{
								// Reuse the unassigned header record.
								pagenamehistory ntmp=new pagenamehistory(pn);
								ntmp.operation=4;
								ntmp.fqid=curn.fqid;
								ntmp.newname=curn.newname;
								nresults.set(0, ntmp);
							}
						}else{
							// Create the header record for a new name.
							pagenamehistory ntmp=new pagenamehistory(pn);
							ntmp.operation=4;
							ntmp.fqid=-1;
							ntmp.newname="";
							nresults.add(ntmp);
						}
						if(!detectederr){
							if(!issynthetic)nresults.add(pn);
							pagenamehistory npn=new pagenamehistory(pn);
							npn.operation=4;
							npn.targetNameId=-1;
							npn.newname="";
							// Figure out if there are any orphanes
							idid=pagenamehistory.pagenameidx(pn.targetNameId);
							if(idresults.size()>0){
								pagenamehistory ipn=idresults.get(0);
								npn.targetNameId=ipn.targetNameId;
								npn.newname=ipn.newname;
								idresults.set(0, npn);
							}else{
								idresults.add(npn);
								orphaned_dirty=true;
								orphaned=resizearray(orphaned, nid);
								orphaned[nid]=0x10000|(projid&0xFFFF);
							}
							if(!issynthetic)idresults.add(pn);
						}else{
							Debug.logWarning(Debug.journal,
								new IllegalStateException("The name "+pn.name+" is already assigned."),
								"Attempted to add "+pn.name+" ("+pn.toString().trim()+") to "+msg+
								" but it is already assigned"
							);
						}
						// References collected while the name was unassigned move to the id list
						// and their entries' links are retargeted; if any moved, the orphan mark
						// is cleared.
						if(xfer_refers(nresults, idresults, pn, reffqid)){
							orphaned=resizearray(orphaned, nid);
							if(orphaned[nid]!=0){
								orphaned[nid]=0;
								orphaned_dirty=true;
							}
						}
						// The name is marked assigned and its unassigned mark is cleared.
						assigned_dirty=true;
						assigned=resizearray(assigned, nid);
						assigned[nid]=0x10000|(projid&0xFFFF);
						unassigned=resizearray(unassigned, nid);
						if(unassigned[nid]!=0){
							unassigned_dirty=true;
							unassigned[nid]=0;
						}
 						break;
					case 2:
						if(nid!=-1){
							unassigned=resizearray(unassigned, nid);
							int oldun=unassigned[nid];
							orphaned=resizearray(orphaned, nid);
							// An orphaned name is not marked unassigned on removal, because the
							// unassigned array tracks names that something still links to.
							if(orphaned[nid]!=0){
								unassigned[nid]=0;
							}else{
								unassigned[nid]=0x10000|(projid&0xFFFF);
							}
							if(oldun!=unassigned[nid]){
								unassigned_dirty=true;
							}
							assigned_dirty=true;
							assigned=resizearray(assigned, nid);
							assigned[nid]=0;
							if(orphaned[nid]!=0){
								orphaned_dirty=true;
								orphaned[nid]=0;
							}
							if(nresults.size()>=1){
								pagenamehistory npn=nresults.get(0);
								if(npn.targetNameId==-1){
									Debug.logWarning(Debug.journal,
										new IllegalStateException("The name "+pn.name+" is not present to be removed."),
										"Attempted to remove "+pn.name+" ("+pn.toString().trim()+") from "+msg+
										" but there is no such name to remove"
									);
								}
								// pn takes the removed id so the history records which id was
								// dropped, and the header goes back to -1.
								pn.targetNameId=pagenamehistory.idfromidx(projid, pagenamehistory.pagenameidx(npn.targetNameId));
								npn.targetNameId=-1;
								nresults.set(0, npn);
								if(!issynthetic)nresults.add(pn);
								// The id header loses its name and owner.
								pagenamehistory tnpn=idresults.get(0);
								tnpn.name="";
								tnpn.fqid=-1;
								if(!issynthetic)idresults.add(pn);
								tsiDb.Pnsearch.modindex(pn.name,
									entry.fqid(projid, nid), (short) -1, true, new Hashtable<String, String>());
								pnsearch_dirty=true;
								// Lists to rewrite are grouped by name: element 0 is the trie id
								// and element 1 the name list; the removed name maps to nresults,
								// which is written after the switch.
								HashMap<String, ArrayList> hs=new HashMap<String, ArrayList>();
 								ArrayList tmpa1=new ArrayList(2);
 								tmpa1.add(Integer.valueOf(nid));
 								tmpa1.add(nresults);
								hs.put(pn.name, tmpa1);
								// Each op-8 referrer moves from the id list back to the name list
								// of the name it referenced, with its id reset to index -1.
								for(int i=1;i<idresults.size();i++){
									pagenamehistory tpn=idresults.get(i);
									if(tpn.operation==8){
										short tpnpj=pagenamehistory.projidFromPageNameId(tpn.targetNameId);
										tpn.targetNameId=pagenamehistory.idfromidx(tpnpj, -1);
										ArrayList ar;
										if((ar=hs.get(tpn.name))==null){
											ar=new ArrayList(2);
											int nnid=(int)pn_names.findraw(tsiDb.Meta.cvtpagename2triename(tpnpj, tpn.name));
											if(nnid!=-1){
					 							ArrayList nar=new ArrayList();
					 							pn_namehist.read(nnid*2, nar);
					 							ar.add(Integer.valueOf(nnid));
					 							ar.add(nar);
											}else{
												Debug.logWarning("Can't find old name");
											}
											hs.put(tpn.name, ar);
										}
 										((ArrayList)ar.get(1)).add(tpn);
										idresults.remove(i);
										i--;

										// Remove the old reference from the old record.
	 									boolean found=false;
	 									// The referrer's outgoing link to the removed id loses its
	 									// owner and id, and the entry is marked dirty.
	 									journal_entry tje=tsiDb.Meta.getJournalEntry(tpn.fqid);
	  	 								ArrayList<pagenamehistory> ar1=getpagelinks(tje, OUTGOING_PAGENAMES);
	  	 								if(ar1!=null){
	  	   						 			Iterator<pagenamehistory> nit=ar1.iterator();
	  	      	 								while(nit.hasNext()){
	  	         									pagenamehistory npn2=nit.next();
	  	         									if(npn2.targetNameId==pn.targetNameId){
	  	       										found=true;
	  	       										npn2.fqid=-1;
	  	       										npn2.targetNameId=pagenamehistory.idfromidx(pagenamehistory.projidFromPageNameId(npn2.targetNameId), -1);
	  	       										tje.markDirty();   // This journal entry has changed.
	  	         									}
	  	      	 								}
	  	   								}
	  									if(!found)Debug.logWarning("history != removed pointer mismatch in table");
									}
								}
 								// Every other name list touched is written here; the removed name
 								// is skipped since it is written at the end.
 								Iterator<ArrayList> iv=hs.values().iterator();
 								while(iv.hasNext()){
 									int tmpid;
									 ArrayList tmpa=iv.next();
									 if((tmpid=((Integer)tmpa.get(0)).intValue())!=nid){
 										ArrayList nr=(ArrayList)tmpa.get(1);
	    								pn_namehist.write(tmpid*2, pn_namehist.calculateTotalBlocks(nr),
												pn_namehist.computeBlockSize(), nr, false);
									 }
								}
							}else{
								Debug.logWarning("Attempt to remove "+pn.name+" with no results (probably renamed away)");
							}
						}else{
							Debug.logWarning("Attempt to remove "+pn.name+" not in trie. "+
								msg.getProjectId()+" "+msg.getMessageId());
						}
						break;
					case 4:
						if(nid!=-1){
							// A rename needs a header and at least one history record; with fewer
							// the name counts as never assigned and is only logged.
							if(nresults.size()>1){
								pagenamehistory thispn=nresults.get(0);
								String oldname=thispn.name;
								// A change of case only, in the same project, keeps the trie id
								// and the id; only the header names and the history change.
								if((pagenamehistory.projidFromPageNameId(pn.targetNameId)==
										pagenamehistory.projidFromPageNameId(thispn.targetNameId)) &&
									(oldname.equalsIgnoreCase(pn.newname))
									){
									// Case-only change: don't reallocate the trie entry or the index.
									// Just record the updated name in the *history*.
									thispn.name=pn.newname;
									pn.targetNameId=thispn.targetNameId;
									if(!issynthetic)nresults.add(pn);
									if(idresults.size()>0){
										if(!issynthetic)idresults.add(pn);
										thispn=idresults.get(0);
										thispn.name=pn.newname;
									}
									break;
								}else{
									// Check to make sure this doesn't already exist.
									String newtriename=tsiDb.Meta.cvtpagename2triename(projid, pn.newname);
									int nnid=(int)pn_names.findraw(newtriename);
									ArrayList<pagenamehistory> nr=new ArrayList<pagenamehistory>();
									// A new name already in the trie blocks the rename if its
									// header holds an id.
									if(nnid>=0){
										pn_namehist.read(nnid*2, nr);
										pagenamehistory idp=nr.get(0);
										if((int)idp.targetNameId!=-1){
											Debug.logWarning(Debug.journal,
												new IllegalStateException("The name "+pn.name+" cannot be changed to "+pn.newname+
												" because that name is already in use."),
												"Attempted to rename "+pn.name+" to "+pn.newname+" ("+pn.toString().trim()+") but this name"+
												" already exists ("+(int)idp.targetNameId+")"
											);
											detectederr=true;
										}
									}

									if(detectederr){
										break;
									}
									// The old name's header becomes unassigned, keeping its owner
									// fqid and newname.
									pagenamehistory npn=new pagenamehistory(pn);
									npn.name=pn.newname;
									npn.targetNameId=-1;
									npn.fqid=thispn.fqid;
									npn.newname=thispn.newname;
									nresults.set(0, npn);
									// pn takes the id from the old header, so the id survives the
									// rename and only the name changes.
									pn.targetNameId=pagenamehistory.idfromidx(projid, pagenamehistory.pagenameidx(thispn.targetNameId));
									if(!issynthetic)nresults.add(pn);
									tsiDb.Pnsearch.modindex(oldname,
										entry.fqid(projid, nid), (short) -1, true, new Hashtable<String, String>());
									pnsearch_dirty=true;
									// A new name not yet in the trie gets a trie id and an index
									// entry; the old name was removed from the index above.
									if(nnid<0){
										nnid=pn_names.getuid();
										pn_names.addraw(newtriename, nnid);
										tsiDb.Pnsearch.modindex(pn.newname,
											entry.fqid(projid, nnid), (short) -1, false, new Hashtable<String, String>());
										pnsearch_dirty=true;
									}

									// The new name's header takes over the record for the id,
									// keeping any owner fqid and newname its existing header had.
									pagenamehistory nnpn=new pagenamehistory(pn);
									nnpn.operation=4;
									nnpn.targetNameId=idid;
									nnpn.name=pn.newname;
									if(nr.size()>0){
										pagenamehistory idp=nr.get(0);
										nnpn.fqid=idp.fqid;
										nnpn.newname=idp.newname;
										nr.set(0, nnpn);
									}else{
										nnpn.fqid=-1;
										nnpn.newname="";
										nr.add(nnpn);
									}
									if(!issynthetic)nr.add(pn);
									pagenamehistory pnidhist=new pagenamehistory(nnpn);
									pnidhist.targetNameId=pn.targetNameId;
									// References that linked to the new name while it was
									// unassigned now point at the renamed id and move to the id
									// list.
									boolean didx=xfer_refers(nr, idresults, pnidhist, reffqid);
									pn_namehist.write(nnid*2, pn_namehist.calculateTotalBlocks(nr),
												pn_namehist.computeBlockSize(), nr, false);
									// The id header takes the new name but keeps its own id, owner
									// and newname.
									pnidhist.name=pn.newname;
									pagenamehistory idpn=idresults.get(0);
									pnidhist.targetNameId=idpn.targetNameId;
									pnidhist.fqid=idpn.fqid;
									pnidhist.newname=idpn.newname;
									idresults.set(0,pnidhist);
									if(!issynthetic)idresults.add(pn);
									// The assigned and unassigned flags move from the old trie id
									// to the new one.
									unassigned=resizearray(unassigned, nnid);
									unassigned[nnid]=unassigned[nid];
									unassigned_dirty=true;

									unassigned[nid]=0;
									assigned=resizearray(assigned, nnid);
									assigned[nnid]=assigned[nid];
									assigned_dirty=true;
									assigned[nid]=0;
									orphaned=resizearray(orphaned, nnid);
									// Transferred references mean the id has referrers, so both
									// orphan marks are cleared; otherwise an orphan mark moves
									// with the name.
									if(didx){
										orphaned[nnid]=0;
										orphaned[nid]=0;
										orphaned_dirty=true;
									}else{
										if(orphaned[nid]!=0){
											orphaned[nnid]=orphaned[nid];
											orphaned_dirty=true;
											orphaned[nid]=0;
										}
									}
 									break;
								}
							}else{
								Debug.logWarning(Debug.journal,
									new IllegalStateException("The name "+pn.name+" cannot be changed to "+pn.newname+
										" because the original name is not yet assigned."),
									"Attempted to rename "+pn.name+" to "+pn.newname+" ("+pn.toString().trim()+") but this name"+
										" is not assigned"
								);
 								break;
							}
						}else{
							Debug.logWarning("Renaming "+pn.name+" to "+pn.newname+" which doesn't exists in trie");
 							break;
						}
				}
				// Both lists are written back even after a logged error, in which case they hold
				// what was read plus any placeholder.
				if(nid!=-1)pn_namehist.write(nid*2, pn_namehist.calculateTotalBlocks(nresults),
						pn_namehist.computeBlockSize(), nresults, false);
				if(idid!=-1)pn_idhist.write(idid*2, pn_idhist.calculateTotalBlocks(idresults),
						pn_idhist.computeBlockSize(), idresults, false);
				// Only operations that passed their checks are linked to nje.
				if(!detectederr){
					if(nje!=null)addpagelink(nje, pn, PAGENAME_OPS);
				}
			}
		}
 		// Each reference is recorded under the name it targets; the shared hits table goes to
 		// every search-index update in this loop.
 		if(c!=null){
   	 		Iterator<pagenamehistory> it=c.iterator();
			Hashtable<String, String> hits=new Hashtable<String, String>();
			while(it.hasNext()){
				pn=it.next();
				short projid=pagenamehistory.projidFromPageNameId(pn.targetNameId);
				triename=tsiDb.Meta.cvtpagename2triename(projid, pn.name);
				nid=(int)pn_names.findraw(triename);
				// A name seen for the first time gets a trie id here, before any add assigns it.
				if(nid<0){
					nid=pn_names.getuid();
					pn_names.addraw(triename, nid);
				}
				idresults.clear();
				nresults.clear();
				pn_namehist.read(nid*2, nresults);
				if(nresults.size()>0){
					pagenamehistory apn=nresults.get(0);
					int idx;
					// Assigned name: pn is retargeted to the current id and appended to the id
					// list, and pn.fqid becomes the owner's fqid from the id header.
					if((idx=pagenamehistory.pagenameidx(apn.targetNameId))!=-1){
						pn.targetNameId=pagenamehistory.idfromidx(
							pagenamehistory.projidFromPageNameId(pn.targetNameId), idx);
						pn_idhist.read(idx*2, idresults);

						apn=idresults.get(0);

   						idresults.add(pn);
						pn_idhist.write(idx*2,
								pn_idhist.calculateTotalBlocks(idresults),
								pn_idhist.computeBlockSize(), idresults,
								false);

						pn.fqid=apn.fqid;           // take the owning entry's fqid.
						orphaned=resizearray(orphaned, nid);
						if(orphaned[nid]!=0){
							orphaned[nid]=0;
							orphaned_dirty=true;
						}
						assigned=resizearray(assigned, nid);
						if(assigned[nid]==0){
							assigned[nid]=0x10000|(projid&0xFFFF);
							assigned_dirty=true;
						}
						// An assigned name whose id header has no owner (fqid -1) is also marked
						// unassigned.
						if(pn.fqid==-1){
							unassigned=resizearray(unassigned, nid);
							if(unassigned[nid]==0){
								unassigned[nid]=0x10000|(projid&0xFFFF);
								unassigned_dirty=true;
							}
						}
					}else{
						// Unassigned name: the reference waits in the name list until an add or
						// rename assigns it and xfer_refers moves it.
						unassigned=resizearray(unassigned, nid);
						if(unassigned[nid]==0){
							unassigned[nid]=0x10000|(projid&0xFFFF);
							unassigned_dirty=true;
						}
						nresults.add(pn);
						pn_namehist.write(nid*2,
							pn_namehist.calculateTotalBlocks(nresults),
							pn_namehist.computeBlockSize(), nresults,
							false);
					}
				}else{
					// A name with no list gets a header with id -1, then the reference, and is
					// marked unassigned.
					pagenamehistory npn=new pagenamehistory(pn);
					npn.targetNameId=-1;
					npn.fqid=-1;
					npn.newname="";
					npn.operation=4;
					nresults.add(npn);
					nresults.add(pn);
					pn_namehist.write(nid*2,
						pn_namehist.calculateTotalBlocks(nresults),
						pn_namehist.computeBlockSize(), nresults,
						false);
					unassigned_dirty=true;
					unassigned=resizearray(unassigned, nid);
					unassigned[nid]=0x10000|(projid&0xFFFF);
				}

				tsiDb.Pnsearch.modindex(pn.name,
					entry.fqid(projid, nid), (short) -1, false, hits);
				pnsearch_dirty=true;

				if(nje!=null)addpagelink(nje, pn, OUTGOING_PAGENAMES);
 			}
		}

		if(c!=null||al!=null){
 			// The list holds one element that each array replaces before it is written.
 			ArrayList ra=new ArrayList();
 			ra.add("");
 			if(assigned_dirty){
   				ra.set(0, assigned);
   	    		pn_int.write(1, assigned.length, pn_int.computeBlockSize(), ra, false);
			}
			if(unassigned_dirty){
   				ra.set(0, unassigned);
   	    		pn_int.write(2, unassigned.length, pn_int.computeBlockSize(), ra, false);
			}
   			if(orphaned_dirty){
   				ra.set(0, orphaned);
   				pn_int.write(3, orphaned.length, pn_int.computeBlockSize(), ra, false);
			}
		}
		// The search index is flushed only if it was modified.
		if(pnsearch_dirty){
   			tsiDb.Pnsearch.flush(true);
		}
	}

	/**
	 * Moves each op-8 record, past the header, from nresults to idresults, giving it pn's id; in
	 * the referring entry, links with the same project and a case-insensitive name match get pn's
	 * id and reffqid unless one already has a valid id, and the method returns whether any record
	 * moved.
	 */
	private boolean xfer_refers(ArrayList<pagenamehistory> nresults, ArrayList<pagenamehistory> idresults, pagenamehistory pn, long reffqid) throws IOException{
		boolean retv=false;
		for(int i=1;i<nresults.size();i++){
			pagenamehistory tpn=nresults.get(i);
			if(tpn.operation==8){
				tpn.targetNameId=pn.targetNameId;
				journal_entry tje=tsiDb.Meta.getJournalEntry(tpn.fqid);
				ArrayList<pagenamehistory> ar;
				if((ar=getpagelinks(tje, OUTGOING_PAGENAMES))!=null){
					boolean found=false;
					Iterator<pagenamehistory> nit=ar.iterator();
					while(nit.hasNext()){
						pagenamehistory npn=nit.next();
						if(pagenamehistory.projidFromPageNameId(npn.targetNameId)==
							pagenamehistory.projidFromPageNameId(pn.targetNameId) &&
							npn.name.equalsIgnoreCase(pn.name)
							){
							found=true;
							// A link that already has a valid id ends the search for that entry,
							// leaving any later matches unchanged.
							if(pagenamehistory.pagenameidx(npn.targetNameId)!=-1)break;
							npn.targetNameId=pn.targetNameId;
							npn.fqid=reffqid;
							tje.markDirty();
						}
					}
					if(!found){
						Debug.logWarning("history != pointer mismatch in table");
					}
				}
				retv=true;
				idresults.add(tpn);
				nresults.remove(i);
				i--;
			}
		}
		return retv;
	}

	/**
	 * Grows the array to pos+1000 when pos is out of range, e.g. length 10 with pos 10 gives
	 * length 1010, and otherwise returns it unchanged; callers must use the returned reference.
	 */
	private int[] resizearray(int[] in, int pos){
		int[] b;
		if(in.length<=pos){
			b=new int[pos+1000];
			System.arraycopy(in, 0, b, 0, in.length);
			in=b;
		}
		return in;
	}


	/**
	 * Reads the entry's JE_ARRAY_SIZE blocks; pnpointers is created only when some block is
	 * non-empty, and empty blocks leave null slots.
	 */
	private void loadpagelinks(journal_entry je) throws IOException{
		for(int i=0;i<JE_ARRAY_SIZE;i++){
			ArrayList v=new ArrayList();
			tsiDb.Meta.pn.pn_je.read(je.pnmmapidblock+i, v);
			if(v.size()!=0){
				if(je.pnpointers==null){
					je.pnpointers=new ArrayList[JE_ARRAY_SIZE];
				}
				je.pnpointers[i]=v;
			}
		}
	}

	/**
	 * Appends pn to slot ind of the entry's links under the entry's lock, first loading existing
	 * links or giving the entry a new block id; only the entry is marked dirty, and the list
	 * reaches pn_je through jewrite.
	 */
	private void addpagelink(journal_entry je, pagenamehistory pn, int ind) throws IOException{
		synchronized(je){
			if(je.pnpointers==null){
				if(je.pnmmapidblock!=-1){ // A link table may already exist
					loadpagelinks(je);
				}else{
					je.pnmmapidblock=meta.getNewJePnId();
					je.pnpointers=new ArrayList[JE_ARRAY_SIZE];
				}
			}
			if(je.pnpointers[ind]==null)je.pnpointers[ind]=new ArrayList<pagenamehistory>();
			je.pnpointers[ind].add(pn);
			je.markDirty();
		}
	}

	ArrayList<pagenamehistory> getpagelinks(journal_entry je, int ind) throws IOException{
		synchronized(je){
			// Links load lazily on first use; the returned list is the entry's own list, so
			// callers that change it must mark the entry dirty.
			if(je.pnmmapidblock!=-1 && je.pnpointers==null)loadpagelinks(je);
		}
		return (je.pnpointers!=null)?je.pnpointers[ind]:null;
	}

	/**
	 * Writes slot ind of the entry's link lists to its block; the slot must be non-null.
	 */
	void jewrite(journal_entry je, int ind) throws IOException{
		pn_je.write(je.pnmmapidblock+ind, pn_je.calculateTotalBlocks(je.pnpointers[ind]),
			pn_je.computeBlockSize(), je.pnpointers[ind], false);
	}

}
