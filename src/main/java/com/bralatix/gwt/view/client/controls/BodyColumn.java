/*
 * Builds the main body column as a nested panel tree and exposes its fillable regions (billboard,
 * heading, body content, body footer, footer) as public fields. An outer panel holds a left column
 * wrapping the "main" container, followed by the footer. Inside "main", the billboard, heading and
 * body come in that order. Inside the body, the content panel, body footer and a trailing "b"
 * block come in that order. Each region gets a fixed element id or style name.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.bralatix.gwt.regions.client.RegionAwarePanel;

public class BodyColumn extends AbstractBodyColumn 
{
   public HTML billboard;
   public RegionAwarePanel heading;
   public RegionAwarePanel body;
   public BodyContent content;
   public FlowPanel bodyfooter;
   public FlowPanel footer;
   
   public BodyColumn() {
      final FlowPanel c = new FlowPanel();
         final FlowPanel colLeft = new FlowPanel();
            // Sets a DOM property named "col" on the element, not an HTML attribute.
            DOM.setElementProperty(colLeft.getElement(), "col", "bd-col-left");
            colLeft.addStyleName("yui-b");
            final FlowPanel main = new FlowPanel();
               main.getElement().setId("main");
                  
               this.billboard = new HTML("");
               this.billboard.getElement().setId("billboard");
               main.add(this.billboard);
      
               this.heading = new RegionAwarePanel();
               this.heading.getElement().setId("bd-hd");
               main.add(this.heading);
         
               this.body = new RegionAwarePanel();
               this.body.getElement().setId("body");
                  this.content = new BodyContent(); 
                     this.content.addStyleName("content");
                  this.body.add(this.content);
                  this.bodyfooter = new FlowPanel();
                     this.bodyfooter.addStyleName("body-footer");
                  this.body.add(this.bodyfooter);
               // This "b" block and its empty inner panel go after the content and body footer,
               // and are not kept in any field.
               final FlowPanel t = new FlowPanel();
               t.addStyleName("b");
                  final FlowPanel tc = new FlowPanel();
                  t.add(tc);
               this.body.add(t);
            main.add(this.body);
         colLeft.add(main);
      c.add(colLeft);
      this.footer = new FlowPanel();
         this.footer.getElement().setId("main-ft");
      c.add(this.footer);
      // initWidget must run before getElement, which here returns the outer panel that receives
      // the id "yui-main".
      this.initWidget(c);
      this.getElement().setId("yui-main");
   }
}
