/*
 * Holds one named, ordered collection of ids for a user and keeps it in step with its backing
 * JpaObjectCollection. members gives the ordered ids, and id2jpamember maps each id's string form
 * to its JPA member row, so additions and removals update both. Dropped rows are not deleted here
 * but handed to the owning DbIdCollectionSet through markMemberForRemoval, and the set's save
 * writes everything in one transaction. Instances come from two static factories: one wraps an
 * existing stored collection and the other builds a new one.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.IdCollection;
import com.bralatix.sdk.TractionId;

import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaObjectCollection;
import core.traction.db.jpa.JpaObjectCollectionMember;
import core.traction.db.jpa.JpaTractionObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.SequencedSet;

public class DbIdCollection implements IdCollection
{
	
	protected DbIdCollectionSet set;
	/**
	 * Insertion-ordered and free of duplicates; getTractionIds returns the ids in this order.
	 */
	protected LinkedHashSet<TractionId> members;
	protected JpaObjectCollection jColl;
	/**
	 * Position number for the next JPA member; loading counts it up once per loaded id.
	 */
	protected int nextIndex = 0;
	
	protected boolean removed = false;
	protected boolean newCollection = false;
	
	/**
	 * Keyed by TractionId.toString() rather than by the id itself, so lookups depend on equal ids
	 * printing the same string.
	 */
	protected HashMap<String,JpaObjectCollectionMember> id2jpamember = new HashMap<String, JpaObjectCollectionMember>();
	
	public static final DbIdCollection fromJpaObjectCollection(DbIdCollectionSet set, JpaObjectCollection jColl)
	{
		DbIdCollection collection = new DbIdCollection(set,jColl);
		
		ArrayList<JpaObjectCollectionMember> orderedMembers = new ArrayList<JpaObjectCollectionMember>(jColl.getMembers());
		// Sorting by AUTHORED_ORDER before the loop makes members follow the authored sequence
		// rather than the order getMembers returns.
		orderedMembers.sort(JpaObjectCollectionMember.AUTHORED_ORDER);
		
		for(JpaObjectCollectionMember jpaMember : orderedMembers)
		{
			JpaTractionObject jpaObj = jpaMember.getMemberObject();
			TractionId idMember = null;
			
			// Only members that point at an entry become ids. Any other member object leaves
			// idMember null and is skipped, so it stays in jColl but is absent from members and
			// the map.
			if (jpaObj instanceof JpaEntry entity)
			{
				int itemID = jpaMember.getItemID();
				
				// An item id of -1 marks the whole entry, and any other value addresses an item
				// inside it. jpaMemberFromID writes the same convention back.
				if (itemID==-1)
				{
					idMember = entity.getTractionId().toTractionId();
				}
				else
				{
					// type 3 ids address an item within the entry
					idMember = entity.getTractionId().toItemTractionId(itemID, 3);
				}
			}
			
			if (idMember!=null)
			{
				collection.members.add(idMember);
				collection.id2jpamember.put(idMember.toString(), jpaMember);
				
				collection.nextIndex++;
			}
		}
		
		return collection;
	}
	
	private DbIdCollection(DbIdCollectionSet set, JpaObjectCollection jColl)
	{
		this.set = set;
		this.jColl = jColl;
		
		this.members = new LinkedHashSet<TractionId>();
	}
	
	
	public static final DbIdCollection newCollection(DbIdCollectionSet set, String title, int number, boolean current)
	{
		return new DbIdCollection(set,number,title,current);
	}
	

	private DbIdCollection(DbIdCollectionSet set, int number, String title, boolean current)
	{
		this.newCollection = true;
		
		this.set = set;
		// Builds a fresh JPA collection for the set's user. newCollection stays true, so the set
		// stores it rather than updating it on save.
		this.jColl = JpaObjectCollection.newObjectCollection(set.rm.getUserManager().getUser(set.user), number, title, current);
		
		this.members = new LinkedHashSet<TractionId>();
	}
	
	
	public IdCollection getModifiableVersion()
	{
		return (IdCollection)this;
	}

	public IdCollection getCopy()
	{
		return set.copyCollection(this);
	}


	public String getTitle()
	{
		return jColl.getTitle();
	}

	
	public SequencedSet<? extends TractionId> getTractionIds()
	{
		return Collections.unmodifiableSequencedSet(members);
	}


	public void setTitle(String title)
	{
		jColl.setTitle(title);
	}

	
	public boolean addTractionId(TractionId id)
	{
		// Returns false without touching the JPA side when the id is already present, so adding an
		// id twice creates only one member row.
		if (!members.contains(id))
		{
			members.add(id);
			JpaObjectCollectionMember jpaMember = jpaMemberFromID(id);
			jColl.addMember(jpaMember);
			id2jpamember.put(id.toString(), jpaMember);
		
			return true;
		}
		
		return false;
	}


	public boolean removeTractionId(TractionId id)
	{
		if (id!=null && id.isValid())
		{
			Iterator<TractionId> iter = members.iterator();
			TractionId found = null;
			
			// A linear scan by equals that stops at the first match, so iter.remove() drops
			// exactly that element.
			while(iter.hasNext() && found==null)
			{
				TractionId next = iter.next();
				
				if (next.equals(id))
				{
					found = next;
				}
			}
			
			boolean removed = false;
			
			if (found!=null)
			{
				iter.remove();
				removed = true;
			}
			
			// The JPA row is looked up separately by its string key, so the call reports true if
			// either the id set or the row map held the id.
			if (removeJpaMember(id,true))
			{
				/**
				 * If this id was an id rather than a member, try to remove it anyway.  This is
				 * safe to do since the JPA check is looking at a map, rather than scanning the
				 * collection again.
				 */
				
				return true;
			}
			else
			{
				return removed;
			}
		}
		
		return false;
	}
	
	
	protected boolean removeJpaMember(TractionId id, boolean markForRemoval)
	{
		JpaObjectCollectionMember member = id2jpamember.remove(id.toString());
		
		if (member!=null)
		{
			jColl.removeMember(member);
			set.markMemberForRemoval(member);
			
			return true;
		}
		
		return false;
	}


	/**
	 * Rebuilds the collection in the order of ids. An existing row is reused when its id is still
	 * wanted, rows are renumbered from 0, unknown ids get new rows, and rows left in the old map
	 * are handed to the set for deletion on save. Example: old ids A, B, C and new ids C, A keep
	 * the rows for C and A, numbered 0 and 1, and mark B's row for removal.
	 */
	public void setTractionIds(Collection<? extends TractionId> ids)
	{		
		HashMap<String,JpaObjectCollectionMember> newid2jpamember = new HashMap<>();
		ArrayList<JpaObjectCollectionMember> newJPAMembers = new ArrayList<>();
		LinkedHashSet<TractionId> newMembers = new LinkedHashSet<>();
		
		nextIndex = 0;
		
		for(TractionId id : ids)
		{
			newMembers.add(id);
			
			JpaObjectCollectionMember jpaMember = id2jpamember.remove(id.toString());
		
			if (jpaMember==null)
			{
				jpaMember = jpaMemberFromID(id);
			}
			
			newJPAMembers.add(jpaMember);
			
			jpaMember.setNumber(nextIndex++);
			
			newid2jpamember.put(id.toString(), jpaMember);
		}
		
		/**
		 * remove members that aren't being re-set
		 */
		
		for(JpaObjectCollectionMember remaining : id2jpamember.values())
		{
			set.markMemberForRemoval(remaining);
		}
		
		id2jpamember.clear();
		
		this.members = newMembers;
		this.id2jpamember = newid2jpamember;
		
		jColl.setMembers(newJPAMembers);
	}

	
	final protected JpaObjectCollectionMember jpaMemberFromID(TractionId id)
	{
		JpaEntry memberEntry = set.rm.getEntryManager().getEntry(id);
		
		// An id of type 3 stores its own id as the item id; any other type stores -1, meaning the
		// whole entry.
		return JpaObjectCollectionMember.newCollectionMember(jColl,nextIndex++,memberEntry,id.getType()==3?id.getId():-1);
	}
	
	
	/**
	 * Only flags the collection and queues all its rows for deletion. The set deletes the JPA
	 * collection itself on its next save.
	 */
	public void remove()
	{
		removed = true;
		
		for(JpaObjectCollectionMember jpaMember : jColl.getMembers())
		{
			set.markMemberForRemoval(jpaMember);
		}
		
		jColl.setMembers(new ArrayList<JpaObjectCollectionMember>());
	}
	
	public boolean isRemoved() { return removed; }
	public boolean isNew() { return newCollection; }
}
