/*
 * Wraps a constant string as a property token whose raw and evaluated values are both that string,
 * with the locale ignored.
 */
package tsi.config;

import com.bralatix.sdk.TractionLocale;

/** Merely returns fixed text in {@link #eval(TractionLocale)} */
final class FixedPropertyToken extends PropertyToken {
	private final String text;
	public FixedPropertyToken(final String text) {
		this.text = text;
	}

	@Override
	public final String getRaw() {
		return this.text;
	}

	@Override
	public final String eval(final TractionLocale locale) {
		return this.text;
	}

	@Override
	public final String toString() {
		// Quotes the text, then appends each following token in the chain through its own
		// toString.
		String ret = "\"" + this.text + "\"";
		if (this.getNext() != null)
			ret += " -> " + this.getNext().toString();
		return ret;
	}
}
