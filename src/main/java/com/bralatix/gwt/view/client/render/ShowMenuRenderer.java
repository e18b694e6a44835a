/*
 * Supplies the persistent ShowMenu control and copies its two optional view properties onto it;
 * create builds the empty control and render fills it from the view data.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.ShowMenu;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class ShowMenuRenderer extends PersistentRenderer<ShowMenu>
{
    public ShowMenu create(ViewRequest request, ViewData view, Panel container)
    {
        return new ShowMenu();
    }

    public void render(ShowMenu menu,
                       ViewRequest request,
                       ViewData view,
                       Panel container)
    {
        // Each property is applied only when present, so a view lacking "content" or "comment"
        // leaves that volume untouched.
        String content = view.getProperty("content", null);
        if (content != null)
            menu.setContentVolume(content);

        String comment = view.getProperty("comment", null);
        if ( comment != null)
            menu.setCommentVolume(comment);
    }
}
