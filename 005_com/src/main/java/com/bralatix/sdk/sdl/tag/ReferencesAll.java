/*
 * Narrows the References loop to all references of the current entry in the chosen direction, with
 * optional filtering by reference type. The include attribute keeps only the listed types and
 * takes precedence; exclude drops the listed types and is read only when include is absent.
 * Filtering is done lazily by wrapper iterators that look one element ahead, so the type names are
 * parsed once per evaluation and the references are scanned as the loop advances.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;

import java.util.HashSet;
import com.bralatix.sdk.sdl.tag.content.ReferencesByType;

public class ReferencesAll
	extends References
{
	public ReferencesAll(Configuration config)
	{
		super(config);
	}

	public static final String ATTR_INCLUDE = "include";
	public static final String ATTR_EXCLUDE = "exclude";
	
	/**
	 * Replaces the parent's lookup, so scope iterator variables, configuration properties and the
	 * verb, typeid, type and typemask attributes play no part here. Returns null when there is no
	 * current entry.
	 */
	@Override
    public ReferenceIterator getReferenceIterator(Scope scope)
	{
		Entry msg = scope.getCurrentEntry();

		if (msg != null) {
			ReferenceIterator  ret;
            ReferenceSet xrefs = msg.getReferences();
			int direction = getDirectionFromAttribute(this, scope);
			ret = xrefs.getAllReferences(direction);

			String include = getAttributeValue(ATTR_INCLUDE, scope, null);
			if (include != null) {
				HashSet<ReferenceType> set = new HashSet<>();
				ReferencesByType.parseReferenceTypes(scope.getContext().getRapidSelector(), msg.getTractionId().getProject(), include, set);
				ret = new ReferencesWithInclude(ret, set);
			}
			else {
				String exclude = getAttributeValue(ATTR_EXCLUDE, scope, null);
				if (exclude != null) {
					HashSet<ReferenceType> set = new HashSet<>();
					ReferencesByType.parseReferenceTypes(scope.getContext().getRapidSelector(), msg.getTractionId().getProject(), exclude, set);
					ret = new ReferencesWithExclude(ret, set);
				}
			}

			return ret;
		}
		else {
			return null;
		}
	}


    /**
     * Holds the next accepted reference in next; a null next means the wrapped iterator is
     * exhausted. reset must run before the first hasNext, and both subclass constructors call it.
     */
    protected abstract static class FilteredReferenceIterator
        extends ReferenceIterator
    {
    	private ReferenceIterator   wrap;
    	private Reference           next = null;

        public abstract boolean include(Reference reference);

        public FilteredReferenceIterator(ReferenceIterator iter)
        {
            wrap = iter;
        }

        @Override
        public boolean hasNext()
        {
            return next != null;
        }

        @Override
        public Reference nextReference()
        {
        	// Returns the held element and then advances the lookahead; once the iterator is
        	// exhausted it returns null instead of throwing.
        	final Reference ret = next;
        	findNext();
        	return ret;
        }

        @Override
        public Reference next()
        {
            return nextReference();
        }

        @Override
        public void reset()
        {
            wrap.reset();
            findNext();
        }

        /**
         * Pulls from the wrapped iterator until include accepts one, leaving next null if none
         * does. Rejected elements are consumed and are not revisited until reset.
         */
        private void findNext()
        {
            next = null;
            while (wrap.hasNext()) {
                next = wrap.nextReference();
                if (include(next)) {
                    break;
                }
                else {
                	next = null;
                }
            }
        }
    }

	protected static final class ReferencesWithInclude
        extends FilteredReferenceIterator
    {
		private HashSet<ReferenceType>	include;

		public ReferencesWithInclude(ReferenceIterator iter, HashSet<ReferenceType> include)
		{
			super(iter);
			this.include = include;
			reset();
		}

        @Override
        public boolean include(Reference reference)
        {
            // Keeps a reference only when its type is found in the set by HashSet lookup; null
            // references are dropped.
            return reference != null && include.contains(reference.getType());
        }
	}

	protected static final class ReferencesWithExclude
        extends FilteredReferenceIterator
    {
		private HashSet<ReferenceType>	exclude;

		public ReferencesWithExclude(ReferenceIterator iter, HashSet<ReferenceType> exclude)
		{
			super(iter);
			this.exclude = exclude;
			reset();
		}

        @Override
        public boolean include(Reference reference)
        {
            // Keeps a reference only when its type is absent from the set; null references are
            // dropped here too.
            return reference != null && !exclude.contains(reference.getType());
        }
	}
}

// vim:ts=4:sw=4:tw=100:noet
