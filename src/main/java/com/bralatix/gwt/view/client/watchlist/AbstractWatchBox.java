/*
 * Builds the fixed markup for the watch box: a div holding a ul with six li items (project, user,
 * article, tags, files, more), each wrapping one anchor. Clicking an anchor calls the matching
 * abstract handler, which a subclass supplies. The five status anchors start empty and their items
 * stay public so a subclass can set text, visibility and selection later. The "more" item gets its
 * text here and is kept only as a local, so it is always shown. initWidget runs last, after the
 * whole tree is built.
 */
package com.bralatix.gwt.view.client.watchlist;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

/**
 * AbstractWatchBox
 *
 *  Render the static stuff on the widget, and collect js anchors.
 */
public abstract class AbstractWatchBox extends Composite {
    /**
     * Created with empty text and the HTML flag set; their labels are written by the subclass
     * after data arrives.
     */
    public Anchor project;
    public Anchor user;
    public Anchor entry;
    public Anchor tags;
    public Anchor files;
    public Anchor more;

    /**
     * List items that wrap the anchors above; the subclass toggles their visibility and "selected"
     * style.
     */
    public ElementPanel projectItem;
    public ElementPanel userItem;
    public ElementPanel entryItem;
    public ElementPanel tagsItem;
    public ElementPanel filesItem;

    /**
     * Each click handler in the constructor only forwards the event to one of these methods.
     */
    protected abstract void projectClick(ClickEvent event);
    protected abstract void userClick(ClickEvent event);
    protected abstract void entryClick(ClickEvent event);
    protected abstract void tagsClick(ClickEvent event);
    protected abstract void filesClick(ClickEvent event);
    protected abstract void moreClick(ClickEvent event);

    public AbstractWatchBox() {
        // <div>
        FlowPanel container = new FlowPanel();

        // <ul>
        UnorderedList list = new UnorderedList();

        // <li class="space">
        projectItem = new ElementPanel("LI");
        // The project item uses the style name "space", not "project".
        projectItem.addStyleName("space");
        project = new Anchor("", true);
        project.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                projectClick(event);
            }
        });
        projectItem.add(project);
        list.add(projectItem);

        // <li class="user">
        userItem = new ElementPanel("LI");
        userItem.addStyleName("user");
        user = new Anchor("", true);
        user.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                userClick(event);
            }
        });
        userItem.add(user);
        list.add(userItem);

        // <li class="article">
        entryItem = new ElementPanel("LI");
        // The entry item uses the style name "article".
        entryItem.addStyleName("article");
        entry = new Anchor("", true);
        entry.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                entryClick(event);
            }
        });
        entryItem.add(entry);
        list.add(entryItem);

        // <li class="tags">
        tagsItem = new ElementPanel("LI");
        tagsItem.addStyleName("tags");
        tags = new Anchor("", true);
        tags.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                tagsClick(event);
            }
        });
        tagsItem.add(tags);
        list.add(tagsItem);

        // <li class="files">
        filesItem = new ElementPanel("LI");
        filesItem.addStyleName("files");
        files = new Anchor("", true);
        files.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                filesClick(event);
            }
        });
        filesItem.add(files);
        list.add(filesItem);

        // <li class="more">
        ElementPanel moreItem = new ElementPanel("LI");
        moreItem.addStyleName("more");
        // The label joins the localized text with the localized ellipsis.
        more = new Anchor(i18n.core.More_Options()+i18n.core.ellipses(), true);
        more.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                moreClick(event);
            }
        });
        moreItem.add(more);
        list.add(moreItem);

        // wrap up.
        container.add(list);
        // Must run once, after the container is filled, to make it this Composite's root widget.
        initWidget(container);
    }
}
