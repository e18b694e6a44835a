/*
 * Renders a type filter box: create makes a new box, and render applies the collapse properties
 * before the box draws itself from the view.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.TypeFilterBox;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class TypeFilterBoxRenderer extends ContainerRenderer<TypeFilterBox> {

   public TypeFilterBoxRenderer() {
      super();
   }

   @Override
   public TypeFilterBox create(ViewRequest request, ViewData view, Panel container) {
      return new TypeFilterBox();
   }

   @Override
   public void render(TypeFilterBox filter, ViewRequest request, ViewData view, Panel containerPanel) {
      
      // Collapse state is set before the box renders, and the box's element id is the key for its
      // saved collapsed state.
      applyCollapse(filter, view);

      filter.render(view);

   }

}
