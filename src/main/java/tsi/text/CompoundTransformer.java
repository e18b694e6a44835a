/*
 * Chains configured transformers so that each one's output feeds the next. The constructor reads
 * the required list of member names, and init() must then be called with a factory to resolve them
 * into one flat list: nested compound transformers are expanded recursively, and missing names and
 * inclusion cycles are logged and skipped. Both transform forms walk that list in order. An
 * ordinary exception from a member is logged and passed over, while a TransformationException
 * propagates. Until init() fills the list the chain is empty, transform returns or appends the
 * text unchanged, and isNoOp returns true.
 */
package tsi.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.config.TransformerFactory;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.TransformationException;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CompoundTransformer extends Transformer
{
   public static final String TRANSFORMERS_LIST_PROP_NAME = "transformers";

   /**
    * Flattens depth-first, so a nested compound contributes its own flattened members in its
    * place. Each branch gets its own copy of the ancestor set, which means only a compound already
    * on the current path is rejected. If A includes B and C and both include D, D's members appear
    * twice. If B includes A, that reference is logged and dropped. mainName only appears in the
    * log message.
    */
   private static final List<Transformer> getTransformerList(
      CompoundTransformer current, TransformerFactory tf,
      Set<String> ancestors, String mainName)
   {
      String curName = current.getName();
      List<Transformer> subtree = new ArrayList<>();

      Set<String> ancestorsCopy = new HashSet<>(ancestors);
      ancestorsCopy.add(curName);

      for (String nextName : current.transformerNames) {
         Transformer t = tf.getTransformer(nextName);
         if (t == null) {
            Debug.logError("Compound transformer " + curName + " includes non-existant transformer " + nextName + ".");
         } else if (t instanceof CompoundTransformer) {
            CompoundTransformer ct = (CompoundTransformer)t;
            // Detect cycles to prevent infinite recursion
            if (ancestorsCopy.contains(nextName)) {
               Debug.logError("Compound transformer cycle detected, rooted in compound transformer " + mainName + ".  " +
                  curName + " includes " + nextName + " which is already in the list of ancestors (" + ancestorsCopy + ").");
               continue;
            }
            List<Transformer> ctsubtree = getTransformerList(ct, tf, ancestorsCopy, mainName);
            if (!ctsubtree.isEmpty()) {
               subtree.addAll(ctsubtree);
            }
         } else {
            subtree.add(t);
         }
      }
      return subtree;
   }

   private final List<String> transformerNames;
   /**
    * Filled once by init(). The copy-on-write list lets concurrent transform calls each iterate a
    * stable snapshot.
    */
   private final List<Transformer> transformers = new CopyOnWriteArrayList<>();

   public CompoundTransformer(Configuration config)
   {
      super(config);
      this.transformerNames = getRequiredNonEmptyListProperty(config, TRANSFORMERS_LIST_PROP_NAME);
   }

   public final void init(TransformerFactory tf)
   {
      // Only a non-empty list blocks a second call, so init can run again if no name resolved to a
      // transformer.
      if (!transformers.isEmpty()) throw new IllegalStateException();
      transformers.addAll(getTransformerList(this, tf, Collections.emptySet(), getName()));
   }

   @Override
   public final String transform(String text)
   {
      return transform(text, false /*forHtmlEdit*/);
   }

   @Override
   public final void transform(CharSequence text, Appendable out)
   {
      if (text == null) return; // Avoid NPEs

      Debug.xform.println("Content Before Transform: (", getName(), ")\n\n", text);

      // An empty chain passes the text through unchanged, as the string form does.
      if (transformers.isEmpty()) {
         StringWriteUtil.safeAppend(out, text);
         return;
      }

      String transformedText = text.toString();
      // An explicit iterator is needed to tell the last member from the others. Earlier members
      // return strings with forHtmlEdit false, and only the last one writes into out. If a member
      // throws anything other than TransformationException, transformedText keeps its previous
      // value and the next member receives that.
      for (Iterator<Transformer> iter = transformers.iterator(); iter.hasNext();) {
         Transformer t = iter.next();
         try
         {
            if (iter.hasNext()) {
               transformedText = t.transform(transformedText, false /*forHtmlEdit*/);
            } else {
               // stream directly to where it wants to go
               t.transform(transformedText, out);
            }
         }
         catch (TransformationException e) {
            // A TransformationException ends the whole chain instead of being logged like other
            // failures.
            throw e;
         }
         catch (Exception e) {
            Debug.logError(e, "Error while applying compound transformer " + t.getName() + " (the root compound transformer is " + getName() + "):");
         }
      }
   }

   @Override
   public final String transform(String text, boolean forhtmledit)
   {
      if (text == null) return null; // Avoid NPEs

      Debug.xform.println("Content Before Transform: (", getName(), ")\n\n", text);

      String transformedText = text;
      for (Transformer t : transformers) {
         try
         {
            // Each member receives the caller's forhtmledit flag. A member that fails with an
            // ordinary exception leaves transformedText as the previous member produced it.
            transformedText = t.transform(transformedText, forhtmledit);
         }
         catch (TransformationException e) {
            throw e;
         }
         catch (Exception e) {
            Debug.logError(e, "Error while applying compound transformer " + t.getName() + " (the root compound transformer is " + getName() + "):");
         }
      }

      Debug.xform.println("Content After Transform: (", getName(), ")\n\n", transformedText);
      // The before/after dump is written only when the delta channel is enabled and the chain
      // actually changed the text.
      if (Debug.xfdelta.enabled() && !text.equals(transformedText)) {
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
   public final String toString()
   {
      StringBuilder sb = new StringBuilder(getName());
      sb.append(":[");
      if (!transformers.isEmpty()) {
         // Produces e.g. outer:[a, b] from the flattened list, so nested compound names never
         // appear, and members whose name is null are left out.
         StringUtil.getNullSkippingJoiner(", ").appendTo(sb, transformers.stream().map(ConfiguredElement::getName).iterator());
      }
      sb.append("]");
      return sb.toString();
   }

   @Override
   public final boolean isNoOp() {
      // True for an empty chain or when every flattened member reports itself as a no-op.
      return transformers.isEmpty() || transformers.stream().allMatch(Transformer::isNoOp);
   }
}
