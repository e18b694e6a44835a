/*
 * Adapts a GWT Tree to the TreeView interface, so code written against TreeView can build, inspect
 * and restyle trees of TreeItem without calling GWT directly. Each method delegates to the wrapped
 * tree or to the given item. The typed user object T is kept in each item's untyped user object.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class GwtTreeView<T> implements TreeView<TreeItem,T>
{
    /**
     * Exposed publicly; the adapter holds no other state, so every result comes from this tree.
     */
    public Tree tree;
    public GwtTreeView(Tree tree)
    {
        this.tree = tree;
    }   
    @Override
    public void addOpenHandler(OpenHandler<TreeItem> handler)
    {
        tree.addOpenHandler(handler);
    }
    
    @Override
    public void addSelectionHandler(SelectionHandler<TreeItem> handler)
    {
        tree.addSelectionHandler(handler);
    }
    @Override
    public void addStyleName(String styleName)
    {
        tree.addStyleName(styleName);
    }
    @Override
    public Widget getWidget()
    {
        return tree;
    }
    @Override
    public int getItemCount()
    {
        return tree.getItemCount();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public TreeItem addRootItem(String html)
    {
        // The string is inserted as markup, not as escaped text, so callers must pass ready HTML;
        // any tags inside a name would render.
        return tree.addItem(SafeHtmlUtils.fromTrustedString(html));
    }
    @Override
    public TreeItem getSelected()
    {
        return tree.getSelectedItem();
    }
    @Override
    public void clear()
    {
        tree.clear();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public TreeItem addChildItem(TreeItem item, String html)
    {
        // The same markup rule as addRootItem applies; the new item is appended as the last child
        // of item.
        return item.addItem(SafeHtmlUtils.fromTrustedString(html));
    }
    
    @Override
    public void removeItem(TreeItem item)
    {
        item.remove();
    }
    
    @Override
    public void toggleStyleName(TreeItem item, String styleName, boolean on)
    {
        ElementPanel.toggleStyleName(item, styleName, on);
    }
    
    @Override
    public TreeItem getParentOf(TreeItem item)
    {
        return item.getParentItem();
    }
    
    @Override
    public int getChildCount(TreeItem item)
    {
        return item.getChildCount();
    }
    
    @Override
    public TreeItem getChildOf(TreeItem item, int i)
    {
        return item.getChild(i);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void setUserObject(TreeItem item, T object)
    {
        item.setUserObject(object);
    }
    @SuppressWarnings("unchecked")
    @Override
    public T getUserObject(TreeItem item)
    {
        // Unchecked cast: an item holding a non-T object fails with a ClassCastException only
        // where the caller uses the result. An item without a user object returns null.
        return (T)item.getUserObject();
    }
    @Override
    public boolean getState(TreeItem item)
    {
        return item.getState();
    }
    
    @Override
    public void setState(TreeItem item, boolean expanded)
    {
        // Passing false suppresses open and close events, so handlers added through addOpenHandler
        // do not fire for programmatic expansion.
        item.setState(expanded, false);
    }
    
    @Override
    public void setSelected(TreeItem item, boolean selected)
    {
        item.setSelected(selected);
    }
    
    @Override
    public String getHTML(TreeItem item)
    {
        return item.getHTML();
    }
    
    @Override
    public void setHTML(TreeItem item, String html)
    {
        item.setHTML(html);
    }
}
