package tsi.view;

import com.bralatix.sdk.util.TextFormat;

import tsi.AbstractGrammar;
import tsi.entry;
import tsi.sdk.JournalRequest_;

/**
 * A base XRef object which is a status-tweaking boolean operation of any sort.
 * This is in contrast to the rest of the operations which are prefabricated.
 */
public abstract class XRefStatusToggleOp extends XRefGrammar {
	protected final boolean on;
	/**
	 * @param on
	 *            true to show that this operation turned the feature on, false otherwise
	 */
	public XRefStatusToggleOp(AbstractGrammar<?> g, final long center,
			final long update_head, entry centerE, final boolean on) {
		super(g, center, update_head, centerE);
		this.on = on;
	}

	/**
	 * The returned text is passed through the TextFormat given to loadDescription before it is
	 * shown.
	 */
	abstract protected String getOperationName();

	/**
	 * Get the description for this operation.
	 */
	@Override
	protected final Description loadDescription(final JournalRequest_ jreq,
			final TextFormat tf) {
		final String opName = this.getOperationName();

		final String text = tf.getFormattedOutput(opName);
		return new Description(text);
	}

	@Override
	public final boolean isPositive() {
		// True means this operation turned the feature on, and false means it turned it off.
		return this.on;
	}
}
