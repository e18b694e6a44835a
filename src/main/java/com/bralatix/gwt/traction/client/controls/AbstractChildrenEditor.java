/*
 * Builds the fixed widget tree of a children editor: an add area with an entry search, a "more"
 * link over a hidden block for adding collections and references, a hidden error panel, an empty
 * selector panel, and select-all/remove links. Every link and button only forwards its click to an
 * abstract handler, so all behaviour, including showing the hidden parts, belongs to subclasses.
 * The panels are public so that subclasses and callers can fill and toggle them. The order of the
 * container.add calls fixes the on-screen order.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.ListBox;
import com.bralatix.gwt.traction.client.i18n;

public abstract class AbstractChildrenEditor extends Composite
{
    public DefaultEntrySearch entrySearch;
    public FlowPanel container = new FlowPanel();
    public FlowPanel add, addArticleDiv, showmore, addmore, addCollectionDiv, addReferencesDiv;
    public ListBox collections;
    public Anchor more;
    public Button addCollection, addReferences;
    public FlowPanel error, selectdiv, childcontrols;
    public Anchor selectAll, remove;

    public AbstractChildrenEditor ()
    {
        container.addStyleName ("children-editor");

        add = new FlowPanel();
        add.addStyleName ("children-add");

        addArticleDiv = new FlowPanel();
        InlineHTML addArticleLabel = new InlineHTML ("" + i18n.core.gwtctrl_childeditor_add_article());
        addArticleDiv.add (addArticleLabel);
        entrySearch = DefaultEntrySearch.createDefaultInstance();
        addArticleDiv.add (entrySearch);
        // The tip is wrapped in italic markup, so the message text is inserted as HTML rather than
        // escaped.
        InlineHTML searchTip = new InlineHTML ("<i>(" + i18n.core.gwtctrl_childeditor_search_tip() + ")</i>");
        addArticleDiv.add (searchTip);
        add.add (addArticleDiv);

        showmore = new FlowPanel();
        // The true flag makes the Anchor treat its text as HTML.
        more = new Anchor ("" + i18n.core.gwtctrl_childeditor_add_articles_more_link_text(), true);
        // The click only reaches moreClick; nothing here shows the addmore block.
        more.addClickHandler (new ClickHandler() { public void onClick (ClickEvent event) { moreClick (event); }});
        showmore.add (more);
        add.add (showmore);

        addmore = new FlowPanel();
        // Starts hidden, and no code in this class makes it visible.
        addmore.setVisible (false);

        addCollectionDiv = new FlowPanel();
        InlineHTML addCollectionLabel = new InlineHTML ("" + i18n.core.gwtctrl_childeditor_add_collection());
        addCollectionDiv.add (addCollectionLabel);
        // A single-selection list that starts with no items.
        collections = new ListBox (false);
        addCollectionDiv.add (collections);
        // The button is created with its handler in one step, forwarding to addCollectionClick.
        addCollection = new Button ("" + i18n.core.Add(), new ClickHandler() { public void onClick (ClickEvent event) { addCollectionClick (event); }});
        addCollectionDiv.add (addCollection);
        addmore.add (addCollectionDiv);

        addReferencesDiv = new FlowPanel();
        InlineHTML addReferencesLabel = new InlineHTML("" + i18n.core.gwtctrl_childeditor_add_references());
        addReferencesDiv.add (addReferencesLabel);
        addReferences = new Button ("" + i18n.core.Add(), new ClickHandler() { public void onClick (ClickEvent event) { addReferencesClick (event); }});
        addReferencesDiv.add (addReferences);
        addmore.add (addReferencesDiv);
        add.add (addmore);
        container.add (add);

        error = new FlowPanel();
        error.addStyleName ("error");
        // Hidden at first; it sits between the add area and the selector in the layout.
        error.setVisible (false);
        container.add (error);

        selectdiv = new FlowPanel();// for the children selector widget
        selectdiv.addStyleName ("children-selector");
        container.add (selectdiv);

        childcontrols = new FlowPanel();
        childcontrols.addStyleName ("children-controls");
        selectAll = new Anchor ("" + i18n.core.Collector_Select_All(), true);
        selectAll.addClickHandler (new ClickHandler() { public void onClick (ClickEvent event) { selectAllClick (event); }});
        childcontrols.add (selectAll);
        // Non-breaking spaces keep the padding around the bar, since ordinary spaces would
        // collapse.
        InlineHTML separator = new InlineHTML ("&nbsp;&nbsp;|&nbsp;&nbsp;");
        childcontrols.add (separator);
        remove = new Anchor ("" + i18n.core.Collector_Remove_Selected(), true);
        remove.addClickHandler (new ClickHandler() { public void onClick (ClickEvent event) { removeClick (event); }});
        childcontrols.add (remove);
        container.add (childcontrols);

        // initWidget runs only after the whole tree is assembled, making the container the
        // composite's root widget.
        initWidget (container);
    }

    /**
     * The five handlers each receive the original ClickEvent.
     */
    protected abstract void selectAllClick (ClickEvent event);
    protected abstract void removeClick (ClickEvent event);
    protected abstract void addCollectionClick (ClickEvent event);
    protected abstract void addReferencesClick (ClickEvent event);
    protected abstract void moreClick (ClickEvent event);
}
