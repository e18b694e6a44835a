/*
 * Wraps an attribute and passes its evaluated string through a function. The static variant holds
 * one delegate. The dynamic variant asks a supplier for the delegate on every delegate() call, so
 * successive evaluations can reach different attributes. getValue exposes the transformed result
 * as a template.
 */
package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;

import java.io.PrintWriter;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Wraps another attribute and transforms the result of {@link Attribute#eval(Scope)} using the
 * given function.
 */
@Beta
public abstract class TransformedAttribute extends ForwardingAttribute {
  private static final class TransformedStaticAttribute extends TransformedAttribute {
    private final Attribute attr;

    private TransformedStaticAttribute(
        Function<? super String,String> transformer_,
        Attribute attr_) {
      super(transformer_);
      attr = attr_;
    }

    @Override protected final Attribute delegate() { return attr; }
  }

  private static final class TransformedDynamicAttribute extends TransformedAttribute  {
    private final Supplier<? extends Attribute> getAttr;

    private TransformedDynamicAttribute(
        Function<? super String,String> transformer_,
        Supplier<? extends Attribute> getAttr_) {
      super(transformer_);
      getAttr = getAttr_;
    }

    /**
     * The supplier runs on every delegate() call, so the current attribute is looked up at eval
     * time.
     */
    @Override protected final Attribute delegate() { return getAttr.get(); }
  }

  public static final TransformedAttribute createInstanceForStaticAttribute(
      Function<? super String,String> transformer_,
      Attribute attr_) {
    return new TransformedStaticAttribute(transformer_, attr_);
  }

  /**
   * Create an instance that transforms the result of the {@link Supplier} each
   * time it is evaluated.
   */
  public static final TransformedAttribute createInstanceForDynamicAttribute(
      Function<? super String,String> transformer_,
      Supplier<? extends Attribute> getAttr_) {
    return new TransformedDynamicAttribute(transformer_, getAttr_);
  }

  /**
   * Utility function that creates an array of TransformedAttributes from another array.
   */
  public static final Attribute[] createInstances(
      Function<? super String,String> transformer_,
      Attribute[] attrs) {
    int size = ArrayUtils.getLength(attrs);

    // A null or empty array is returned as given, so null stays null.
    if(size == 0) return attrs;

    Attribute[] transformed = new Attribute[size];
    for (int i=0; i<size; i++) {
      // Every element gets the same transformer and is wrapped as a static attribute.
      transformed[i] = createInstanceForStaticAttribute(transformer_, attrs[i]);
    }

    return transformed;
  }

  private final Function<? super String,String> transformer;

  public TransformedAttribute(Function<? super String,String> transformer_) {
    transformer = transformer_;
  }

  @Override
  public Template getValue() {
    return new AsTemplate();
  }

  /*
   * implementation of ForwardingAttribute
   */

  @Override
  public String eval(Scope scope) {
    // The transformer receives exactly what the delegate's eval returns and must handle it.
    return transformer.apply(delegate().eval(scope));
  }

  @Override
  public boolean isFixedText() {
    // This is false even for a fixed-text delegate, because the transform is applied only when
    // evaluated.
    return false;
  }

  /*
   * internal implementation details
   */

  private final class AsTemplate implements Template {
    @Override
    public final void eval(Scope scope, PrintWriter out) {
      // Both methods produce the transformed string. getEvalResult is overridden to return it
      // directly instead of printing into a buffer.
      out.print(TransformedAttribute.this.eval(scope));
    }

    @Override
    public final String getEvalResult(Scope scope) {
      return TransformedAttribute.this.eval(scope);
    }
  }
}
