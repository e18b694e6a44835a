/*
 * Builds the middle strip of the item hover menu: eight anchor links, each an empty icon element
 * followed by a span of localized text, tagged with its own style class and added to one flow
 * panel. The anchors are public fields so other code can attach click handlers and show or hide
 * single actions; this class wires no behaviour itself.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.i18n;

/**
 * Composite for the middle of the hover menu, holding the item action links.
 */
public class ItemHoverMiddle extends Composite {
    
    /**
     * Each field is assigned once in the constructor and stays non-null afterwards.
     */
    public Anchor comment;
    public Anchor tag;
    public Anchor task;
    public Anchor edit;
    public Anchor schedule;
    public Anchor describe;
    public Anchor share;
    public Anchor more;

    public ItemHoverMiddle() {
        FlowPanel container = new FlowPanel();
        
        // Passing true makes the anchor treat its text as HTML, so the icon element and the
        // ihover-item-text span become markup rather than literal text.
        this.comment = new Anchor("<i></i><span class='ihover-item-text'>" + i18n.core.hovermenu_comment_link_text() + "</span>", true); //$NON-NLS-1$
        this.comment.addStyleName("ihover-comment");
        container.add(comment);
        
        this.tag = new Anchor("<i></i><span class='ihover-item-text'>" + i18n.core.hovermenu_label_link_text() + "</span>", true); //$NON-NLS-1$
        this.tag.addStyleName("ihover-tag");
        container.add(tag);
        
        this.task = new Anchor("<i></i><span class='ihover-item-text'>" + i18n.core.hovermenu_task_link_text() + "</span>", true); //$NON-NLS-1$
        this.task.addStyleName("ihover-task");
        container.add(task);
        
        // Schedule is added before edit, so the on-screen order (comment, tag, task, schedule,
        // edit, share, describe, more) differs from the field order.
        this.schedule = new Anchor("<i></i><span class='ihover-item-text'>" + i18n.core.hovermenu_schedule_link_text() + "</span>", true); //$NON-NLS-1$
        this.schedule.addStyleName("ihover-schedule");
        container.add(this.schedule);
        
        this.edit = new Anchor("<i></i><span class='ihover-item-text'>" + i18n.core.hovermenu_edit_link_text() + "</span>", true); //$NON-NLS-1$
        this.edit.addStyleName("ihover-edit");
        container.add(edit);
        
        this.share = new Anchor("<i></i><span class='ihover-item-text'>" + i18n.core.hovermenu_share_link_text() + "</span>", true); //$NON-NLS-1$
        this.share.addStyleName("ihover-share");
        container.add(share);

        this.describe = new Anchor("<i></i><span class='ihover-item-text'>" + i18n.core.hovermenu_describe_link_text() + "</span>", true); //$NON-NLS-1$
        this.describe.addStyleName("ihover-describe");
        container.add(describe);
        
        this.more = new Anchor("<i></i><span class='ihover-item-text'>" + i18n.core.hovermenu_more_link_text() + "</span>", true); //$NON-NLS-1$
        this.more.addStyleName("ihover-more");
        container.add(more);
        
        // initWidget must run before addStyleName, because a Composite has no element to style
        // until its widget is set; the string adds the two classes ihover and middle.
        initWidget(container);
        this.addStyleName("ihover middle"); //$NON-NLS-1$
    }

}
