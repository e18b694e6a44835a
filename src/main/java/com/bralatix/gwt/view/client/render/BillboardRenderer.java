/*
 * Writes a view's output into a typed slot inside the page element with id "billboard", then
 * renders the view's children into the container and returns no widget. Slots are ordered by their
 * data-order attribute.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class BillboardRenderer extends ViewRenderer {

	private static final int NO_ORDER = 100;

	@Override
	public Widget render(final ViewRequest request, final ViewData view,
			final Panel container) {
		String type = view.getProperty("type");
		if (type != null) {
			String output = view.getOutput();
			boolean isEmpty = ((output == null) || (output.length() == 0));
			// A slot is created only when there is output; empty or null output removes an
			// existing slot instead.
			Element div = getBillboardDiv(type, view, !isEmpty);
			if (div != null) {
				if (isEmpty) {
					div.removeFromParent();
				} else {
					div.setInnerHTML(output);
				}
			}
		}

		renderChildren(request, view, container);
		return null;
	}

	private Element getBillboardDiv(final String type, final GetProperty props,
			final boolean create) {
		Element div = null;
		Element billboard = Document.get().getElementById("billboard");
		if (billboard != null) {
			String className = "billboard-" + type;
			div = ElementPanel.findChildByClassName(billboard, className);
			if (div == null && create) {
				div = Document.get().createDivElement();
				div.addClassName(className);

				String order = props.getProperty("order");
				if (order != null) {
					div.setAttribute("data-order", order);
				}
				// The new div goes before the first child with a larger order. With no such child,
				// insertBefore receives null and the div is appended at the end.
				Element before = findInsertBefore(billboard, order);
				billboard.insertBefore(div, before);
			}
		}
		return div;
	}

	private Element findInsertBefore(final Element billboard,
			final String orderAttribute) {

		// With 999999 as the fallback, a slot without an order goes after the others. For example,
		// with children ordered 10, 50 and one without an attribute (100), order "60" lands before
		// the third child.
		int newOrder = NativeTypeConversion.string2int(orderAttribute, 999999);
		for (Element cur = billboard.getFirstChildElement(); cur != null; cur = cur
				.getNextSiblingElement()) {
			// The comparison is strict, so a slot goes after existing slots that have an equal
			// order.
			if (newOrder < getOrder(cur)) {
				return cur;
			}
		}
		return null;
	}

	private int getOrder(final Element element) {
		return NativeTypeConversion.string2int(
				element.getAttribute("data-order"), NO_ORDER);
	}
}
