/*
 * Sorts objects into configured buckets. separate gives every bucket an empty set in list order,
 * then asks getMatchingBucket for each object; that method returns the first bucket whose matches
 * accepts the object with the stored context and project. Objects that match no bucket are
 * dropped. Subclasses supply propertiesToString to add their own fields to toString.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.AbstractConfiguredBucket;
import com.bralatix.sdk.util.Grouper;
import com.bralatix.sdk.util.StringUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.sdk.Context_;

public abstract class AbstractGrouper<T, B extends AbstractConfiguredBucket<T>> implements Grouper<T, B> {

	protected final Context_ ctx;
	protected final List<B> buckets;
	protected final Project contextProject;

	protected AbstractGrouper(Context_ ctx, List<B> buckets, Project contextProject) {
		this.ctx = ctx;
		this.buckets = buckets;
		this.contextProject = contextProject;
	}

	@Override
	public final String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(getClass().getName());
		ret.append(" [");
		ret.append(StringUtil.join(this.buckets, ','));
		// Subclass output goes after the comma-joined buckets and before the closing bracket.
		propertiesToString(ret);
		ret.append(']');
		return ret.toString();
	}

	protected abstract void propertiesToString(StringBuilder ret);

	@Override
	public final boolean hasBucket(B bucket) {
		return this.buckets.contains(bucket);
	}

	@Override
	public final Map<B, ? extends Collection<T>> separate(Iterable<? extends T> newGroupedObjects) {
		// LinkedHashMap keeps bucket order, and each LinkedHashSet drops duplicate objects.
		Map<B, Set<T>> ret = new LinkedHashMap<B, Set<T>>();
		//initialize for all buckets managed
		for (B bucket : this.buckets) {
			ret.put(bucket, new LinkedHashSet<T>());
		}
		// A null input returns every bucket mapped to an empty set.
		if (newGroupedObjects != null) {
			for (T object : newGroupedObjects) {
				B bucket = getMatchingBucket(object);
				//only add in the item if we found a bucket match
				if (bucket != null) {
					ret.get(bucket).add(object);
				}
			}
		}
		return ret;
	}

	@Override
	public final B getMatchingBucket(T object) {
		// The first match wins, so list order decides between overlapping buckets.
		for (B bucket : this.buckets) {
			if (bucket.matches(this.ctx, object, this.contextProject)) {
				return bucket;
			}
		}
		return null;
	}

}
