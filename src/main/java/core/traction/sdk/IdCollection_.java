/*
 * Keeps an insertion-ordered set of TractionId_ values with a title and stores both as a complex
 * property, with ids as a list and the title as a string. copy yields an independent set holding
 * the same id objects, and it records the source title as the copy's old title. getOldTitle
 * therefore reports the title a copy started with, and null for a fresh instance. Ids passed in
 * are cast to TractionId_, so other TractionId types are rejected with a ClassCastException.
 */
package core.traction.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.IdCollection;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.Set;

public class IdCollection_ implements IdCollection, ComplexProperty {

	private static final String IDS = "ids";

	private static final String TITLE = "title";

	protected String old_title_ = null;
    protected final Set<TractionId_> ids_;
    protected String title_;


    public IdCollection_() {
    	ids_ = new LinkedHashSet<TractionId_>();
    	title_ = null;
    }
    /**
     * Both getCopy and getModifiableVersion go through here, so either returns a separate set that
     * the caller may change without touching this one.
     */
    public final IdCollection copy() {
    	IdCollection_ ret = new IdCollection_();
    	ret.ids_.addAll(this.ids_);
    	ret.title_ = this.title_;
    	ret.old_title_ = this.title_;
    	return ret;
    }
    public final String getOldTitle() {
    	return this.old_title_;
    }
    @Override
	public final IdCollection getCopy() {
    	return copy();
    }
    @Override
	public final IdCollection getModifiableVersion() {
    	return copy();
    }
    @Override
	public final String getTitle() {
        return this.title_;
    }
    @Override
	public final void setTitle(String title) {
        this.title_ = title;
    }
    @Override
	public final boolean addTractionId(TractionId id) {
        // A null id is ignored and reported as not added; a duplicate also returns false because
        // the set already holds it.
        return id!=null ? this.ids_.add((TractionId_)id) : false;
    }
    @Override
	public final boolean removeTractionId(TractionId id) {
        return id!=null ? this.ids_.remove((TractionId_)id) : false;
    }
    @Override
	public final SequencedSet<TractionId_> getTractionIds() {
        // Returns a snapshot taken under the set's lock, so later changes to this collection do
        // not show through.
        synchronized(ids_) {
            return Collections.unmodifiableSequencedSet(new LinkedHashSet<>(ids_));
        }
    }
    @Override
	public final boolean isEmpty() {
        return ids_.isEmpty();
    }
    @Override
    public final void setTractionIds(Collection<? extends TractionId> ids) {
        synchronized(ids_) {
        	// The old ids are cleared first, so a null or empty argument leaves the collection
        	// empty.
        	ids_.clear();
        	if (ids!=null) {
	            for(TractionId id : ids) {
	            	this.ids_.add((TractionId_)id);
	            }
        	}
        }
    }
    @Override
	public String toString() {
        return "(IdCollection_: title: "+title_+" ids_: "+this.ids_+")";
    }
	@Override
	public final void saveInstance(GetPutProperty store) {
		SimpleProperties.saveString(store, TITLE, title_);
		// Saved as a list under the same "ids" key and '.' argument that loadInstance reads back.
		ComplexPropertyList.saveList(IDS, store, TractionId_.class, ImmutableList.copyOf(this.ids_), '.');
	}
	@Override
	public final boolean loadInstance(GetProperty store) {
        this.title_ = SimpleProperties.loadString(store, TITLE, null);
        // A stored collection must have a title. Without one, loading fails and the current ids
        // are left as they were.
        if (this.title_==null) {
        	// There is no title property.
        	return false;
        }
        // Loaded ids replace the current ones rather than being merged with them.
        this.ids_.clear();
        Engine.atoms.loadIdList(IDS, store, this.ids_, '.');
        return true;
	}

}
