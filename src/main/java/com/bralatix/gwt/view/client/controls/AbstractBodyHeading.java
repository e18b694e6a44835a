package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

/**
 * Heading control; it contains many panels used by different renderers, and some may not
 * display on certain layouts.
 */
abstract public class AbstractBodyHeading extends Composite {
	public FlowPanel ui;
		public ElementPanel title;
	public FlowPanel heading;
		public FlowPanel author;
		public FlowPanel details;
		public FlowPanel sticky;
		public FlowPanel tags;
		public FlowPanel itemcount;
		public FlowPanel controls;
		public FlowPanel avatar;
		public FlowPanel usercard;
}
