/*
 * Collects one on-this-page entry per label id, creating entries on first request and listing them
 * either unsorted or in a given order.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.view.OnThisPage;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnThisPage_ implements OnThisPage {
	private final Map<Long, OnThisPageEntry> data = new HashMap<>();

	@Override
	public final Iterable<OnThisPageEntry> getAll(final Comparator<? super OnThisPageEntry> sortOrder) {
		// With no comparator the caller gets a read-only live view in HashMap order. Otherwise the
		// caller gets a sorted copy that later additions do not change.
		if (sortOrder == null) {
			return Collections.unmodifiableCollection(data.values());
		} else {
			final List<OnThisPageEntry> ret = new ArrayList<>(data.values());
			ret.sort(sortOrder);
			return ret;
		}
	}

	@Override
	public final OnThisPageEntry getOrCreate(final LabelName labelName) {
		final Long key = labelName.getId();
		OnThisPageEntry entry = data.get(key);
		if (entry == null) {
			entry = new OnThisPageEntry(labelName);
			data.put(key, entry);
		}
		return entry;
	}
}
