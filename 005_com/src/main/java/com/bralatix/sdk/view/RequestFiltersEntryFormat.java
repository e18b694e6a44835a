/*
 * Decides whether a journal entry appears in a request's view by chaining a type filter and an
 * author filter, and both must pass. The type filter drops erased entries. When the request names
 * no entry types, it defers to the inherited discard rules. Otherwise it matches the entry's
 * numeric type against requested type names such as "system", and some types are also checked
 * through a related entry. The author filter compares the request's authors with the entry's
 * author, or with the update author for type 1.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;

import java.util.Collection;

/** Basic entry format that extends the stacked entry format with a view perspective and further
 *  refines the filters that should be applied.
 */
public class RequestFiltersEntryFormat extends StackedEntryFormat {
    /** {@inheritDoc} */
    @Override
    public boolean includeEntry(CJournalRequest jreq, Entry entry) {
        // The type filter runs first, so the author filter is only reached for entries whose type
        // passed.
        if (!typeFilter(jreq, entry)) return false;
        if (!authorFilter(jreq, entry)) return false;

        return true;
    }

    /** Will not include deleted entries */
    protected boolean typeFilter(CJournalRequest jreq, Entry entry) {
        if (entry.wasErased()) return false;

        int recordType = entry.getEntryType();

        // With no type filter, the inherited discard rule alone decides, so a type it discards
        // stays out unless the request asks for it.
        if (!jreq.hasEntryTypeFilter()) {
            return !isDiscardedTypeUnlessExplicitlyRequested(jreq, entry);
        }

        Collection<String> requestedEntryTypes = jreq.getRequestedEntryTypes();

        // Every listed case returns here; types not listed, such as 6 or 7, fall through to the
        // normal, comment and content checks below.
        switch (recordType) {
            case 1: {
                if (requestedEntryTypes.contains("system")
                 || requestedEntryTypes.contains("update")) {
                    Entry updated = entry.getEntryUpdated(jreq);

                    // A type 1 entry whose related entry cannot be resolved for this request is
                    // excluded, even when "system" or "update" was requested.
                    if (updated == null) return false;

                    return !isUnrequestedSpecialType(jreq, updated);
                } else {
                    return false;
                }
            }
            case 2: {
                if (requestedEntryTypes.contains("system")
                 || requestedEntryTypes.contains("reclassification")) {
                    // Only the first target entry of the reclassification summary is tested
                    // against the discard rule.
                    return !isFirstEntryDiscardedTypeUnlessExplicitlyRequested(entry.getReclassificationSummary().getTargetEntries(getJournalRequest(jreq)));
                } else {
                    return false;
                }
            }
            case 3: return requestedEntryTypes.contains("system")
                        || requestedEntryTypes.contains("reclassification");
            case 4:
            case 5: return requestedEntryTypes.contains("system");
            case 8:
            // Moderation pairs need both a matching type name and a passing moderated-entry check;
            // 8/9, 10/11 and 12/13 differ only in the reference type passed on.
            case 9: return includeModerationEntry(requestedEntryTypes, entry) && includeModeratedEntry(jreq, entry, 2048);
            case 10:
            case 11: return includeModerationEntry(requestedEntryTypes, entry) && includeModeratedEntry(jreq, entry, 1024);
            case 12:
            case 13: return includeModerationEntry(requestedEntryTypes, entry) && includeModeratedEntry(jreq, entry, 4096);
            case 14: return requestedEntryTypes.contains("system")
                         || requestedEntryTypes.contains("follow");
            case 15: return requestedEntryTypes.contains("unfollow");
            case 16: return requestedEntryTypes.contains("proxy");
            case 17: return requestedEntryTypes.contains("template");
        }

        // Requesting "normal" admits every type not handled in the switch, whether or not it is a
        // comment.
        if (requestedEntryTypes.contains("normal")) return true;

        if (entry.isComment()) return requestedEntryTypes.contains("comment");

        return requestedEntryTypes.contains("content");
    }

    /** Check the entry against the requested authors, if any */
    protected boolean authorFilter(CJournalRequest jreq, Entry entry) {
        if (!jreq.hasAuthorFilter()) return true;

        // Inclusion depends on the requested authors' contains test against the chosen author, so
        // User equality decides the match.
        return jreq.getRequestedAuthors().contains(getAuthorForAuthorFilter(entry));
    }

    /** Get the author used for the author filter; update entries use the update author */
    protected User getAuthorForAuthorFilter(Entry entry) {
        if (entry.getEntryType() == 1) {
            return entry.getUpdateAuthor();
        } else {
            return entry.getAuthor();
        }
    }

    /** Test whether a moderation entry is requested, either through the moderation or system groups
     *  or through its own entry type name.
     */
    protected boolean includeModerationEntry(Collection<String> requestedEntryTypes, Entry entry) {
        return (requestedEntryTypes.contains("moderation")
             || requestedEntryTypes.contains("system")
             || requestedEntryTypes.contains(entry.getEntryTypeName()));
    }

    /** Check indirect inclusion rules for moderation entries. */
    @Override
    protected boolean includeModeratedEntry(CJournalRequest jrequest, Entry entry, int refType) {
        Entry moderated = this.getSingleModerated(jrequest, entry, refType);

        // If no single moderated entry is found, the entry is kept; only a resolved moderated
        // entry of a discarded type excludes it.
        if (moderated == null) return true;

        return !isDiscardedTypeUnlessExplicitlyRequested(moderated.getEntryType());
    }
}
