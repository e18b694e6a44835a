package com.bralatix.batchusercreation.sdl.tag;

import com.bralatix.batchusercreation.view.BatchUserCreation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * An SDL tag that iterates over all of the records in a batch of users.
 * 
 * Each record is resolved into the loop scope before the children are evaluated.
 */
public final class BatchUserCreationRecordsTag extends LoopTag {

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {

		BatchUserCreation.Records records =
				scope.getCurrent(BatchUserCreation.Records.class);
		// The child scope is created up front so every record writes into the same loop scope
		// rather than the caller's.
		Scope s = scope.create(this);

		// check for no object
		if (records == null) {
			logMissingObjectWarning(scope, BatchUserCreation.Records.class);
			// Zero iterations, so only the none branch can produce output.
			evalNones(0, scope, out);
			return;
		}

		// iterate!
		int loopCounter = 0;
		Iterator<BatchUserCreation.Record> iter = records.iterator();
		// Skipping happens on the iterator before max is read, so skipped records never count
		// toward the maximum.
		applySkipAttribute(scope, iter);
		int max = getMaxAttribute(scope);
		while (iter.hasNext()) {
			BatchUserCreation.Record record = iter.next();
			record.modifyScope(s);
			// The counter is incremented before evalChildren, so the record that stops the loop
			// still counts; evalNones then receives every record that was resolved into scope.
			if (!shouldContinueLoop(loopCounter++, iter, s, max)) {
				break;
			}
			evalChildren(s, out);
		}
		evalNones(loopCounter, scope, out);
	}
}
