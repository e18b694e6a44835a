package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.query.tag.EntryTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.view.SingleEntryFormat;

import java.util.NoSuchElementException;

/**
 * Get the target entry of the current URL and make it the current entry.
 * 
 * @see CTractionUrl
 */
public final class UrlTargetEntry extends BooleanScopeTag {
    public UrlTargetEntry(Configuration config) {
        super(config);
    }

    
    /** Name of the attribute controlling target type. */
    private static final String ATTR_TARGET_TYPE = "type";
    
    /** Name of the boolean attribute selecting the original id; also the "current" target type. */
    private static final String ATTR_CURRENT = "current";
    
    /** Name of the attribute naming the URL parameter used for the "parameter" target type. */
    private static final String ATTR_PARAM_NAME = "name";
    
    /** 
     * Name of the optional boolean attribute that specifies whether to 
     * set a current item even if we're dealing with an entry.
     */
    private static final String ATTR_FORCE_ITEM = "forceItem";
    
    /**
     * Returns false, leaving the scope unchanged, when no valid target exists or the entry cannot
     * be loaded.
     */
    @Override
    public final boolean isTrue(final Scope scope) {
        final TractionId targetid = getTargetId(scope);
        if (targetid==null || !targetid.isValid()) return (false);

        final Entry it;
        
        // The "current" attribute defaults to true, so the original id is looked up unless it is
        // set to false.
        final TractionId lookid = getBooleanAttributeValue(ATTR_CURRENT, scope, true) ?
                targetid.getOriginal() : targetid;
        // The item part is stripped so that the whole entry is loaded; the item is picked from
        // that entry afterwards.
        lookid.removeItem();
        try {
            it = scope.getContext().getJournal().getEntry(lookid, getJournalRequest(scope));
        } catch (AuthenticationException e) {
            defaultOnDenied(scope, e);
            return (false);
        } catch (JournalException e) {
            logWarning(scope, e, "Can't load target entry " + lookid);
            return (false);
        }
        
        if (lookid.isItem() || getBooleanAttributeValue(ATTR_FORCE_ITEM, scope)) {
            final Item tmpItem;
            // NUMBER finds the item by number, ITEM by id, and any other type falls back to the
            // title item.
            switch(lookid.getType()) {
                case TractionId.NUMBER:
                    tmpItem = it.getItemByNumber(lookid.getId());
                    break;
                case TractionId.ITEM:
                    tmpItem = it.getItemById(lookid.getId());
                    break;
                default:
                    tmpItem = it.getTitleItem();
            }
            // A missing item is only logged; the entry still becomes current and the result stays
            // true.
            if(tmpItem == null) {
                logWarning(scope, new NoSuchElementException(lookid.getName()), "No such item in entry " + it);
            } else {
                scope.setCurrentItem(tmpItem);
            }
        }
        scope.setCurrentEntry(it);
        return (true);
    }

    /** Construct a single entry JournalRequest from the tag attributes, without chunking.
     * @param scope
     * @return JournalRequest
     */
    private final JournalRequest getJournalRequest(final Scope scope) {
        final StickyJournalRequestModifications modifications = 
                new Tag.TagAttributesStickyJournalRequestModifications(scope, "single", SingleEntryFormat.class);
        // The true argument limits the request to a single entry, with no chunking.
        return (EntryTag.getNoChunkingTagAttributesJournalRequest(modifications, scope, true));
    }

    /**
     * Determine suitable target ID for the requested target type.
     * @param scope
     * @return TractionId
     */
    private final TractionId getTargetId(final Scope scope) {
        final Context context = scope.getContext();
        final CTractionUrl url = context.getUrl();
        
        // The type attribute picks the id source: "current", "parameter", "action", or by default
        // the URL target id.
        final String optType = getAttributeValueTrimmedOrEmpty(ATTR_TARGET_TYPE, scope);
        
        final TractionId ret;
        switch(optType) {
            case ATTR_CURRENT:
                ret = url.getCurrentItemOrEntry();
                break;
            case "parameter":
                ret = context.getRapidSelector().parseTractionId(url.getParameter(getAttributeValue(ATTR_PARAM_NAME, scope)));
                break;
            case "action":
                ret = getActionTarget(scope);
                break;
            default:
                ret = context.getUrl().getTargetId();
        }
        
        return (ret);
    }

    /**
     * Get the current action target entry. It may be explicitly specified or
     * be the current entry, which is acted on implicitly.
     * 
     * @param scope current scope
     * @return TractionId for an entry or item.
     */
    private final TractionId getActionTarget(final Scope scope) {
        final Context context = scope.getContext();
        final CTractionUrl url = context.getUrl();
        // The "opttype" parameter decides whether the current item or the current entry is the
        // action target; the "target" parameter is used only when that one is null.
        final TractionId tmp = "item".equals(url.getParameter("opttype")) ?
                url.getCurrentItem() : url.getCurrentEntry();
        return (tmp!=null ?
                tmp : 
                context.getRapidSelector().parseTractionId(url.getParameter("target")));
    }
}
