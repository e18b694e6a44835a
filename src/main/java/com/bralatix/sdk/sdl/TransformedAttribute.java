/*
 * Wraps a delegate attribute and passes its evaluated string through a transformer function. The
 * static variant keeps one attribute. The dynamic variant asks a supplier for the attribute on
 * every delegate() call, so successive evaluations can read different attributes. getValue exposes
 * the transformed result as a Template, and createInstances wraps a whole list with one shared
 * transformer.
 */
package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * An Attribute that wraps another Attribute and applies some transformation logic to its evaluated value.
 *
 */
@Beta //evaluate
public abstract class TransformedAttribute extends ForwardingAttribute {
   private final Function<? super String, String> transformer;
   
   private static final class TransformedStaticAttribute extends TransformedAttribute {
      private final Attribute attr;

      private TransformedStaticAttribute(Function<? super String, String> transformer, Attribute attr) {
         super(transformer);
         this.attr = attr;
      }

      @Override protected final Attribute delegate() {
         return attr;
      }
   }
   
   private static final class TransformedDynamicAttribute extends TransformedAttribute {
      private final Supplier<? extends Attribute> getAttr;

      private TransformedDynamicAttribute(Function<? super String, String> transformer, Supplier<? extends Attribute> getAttr) {
         super(transformer);
         this.getAttr = getAttr;
      }

      /**
       * The supplier is called on every eval, with no caching.
       */
      @Override protected final Attribute delegate() {
         return getAttr.get();
      }
   }
   
   public static final TransformedAttribute createInstanceForStaticAttribute(Function<? super String, String> transformer, Attribute attr) {
      return new TransformedStaticAttribute(transformer, attr);
   }
   
   public static final TransformedAttribute createInstanceForDynamicAttribute(Function<? super String, String> transformer, Supplier<? extends Attribute> getAttr) {
      return new TransformedDynamicAttribute(transformer, getAttr);
   }
   
   /**
    * An empty input is returned as the same list object, not a copy. Otherwise a new list wraps
    * each element statically with the same transformer, for example [a, b] becomes [T(a), T(b)].
    */
   public static final List<Attribute> createInstances(Function<? super String, String> transformer, List<Attribute> attrs) {
      int size = CollectionsUtil.size(attrs);
      if (size == 0) {
         return attrs;
      }
      
      List<Attribute> newAttrs = attrs.stream().
            map(attr -> createInstanceForStaticAttribute(transformer, attr)).
            collect(Collectors.toList());
      
      return newAttrs;
   }
   
   /**
    * An inner class bound to its outer attribute. getEvalResult is overridden to return the
    * transformed string directly instead of printing it and reading it back.
    */
   private final class AsTemplate implements Template {
      @Override public final void eval(Scope scope, PrintWriter out) {
         // PrintWriter.print writes "null" when the transformed value is null.
         out.print(TransformedAttribute.this.eval(scope));
      }
      
      @Override public final String getEvalResult(Scope scope) {
         return TransformedAttribute.this.eval(scope);
      }
   }
   
   public TransformedAttribute(Function<? super String, String> transformer) {
      this.transformer = transformer;
   }

   @Override public Template getValue() {
      return new AsTemplate();
   }

   /**
    * The transformer receives whatever the delegate returns, including null, which
    * TemplateAttribute returns for a null template.
    */
   @Override public String eval(Scope scope) {
      return transformer.apply(delegate().eval(scope));
   }

   /**
    * Reports false even when the delegate is fixed text, because the value goes through the
    * transformer on each eval.
    */
   @Override public boolean isFixedText() {
      return false;
   }
}
