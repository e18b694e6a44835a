/*
 * Finds the earlier tracked item an incoming mail answers by resolving message ids from its
 * In-Reply-To header, then from its References header, and uses a match to choose where the reply
 * is posted. route calls getReplyTarget, which consults References only when the In-Reply-To
 * lookup yields an invalid id. Each candidate id is resolved through the engine's message
 * metadata. Failure is signalled throughout by the engine's invalid id rather than null, so
 * callers test isValid.
 */
package core.traction.sdk.mail.input;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;

import core.traction.Engine;

import java.util.List;

public class ThreadReplyRouter
{
    public static final String REPLY_TO_HEADER_NAME = "In-Reply-To";
    public static final String REFERENCES_HEADER_NAME = "References";

    public static final void route(EmailHeaders headers, DirectiveData ret)
    {
        TractionId replyTarget = getReplyTarget(headers);
        // When no target is found, ret is left unchanged.
        if (replyTarget.isValid())
        {
            // The post project becomes the moderation project of the project owning the replied-to
            // item, not that project itself.
            Project moderationProject = IdDirective.getModerationProject(replyTarget.getProject());
            ret.setPostProjectFromThread(moderationProject);
            Debug.mail.println(" - moderation project -> ", ret.getPostProject());
        }
    }

    public static final TractionId getReplyTarget(EmailHeaders headers)
    {
        return getReplyTarget(headers, Debug.mail);
    }

    public static final TractionId getReplyTarget(EmailHeaders headers, NamedLogWriter log)
    {
        log.println("Attempting to identify reply target via ",
                        REPLY_TO_HEADER_NAME,
                        " or ",
                        REFERENCES_HEADER_NAME,
                        " headers.");

        TractionId inReplyTo = getThreadReplyTargetFromInReplyTo(headers, log);
        if (inReplyTo.isValid()) return inReplyTo;
        log.println(" - unable to map the reply target via the ", REPLY_TO_HEADER_NAME, " header");
        
        // Reached only when In-Reply-To is absent or does not map to a known message.
        TractionId references = getThreadReplyTargetFromReferences(headers, log);
        if (references.isValid()) return references;
        log.println(" - unable to map the reply target via reply chain headers");
        
        return Engine.atoms.getInvalidId(); // failed to map it to an id
    }

    /**
     * @return the reply ids in order from: direct parent, grand parent,
     *         great grand parent, great great grand parent, etc.
     */
    @VisibleForTesting
    public static final List<String> getReversedReferenceMessageIds(String refsStr)
    {
        // Reversing puts the last listed id, the direct parent, first; for parts a, b, c the
        // result is c, b, a, so the nearest ancestor is tried first.
        return StringUtil.getTrimmedNonEmptyParts(refsStr).toList().reversed();
    }

    private static final TractionId getThreadReplyTargetFromInReplyTo(EmailHeaders headers, NamedLogWriter log)
    {
        // The whole header value is looked up as one message id, unlike References, which is split
        // into parts.
        TractionId replyTarget = messageIdToReplyTarget(REPLY_TO_HEADER_NAME, headers.getHeader(REPLY_TO_HEADER_NAME), log);
        if (replyTarget.isValid())
        {
            log.println(" - mapped reply target -> ", replyTarget);
        }
        return replyTarget;
    }

    private static final TractionId getThreadReplyTargetFromReferences(EmailHeaders headers, NamedLogWriter log)
    {
        String referencesHeader = headers.getHeader(REFERENCES_HEADER_NAME);
        // An absent header gives the invalid id without logging anything.
        if (referencesHeader == null) return Engine.atoms.getInvalidId();

        // The first id that maps wins, so older ancestors are not checked after a hit.
        for (String referenceMessageId : getReversedReferenceMessageIds(referencesHeader))
        {
            TractionId references = messageIdToReplyTarget("part of " + REPLY_TO_HEADER_NAME,
                                                        referenceMessageId, log);
            if (references.isValid())
            {
                log.println(" - mapped reply target -> ", references);
                return references;
            }
        }
        return Engine.atoms.getInvalidId();
    }

    private static final TractionId messageIdToReplyTarget(String headerName,
                                                        String messageIdFromHeader,
                                                        NamedLogWriter log)
    {
        // A null id means the header was absent, so no lookup is attempted.
        if (messageIdFromHeader == null) return Engine.atoms.getInvalidId();

        log.println(" - found ", headerName, " = ", messageIdFromHeader);

        // The lookup result is returned as is, valid or not; callers decide by isValid.
        return Engine.meta.getMessageEntry(messageIdFromHeader);
    }
}
