/*
 * Manages all id collections of one user, including which one is current. It loads them from the
 * user manager, creates new ones with generated untitled names, removes and copies them, and
 * queues the JPA member rows that collections drop. Nothing is written until save, which in one
 * transaction deletes queued rows and removed collections, renumbers the rest from 0, stores new
 * ones and updates the others. After the commit, the queue is cleared and removed collections are
 * dropped from the list.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.IdCollection;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.db.atom.DbUser;
import core.traction.db.jpa.JpaObjectCollection;
import core.traction.db.jpa.JpaObjectCollectionMember;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.record.IdCollectionRecord;
import core.traction.journal.record.TractionIdField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.Strings;

public class DbIdCollectionSet implements IdCollectionSet
{

	protected ArrayList<DbIdCollection> collections;
	protected RepositoryManager rm;
	/**
	 * Number given to the next collection created; save reassigns numbers densely.
	 */
	protected int nextNumber = 0;

	protected DbUser user;

	protected DbIdCollection current;
	
	/**
	 * Rows queued by the collections through markMemberForRemoval; save deletes them and then
	 * clears the list.
	 */
	protected ArrayList<JpaObjectCollectionMember> removeMembersOnSave = new ArrayList<>();
	
	public static final DbIdCollectionSet fromJpaObjectCollections(RepositoryManager rm, DbUser user)
	{
		List<JpaObjectCollection> jpaCollections = rm.getUserManager().getCollections(user);
		DbIdCollectionSet set = new DbIdCollectionSet(rm,user);
		
		set.nextNumber = 0;
		
		for(JpaObjectCollection jColl : jpaCollections)
		{
			// Collections are numbered 0, 1, 2 in the order the user manager returns them. If
			// several are flagged current, the last one wins.
			jColl.setNumber(set.nextNumber++);
			
			DbIdCollection collection = DbIdCollection.fromJpaObjectCollection(set, jColl);
			set.collections.add(collection);
			
			if (jColl.isCurrent())
			{
				set.current = collection;
			}
		}
		
		return set;
	}
	
	private DbIdCollectionSet(RepositoryManager rm, DbUser user)
	{
		this.rm = rm;
		this.user = user;
		
		this.current = null;
		this.collections = new ArrayList<DbIdCollection>();
	}
	
	@SuppressWarnings("exports")
	public CIdCollection newCurrent()
	{
		return newCurrent_();
	}
	
	private DbIdCollection newCurrent_()
	{
		// Clears the flag on the old current collection so that only the new one is stored as
		// current.
		if (current !=null)
		{
			current.jColl.setCurrent(false);
		}
		
		current = DbIdCollection.newCollection(this,nextNewTitle(),nextNumber++,true);
		collections.add(current);
		
		return current;
	}
	
	private DbIdCollection newOther_()
	{
		DbIdCollection other = DbIdCollection.newCollection(this,nextNewTitle(),nextNumber++,false);
		collections.add(other);
		
		return other;
	}

	protected DbIdCollection copyCollection(DbIdCollection source)
	{
		DbIdCollection copy = DbIdCollection.newCollection(this,nextNewTitle(),nextNumber++,false);
		collections.add(copy);
		
		// Copies the source's ids into a new non-current collection with a fresh untitled name.
		// setTractionIds creates new rows for them, since the copy's map starts empty.
		copy.setTractionIds(source.members);
		
		return copy;
	}

	/**
	 * Finds the highest number already used after the untitled prefix and adds one. Example:
	 * titles prefix+"2", prefix+"5" and "Notes" give max 5, so the result is prefix+"6"; with no
	 * numbered titles the result is prefix+"1".
	 */
	private synchronized String nextNewTitle()
	{
		int max = 0;
		
		for(DbIdCollection collection : collections)
		{
			int curnum = isUntitled(collection.getTitle());
				
			if (max<curnum)
			{
				max = curnum;
			}
		}
		
		return i18n.core("untitled_entity_prefix") + (max+1);
	}

	public static int isUntitled(String title)
	{
		// Returns the number after the untitled prefix, or -1 when the title lacks the prefix; -1
		// is also passed as the fallback to stringToInt.
		String untitled_prefix = i18n.core("untitled_entity_prefix");
		
		if (Strings.CS.startsWith(title, untitled_prefix))
		{
			return NativeTypeConversion.stringToInt(title.substring(untitled_prefix.length()),-1);
		}
		
		return -1;
	}
	
	@SuppressWarnings("exports")
	public CIdCollection getCurrent()
	{
		// Creates a current collection on first demand, so this never returns null.
		if (current==null)
		{
			newCurrent();
		}
		
		return current;
	}
	
	
	@SuppressWarnings("exports")
	public void setCurrent(CIdCollection collection)
	{
		if (current!=null)
		{
			current.jColl.setCurrent(false);
		}
		
		// A null argument is allowed and leaves the set with no current collection.
		current = (DbIdCollection)collection;
		
		if (current!=null)
		{
			current.jColl.setCurrent(true);
		}
	}
	
	public CIdCollectionIterator getIdCollections()
	{
		// The iterator works on a snapshot, so collections added or removed afterwards do not show
		// up in it.
		return new DbIdCollectionIterator(this);
	}

	public CIdCollection getCollection(String title)
	{
		for(DbIdCollection collection : collections)
		{
			// Collections that are removed but not yet saved are skipped, so a removed title no
			// longer resolves. The first match is returned.
			if (!collection.isRemoved() && collection.getTitle().equals(title))
			{
				return collection;
			}
		}
		
		return null;
	}
	
	public void setTitledCollection(IdCollection collection)
	{
		throw new NotQuiteImplementedException();
	}

	public void saveCollection(IdCollection collection)
	{
		
	}

	public CIdCollection removeCollection(String title)
	{
		Iterator<DbIdCollection> iter = collections.iterator();
		DbIdCollection match = null;
		DbIdCollection newCurrent = null;
		
		// One pass finds the collection with the title and the first other collection not yet
		// removed, stopping once both are known. Example: with A, B (current) and C, removing "B"
		// picks A as the replacement, matches B and stops; since B was current, A becomes current.
		// If no replacement exists, current becomes null.
		while (iter.hasNext() && (newCurrent==null || match==null))
		{
			DbIdCollection next = iter.next();
			
			if (next.getTitle().equals(title))
			{
				next.remove();
				match = next;
			}
			else
			{
				if (newCurrent==null && !next.isRemoved())
				{
					newCurrent = next;
				}
			}
		}
		
		if (match!=null && match==current)
		{
			setCurrent(newCurrent);
		}
		
		return match;
	}

	
	public synchronized void save()
	{
		// All deletes, stores and updates run in one transaction. The in-memory queue and list are
		// cleaned only after the commit.
		rm.startTransaction();
	
		for(JpaObjectCollectionMember jpaObjectCollectionMember : removeMembersOnSave)
		{
			rm.removeObject(jpaObjectCollectionMember);
		}
		
		int next = 0;
		
		for(DbIdCollection collection : collections)
		{
			if (collection.isRemoved())
			{
				rm.removeObject(collection.jColl);
			}
			else
			{
				// Surviving collections get consecutive numbers in list order, which closes the
				// gaps left by removed ones.
				collection.jColl.setNumber(next++);
				
				if (collection.isNew())
				{
					rm.storeObject(collection.jColl);
				}
				else
				{
					rm.updateObject(collection.jColl);
				}
			}
		}

		rm.commitTransaction();
		
		removeMembersOnSave.clear();
		collections.removeIf(c -> c.isRemoved());
	}
	
	
	protected static final class DbIdCollectionIterator implements CIdCollectionIterator
	{
		protected ArrayList<DbIdCollection> collectionsCopy;
		protected int nextIdx;
		protected int size;
		
		protected DbIdCollectionIterator(DbIdCollectionSet set)
		{
			// Copies the list at construction. copy() shares that snapshot and starts again at
			// index 0.
			this(new ArrayList<DbIdCollection>(set.collections));
		}
		
		
		private DbIdCollectionIterator(ArrayList<DbIdCollection> collectionsCopy)
		{
			this.collectionsCopy = collectionsCopy;
			this.size = collectionsCopy.size();
			
			nextIdx = 0;
		}


		public boolean hasNext() { return nextIdx<size; }
		@SuppressWarnings("exports")
		public CIdCollection next() { return collectionsCopy.get(nextIdx++); }
		public void remove() { throw new UnsupportedOperationException(); }
		public void reset() { nextIdx = 0; }
		public int size() { return size; }
		public CIdCollectionIterator copy() { return new DbIdCollectionIterator(collectionsCopy); }
	
	}


	@SuppressWarnings("exports")
	public void replaceCollection(CIdCollection replaceCollection, IdCollection newCollection)
	{
		// Only marks the old collection removed and does not add newCollection. Passing the same
		// object for both leaves everything as it is.
		if (replaceCollection!=newCollection)
		{
			((DbIdCollection)replaceCollection).remove();
		}
	}
	
	protected void markMemberForRemoval(JpaObjectCollectionMember member)
	{
		removeMembersOnSave.add(member);
	}


	public void addCollection(IdCollectionRecord record)
	{
		DbIdCollection c;
		
		// Builds a collection from a journal record. The record's title replaces the generated
		// untitled name, and member ids are added in record order, with duplicates ignored by
		// addTractionId.
		if (record.current)
		{
			c = newCurrent_();
		}
		else
		{
			c = newOther_();
		}
		
		c.setTitle(record.title);
		
		if (record.members!=null)
		{
			for(TractionIdField id : record.members)
			{
				c.addTractionId(id.getTractionId());
			}
		}
	}
}
