/*
 * Wires the project ACL lookup panel. When the page has an element with id acl_lookup, it builds
 * one AddPrincipal for the project named in that element's data-proj attribute. It hooks the
 * page's add-user and add-group buttons to show that widget's user or group form, then hides the
 * panel and places the widget inside it. The same setup runs on module load and on each enhance
 * call.
 */
package tsi.sdk.gwt.acleditor.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.RootPanel;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.progressive.Enhancement;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import tsi.sdk.gwt.acleditor.client.ui.AddPrincipal;

public class AclEditor implements EntryPoint, Enhancement {
   public void onModuleLoad() {
      setupLookupPanel();
   }

   @Override
   public void enhance(ViewState state, EventBus events) {
      setupLookupPanel();
   }

   public void setupLookupPanel() {
      final RootPanel lookup = RootPanel.get("acl_lookup");
      // Pages without the acl_lookup element get nothing, including no button hookup.
      if (lookup != null) {
         final String project = getProject(lookup);
         final AddPrincipal addp = new AddPrincipal(project);

         // Each button is optional; a missing id just skips its handler, and both handlers share
         // the one AddPrincipal.
         Element elm1 = DOM.getElementById("acl-add-user");
         if (elm1 != null) {
            Button adduser = Button.wrap(elm1);
            adduser.addClickHandler(new ClickHandler() {
               @Override
               public void onClick(ClickEvent event) {
                  addp.userShow();
               }
            });
         }

         Element elm2 = DOM.getElementById("acl-add-group");
         if (elm2 != null) {
            Button addgroup = Button.wrap(elm2);
            addgroup.addClickHandler(new ClickHandler() {
               @Override
               public void onClick(ClickEvent event) {
                  addp.groupShow();
               }
            });
         }

         lookup.setVisible(false);
         lookup.add(addp);
      }
   }
   
   private String getProject(RootPanel lookup) {
      // Reads the project from the lookup element's data-proj attribute, which is passed to the
      // AddPrincipal constructor.
      return GwtUtil.getAttribute(lookup.getElement(), "data-proj");
   }
}
