/*
 * Prints a comma-joined list of traction ids for the page's current target: the current item, else
 * the current entry, else the selected entries. eval gets the ids from getTargets and hands them
 * to printCompressedTractionIdsSpec. That method prints nothing for no ids and the full name for
 * one id. For several ids it joins the values of the compressing iterator, which shortens an id to
 * its entry number when it is in the same project as the id before it.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.ArrayUtils;

public class UrlTargets extends Tag {

	/**
	 * Walks the array once. It yields the full name for the first id and for any id whose project
	 * differs from the one just before it, and otherwise only the entry number. The comparison is
	 * always with the previous array element, so three ids in one project give the name, then an
	 * entry number, then an entry number.
	 */
	private static final class CompressedRenderedIds implements
			Iterator<String> {

		private final TractionId[] entryIds;
		private final int length;
		private int next;

		private CompressedRenderedIds(TractionId[] entryIds) {
			this.entryIds = entryIds;
			this.length = entryIds.length;
			this.next = 0;
		}

		@Override
		public final boolean hasNext() {
			if (next < length) {
				return true;
			}
			return false;
		}

		@Override
		public final String next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			if (next == 0) {
				return entryIds[next++].getName();
			} else {
				TractionId prev = entryIds[next - 1];
				TractionId curr = entryIds[next];

				if (prev.getProject().equals(curr.getProject())) {
					return String.valueOf(entryIds[next++].getEntry());
				} else {
					return entryIds[next++].getName();
				}
			}
		}
	}

	public static final void printCompressedTractionIdsSpec(
			Appendable out, TractionId[] entryIds) throws IOException {
		// ArrayUtils.getLength returns 0 for a null array, so a null array and an empty array both
		// print nothing.
		switch (ArrayUtils.getLength(entryIds)) {
		case 0:
			// skip it
			break;
		case 1:
			// just print the single name
			out.append(entryIds[0].getName());
			break;
		default:
			StringUtil
					.getNullSkippingJoiner(',')
					.appendTo(out, new CompressedRenderedIds(entryIds));
		}
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		printCompressedTractionIdsSpec(out, getTargets(scope));
	}

	/**
	 * An item takes precedence over an entry. The selected entries are used only when both are
	 * absent, and an empty or null result from them prints nothing.
	 */
	protected TractionId[] getTargets(Scope scope) {
		CTractionUrl url = scope.getContext().getUrl();
		TractionId currentEntryOrItem = url.getCurrentItem();
		if (currentEntryOrItem == null) {
			currentEntryOrItem = url.getCurrentEntry();
		}

		if (currentEntryOrItem != null) {
			return new TractionId[] { currentEntryOrItem };
		} else {
			return url.getEntriesSelected();
		}
	}

}
