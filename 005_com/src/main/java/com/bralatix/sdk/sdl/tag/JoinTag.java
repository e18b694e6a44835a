package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The join tag must be able to defer the output of the 'separator' until one of the child tags decides that text
 * should be output.
 */
public class JoinTag extends Tag {
	public JoinTag(Configuration config) {
		super(config);
	}


	private static final class JoinData {
		private String				separator;
		private PrintWriter			pw;
		/**
		 * Child output is buffered here so a trailing separator can be removed before the output
		 * is written to the real writer.
		 */
		private CharArrayWriter		cw					= new CharArrayWriter();
		/** Index of the last separator that was written. */
		private int					lastSeparator;
		private int					lastSize;

		private JoinData(String separator) {
			pw = new PrintWriter(cw);
			this.separator = separator;

			lastSize = 0;
		}

		/**
		 * @return true if output was written since the last separator
		 */
		private boolean isDirty() {
			// Dirty means characters were added after the last separator; at the start lastSize is
			// 0, so any output counts.
			return cw.size() > lastSize;
		}

		private void writeSeparator(String override) {
			pw.flush();
			// Remembers where the separator starts so writeOutput can cut it off again.
			lastSeparator = cw.size();
			pw.write(override != null ? override : separator);
			pw.flush();
			lastSize = cw.size();
		}

		private void writeOutput(PrintWriter out) throws IOException {
			pw.flush();

			if (isDirty()) {
				cw.writeTo(out);

			} else {
				// drop the trailing separator
				out.write(cw.toCharArray(), 0, lastSeparator);
			}
		}
	}

	private static final PrintWriter setup(Scope scope, String separator) {
		JoinData ret = new JoinData(separator);
		// One join's data is stored per scope, so a nested join in a child scope replaces it only
		// for its own children.
		scope.setVariable("current.JoinData", ret);
		return ret.pw;
	}

	private static final JoinData getJoinData(Scope scope) {
		return (JoinData) scope.getVariable("current.JoinData");
	}

	private static final void flushData(Scope scope, PrintWriter out) throws IOException {
		JoinData data = getJoinData(scope);
		if (data == null) {
			return;
		}

		data.writeOutput(out);

		scope.setVariable("current.JoinData", null);
	}

	/**
	 * This method writes the separator if required, it exists so that child tags can assist in join tag processing by deciding 
	 * that the separator should be written with certain content.
	 */
	public static final void writeSeparatorIfRequired(Scope scope, String separator, PrintWriter out) {

		JoinData data = getJoinData(scope);
		if (data == null) {
			return;
		}

		// Children that write to a different writer, such as a nested capture, must not trigger
		// this join's separator.
		if (data.pw != out) {
			return;
		}

		// A separator goes in only after output, so nothing leads with a separator and two
		// separators are never adjacent.
		if (data.isDirty()) {
			data.writeSeparator(separator);
		}
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		scope = scope.create(this);

		// A missing separator attribute means an empty separator.
		PrintWriter pw = setup(scope, getAttributeValue("separator", scope, ""));

		evalChildren(scope, pw);

		flushData(scope, out);
	}
}
