/*
 * Base for objects whose state is carried between requests in form fields. It holds the request's
 * DataParser and writes HTML option lists in which at most one option is marked selected.
 */
package tsi.ui;

import com.bralatix.sdk.props.ComplexProperty;

import java.io.IOException;
import java.util.List;

import tsi.http.DataParser;
import tsi.io.TsiOutputStream;

/**
 * An HTMLSerializable object is one that stores its data in cookies
 * and serializes to HTML form fields to hold state in a client-
 * server environment.
 */
public abstract class HtmlSerializable implements ComplexProperty
{
	public DataParser dataparser = null;
	private final static String fillerEntry = "********** loading ***********";

	public void writeSpacerOption(TsiOutputStream out) throws IOException {
		out.print("<option>");
		out.print(fillerEntry);
		out.println("</option>");
	}

	public boolean writeOptions(TsiOutputStream out, List<String> v, String select) throws IOException {
		if (v == null) {
			return false;
		}

		String cur = null;
		int sz = v.size();

		// A null select starts as found, so nothing is marked; otherwise only the first entry
		// equal to select is marked, and later duplicates print plain.
		boolean found = select == null;

		for (String s : v) {
			cur = s;
			if (!found && cur.equals(select)) {
				out.println("<option selected>" + cur + "</option>");
				found = true;
			}
			else {
				out.println("<option>" + cur + "</option>");
			}
		}
		// This overload returns true for any non-null list even when select matched nothing,
		// unlike the array overload below.
		return true;
	}

	public boolean writeOptions(TsiOutputStream out, Object[] v, String select) throws IOException {
		if (v == null) {
			return false;
		}
		String cur = null;
		int sz = v.length;

		boolean found = select == null;

		for (Object o : v) {
			cur = o.toString();
			if (!found && cur.equals(select)) {
				out.println("<option selected>" + cur + "</option>");
				found = true;
			}
			else {
				out.println("<option>" + cur + "</option>");
			}
		}
		return found;
	}

	private static final String escapeCommas(String val) {
		return val.replaceAll(",", "\\\\,");
	}
}
