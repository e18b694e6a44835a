/*
 * Reorders a parent entry's references to follow the child order stored in its edit_children
 * property. create drains the given iterator into a list, sorts it with ChildOrder and wraps the
 * result in this list-backed iterator, whose cursor walks the list by index. Listed children come
 * first in listed order, and unlisted ones follow in their original relative order.
 */
package tsi.sdk;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.iter.AbstractReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.StringUtils;

public class SdkParentReferenceIterator extends AbstractReferenceIterator {

	private final ArrayList<Reference> refs;
	private int curindex;

	public static final ReferenceIterator create(Entry_ entry, ReferenceIterator refs, JournalRequest_ jreq) {

		// Rewinds the caller's iterator so the emptiness check and the draining below start from
		// the first reference.
		refs.reset();
		if (!refs.hasNext()) {
			return refs;
		}

		String children = entry.getProperties().getProperty("edit_children");

		// TODO: is this correct in all cases?
		if (StringUtils.isEmpty(children)) {
			// With no stored child order, the original iterator is returned, already reset.
			return refs;
		}

		ArrayList<String> childlist = new ArrayList<>();
		NativeTypeConversion.string2list(children, childlist);

		long[] fqids = new long[childlist.size()];
		for (int i = 0; i < fqids.length; i++) {
			// TODO: check format
			fqids[i] = NativeTypeConversion.string2long(childlist.get(i), -1L);
		}

		ArrayList<Reference> list = new ArrayList<>();
		while (refs.hasNext()) {
			list.add(refs.next());
		}
		// Example: fqids [7, 3] and references with fqids 3, 9, 7 sort to 7, 3, 9.
		list.sort(new ChildOrder(list, fqids));

		return new SdkParentReferenceIterator(refs.getMainType(), list);
	}

	public SdkParentReferenceIterator(ReferenceType mainType, ArrayList<Reference> refs) {

		this.refs = refs;
		this.curindex = 0;

		setMainType(mainType);
		reset();
	}

	@Override
	public boolean hasNext() {
		return curindex < refs.size();
	}

	@Override
	public Reference next() {
		if (hasNext()) {
			return refs.get(curindex++);
		}
		throw new NoSuchElementException();
	}

	@Override
	public ReferenceIterator copy() {
		// The copy shares the same list but gets its own cursor at zero.
		return new SdkParentReferenceIterator(getMainType(), refs);
	}

	@Override
	public int size() {
		return refs.size();
	}

	@Override
	public boolean isEmpty() {
		return refs.isEmpty();
	}

	@Override
	public void reset() {
		curindex = 0;
	}

	private static final class ChildOrder implements Comparator<Reference> {

		private final ArrayList<Reference> list;
		private final long[] fqids;

		public ChildOrder(ArrayList<Reference> cur, long[] fqids) {
			// Taken before list.sort rearranges the list, so indexOfRef reports pre-sort
			// positions.
			this.list = new ArrayList<>(cur);
			this.fqids = fqids;
		}

		private int indexOfFqid(Reference ref) {
			long fqid = ref.getTractionId().getFqid();
			for (int i = 0; i < fqids.length; i++) {
				// On duplicate fqids the first match wins.
				if (fqid == fqids[i]) {
					return i;
				}
			}
			// Unlisted references get MAX_VALUE so they sort after every listed one.
			return Integer.MAX_VALUE;
		}

		private int indexOfRef(Reference ref) {
			for (int i = 0; i < list.size(); i++) {
				// Matches by identity, not equals.
				if (ref == list.get(i)) {
					return i;
				}
			}
			return Integer.MAX_VALUE;
		}

		@Override
		public int compare(Reference a, Reference b) {
			int ia = indexOfFqid(a);
			int ib = indexOfFqid(b);

			// Two references that are both unlisted are ordered by their original place in the
			// list.
			if (ia == Integer.MAX_VALUE && ib == Integer.MAX_VALUE) {
				int ia2 = indexOfRef(a);
				int ib2 = indexOfRef(b);
				return ia2 - ib2;
			}
			// Both indices are non-negative, so a difference involving MAX_VALUE cannot overflow.
			return ia - ib;
		}

	}

}
