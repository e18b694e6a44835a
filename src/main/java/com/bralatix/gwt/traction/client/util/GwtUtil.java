/*
 * Static helpers for GWT client code: they fill and sync list boxes, serialize data maps, rank
 * search matches, build diagnostic text from exceptions, run script tags found in loaded markup,
 * parse JSON (including Base64 payloads wrapped in PRE tags), and test DOM events and elements.
 * Nearly everything is stateless. The only shared mutable state is the alert handler, which every
 * caller of showAlertMessage sees. Matching, logging and JSON parsing are chained: findMatches
 * feeds lowercased queries into the isXxxMatch helpers, and parseJsonStrict failures flow through
 * logWarning into getDiagnosticInformation.
 */
package com.bralatix.gwt.traction.client.util;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.JsArrayString;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.shared.UmbrellaException;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.DateBox;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.GwtTractionRuntimeException;
import com.bralatix.gwt.traction.client.HasDisplayValuePair;
import com.bralatix.gwt.traction.client.Searchable;
import com.bralatix.gwt.traction.client.SearchableStringsProvider;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.tractionsoftware.gwt.user.client.ui.SingleListBox;
import com.tractionsoftware.gwt.user.client.ui.UTCDateBox;
import com.tractionsoftware.gwt.user.client.util.MiscUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GwtUtil {
	/**
	 * Pluggable sink for user-facing messages, so callers can route alerts somewhere other than a
	 * browser dialog.
	 */
	public static interface AlertMessageHandler {
		public abstract void showMessage(String message);
	}

	private static final AlertMessageHandler DEFAULT_ALERT_MESSAGE_HANDLER = new AlertMessageHandler() {
		@Override
		public final void showMessage(String message) {
			Window.alert(message);
		}
	};

	/**
	 * Process-wide handler used by showAlertMessage. It starts as the Window.alert default and is
	 * replaced only through setAlertMessageHandler.
	 */
	private static AlertMessageHandler alertMsgHandler = DEFAULT_ALERT_MESSAGE_HANDLER;

	public static final void setAlertMessageHandler(AlertMessageHandler handler) {
		// Passing null restores the Window.alert default, so alertMsgHandler is never left null.
		if (handler == null) {
			handler = DEFAULT_ALERT_MESSAGE_HANDLER;
		}
		alertMsgHandler = handler;
	}

	public static final void showAlertMessage(String message) {
		alertMsgHandler.showMessage(message);
	}

	public static final String getSelectedText(ListBox list) {
		return SingleListBox.getSelectedText(list);
	}

	public static final String getSelectedValue(ListBox list) {
		return SingleListBox.getSelectedValue(list);
	}

	public static final void clearPopulateAndSelect(ListBox selector, DisplayValuePair[] values,
	                                                String selectedValue) {
		// Stays -1 unless an option's value equals selectedValue. If several options match, the
		// last one wins because the loop keeps overwriting it. If none match, no option is
		// explicitly selected.
		int selectedIndex = -1;
		int index = 0;

		selector.clear();
		for (DisplayValuePair v : values) {
			selector.addItem(v.getDisplayText(), v.getValue());

			if (v.getValue().equals(selectedValue)) {
				selectedIndex = index;
			}

			index++;
		}

		if (selectedIndex != -1) {
			selector.setItemSelected(selectedIndex, true);
		}
	}

	public static final boolean setSelectedValue(ListBox list, String value, Comparator<String> comparator) {
		// A null value selects the first item and reports false, whether or not the comparator
		// would have matched anything.
		if (value == null) {
			list.setSelectedIndex(0);
			return false;
		}

		int count = list.getItemCount();
		for (int i = 0; i < count; i++) {
			// The comparator decides equality, for example a case-insensitive comparator lets
			// "ABC" select an item whose value is "abc". The first matching index wins.
			if (comparator.compare(value, list.getValue(i)) == 0) {
				list.setSelectedIndex(i);
				return true;
			}
		}
		return false;
	}

	public static final boolean setSelectedValue(ListBox list, String value) {
		return SingleListBox.setSelectedValue(list, value, true);
	}

	/*
	 * synchronize the ListBox with a new list of options.
	 */
	public static final void syncOptions(ListBox listbox, ArrayList<? extends HasDisplayValuePair> options,
	                                     boolean keepSelectedOption) {
		// Capture the current selection before the list is rewritten, so it can be restored or
		// re-added afterwards.
		int selected = listbox.getSelectedIndex();
		String selectedValue = selected >= 0 ? listbox.getValue(selected) : null;
		String selectedName = selected >= 0 ? listbox.getItemText(selected) : null;
		// Everything before nextInsert already matches the first options in order. Items between
		// nextInsert and a found index are stale and get removed.
		int nextInsert = 0;

		for (int i = 0, sz = options.size(); i < sz; i++) {
			HasDisplayValuePair pair = options.get(i);

			int index = findValueInListBox(pair.getValue(), listbox);
			if (index != -1) {
				listbox.setItemText(index, pair.getDisplayText());
				// Deletes the stale items in front of the found one. Each removal shifts the found
				// item left by one, so index is decremented until it equals nextInsert. Example:
				// items [a,b,c] and options [c,d]: c is at 2, a and b are removed, leaving [c]
				// with nextInsert 1, then d is inserted at 1.
				for (; nextInsert < index; index--) {
					listbox.removeItem(nextInsert);
				}
				nextInsert = index + 1;
			} else {
				listbox.insertItem(pair.getDisplayText(), pair.getValue(), nextInsert++);
			}
		}

		// Any items left after the last synced option are not in the new options and are dropped.
		while (nextInsert < listbox.getItemCount()) {
			listbox.removeItem(nextInsert);
		}

		if (selectedValue != null) {
			selected = listbox.getSelectedIndex();
			int select = findValueInListBox(selectedValue, listbox);
			// The old selection disappeared from the options. With keepSelectedOption it is
			// appended at the end with its old text and selected, so the user's choice is not
			// lost.
			if (select == -1) {
				if (keepSelectedOption) {
					listbox.addItem(selectedName, selectedValue);
					listbox.setSelectedIndex(listbox.getItemCount() - 1);
				}
			} else {
				if (select != selected) {
					listbox.setSelectedIndex(select);
				}
			}
		}
	}

	public static final int findValueInListBox(String value, ListBox listbox) {
		return SingleListBox.findValueInListBox(listbox, value);
	}

	/**
	 * Exact, case-sensitive lookup by value. value must be non-null because equals is called on
	 * it.
	 */
	public static final int findValueInList(String value, ArrayList<HasDisplayValuePair> list) {
		for (int i = 0; i < list.size(); i++) {
			HasDisplayValuePair pair = list.get(i);
			if (value.equals(pair.getValue())) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Produces comma-separated index_key=value pairs, for example items {x=1} and {y=a,b} give
	 * "0_x=1,1_y=a\,b".
	 */
	public static final String serialize(ArrayList<? extends HasDataMap> list) {
		return serialize(list, 0);
	}

	public static final String serialize(ArrayList<? extends HasDataMap> list, int start) {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		int count = 0;

		// count advances only for items that wrote at least one pair. Items with a null map or
		// only null values are skipped, so the numeric prefixes stay contiguous from 0 even when
		// start is above zero.
		for (int i = start; i < list.size(); i++) {
			if (serialize(sb, isFirst, count, list.get(i))) {
				isFirst = false;
				count++;
			}
		}

		return sb.toString();
	}

	private static final boolean serialize(StringBuilder sb, boolean isFirst, int index, HasDataMap data) {
		HashMap<String, String> map = data.getData();
		boolean written = false;

		if (map == null) {
			return false;
		}

		// Pair order within one item follows HashMap iteration and is not guaranteed. Null values
		// are omitted entirely.
		for (Map.Entry<String, String> cur : map.entrySet()) {
			if (cur.getValue() == null) {
				continue;
			}

			// isFirst is local, so once this item writes a pair, later pairs of the same item also
			// get a leading comma.
			if (!isFirst) {
				sb.append(',');
			}

			sb.append(index + "_" + cur.getKey() + '=' + escapeCommas(cur.getValue()));
			isFirst = false;
			written = true;
		}

		return written;
	}

	public static final String escapeCommas(String str) {
		// Backslashes are doubled before commas are escaped. Otherwise the backslash added in
		// front of a comma would itself be doubled. Example: "a\b,c" becomes "a\\b\,c".
		str = str.replaceAll("\\\\", "\\\\\\\\");
		str = str.replaceAll(",", "\\\\,");
		return str;
	}

	public static final String textToHtml(String text) {
		if (text == null) {
			return null;
		}

		// Escapes HTML first so that the <br> tags inserted afterwards are not themselves escaped.
		return lineBreaksToBrs(SafeHtmlUtils.htmlEscape(text));
	}

	// convert line breaks in text to <br> tags
	public static final String lineBreaksToBrs(String text) {
		if (text == null) {
			return null;
		}

		// Two-character breaks are listed before single ones so that "\r\n" or "\n\r" yields one
		// <br>, not two. Example: "a\r\nb" becomes "a<br>b".
		return text.replaceAll("(\\n\\r|\\r\\n|\\n|\\r)", "<br>");
	}

	public static final void makeDirty() {
		// The fresh Throwable makes the dev-mode log show the call stack that marked the page
		// dirty.
		GWT.log("makeDirty()", new Throwable());
		makeDirty_();
	}

	public static final native void makeDirty_() /*-{
    if ($wnd.isDirty) {
      $wnd.isDirty();
    }
  }-*/;

	public static final RootPanel replaceWithPanel(Element replace) {
		// The span gets a unique id and takes the replaced element's place. It must be in the
		// document before RootPanel.get can look it up by that id.
		Element span = DOM.createSpan();
		String domid = DOM.createUniqueId();
		span.setId(domid);

		Element parent = replace.getParentElement();
		parent.replaceChild(span, replace);
		return RootPanel.get(domid);
	}

	/**
	 * Creates an empty element of tagName with a unique id, appends it as the last child of
	 * toElement, and returns the id for later lookup.
	 */
	public static final String getNewElementId(String tagName, Element toElement) {
		Element elm = DOM.createElement(tagName);
		String domid = DOM.createUniqueId();
		elm.setId(domid);
		toElement.appendChild(elm);
		return domid;
	}

	public static final int countChars(String s, char c) {
		int ret = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				ret++;
			}
		}
		return ret;
	}

	public static final int countUnescapedChars(String s, char c) {
		int ret = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				// A character counts only if the one before it is not a backslash. Example: with
				// c='"', the string a\"b" counts 1.
				if (i == 0 || s.charAt(i - 1) != '\\') {
					ret++;
				}
			}
		}
		return ret;
	}

	// get the integer index of the nearest of the two strings to find...
	public static final int indexOfFirst(String str, String find1, String find2, int start) {
		// Both searches start at the same offset. Example: "x,y;z" with "," and ";" from 0 gives
		// 1. The result is -1 only when neither string occurs.
		int index1 = str.indexOf(find1, start);
		int index2 = str.indexOf(find2, start);

		// handle -1
		return index1 == -1 ? index2
		                    : (index2 == -1 ? index1 : (index2 < index1 ? index2 : index1));
	}

	// ////////////////////////////////////////////////////////////////
	//
	// Matchings
	//
	// ////////////////////////////////////////////////////////////////

	private static boolean isPrefixMatchAny(String query, String[] values) {
		// The *MatchAny helpers return true on the first value of the provider's array that
		// matches. Null entries are skipped by the single-value matchers.
		for (String value : values) {
			if (isPrefixMatch(query, value)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isInfixMatchAny(String query, String[] values) {
		for (String value : values) {
			if (isInfixMatch(query, value)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isOrderedMatchAny(String query, String[] values) {
		for (String value : values) {
			if (isOrderedMatch(query, value)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isExactMatchAny(String query, String[] values) {
		for (String value : values) {
			// Unlike the other tiers, exact matching ignores case on both sides, so the query need
			// not be lowercased here.
			if (value != null && value.equalsIgnoreCase(query)) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isPrefixMatch(String query, String value) {
		// Only value is lowercased, so query is expected to be lowercase already. findMatches
		// guarantees that.
		return value != null && value.toLowerCase().startsWith(query);
	}

	public static final boolean isInfixMatch(String query, String value) {
		return value != null && value.toLowerCase().contains(query);
	}

	public static final boolean isOrderedMatch(String query, String value) {
		if (value == null) {
			return false;
		}
		value = value.toLowerCase();

		int next = -1;
		for (int i = 0; i < query.length(); i++) {
			// Each query character must appear after the previous match, a subsequence test.
			// Example: "fb" in "foobar" finds f at 0 and b at 3, so it is true. An empty query is
			// true.
			next = value.indexOf(query.charAt(i), next + 1);
			if (next == -1) {
				return false;
			}
		}
		return true;
	}

	// don't support nested quoting
	public static final ArrayList<String> splitQuoted(String rs) {
		// Splits on single spaces, then glues parts back together while inside a quote. An odd
		// count of unescaped quotes in a part toggles the inside/outside state.
		ArrayList<String> ret = new ArrayList<String>();

		boolean isComplete = true;
		String newpart = null;
		String[] parts = rs.split(" ");
		for (String part : parts) {

			if (newpart != null) {
				newpart = newpart + " " + part;
			} else {
				newpart = part;
			}

			int quoteCount = GwtUtil.countUnescapedChars(part, '"');
			if (quoteCount % 2 != 0) {
				isComplete = !isComplete;
			}

			// Example: a "b c" d gives [a, "b c", d] with the quotes kept. Consecutive spaces
			// produce empty parts, and an unterminated quote keeps the rest as one final part.
			if (isComplete) {
				ret.add(newpart);
				newpart = null;
			}
		}

		if (newpart != null) {
			ret.add(newpart);
		}

		return ret;
	}

	// ////////////////////////////////////////////////////////////////
	//
	// Really simple search highlighting
	//
	// ////////////////////////////////////////////////////////////////

	public static final String highlightQuery(String str, String query) {
		// The search runs on a lowercased copy, while the text copied into the output comes from
		// the original, so the original casing is kept inside the <B> tags. Example: "Foo food"
		// with "foo" gives "<B>Foo</B> <B>foo</B>d".
		if (query == null || query.length() == 0) {
			return str;
		}

		int start = 0;
		int end = 0;
		String lookup = str.toLowerCase();

		query = query.toLowerCase();
		int qlength = query.length();

		StringBuilder ret = new StringBuilder();

		while ((end = lookup.indexOf(query, start)) != -1) {
			ret.append(str.substring(start, end));
			ret.append("<B>");
			ret.append(str.substring(end, end + qlength));
			ret.append("</B>");
			// Resuming after the whole match makes the highlights non-overlapping. The input is
			// not HTML-escaped here.
			start = end + qlength;
		}

		ret.append(str.substring(start));

		return ret.toString();
	}

	/*
	 * Find the best matches. First check all the exact matches, then all the
	 * prefix matches, then all infixes, then finally check for ordered matches.
	 *
	 * This obviously only returns results that have something in common with the
	 * query. If you want everything regardless, just use the complete list.
	 */
	public static final <T> ArrayList<T> findMatches(Iterable<? extends T> list, SearchableStringsProvider<? super T> provider, String query,
	                                                 int maxresults) {
		// Each tier scans the whole list in order, and results.contains stops an item being added
		// twice across tiers. Results are therefore grouped exact, prefix, infix, ordered, and
		// keep list order within a tier.
		ArrayList<T> results = new ArrayList<T>();

		if (query != null) {
			query = query.toLowerCase().trim();
		} else {
			query = "";
		}

		for (T cur : list) {
			if (!results.contains(cur) && isExactMatchAny(query, provider.getSearchableStrings(cur))) {
				results.add(cur);

				// The size check comes after the add, so a maxresults of zero or less still
				// returns the first match found.
				if (results.size() >= maxresults) {
					return results;
				}
			}
		}

		for (T cur : list) {
			// With an empty query every non-null string prefix-matches, so this tier admits any
			// item that has at least one non-null searchable string.
			if (!results.contains(cur) && isPrefixMatchAny(query, provider.getSearchableStrings(cur))) {
				results.add(cur);

				if (results.size() >= maxresults) {
					return results;
				}
			}
		}

		for (T cur : list) {
			if (!results.contains(cur) && isInfixMatchAny(query, provider.getSearchableStrings(cur))) {
				results.add(cur);

				if (results.size() >= maxresults) {
					return results;
				}
			}
		}

		for (T cur : list) {
			if (!results.contains(cur) && isOrderedMatchAny(query, provider.getSearchableStrings(cur))) {
				results.add(cur);

				if (results.size() >= maxresults) {
					return results;
				}
			}
		}

		return results;
	}

	/*
	 * Find the best matches. First check all the exact matches, then all the
	 * prefix matches, then all infixes, then finally check for ordered matches.
	 *
	 * This obviously only returns results that have something in common with the
	 * query. If you want everything regardless, just use the complete list.
	 */
	public static final <T extends Searchable> ArrayList<T> findMatches(ArrayList<T> list, String query, int maxresults) {
		// A null pattern is handed to each item's isPatternMatch, which decides how to treat it.
		return findMatches(list, query, null, maxresults);
	}

	public static final <T extends Searchable> ArrayList<T> findMatches(ArrayList<T> list, String query, String pattern,
	                                                               int maxresults) {
		// Same four-tier ordering and early return as the provider-based overload. Here each tier
		// also requires isPatternMatch(pattern) to hold.
		ArrayList<T> results = new ArrayList<T>();

		if (query != null) {
			query = query.toLowerCase().trim();
		} else {
			query = "";
		}

		for (T ln : list) {
			if (!results.contains(ln) && ln.isExactMatch(query) && ln.isPatternMatch(pattern)) {
				results.add(ln);

				if (results.size() >= maxresults) {
					return results;
				}
			}
		}

		for (T ln : list) {
			if (!results.contains(ln) && ln.isPrefixMatch(query) && ln.isPatternMatch(pattern)) {
				results.add(ln);

				if (results.size() >= maxresults) {
					return results;
				}
			}
		}

		for (T ln : list) {
			if (!results.contains(ln) && ln.isInfixMatch(query) && ln.isPatternMatch(pattern)) {
				results.add(ln);

				if (results.size() >= maxresults) {
					return results;
				}
			}
		}

		for (T ln : list) {
			if (!results.contains(ln) && ln.isOrderedMatch(query) && ln.isPatternMatch(pattern)) {
				results.add(ln);

				if (results.size() >= maxresults) {
					return results;
				}
			}
		}

		return results;
	}

	// ////////////////////////////////////////////////////////////////
	//
	// Stack trace display
	//
	// ////////////////////////////////////////////////////////////////

	public static final String getStackTrace(Throwable t, String lineEnding) {
		// Each frame is preceded by lineEnding, so the result starts with a line break and is
		// meant to follow the exception's own text.
		Object[] stackTrace = t.getStackTrace();
		if (stackTrace != null) {
			StringBuilder output = new StringBuilder();
			for (Object line : stackTrace) {
				output.append(lineEnding);
				output.append(line);
			}
			return output.toString();
		}

		return "[stack unavailable]";
	}

	/*
	 * Stack trace plus cause information, with special handling for
	 * UmbrellaException and GwtTractionRuntimeException.
	 */
	public static final String getDiagnosticInformation(Throwable t, String lineEnding) {
		// The stack trace comes first. Which cause information follows depends on the concrete
		// exception type, and umbrella exceptions are checked first.
		String info = getStackTrace(t, lineEnding);

		if (t instanceof UmbrellaException) {
			return info + getDiagnosticInformationForUmbrellaException((UmbrellaException) t, lineEnding);
		}

		if (t instanceof GwtTractionRuntimeException) {
			return info + getDiagnosticInformationForGwtTractionRuntimeException((GwtTractionRuntimeException) t, lineEnding);
		}

		// For other throwables only the direct cause is added, not the full cause chain.
		return info + getCauseWithStackTrace(t, lineEnding);
	}

	private static final String getDiagnosticInformationForUmbrellaException(UmbrellaException e, String lineEnding) {
		Set<Throwable> causes = e.getCauses();
		if (causes == null || causes.isEmpty()) {
			return "";
		}

		String stack = "Caused by:" + lineEnding;
		// Every wrapped cause is followed down its whole getCause chain, each entry printed with
		// its toString and stack frames.
		for (Throwable cause : causes) {
			stack = stack + cause + getStackTrace(cause, lineEnding) + lineEnding;
			Throwable underlying = cause.getCause();

			while (underlying != null) {
				stack = stack + underlying + getStackTrace(underlying, lineEnding) + lineEnding;
				underlying = underlying.getCause();
			}
		}

		return stack;
	}

	private static final String getCauseWithStackTrace(Throwable t, String lineEnding) {
		Throwable cause = t.getCause();
		if (cause != null) {
			// Two line endings leave a blank line between the main trace and the cause.
			return lineEnding + lineEnding + "Caused by: " + cause + getStackTrace(cause, lineEnding);
		}
		return "";
	}

	private static final String getDiagnosticInformationForGwtTractionRuntimeException(GwtTractionRuntimeException e, String lineEnding) {
		String info = getCauseWithStackTrace(e, lineEnding);

		if (e.diagnosticData != null) {
			// A blank line is inserted only when cause text precedes the diagnostic data, so the
			// output does not start with empty lines.
			if (info.length() > 0) {
				info += (lineEnding + lineEnding);
			}
			info += ("Other Diagnostic Data:" + lineEnding + e.diagnosticData);
		}

		return info;
	}

	// ////////////////////////////////////////////////////////////////
	//
	// Evaluate javascript associated with scripts in a given element
	//
	// ////////////////////////////////////////////////////////////////

	public static final void evalScripts(Element element) {
		// allow dom layout before executing the script logic
		Scheduler.get().scheduleDeferred(new ScheduledCommand() {
			// Deferred so layout happens first. evalScripts_ then copies the live script NodeList,
			// removes every script node from the DOM, including data-no-execute ones, and runs
			// only untyped or text/javascript scripts. Inline bodies go through window eval.
			// Scripts with src are loaded by appending a new script element to the head.
			@Override
			public void execute() {
				evalScripts_(element);
			}
		});
	}

	//@formatter:off
	public static native void evalScripts_(Element element) /*-{
		var nodeList = element.getElementsByTagName('script');
		// copy the array since we will remove while we process
		nodeList = Array.prototype.slice.call(nodeList);
	
		for ( var i = 0, n = nodeList.length; i < n; i++) {
			var node = nodeList[i];
			node.parentNode.removeChild(node);

			if (node.hasAttribute('data-no-execute')) {
				continue;
			}

			var type = node.getAttribute('type');
			if (!type || type == 'text/javascript') {
				var srcurl = node.getAttribute('src');
				if (!srcurl) {
					@com.bralatix.gwt.traction.client.util.GwtUtil::evalScriptBody(Ljava/lang/String;)(node.innerHTML);
				} else {
					@com.bralatix.gwt.traction.client.util.GwtUtil::evalScriptUrl(Ljava/lang/String;)(srcurl);
				}
			}
		}
	}-*/;
	//@formatter:on

	//@formatter:off
	public static native void evalScriptBody(String script) /*-{
		$wnd.eval(script);
	}-*/;
	//@formatter:on

	//@formatter:off
	public static native void evalScriptUrl(String url) /*-{
		// TODO: really should record these and only load them once
		var head = $doc.getElementsByTagName('head').item(0);
		var script = $doc.createElement('script');
		script.setAttribute('type', 'text/javascript');
		script.setAttribute('src', url);
		head.appendChild(script);
	}-*/;
	//@formatter:on

	public static native char getCharCode(NativeEvent event) /*-{
		return event.charCode;
	}-*/;

	/**
	 * Radix 10 goes to JavaScript parseInt, which reads the leading numeric prefix. This is what
	 * lets getComputedStyleInt turn "16px" into 16.
	 */
	public static final int parseInt(String val) {
		return parseInt(val, 10);
	}

	public static final native int parseInt(String value, int radix) /*-{
		return $wnd.parseInt(value, radix);
	}-*/;

	/**
	 * JavaScript parseFloat, which likewise reads only the leading numeric part.
	 */
	public static final native double parseFloat(String value) /*-{
		return parseFloat(value);
	}-*/;

	/**
	 * A null or undefined function is ignored rather than called.
	 */
	public static final native void invokeVoidNullaryFunction(JavaScriptObject fn) /*-{
		if (fn) {
			fn();
		}
	}-*/;

	public static final String getComputedStyle(Element e, String name) {
		return MiscUtils.getComputedStyle(e, name);
	}

	public static final int getComputedStyleInt(Element e, String name) {
		return parseInt(getComputedStyle(e, name));
	}

	public static final void setDateValue(DateBox box, String value) {
		// A null string clears the box. Otherwise the box's own format parses it, with the true
		// flag asking the box to report parse errors.
		Date date = value != null ? box.getFormat().parse(box, value, true) : null;
		box.setValue(date);
	}

	public static final void setDateValue(UTCDateBox box, String value, DateTimeFormat format) {
		// Null or blank input passes -1 to the box. DateTimeFormat.parse throws
		// IllegalArgumentException for text it cannot parse.
		long time = value == null || "".equals(value.trim()) ? -1 : format.parse(value).getTime();
		box.setValue(time);
	}

	public static final Element getMainContentArea() {
		return Document.get().getElementById("main");
	}

	public static final Element getElementTarget(DomEvent<?> event) {
		NativeEvent ne = event.getNativeEvent();
		EventTarget target = ne.getEventTarget();
		// Event targets can be non-element nodes or windows; those yield null instead of a failed
		// cast.
		return Element.is(target) ? Element.as(target) : null;
	}

	public static final void setEnabled(Widget widget, boolean enabled) {
		// Sets the native disabled property and also passes the disabled flag to
		// ElementPanel.toggleStyleName for the "disabled" style name.
		widget.getElement().setPropertyBoolean("disabled", !enabled);
		ElementPanel.toggleStyleName(widget, "disabled", !enabled);
	}

	/**
	 * Handles only these three entities. &amp; is replaced last so that text like "&amp;lt;"
	 * becomes "&lt;" and not "<".
	 */
	public static final String json_decode_html(String str) {
		str = str.replace("&lt;", "<");
		str = str.replace("&gt;", ">");
		str = str.replace("&amp;", "&");
		return str;
	}

	public static final String encodeLiteralForHtml(String str) {
		// Ampersands are escaped first so the entities added on the next lines are not escaped
		// again. Example: "a<b&c" becomes "a&lt;b&amp;c".
		str = str.replace("&", "&amp;");
		str = str.replace("<", "&lt;");
		str = str.replace(">", "&gt;");
		return str;
	}

	public static final native void consoleLog(Object value) /*-{
		console.log(value);
	}-*/;

	public static final native void consoleError(Object value) /*-{
		console.error(value);
	}-*/;

	public static final native void consoleWarn(Object value) /*-{
		console.warn(value);
	}-*/;

	public static final native void consoleInfo(Object value) /*-{
		console.info(value);
	}-*/;

	/**
	 * Calls console.debug only when it exists.
	 */
	public static final native void consoleDebug(Object value) /*-{
		if (console.debug) {
			console.debug(value);
		}
	}-*/;

	public static final native void consoleTrace() /*-{
		console.trace();
	}-*/;

	public static final void logError(Throwable t, String message) {
		// In production mode the full diagnostic text goes to the browser console. In dev mode
		// GWT.log receives the throwable itself and renders the trace.
		if (GWT.isProdMode()) {
			consoleError(getConsoleMessage(t, message));
		} else {
			GWT.log(getGwtLogMessage("Error", message), t);
		}
	}

	public static final void logWarning(Throwable t, String message) {
		if (GWT.isProdMode()) {
			consoleWarn(getConsoleMessage(t, message));
		} else {
			GWT.log(getGwtLogMessage("Warning", message), t);
		}
	}

	private static final String getGwtLogMessage(String type, String message) {
		if (message == null) {
			return type;
		} else {
			return type + " - " + message;
		}
	}

	/**
	 * t must be non-null. A null exception message is written as "null". The diagnostic text uses
	 * "\n" line endings.
	 */
	private static final String getConsoleMessage(Throwable t, String message) {
		String ret = "";
		if (message != null) {
			ret += message + "\n";
		}

		ret += t.getMessage() + "\n";
		ret += getDiagnosticInformation(t, "\n");
		return ret;
	}

	public static final void deferSetFocus(final Focusable focusable, boolean focus) {
		deferSetFocus(focusable, focus, false);
	}

	/**
	 * Focusing is deferred until after the current event handling. Removing focus happens
	 * immediately.
	 */
	public static final void deferSetFocus(final Focusable focusable, boolean focus, final boolean preventScroll) {
		if (focus) {
			Scheduler.get().scheduleDeferred(new ScheduledCommand() {
				@Override
				public final void execute() {
					// remember the scroll position so that the browser's
					// scroll into view on focus can be undone
					int left = Window.getScrollLeft();
					int top = Window.getScrollTop();

					try {
						focusable.setFocus(true);

						// Text boxes also get their content selected, so typing replaces it.
						if (focusable instanceof ValueBoxBase<?>) {
							((ValueBoxBase<?>) focusable).selectAll();
						}
					} catch (Exception e) {
						// ignore focus failures
					}

					// restore the scroll position
					if (preventScroll && (Window.getScrollLeft() != left || Window.getScrollTop() != top)) {
						// Scrolls back only if focusing actually moved the window and the caller
						// asked to prevent scrolling.
						Window.scrollTo(left, top);
					}
				}
			});
		} else {
			focusable.setFocus(false);
		}
	}

	public static final String getAttribute(Element element, String name) {
		String attr = element.getAttribute(name);
		// Absent and empty attributes both come back as null, so callers need only one check.
		return attr == null || attr.isEmpty() ? null : attr;
	}

	public static final String findParentAttribute(Element start, Element stop, String name) {
		Element parent = findParentWithAttribute(start, stop, name);
		return parent != null ? GwtUtil.getAttribute(parent, name) : null;
	}

	public static final Element findParentWithAttribute(Element start, Element stop, String name) {
		// start itself is tested first, and stop is excluded. A null stop walks up to the document
		// root. Example: an attribute on the button's parent, with stop set to the body, returns
		// that parent.
		if (start == null || start == stop) {
			return null;
		}

		String attr = getAttribute(start, name);
		return attr != null ? start : findParentWithAttribute(start.getParentElement(), stop, name);
	}

	public static final HashMap<String, String> getDataAttributes(Element element) {
		HashMap<String, String> ret = new HashMap<String, String>();
		// getDataAttributes_ collects every attribute starting with "data-" under its name minus
		// that prefix. Example: data-user-id="7" becomes key "user-id" with value "7", not
		// camel-cased.
		JSONObject attrs = new JSONObject(getDataAttributes_(element));

		for (String name : attrs.keySet()) {
			ret.put(name, attrs.get(name).isString().stringValue());
		}

		return ret;
	}

	//@formatter:off
	private static final native JavaScriptObject getDataAttributes_(Element element) /*-{
		// collect the data-* attributes, keyed without the prefix
		var attrs = {};
		for(var i = 0; i < element.attributes.length; i++) {
			var key = element.attributes[i].name;
			var val = element.attributes[i].value;
			
			if (key.startsWith("data-")) {
				attrs[key.substring("data-".length)] = val;
			}
		}
		return attrs;
	}-*/;
	//@formatter:on

	public static final boolean areEqual(Object o1, Object o2) {
		// Null-safe equality. Two nulls are equal, and one null is unequal to anything.
		if (o1 == o2) {
			return true;
		}

		if (o1 == null || o2 == null) {
			return false;
		}

		return o1.equals(o2);
	}

	public static final boolean isUnmodifiedLeftClick(NativeEvent event) {
		// Any button other than middle or right counts as left, and no Alt, Ctrl, Meta or Shift
		// may be held.
		return event.getButton() != NativeEvent.BUTTON_MIDDLE &&
		       event.getButton() != NativeEvent.BUTTON_RIGHT &&
		       !hasModifierKeys(event);
	}

	public static final boolean isOtherButtonClick(NativeEvent event) {
		return event.getButton() == NativeEvent.BUTTON_MIDDLE ||
		       event.getButton() == NativeEvent.BUTTON_RIGHT;
	}

	public static final boolean hasModifierKeys(NativeEvent event) {
		return event.getAltKey() || event.getCtrlKey() || event.getMetaKey() || event.getShiftKey();
	}

	// just the ones which might be active for 'pass-through' logic
	public static final boolean hasSpecialModifierKeys(NativeEvent event) {
		// Shift is deliberately left out, unlike hasModifierKeys.
		return event.getAltKey() || event.getCtrlKey() || event.getMetaKey();
	}

	public static final boolean isModifiedOrOtherButtonClick(NativeEvent event) {
		return hasModifierKeys(event) || isOtherButtonClick(event);
	}

	@Deprecated
	public static final JSONValue parseJson(String json) {
		try {
			// Lenient parsing. Failures are logged with the input and rethrown with the JSON text
			// as the third argument of GwtTractionRuntimeException.
			return JSONParser.parse(json);
		} catch (RuntimeException e) {
			GWT.log("JSON parsing failed: " + json, e);
			throw new GwtTractionRuntimeException("JSON parsing failed", e, "JSON: " + json);
		}
	}

	public static final JSONValue parseJsonStrict(String json) {
		try {
			return JSONParser.parseStrict(json);
		} catch (RuntimeException e) {
			// Logs through logWarning before rethrowing, so the failure is recorded even if the
			// caller swallows the exception.
			logWarning(e, "Strict JSON parsing failed: " + json);
			throw new GwtTractionRuntimeException("Strict JSON parsing failed", e, "JSON: " + json);
		}
	}

	public static final JSONObject tryToGetJsonObject(String json) {
		JSONValue value = tryToGetJsonValue(json);
		// isObject yields null when the JSON is valid but not an object, for example an array.
		return value == null ? null : value.isObject();
	}

	public static final JSONValue tryToGetJsonValue(String json) {
		// Null or empty input returns null without attempting a parse. Parse failures are logged
		// and also return null.
		if (json == null || json.isEmpty()) {
			return null;
		}

		try {
			return parseJsonStrict(json);
		} catch (GwtTractionRuntimeException e) {
			// not JSON, e.g. a wrapped file upload response
			GWT.log("Failed to retrieve JSON value represented file upload result.");
		}

		return null;
	}

	public static final void updateVisibilityAndInnerHtml(HTML container, String newHtml) {
		// Empty or null HTML hides the container and clears it, so no stale markup stays behind.
		if (newHtml != null && !newHtml.isEmpty()) {
			container.setVisible(true);
			container.setHTML(newHtml);
		} else {
			container.setVisible(false);
			container.setHTML("");
		}
	}

	public static final String[] jsArrayStringAsArray(JsArrayString arrayStr) {
		// A null JS array becomes an empty Java array, so callers can iterate without a null
		// check.
		if (arrayStr == null) {
			return new String[0];
		}

		int len = arrayStr.length();
		String[] ret = new String[len];

		for (int i = 0; i < len; i++) {
			ret[i] = arrayStr.get(i);
		}
		return ret;
	}

	public static final JsArrayString getJsArrayString(String[] arr) {
		// Builds a fresh JS array and pushes each element in order.
		JsArrayString ret = JavaScriptObject.createArray().<JsArrayString>cast();
		int len = arr.length;
		for (int i = 0; i < len; i++) {
			ret.push(arr[i]);
		}
		return ret;
	}

	public static final JSONArray getJSONStringArray(String[] arr) {
		return new JSONArray(getJsArrayString(arr));
	}

	/*
	 * Get the JSON array from a probably-JSON-String, returning null on any
	 * failure.
	 */
	public static final JSONArray getArrayFromJson(String json, String debugDescription) {
		try {
			// Any failure is logged with debugDescription and turned into null, whether in parsing
			// or in conversion.
			return getArrayFromJSONValue(parseJsonStrict(json), debugDescription);
		} catch (Exception e) {
			logWarning(e, "Failed to parse JSON array for " + debugDescription);
			return null;
		}
	}

	/*
	 * Get the JSON array from a probably-JSONValue, returning null on any
	 * failure.
	 */
	public static final JSONArray getArrayFromJSONValue(JSONValue value, String debugDescription) {
		try {
			// isArray returns null for non-array values. A null value throws here and is caught,
			// so it also yields null.
			return value.isArray();
		} catch (Exception e) {
			logWarning(e, "Failed to convert JSONValue to JSONArray for " + debugDescription);
			return null;
		}
	}

	/**
	 * Case-insensitive. JavaScript "." does not match line breaks, so the PRE content must sit on
	 * one line for the group to capture it.
	 */
	private static final RegExp HTML_PRE_WRAPPED_RESPONSE = RegExp.compile(".*<pre>(.*)</pre>.*", "i");

	/*
	 * Extract the Base64 encoded JSON from a response that may be wrapped in
	 * HTML PRE tags and decode it as UTF-8.
	 */
	public static final String getJsonEncodingFromHtmlBase64EncodedResponse(String rawResult) {
		if (rawResult == null) {
			return null;
		}

		MatchResult mr = HTML_PRE_WRAPPED_RESPONSE.exec(rawResult);
		// With no PRE wrapper, the warning is logged and the whole raw string is decoded as
		// Base64.
		if (mr == null) {
			GwtUtil.consoleWarn("Failed to identify PRE wrapper for Base64 encoded JSON resopnse " + rawResult);
		} else {
			rawResult = mr.getGroup(1);
		}

		byte[] decodedBytes = Base64Utils.fromBase64(rawResult);

		try {
			String ret = new String(decodedBytes, "UTF-8");
			return ret;
		} catch (Throwable e) {
			// no utf-8 support on client?
			GwtUtil.consoleWarn("No UTF-8 encoding?");
			// Falls back to the platform default charset if UTF-8 decoding throws.
			return new String(decodedBytes);
		}
	}

	public static final JSONArray getArrayFromHtmlBase64EncodedResponse(String rawResult, String debugDescription) {
		try {
			// Unwrap and decode, parse strictly, then convert to an array. Any failure along the
			// chain is logged and returns null.
			return getArrayFromJSONValue(parseJsonStrict(getJsonEncodingFromHtmlBase64EncodedResponse(rawResult)), debugDescription);
		} catch (Exception e) {
			logWarning(e, "Failed to parse JSON array for " + debugDescription);
			return null;
		}
	}

	/**
	 * Real keyboard events report composition directly. Other event types fall back to the key and
	 * keyCode checks.
	 */
	public static final native boolean isComposing(NativeEvent event) /*-{
		if (event instanceof KeyboardEvent) {
			return (event.isComposing);
		} else {
			return event.key === "Process" || event.keyCode === 229;
		}	
	}-*/;

	//@formatter:off
	public static native void scroll(Element element, int x, int y, String behavior) /*-{
		if (element.scroll) {
			if (behavior) {
				element.scroll({left: x, top: y, behavior: behavior});    
			} else {
				element.scroll(x, y);
			}
		} else {
			element.scrollLeft = x;
			element.scrollTop = y;
		}
	}-*/;
	//@formatter:on

	public static final native boolean callBoolean(JavaScriptObject fn) /*-{
		return fn ? fn() : false;
	}-*/;

	/**
	 * Same null guard as invokeVoidNullaryFunction.
	 */
	public static final native void callVoid(JavaScriptObject fn) /*-{
		if (fn) {
			fn();
		}
	}-*/;

	/**
	 * Iterates the array's enumerable keys and returns the first entry whose name loosely equals
	 * name, or null if none does.
	 */
	public static final native JavaScriptObject getObject(JsArray<? extends JavaScriptObject> array, String name) /*-{
		for (var i in array) {
			var obj = array[i];
			if (obj.name == name) {
				return obj;
			}
		}
		return null;
	}-*/;

	public static final JavaScriptObject getCustomEventHandler(Element elm, String eventName) {
		// The handler source lives in a data-on attribute, for example eventName "click" reads
		// data-onclick. A missing or empty attribute gives null.
		String eventHandlerScriptLiteral = getAttribute(elm, "data-on" + eventName);
		return eventHandlerScriptLiteral == null ? null : getFunctionFromScriptLiteral(elm, eventHandlerScriptLiteral);
	}

	/**
	 * The returned wrapper evaluates the script inside with(scope), so bare names resolve against
	 * the scope object's properties first. The wrapper's first two call arguments are exposed to
	 * the script as event and button, and the script's value is returned.
	 */
	public static final native JavaScriptObject getFunctionFromScriptLiteral(JavaScriptObject scope, String script) /*-{
		return function () {
				// JSNI takes no "with" statement: a function made from source text runs it
				return new Function('scope', 'event', 'button', 'script', 'with (scope) { return eval(script); }')(scope, arguments[0], arguments[1], script);
		};
	}-*/;

	public static final int length(String str) {
		return str == null ? 0 : str.length();
	}

	public static final boolean isBlank(String str) {
		// Null and empty are blank without calling into JavaScript.
		int strLen = length(str);
		if (strLen == 0) {
			return true;
		}

		return isWhitespace(str);
	}

	public static final boolean isEmpty(String str) {
		return length(str) == 0;
	}

	/**
	 * True when the string has no non-whitespace character. Example: "  \t" is true.
	 */
	public static native boolean isWhitespace(String str) /*-{
		return !/\S/.test(str);
	}-*/;

	public static final boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * Fans one result out to several callbacks in list order.
	 */
	private static final class CombinedAsyncCallback<T> implements AsyncCallback<T> {
		private final ArrayList<AsyncCallback<T>> callbacks;

		private CombinedAsyncCallback(ArrayList<AsyncCallback<T>> callbacks) {
			this.callbacks = callbacks;
		}

		@Override
		public final void onFailure(Throwable caught) {
			RuntimeException error = null;
			// Every callback runs even if an earlier one throws. The first RuntimeException is
			// rethrown after the loop, with later ones attached as suppressed.
			for (AsyncCallback<T> callback : callbacks) {
				try {
					callback.onFailure(caught);
				} catch (RuntimeException e) {
					if (error == null) {
						error = e;
					} else {
						error.addSuppressed(e);
					}
				}
			}
			if (error != null) {
				throw error;
			}
		}

		@Override
		public final void onSuccess(T result) {
			RuntimeException error = null;
			for (AsyncCallback<T> callback : callbacks) {
				try {
					callback.onSuccess(result);
				} catch (RuntimeException e) {
					if (error == null) {
						error = e;
					} else {
						error.addSuppressed(e);
					}
				}
			}
			if (error != null) {
				throw error;
			}
		}
	}

	public static final <T> AsyncCallback<T> combineCallbacks(AsyncCallback<T> a, AsyncCallback<T> b) {
		// A null side collapses to the other callback, so two nulls return null and no wrapper is
		// created for a single callback.
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}

		ArrayList<AsyncCallback<T>> callbacks = new ArrayList<AsyncCallback<T>>();
		callbacks.add(a);
		callbacks.add(b);
		return new CombinedAsyncCallback<T>(callbacks);
	}

	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String emptyInsteadOfNull(String s) {
		return s == null ? "" : s;
	}

	public static final boolean equals(String a, String b) {
		// Null-safe string equality. Two nulls are equal.
		return a != null ? a.equals(b) : b == null;
	}

	public static final boolean hasAnyProperty(HashMap<String, ?> properties, String... names) {
		for (String name : names) {
			// True if any named key maps to a non-null value. Missing keys count as null.
			if (properties.get(name) != null) {
				return true;
			}
		}
		return false;
	}

	public static final boolean hasAnyNotBlankProperty(HashMap<String, String> properties, String... names) {
		for (String name : names) {
			if (isNotBlank(properties.get(name))) {
				return true;
			}
		}
		return false;
	}

	public static final <T> T getOnly(ArrayList<T> list) {
		// Returns the element only when the list holds exactly one. An empty list, a longer list
		// or a null list gives null.
		return list != null && list.size() == 1 ? list.get(0) : null;
	}

	public static final boolean isButton(Element elm) {
		if (elm == null) {
			return false;
		}

		String tagName = elm.getTagName();
		if ("button".equalsIgnoreCase(tagName)) {
			return true;
		}

		// Input elements count as buttons only with type button or submit, compared
		// case-insensitively.
		if ("input".equalsIgnoreCase(tagName)) {
			String type = elm.getAttribute("type");
			if ("button".equalsIgnoreCase(type) || "submit".equalsIgnoreCase(type)) {
				return true;
			}
		}

		return false;
	}
}
