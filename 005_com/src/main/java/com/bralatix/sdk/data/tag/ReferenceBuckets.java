package com.bralatix.sdk.data.tag;

import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

public abstract class ReferenceBuckets extends LoopTag {

	public ReferenceBuckets() {
		super();
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		int loopcounter = 0;
		// Children run in this child scope while the none blocks also see it.
		Scope s = scope.create(this);
		Iterator<? extends ReferenceBucket> iter = getReferenceBuckets(scope);
		if (iter != null) {
			// Skip is applied before counting, so skipped buckets never count toward max.
			applySkipAttribute(scope, iter);
			int max = getMaxAttribute(scope);
			while (iter.hasNext()) {
				// The bucket is set on the outer scope, before the continuation check, so the last
				// one read stays current even when the loop stops.
				ReferenceBucketTag.setCurrentReferenceBucket(scope, iter.next());
				if (!shouldContinueLoop(loopcounter++, iter, s, max)) break;
				evalChildren(s, out);
			}
		}
		
		// Evaluates any "none" blocks when the loop counter is still zero -- either we
		// never entered the loop or we iterated over nothing.
		evalNones(loopcounter, s, out);
	}
	
	protected abstract Iterator<? extends ReferenceBucket> getReferenceBuckets(Scope scope);

}
