/*
 * Row of eight action links that make up the middle part of the item hover. Each link is built the
 * same way, with HTML made of an empty i element followed by localized text and a class of the
 * form "ihover-<name>". The links are added in the order comment, tag, task, schedule, edit,
 * share, describe, more, which differs from the order of the fields. The fields are public and no
 * handlers are attached here, so the owner of the widget wires up the clicks.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.i18n;

public class ItemHoverMiddle extends Composite {
  
  public Anchor comment;
  
  /** label */
  public Anchor tag;
  
  public Anchor schedule;
  
  public Anchor more;
  
  public Anchor edit;
  
  public Anchor task;
  
  public Anchor describe;
  
  public Anchor share;

  public ItemHoverMiddle() {
    FlowPanel container = new FlowPanel();
    
    // The true argument makes the anchor treat the string as HTML, so the i element is rendered;
    // the localized text is inserted without escaping.
    comment = new Anchor("<i></i>" + i18n.core.hovermenu_comment_link_text(), true);
    comment.addStyleName("ihover-comment");
    container.add(comment);
    
    tag = new Anchor("<i></i>" + i18n.core.hovermenu_label_link_text(), true);
    tag.addStyleName("ihover-tag");
    container.add(tag);
    
    task = new Anchor("<i></i>" + i18n.core.hovermenu_task_link_text(), true);
    task.addStyleName("ihover-task");
    container.add(task);
    
    schedule = new Anchor("<i></i>" + i18n.core.hovermenu_schedule_link_text(), true);
    schedule.addStyleName("ihover-schedule");
    container.add(schedule);
    
    edit = new Anchor("<i></i>" + i18n.core.hovermenu_edit_link_text(), true);
    edit.addStyleName("ihover-edit");
    container.add(edit);
    
    share = new Anchor("<i></i>" + i18n.core.hovermenu_share_link_text(), true); 
    share.addStyleName("ihover-share");
    container.add(share);
    
    describe = new Anchor("<i></i>" + i18n.core.hovermenu_describe_link_text(), true);
    describe.addStyleName("ihover-describe");
    container.add(describe);
    
    more = new Anchor("<i></i>" + i18n.core.hovermenu_more_link_text(), true); 
    more.addStyleName("ihover-more");
    container.add(more);
 
    initWidget(container);
  
    addStyleName("ihover middle");
  }


}
