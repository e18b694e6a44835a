/*
 * A relationship given as a verb and a target string; the target resolves to a TractionId through
 * the context.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;

@SuppressWarnings("javadoc")
public interface NewRelationship {
	public String getVerb();
	public String getTarget();
	public default TractionId getTargetId(final Context ctx) {
		return ctx.getRapidSelector().parseTractionId(getTarget());
	}
}
