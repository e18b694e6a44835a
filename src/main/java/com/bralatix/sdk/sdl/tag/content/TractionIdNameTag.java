package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * A tag that requires a TractionId to be specified as an attribute, and writes the name of that TractionId (Entry, item, field, etc.).
 *
 * @param attributes
 *            fqid: A fully-qualified Traction ID (as a numeric long).
 *            tractionid: A fully-qualified Traction ID (as a string).
 * @param childTagsPermitted
 *            No.
 * @param iterable
 *            No.
 * @param description
 *            A tag that returns a name for an ID.
 */
public class TractionIdNameTag extends Tag {

    public TractionIdNameTag(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {

        TractionId id = getTractionId(scope);
        // An invalid or missing ID prints nothing rather than an error.
        if (id != null && id.isValid()) {
            out.print(id.getName());
        }
    }

    protected TractionId getTractionId(Scope scope) {
        return getTractionIdFromAttributes(scope);
    }

    protected final TractionId getTractionIdFromAttributes(Scope scope) {

        Context context = scope.getContext();

        // Long.MIN_VALUE is the sentinel for a missing or unparsable fqid, so that exact value can
        // never be given as an ID.
        long fqid = NativeTypeConversion.stringToLong(getAttributeValue("fqid", scope), Long.MIN_VALUE);
        // A numeric fqid takes priority over the tractionid string when both are present.
        if (fqid != Long.MIN_VALUE) {
            return context.getSdkFactory().createTractionId(fqid);
        }

        String idStr = getAttributeValue("tractionid", scope);
        if (StringUtils.isNotBlank(idStr)) {
            return context.getRapidSelector().parseTractionId(idStr);
        }

        return null;
    }
}
