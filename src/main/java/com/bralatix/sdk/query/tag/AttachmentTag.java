/*
 * Looks up an attachment named by the tractionid attribute, either as "@N", attachment N of the
 * current entry, or as an ID parsed by the context's rapid selector. It then loads the attachment
 * from the journal with the current journal request. A missing or malformed ID logs a warning and
 * resolves to null, and load failures are logged and rethrown.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;

public class AttachmentTag extends AbstractAttachmentTag
{

    
    public AttachmentTag(Configuration pConfig)
    {
        super(pConfig);
    }

    @Override
    protected final Attachment getAttachment(Scope pScope) throws AuthenticationException, DocumentLoadFailedException
    {
        TractionId attId = getAttachmentId(pScope);
        try {
            return (pScope.getContext().getJournal().getAttachment(attId, pScope.getCurrentJournalRequest()));
        }
        catch(AuthenticationException | DocumentLoadFailedException | RuntimeException ex) {
            // Logged here for the ID, then rethrown unchanged so AbstractAttachmentTag's handling
            // still applies.
            logWarning(pScope, ex, "Failed to load attachment for " + attId);
            // let the caller handle the exception
            throw ex;
        }
    }
    
    protected TractionId getAttachmentId(Scope pScope) {
        
        // The value is trimmed, so a blank attribute counts as empty.
        String attIdStr = getAttributeValueTrimmedOrEmpty("tractionid", pScope);
        if (attIdStr.isEmpty()) {
            logWarning(pScope, new ConfigurationException("tractionid attribute required"), "no attachment ID specified");
            return null;
        }
        
        if (StringUtil.startsWith(attIdStr, '@')) {
            // deal with the "current entry plus attachment number" syntax
            Entry entry = pScope.getCurrentEntry();
            if (entry != null) {
                String partStr = attIdStr.substring(1);
                // MIN_VALUE marks an unparseable number: "@x" warns and returns null. Since it is
                // the sentinel, "@-2147483648" also counts as not a number.
                int part = NativeTypeConversion.stringToInt(partStr, Integer.MIN_VALUE);
                if (part == Integer.MIN_VALUE) {
                    logWarning(pScope, new MessageException("Not a number " + partStr), "@ should be followed by an attachment number");
                    return null;
                }
                else if (part < 0) {
                    // For example "@-1" parses to -1 and is rejected here.
                    logWarning(pScope, new MessageException(partStr + " < 0"), "@ should be followed by a (non-negative) attachment number");
                    return null;
                }
                else {
                    // For example, "@2" gives attachment 2 of the current entry's ID.
                    return entry.getTractionId().getAttachmentId(part);
                }
            }
            else {
                logMissingObjectWarning(pScope, Entry.class, "relative attachment ID " + attIdStr + " requires a current entry");
                return null;
            }
        }
        else {
            TractionId attId = pScope.getContext().getRapidSelector().parseTractionId(attIdStr);
            // Both a null parse result and a parsed ID that fails isValid lead to a warning and
            // null.
            if (attId == null || !attId.isValid()) {
                logWarning(pScope, new ConfigurationException("tractionid invalid"), attIdStr + " did not seem to refer to a valid Traction ID");
                return null;
            }
            else {
                return attId;
            }
        }
    }

}
