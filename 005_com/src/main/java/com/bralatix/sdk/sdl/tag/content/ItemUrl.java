package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the URL for a TractionId attached to this item.  The specific 
 * URL depends on the type= attribute which, if present, can be either
 * "original", "simple", or "comments".
 */
public class ItemUrl extends Tag {

    public ItemUrl() {
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // No current item means nothing to eval
        Item item = scope.getCurrentItem();
        // Prints "#" so an href attribute stays well formed when there is no current item.
        if (item == null) {
            out.print("#");
            logMissingObjectWarning(scope, Item.class);
            return;
        }

        out.print(getItemUrl(scope, item));
    }
    
    protected String getItemUrl(Scope scope, Item item) {
        TractionId show = item.getTractionId();
        
        final String s;
        // An absent or blank type= uses the default generator on the item's own id; "original" and
        // "comments" use the original id instead.
        switch (getAttributeValueTrimmedOrEmpty("type", scope)) {
            case "original":
                s = EntryUrl.getSimpleUrlgen(scope).target(show.getOriginal());
                break;
            case "simple":
                s = EntryUrl.getSimpleUrlgen(scope).target(show);
                break;
            case "comments":
                s = EntryUrl.getDefaultUrlgen(scope).comment(show.getOriginal());
                break;
            default:
                s = EntryUrl.getDefaultUrlgen(scope).target(show);
        }

        return s;
    }
}
