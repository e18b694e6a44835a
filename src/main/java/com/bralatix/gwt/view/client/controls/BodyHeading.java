/*
 * Builds the heading area above the page body, filling fields inherited from AbstractBodyHeading.
 * In DOM order it holds a navigation block, the item count, action controls, author info, tags,
 * and a title-info group. That group contains a heading, an H2 title, entry details, a sticky
 * marker, an avatar, a user card and a title UI panel. Every field panel except itemcount and
 * title starts hidden, so code that fills one must also make it visible.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class BodyHeading extends AbstractBodyHeading
{
   public BodyHeading() {
      final FlowPanel c = new FlowPanel(); 
      
      // The "t" block and its empty inner panel are not stored in any field.
      final FlowPanel t = new FlowPanel(); // begin navigation region
      t.addStyleName("t");
      final FlowPanel tc = new FlowPanel();
      t.add(tc);
      c.add(t); // end navigation region

      this.itemcount = new FlowPanel();
         this.itemcount.getElement().setId("item-count");
      c.add(this.itemcount);
      
      this.controls = new FlowPanel(); // begin action controls
      this.controls.getElement().setId("ctrl");
      this.controls.addStyleName("actrl");
      this.controls.setVisible(false);
      c.add(this.controls);
      
      this.author = new FlowPanel(); // begin sharing and labeling
      this.author.addStyleName("author-info");
      this.author.setVisible(false);
      c.add(this.author);
      
      this.tags = new FlowPanel();
      this.tags.addStyleName("tags");
      this.tags.setVisible(false);
      c.add(this.tags); // end sharing and labeling
      
      final FlowPanel ttlInfo = new FlowPanel();
         ttlInfo.getElement().setId("title-info");
            this.heading = new FlowPanel();
               this.heading.addStyleName("title-heading");
               this.heading.setVisible(false);
            ttlInfo.add(this.heading);
            // The title is an H2 element and is the only title-info child left visible from the
            // start.
            this.title = new ElementPanel("H2");
            ttlInfo.add(this.title);
            this.details = new FlowPanel();
               this.details.addStyleName("entry-details");
               this.details.setVisible(false);
            ttlInfo.add(this.details);
            this.sticky = new FlowPanel();
               this.sticky.addStyleName("sticky-entry");
               this.sticky.setVisible(false);
            ttlInfo.add(this.sticky);
            this.avatar = new FlowPanel();
               this.avatar.getElement().setId("avatar");
               this.avatar.setVisible(false);
            ttlInfo.add(this.avatar);
            this.usercard = new FlowPanel();
               this.usercard.getElement().setId("user-card");
               this.usercard.setVisible(false);
            ttlInfo.add(this.usercard);
            this.ui = new FlowPanel();
               this.ui.getElement().setId("title-ui");
               this.ui.setVisible(false);
            ttlInfo.add(this.ui);
      c.add(ttlInfo);
      
      // The id "ttl" can only be set after initWidget, because getElement needs the wrapped
      // widget.
      this.initWidget(c);
      this.getElement().setId("ttl");
   }

}
