/*
 * Wraps a PrintWriter so that each property put through PutProperty is printed as one HTML hidden
 * input line.
 */
package tsi.ui;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

public final class HtmlOutputStream extends PrintWriter implements PutProperty
{
	public HtmlOutputStream(PrintWriter out) {
		super(out);
	}

	@Override
	public void putProperty(String name, String value) {
		try {
			putProperty_(name, value);
		} catch (IOException e) {
			throw new TractionRuntimeException(e);
		}
	}

	private final void putProperty_(String name, String value) throws IOException {
		// Only the value goes through HtmlUtil's classic conversion; the name is printed as given.
		String cvt = HtmlUtil.getClassicHtmlText(value);
		super.print("<input type=\"hidden\" name=\"");
		super.print(name);
		super.print("\" value=\"");
		super.println(cvt + "\">");
	}


}
