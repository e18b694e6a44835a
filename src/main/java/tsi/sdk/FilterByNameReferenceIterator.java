/*
 * Wraps a reference iterator and yields only the references whose type verb equals the given verb.
 * It keeps one matching reference loaded ahead: the constructor, next() and reset() each call
 * findNext(), which pulls from the wrapped iterator until it finds a match or runs out, so
 * hasNext() only checks whether that buffer is filled.
 */
package tsi.sdk;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.iter.AbstractReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;

/**
 * implementation of an iterator that wraps another iterator, but filters based on a
 * specific name
 */
public final class FilterByNameReferenceIterator extends AbstractReferenceIterator {

	private final ReferenceIterator wrap;
	private final String verb;
	private Reference next;
	
	public FilterByNameReferenceIterator( String verb, ReferenceIterator wrap)
		{
		this.wrap = wrap;
		this.verb = verb;
		next = findNext();
		}

    @Override
	public Reference nextReference() 
		{
		return next();
		}

    @Override
	public ReferenceIterator copy() 
    	{
		// The copy is built over a copy of the wrapped iterator, so it starts its own look-ahead
		// without advancing this one.
		return new FilterByNameReferenceIterator(verb, wrap.copy());
		}

    @Override
	public Reference next() 
    	{
    	Reference ret = next;
    	next = findNext();
    	return ret;
		}

    @Override
	public boolean hasNext() 
		{
		return next != null;
		}

	private final Reference findNext()
		{
		Reference ret = null;
	
		while (wrap.hasNext())
			{
			Reference cur = wrap.nextReference();
			ReferenceType type = cur.getType();
			if (this.verb.equals(type.getVerb()))
				{
				ret = cur;
				break;
				}
			}
		
		return ret;
		}

    @Override
	public void reset() 
		{
		wrap.reset();
		// Reload the buffer after rewinding, or hasNext would still report the look-ahead taken
		// before reset.
		next = findNext();
		}

	}
