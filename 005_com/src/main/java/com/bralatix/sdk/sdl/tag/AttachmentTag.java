/*
 * Condition tag that chooses an attachment by the url attribute, then by number, then by
 * tractionid, and makes it the scope's current document through Entries.modifyScopeForDocument.
 * The first attribute that is usable decides, and the tag is true only if that lookup finds an
 * attachment. URL and number lookups go through the current entry, while a traction ID is fetched
 * from the journal.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Sets the scope's current attachment.
 * TODO: Remove duplication of code
 */
public final class AttachmentTag extends BooleanScopeTag
{
    public AttachmentTag(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_URL = "url";

    public static final String ATTR_NUMBER = "number";

    @Override
    public final boolean isTrue(Scope scope)
    {
        // A url that is blank after trimming counts as absent, so the number attribute is tried
        // next.
        String url = getAttributeValue(ATTR_URL, scope, "").trim();
        if (!"".equals(url))
            return testAndSet(scope, url);
        // A missing or unparsable number becomes -1, and only positive values are used: "0" or
        // "abc" falls through to tractionid.
        int number = NativeTypeConversion.stringToInt(getAttributeValue(ATTR_NUMBER, scope, null), -1);
        if (number > 0)
            return testAndSet(scope, number);
        // The tractionid text is parsed by the context's rapid selector; an unparsable value is
        // caught by the checks in the ID overload.
        String tractionIdStr = getAttributeValue("tractionid", scope, null);
        if (tractionIdStr != null)
            return testAndSet(scope, scope.getContext().getRapidSelector().parseTractionId(tractionIdStr));
        return false;
    }

    private final boolean testAndSet(Scope scope, String url)
    {
        Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null)
            return false;
        // Looks up the entry's captured version for that url; no current entry or no captured
        // version makes the tag false.
        Attachment capturedVersion = currentEntry.getCapturedVersion(url);
        if (capturedVersion == null)
            return false;
        Entries.modifyScopeForDocument(scope, capturedVersion, null, false);
        return true;
    }

    private final boolean testAndSet(Scope scope, int attachmentNumber)
    {
        Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null)
            return false;
        // Builds a type-2 attachment ID from the current entry's fqid and the given number. For
        // example, number 3 asks the entry for its third attachment ID under that fqid.
        Context context = scope.getContext();
        // type 2 is an attachment id
        Attachment forId = currentEntry.getAttachment(context.getSdkFactory().createTractionId(context, currentEntry.getTractionId().getFqid(), attachmentNumber,
                2));
        if (forId == null)
            return false;
        Entries.modifyScopeForDocument(scope, forId, null, false);
        return true;
    }

    private final boolean testAndSet(Scope scope, TractionId id)
    {
        // Rejects null, invalid or non-attachment (type other than 2) IDs before any journal call.
        if (id == null || !id.isValid() || id.getType() != 2)
            return false;
        // Authentication and journal failures are swallowed and make the tag false.
        try
        {
            Attachment forId = scope.getContext().getJournal().getAttachment(id, scope.getCurrentJournalRequest());
            if (forId == null)
                return false;
            Entries.modifyScopeForDocument(scope, forId, null, false);
            return true;
        }
        catch (AuthenticationException ignore) { }
        catch (JournalException ignore) { }
        return false;
    }

}
