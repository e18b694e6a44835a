/*
 * Adapts a user's loaded FileIdCollectionSetData to the IdCollectionSet interface and persists
 * through data.save(user). Each method that changes the set updates the data and then saves it, so
 * every change is written at once. getCurrent also names an untitled current collection and saves
 * it. translateToRecords turns each collection into an IdCollectionRecord with one shared
 * timestamp.
 */
package tsi.file;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.IdCollection;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.iter.CollectionCIdCollectionIterator;

import core.traction.journal.atom.User_;
import core.traction.journal.record.IdCollectionRecord;
import core.traction.sdk.IdCollection_;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Local implementation of an IdCollectionSet
 */
public final class

FileIdCollectionSet
implements IdCollectionSet
{
	public static final FileIdCollectionSet
	createInstance( User_ user )
	{
		return new FileIdCollectionSet( user,FileIdCollectionSetData.load( user ) );
	}

	private
	FileIdCollectionSet( User_ user,FileIdCollectionSetData set )
	{
		this.user = user;
		this.data = set;
	}

	@Override
	public final String
	toString()
	{
		return( data.toString() );
	}

	@Override
	public final CIdCollection
	newCurrent()
	{
		final IdCollection_  ret;

		ret = data.newCurrent();
		saveCollection( ret );

		return( ret );
	}

	@Override
	public final CIdCollection
	getCurrent()
	{
		final IdCollection_  ret;

		ret = data.getCurrent();

		// A current collection without a title gets the next generated untitled name, and it is
		// saved immediately.
		if( ret.getTitle() == null ) {
			ret.setTitle( data.nextUntitledName() );
			saveCollection( ret );
		}

		return( ret );
	}

	@Override
	public final void
	setCurrent( CIdCollection collection )
	{
		// The collection must be an IdCollection_, otherwise the cast throws ClassCastException.
		data.setCurrent( (IdCollection_)collection );
		save();
	}

	@Override
	public final CIdCollectionIterator
	getIdCollections()
	{
		return new CollectionCIdCollectionIterator( data.getCollections() );
	}

	@Override
	public final CIdCollection
	getCollection( String title )
	{
		return data.getCollectionByTitle(title);
	}

	@Override
	public final void
	setTitledCollection( IdCollection collection )
	{
		data.setCollectionWithTitle( (IdCollection_)collection );
		save();
	}

	@Override
	public final void
	saveCollection( IdCollection collection )
	{
		data.updateCollection( (IdCollection_)collection );
		save();
	}

	@Override
	public final CIdCollection
	removeCollection( String title )
	{
		final CIdCollection  ret;

		ret = data.removeCollection( title );
		save();

		return( ret );
	}

	@Override
	public final void
	save()
	{
		data.save( user );
	}

	@Override
	public final void
	replaceCollection( CIdCollection replaceCollection,IdCollection newCollection )
	{
		// Removes by the old title and then saves the new collection; each step writes the set.
		removeCollection( replaceCollection.getTitle() );
		saveCollection( newCollection );
	}

	public final List<IdCollectionRecord>  translateToRecords()
	{
		final ArrayList<IdCollectionRecord>  ret;
		final Date recordDate;
		final String  curTitle;

		ret = new ArrayList<IdCollectionRecord>();
		recordDate = new Date();
		curTitle = data.getCurrent().getTitle();

		for( IdCollection_ coll:data.getCollections() ) {
			IdCollectionRecord rec;

			// A collection is marked current when its title matches the current one's. A null
			// current title marks none.
			rec = new IdCollectionRecord(user,coll.getTractionIds(),coll.getTitle(), curTitle != null && curTitle.equals(coll.getTitle()));
			rec.date=recordDate;
			ret.add(rec);
		}

		return( ret );
	}

	private final User_  user;
	private final FileIdCollectionSetData  data;
}
