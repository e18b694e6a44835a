/*
 * Converts between legacy integer codes and lockable values for two e-mail settings: the message
 * format and whether messages include links. Each code packs a value together with a locked flag,
 * and each encode method is the inverse of its decoder for the listed codes. The draft loaders
 * decode a stored code, or fall back to the server-level setting when the code is negative.
 */
package tsi.sdk.props;

import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.util.LockableValueHolder;

import core.traction.journal.atom.data.ServerDataInterpreter;

import tsi.admin.ServerAdmin;

public final class LegacyProperties {
    
    private static final ServerDataInterpreter serverDataInterpreter() {
        return ServerAdmin.getServerDataInterpreter();
    }
    
    /**
     * Codes 2 to 7 pair each format with a lock flag, where even codes are unlocked and odd codes
     * are locked. Any other code, including 0 and 1, yields unlocked BOTH, the same as code 6.
     */
    public static final LockableValueHolder<EmailMessageFormat> code2emailMessageFormat(int emailMessageFormatCode) {
        final EmailMessageFormat value;
        final boolean locked;
        switch (emailMessageFormatCode) {
        case 2: value = EmailMessageFormat.TEXT; locked = false; break;
        case 3: value = EmailMessageFormat.TEXT; locked = true; break;
        case 4: value = EmailMessageFormat.HTML; locked = false; break;
        case 5: value = EmailMessageFormat.HTML; locked = true; break;
        case 6: value = EmailMessageFormat.BOTH; locked = false; break;
        case 7: value = EmailMessageFormat.BOTH; locked = true; break;
        default: value = EmailMessageFormat.BOTH; locked = false; break;
        }
        return LockableValueHolder.getInstance(value, locked, false);
    }
    
    /**
     * Inverse of code2emailMessageFormat; for example, locked HTML gives 5, which decodes back to
     * locked HTML. A null holder gives 6, the same unlocked BOTH that unknown codes decode to.
     */
    public static final int emailMessageFormat2code(LockableValueHolder<EmailMessageFormat> format) {
        if (format == null) {
            // default value
            return 6;
        }
        switch (format.getValue()) {
        case TEXT: return format.isLocked() ? 3 : 2;
        case HTML: return format.isLocked() ? 5 : 4;
        default: return format.isLocked() ? 7 : 6;
        }
    }
    
    /**
     * Codes 0 and 1 mean no links, and codes 2 and 3 mean links; odd codes are locked. Other codes
     * fall back to unlocked links, like code 2.
     */
    public static final LockableValueHolder<Boolean> code2emailMessageIncludeLinks(int emailMessageIncludeLinksCode) {
        final boolean includeLinks;
        final boolean locked;
        switch (emailMessageIncludeLinksCode) {
        case 0: includeLinks = false; locked = false; break;
        case 1: includeLinks = false; locked = true; break;
        case 2: includeLinks = true; locked = false; break;
        case 3: includeLinks = true; locked = true; break;
        default: includeLinks = true; locked = false; break;
        }
        return LockableValueHolder.getInstance(includeLinks, locked, false);
    }
    
    /**
     * A null holder gives 2, the same unlocked include-links value that unknown codes decode to.
     */
    public static final int emailMessageIncludeLinks2code(LockableValueHolder<Boolean> includeLinks) {
        if (includeLinks == null) {
            // default value
            return 2;
        }
        if (includeLinks.getValue()) {
            return includeLinks.isLocked() ? 3 : 2;
        } else {
            return includeLinks.isLocked() ? 1 : 0;
        }
    }
    
    public static final LockableValueHolder<EmailMessageFormat> loadEmailMessageFormatFromDraft(int codeFromDraft) {
        // A negative draft code is not decoded; the server-level setting is returned in its place.
        if (codeFromDraft < 0) {
            return serverDataInterpreter().getEmailMessageFormat();
        }
        return code2emailMessageFormat(codeFromDraft);
    }
    
    public static final LockableValueHolder<Boolean> loadEmailMessageIncludeLinksFromDraft(int codeFromDraft) {
        if (codeFromDraft < 0) {
            return serverDataInterpreter().getEmailMessageIncludeLinks();
        }
        return code2emailMessageIncludeLinks(codeFromDraft);
    }
}
