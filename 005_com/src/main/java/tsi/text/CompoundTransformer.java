/*
 * Applies a configured chain of other transformers to text in order, passing each one's output to
 * the next. setConfiguration loads the member names, and init(TransformerFactory) must then
 * resolve them into one flat list of leaf transformers; nested compound transformers are expanded
 * in place rather than called. Until init has run, the list is empty and both transform methods
 * return or write the input unchanged. A TransformationException from any step aborts the chain,
 * while other exceptions are logged and that step is skipped.
 */
package tsi.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.config.TransformerFactory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.TransformationException;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
* A Plug-able Transformation.  This is a set of other
* Transformer's which will be applied successively to a given entry to
* switch, filter or otherwise change it to some new format.
*/

public final class CompoundTransformer extends Transformer
{
	public static final String TRANSFORMERS_LIST_PROP_NAME = "transformers";

	/**
	 * Flattens depth-first, in configured order, reading each nested compound's names directly, so
	 * nested instances need no init of their own. Each call copies the ancestor set, so only the
	 * current path counts as a cycle: if A lists B and C and both list D, D is expanded twice; if
	 * B lists A, A is already in {A, B}, so it is logged and skipped.
	 */
	private static final List<Transformer> getTransformerList(CompoundTransformer current, TransformerFactory tf, Set<String> ancestors, String mainName) {
		final String curName = current.getName();
		List<Transformer> subtree = new ArrayList<>();
		Set<String> ancestorsCopy = new HashSet<>(ancestors);
		ancestorsCopy.add(curName);
		for (String nextName : current.transformernames) {
			Transformer t = tf.getTransformer(nextName);
			// A name the factory cannot resolve is dropped, and the rest of the chain still runs.
			if (t == null) {
				Debug.logError("Compound transformer " + curName + " includes non-existant transformer " + nextName + ".");
				continue;
			}
			if (t instanceof CompoundTransformer) {
				final CompoundTransformer ct = (CompoundTransformer) t;
				// check for cycles
				if (ancestorsCopy.contains(nextName)) {
					Debug.logError("Compound transformer cycle detected, rooted in compound transformer " + mainName + ".  " + curName + " includes " + nextName + " which is already in the list of ancestors (" + ancestorsCopy + ").");
					continue;
				}
				List<Transformer> ctsubtree = getTransformerList(ct, tf, ancestorsCopy, mainName);
				if (!ctsubtree.isEmpty()) {
					subtree.addAll(ctsubtree);
				}
				continue;
			}
			subtree.add(t);
		}
		return subtree;
	}

	/**
	 * Raw names from configuration, including names of compound transformers.
	 */
	private final List<String> transformernames = new CopyOnWriteArrayList<>();
	/**
	 * Resolved leaf transformers; filled only by init.
	 */
	private final List<Transformer> transformers = new CopyOnWriteArrayList<>();

	public final void init(TransformerFactory tf) {
		// Guards against appending the chain twice; if resolution produced nothing, init may run
		// again.
		if (!transformers.isEmpty())
			throw new IllegalStateException();
		transformers.addAll(getTransformerList(this, tf, Collections.<String>emptySet(), getName()));
	}

	@Override
	public final String transform(String text)
	{
		return transform(text, false);
	}

	@Override
	public final void transform(CharSequence text, Appendable out)
	{
		// Null input writes nothing to out.
		if (text == null) return;
		Debug.xform.println("Content Before Transform: (", getName(),
							")\n\n", text);
		if (transformers.isEmpty()) {
			try {
				out.append(text);
			} catch (IOException e) {
				Debug.logError(e, "Error while writing output of compound transformer " + getName() + ":");
			}
			return;
		}
		// Every step but the last produces an intermediate String with forhtmledit false; only the
		// last step writes to out.
		String transformedText = text.toString();
		Iterator<Transformer> iter = transformers.iterator();
		while (iter.hasNext()) {
			final Transformer t = iter.next();
			try {
				// Checked after next(), so false means t is the final transformer.
				if (iter.hasNext()) {
					transformedText = t.transform(transformedText, false);
				} else {
					t.transform(transformedText, out);
				}
			} catch (TransformationException e) {
				// Rethrown so a transformation failure stops the whole chain; other exceptions are
				// logged and the text from the previous step carries on.
				throw (TransformationException)e;
			} catch (Exception e) {
				Debug.logError(e, "Error while applying compound transformer "
						+ t.getName() + " (the root compound transformer is "
						+ getName() + "):");
			}
		}
	}

	@Override
	public final String transform(String text, boolean forhtmledit)
	{
		if (text == null) return null;
		Debug.xform.println("Content Before Transform: (", getName(), ")\n\n", text);
		String transformedText = text;
		for (Transformer t: transformers) {
			try {
				// The forhtmledit flag is passed to every step; a step that throws a
				// non-TransformationException leaves transformedText as it was.
				transformedText = t.transform(transformedText, forhtmledit);
			} catch (TransformationException e) {
				throw (TransformationException)e;
			} catch (Exception e) {
				Debug.logError(e, "Error while applying compound transformer "
						+ t.getName() + " (the root compound transformer is "
						+ getName() + "):");
			}
		}
		Debug.xform.println("Content After Transform: (", getName(),
							")\n\n", transformedText);
		// The before/after dump is produced only when delta logging is on and the chain actually
		// changed the text.
		if (Debug.xfdelta.enabled() && ! text.equals(transformedText)) {
			String name = getName();
			Debug.xfdelta.println("Transformer ", name, " resulted in changed output.");
			Debug.xfdelta.println("Before ", name, ":");
			Debug.xfdelta.println(text);
			Debug.xfdelta.println("After ", name, ":");
			Debug.xfdelta.println(transformedText);
		}
		return transformedText;
	}

	@Override
	public final void setConfiguration(Configuration config)
	{
		super.setConfiguration(config);
		SimpleProperties.loadList(config, TRANSFORMERS_LIST_PROP_NAME, transformernames, 1);
	}

	@Override
	public final boolean validateConfiguration(Configuration config,
											   PrintWriter errorStream)
	{
		if (! requireNonEmptyProperty(TRANSFORMERS_LIST_PROP_NAME, config, errorStream)) {
			return false;
		}
		return true;
	}

	@Override
	public final String toString()
	{
		// Produces "name:[a, b]" from the resolved leaves, so before init it shows "name:[]".
		StringBuilder sb = new StringBuilder(getName());
		sb.append(":[");
		if (!transformers.isEmpty()) {
			StringUtil.getNullSkippingJoiner(", ").appendTo(sb, transformers.stream().map(ConfiguredElement::getName).iterator());
		}
		sb.append("]");
		return sb.toString();
	}

	// A no-op if there are no transformers or all of them are no-ops.
	@Override
	public final boolean isNoOp() {
		if (!transformers.isEmpty() && !transformers.stream().allMatch(Transformer::isNoOp)) {
			return false;
		}
		return true;
	}
}
