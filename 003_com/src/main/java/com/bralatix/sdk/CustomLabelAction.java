/*
 * Describes a named, uniquely identified action with an icon that runs against an item of an
 * entry, optionally after confirmation. Besides executing, an action can build a reclassification
 * or apply its changes to one the caller supplies.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.sdl.SDL;

@SDL(tag = "customlabelaction")
public interface CustomLabelAction {
    public String getName();
    public String getUniqueId();
    public Icon getIcon();
    public boolean requiresConfirmation();

    @SDL(ignore = true)
    public TractionId execute(Entry entry, Item item) throws AuthenticationException, SubmitException;

    @SDL(ignore = true)
    public NewSingleReclassify getReclassification(Entry entry, Item item) throws AuthenticationException;

    /**
     * Takes the entry from the item itself and delegates to the two-argument form.
     */
    @SDL(ignore = true)
    public default NewSingleReclassify getReclassification(Item item) throws AuthenticationException {
        return getReclassification(item.getEntry(), item);
    }

    @SDL(ignore = true)
    public void applyToReclassification(Entry entry, Item item, NewSingleReclassify reclassification) throws AuthenticationException;
}
