/*
 * Keeps the inherited tabs collection and a TabManager keyed "related" in step as items are added
 * or cleared. The control shows only while its panels hold at least one widget, and then selects
 * the first tab. The tab manager is released before the superclass unloads the widget.
 */
package com.bralatix.gwt.view.client.controls;

public class RelatedContent extends AbstractRelatedContent implements TabbedWidget
{
    public TabManager tabman = new TabManager("related");

    @Override
    public void add(TabItem item, boolean isLast)
    {
        tabs.add(item); // add to our internal collection
        tabman.add(item, isLast); // add to our tab manager
    }

    @Override
    public void clear()
    {
        tabs.clear();
        panels.clear();
        tabman.clear();
    }

    public void hideIfEmpty()
    {
        boolean empty = (panels.getWidgetCount() == 0);
        setVisible(!empty);
        
        if (!empty)
        {
            tabman.selectFirstTab();
        }
    }

    @Override
    public void onUnload()
    {
        tabman.onRemove();
        super.onUnload();
    }

}
