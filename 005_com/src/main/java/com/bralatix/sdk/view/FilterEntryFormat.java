package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.util.log.Debug;

public class FilterEntryFormat extends EntryFormat {

    /**
     * Bit n set means entry type n, or status code n, is in that set. The include and exclude
     * masks are kept disjoint by the setters.
     */
    private int includeTypeMask = 0;
    private int excludeTypeMask = 0;
    private int includeStatusMask = 0;
    private int excludeStatusMask = 0;
    private int mailHeaderVolume = -1;
    private EntryFormat format = null;


    public FilterEntryFormat(EntryFormat format) {
        this.format = format;
    }


    public void setIncludeType(int type) {
        if (type == -1) {
            // -1 means "all": include everything not already excluded.
            includeTypeMask = ~excludeTypeMask;
        } else {
            // A type code of 32 or more wraps around, because Java masks the shift count to 5
            // bits. For example 1<<33 is the same as 1<<1.
            includeTypeMask |= 1<<type;
            excludeTypeMask &= ~(1<<type);
        }
    }

    public void setExcludeType(int type) {
        if (type == -1) {
            excludeTypeMask = ~includeTypeMask;
        } else {
            excludeTypeMask |= 1<<type;
            includeTypeMask &= ~(1<<type);
        }
    }

    public void setIncludeStatus(int code) {
        includeStatusMask |= 1<<code;
        // Setting a status rewrites the opposite mask entirely from Status.getOppositeMask, so the
        // last call made wins.
        excludeStatusMask = Status.getOppositeMask(includeStatusMask);
    }

    public void setExcludeStatus(int code) {
        excludeStatusMask |= 1<<code;
        includeStatusMask = Status.getOppositeMask(excludeStatusMask);
    }


    public void setMailHeaderVolume(final int mailHeaderVolume) {
        this.mailHeaderVolume = mailHeaderVolume;
    }

    @Override
	public boolean includeEntry(CJournalRequest jreq, Entry entry) {
        int curEntryType = entry.getEntryType();

        //
        // entries that should always be excluded
        //
        if (isDiscardedTypeUnlessExplicitlyRequested(jreq, entry)) {
            return false;
        }


        //
        // handle the filters (note that they're AND'ed)
        //


        // start by assuming include everything
        boolean typeInclude = false;
        int type = -1;
        int statusMask = -1;

        // figure out if we're filtering on status type
        final boolean hasTypeFilter = includeTypeMask != 0 || excludeTypeMask != 0;
        final boolean hasStatusFilter = includeStatusMask != 0 || excludeStatusMask != 0;

        // handle the entry types (if we had them)
        if (hasTypeFilter) {
            // handle the type
            type = curEntryType;

            // fix the comment entry type
            if ((type == 0) ||
                (type == -3)) {
                if (entry.isComment()) {
                    type = 30;
                }
            }

            int typeMask = 1<<type;

            // Exclusion is checked first, so an excluded type is dropped even if some other rule
            // would include it.
            if ((typeMask&excludeTypeMask) != 0) {
                if (Debug.sdk.enabled()) Debug.sdk.println("FilterEntryFormat.includeEntry(): excluding ", type, " (", Entry.Type.toName(type), ")");
                // excluded typed always win
                return false;

            } else if ((typeMask&includeTypeMask) != 0) {
                if (Debug.sdk.enabled()) Debug.sdk.println("FilterEntryFormat.includeEntry(): not excluding ", type, " (", Entry.Type.toName(type), ")");
                // remember that we explicitly said to include this type
                typeInclude = true;
            }
        }


        // handle the status types
        if (hasStatusFilter) {
            statusMask = entry.getStatus();

            // Any one excluded status bit on the entry is enough to drop it.
            if ((statusMask&excludeStatusMask) != 0) {
                if (Debug.sdk.enabled()) Debug.sdk.println("FilterEntryFormat.includeEntry(): excluding entry with statuses ", statusMask, "(", entry.getStatuses(), ")");
                // excluded status win (note that we haven't told type filter to run yet)
                return false;
            }
        }


        //
        // pass on the types of filtering (or not) to the rest
        //

        if (hasStatusFilter) {

            // we allow all the rest of the status types though.  but
            // note that in this case, passing in typeInclude would not
            // work because we might be passing the Status filter and
            // failing the TypeFilter (although we wouldn't have
            // matched any includeType, obviously).
            if (hasTypeFilter) {
                // When a type filter is present, the wrapped format's type-only exclusions are
                // bypassed via includeTypeFilteredEntry.
                return format.includeTypeFilteredEntry(jreq, entry);
            } else {
                return format.includeEntry(jreq, entry);
            }

        } else if (hasTypeFilter) {

            // if the type was explicitly included, then we can just
            // return true here
            if (typeInclude) {
                // An explicitly included type skips the wrapped format entirely.
                return true;
            }

            // here, we are in a position where the entry passed the
            // types but didn't explicitly pass, so we have to just
            // pass along the notion that we didn't explicitly include
            // it
            return format.includeTypeFilteredEntry(jreq, entry);
        }
        else {
            Debug.sdk.println("warning: FilterEntryFormat used for a request that did not involve type or status filters.");
        	return format.includeEntry(jreq, entry);
        }

    }


    @Override
	public final int[] getSearchDisplayFormat(CJournalRequest jreq,
                                         Entry entry,
                                         Item titleItem,
                                         Item[] items) {
        return format.getSearchDisplayFormat(jreq, entry, titleItem, items);
    }

    @Override
	public final int[] getNormalDisplayFormat(CJournalRequest jreq,
                                          Entry entry,
                                          Item titleItem,
                                          Item[] items) {
        return format.getNormalDisplayFormat(jreq, entry, titleItem, items);
    }

    @Override
	public final int getItemDisplayFormat(CJournalRequest jreq,
                                     Entry entry,
                                     Item titleItem,
                                     Item curitem) {
        return format.getItemDisplayFormat(jreq, entry, titleItem, curitem);
    }


    @Override
	public final boolean includeMailHeaders(CJournalRequest jreq, Entry entry) {
    	
    	// -1 (unset) and any unknown value defer to the wrapped format; DEFAULT, FULL and BRIEF
    	// all mean headers on.
    	switch(mailHeaderVolume) {
	    	case MAILHEADER_VOLUME_DEFAULT:
    		case MAILHEADER_VOLUME_FULL:
    		case MAILHEADER_VOLUME_BRIEF:
    			return true;
    			
    		case MAILHEADER_VOLUME_NONE:
    			return false;
    		
    		default:
    			return format.includeMailHeaders(jreq, entry);
    	}
    }

    @Override
    public boolean includeEntryBlocks(CJournalRequest jreq, Entry entry) {
    	return format.includeEntryBlocks(jreq, entry);
    }
    
    @Override
    public final int getMailHeaderVolume() {
        // -1 means unset, so the wrapped format decides.
        return mailHeaderVolume != -1 ? mailHeaderVolume : format.getMailHeaderVolume();
    }
    

    @Override
    public String toString() {
        return "FilterEntryFormat -> " + format;
    }
}
