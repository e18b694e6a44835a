/*
 * Collects bucket filters chosen by the user and, on one of three actions, joins their encoded
 * filter strings into one query handed to the navigation form. Each entry is kept both in a local
 * list and in the inherited filters panel, so add, remove and reset update both; removing the last
 * entry resets and hides the builder.
 */
package com.bralatix.gwt.view.client.extsearch;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.bralatix.gwt.regions.client.BucketRegion;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.ViewEngine;

import java.util.ArrayList;

public class SearchBuilder extends AbstractSearchBuilder {

	private enum FilterType { ALL, ANY, NONE }

	private ArrayList<Filter> list = new ArrayList<Filter>();

	public void addFilter(BucketRegion b) {
		if (!contains(b)) {
			Filter f = new Filter(b);
			list.add(f);
			filters.add(f);
			setVisible(true);
		}
	}

	/**
	 * Duplicates are detected by comparing encoded filter strings, not bucket objects.
	 */
	private boolean contains(BucketRegion b) {
		final String filter = b.getEncodedFilter();
		for (int i=0, size=list.size(); i<size; i++) {
			if (filter.equals(list.get(i).filter)) {
				return true;
			}
		}
		return false;
	}

	public void reset() {
		list.clear();
		filters.clear();
		setVisible(false);
	}

	public void removeFilter(Filter f) {
		list.remove(f);
		filters.remove(f);
		if (list.size() == 0) {
			reset();
		}
	}

	@Override
	public void cancelClick(ClickEvent event) {
		reset();
	}

	@Override
	protected void anyClick(ClickEvent event) {
		done(FilterType.ANY, event);
	}

	@Override
	protected void allClick(ClickEvent event) {
		done(FilterType.ALL,  event);
	}

	@Override
	protected void noneClick(ClickEvent event) {
		done(FilterType.NONE, event);
	}

	/**
	 * For ALL the encoded filters are joined unchanged with spaces; for NONE each loses a leading
	 * '+' and gains '-', so "+a","b" gives "-a -b"; for ANY each loses a leading '+' and the
	 * result is wrapped, giving "+( a b)", the space after "(" appearing because the buffer is
	 * already non-empty.
	 */
	public void done(FilterType type, ClickEvent event) {
		final StringBuilder sb = new StringBuilder();
		if (type == FilterType.ANY) {
			sb.append("+(");
		}
		for (int i=0,size=list.size(); i<size; i++) {
			String filter = list.get(i).filter;
			if (type != FilterType.ALL) {
				if (filter.charAt(0) == '+') {
					filter = filter.substring(1);
				}
				if (type == FilterType.NONE) {
					filter = "-" + filter;
				}
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(filter);
		}
		if (type == FilterType.ANY) {
			sb.append(")");
		}
		final String str = sb.toString();
		ViewEngine.extSearchNavigationForm.applyEncodedFilter(str);
	}

	/**
	 * A removable filter entry; clicking it removes it from the builder.
	 */
	public final class Filter extends ElementPanel implements ClickHandler {

		private String filter;

		public Filter(BucketRegion b) {
			super("LI");

			filter = b.getEncodedFilter();

			final Anchor a = new Anchor(SafeHtmlUtils.htmlEscape(b.getName()) + "<i></i>", true);
			a.addClickHandler(this);
			add(a);
		}

		@Override
		public final void onClick(ClickEvent e) {
			SearchBuilder.this.removeFilter(this);
		}

	}

}
