package com.bralatix.sdk.props;

import java.util.Set;
import java.util.function.BiConsumer;

public interface GetProperty2 extends GetProperty {
  
  /** Properties of this kind can always list their names. */
  @Override
  public Set<String> getPropertyNames();
  
  /**
   * The value is looked up again for each listed name and may be null if the two disagree.
   */
  default void forEach(BiConsumer<String,String> consumer) {
    for (String p : getPropertyNames()) {
      consumer.accept(p, getProperty(p));
    }
  }

}
