/*
 * Describes one action on a handler page: a destination page name, a numeric method, an index and
 * an optional data string. Each constructor chains to the three-argument one, so any value not
 * given stays null or -1.
 */
package tsi.ui;

/**
 * Object used to indicate the action to perform on a handler page.
 */
public class HandlerAction {
	public HandlerAction() {
	}

	public HandlerAction(final String destPage) {
		this(destPage, -1);
	}

	public HandlerAction(final int method) {
		this(null, method);
	}

	public HandlerAction(final String destPage, final int method) {
		this(destPage, method, -1);
	}

	public HandlerAction(final String destPage, final int method, final int index) {
		this.destPage = destPage;
		this.method = method;
		this.index = index;
	}

	public HandlerAction(final String destPage, final int method, final String data) {
		this(destPage, method);
		this.data = data;
	}

	public String destPage = null;
	/**
	 * -1 is the same value as NO_METHOD.
	 */
	public int method = -1;
	public int index = -1;
	public String data = null;

	public final static int NO_METHOD = -1;

	@Override
	public String toString() {
		return "destPage=" + this.destPage + " method=" + this.method + " index=" + this.index;
	}
}
