package com.bralatix.sdk.props;

import java.util.function.BiConsumer;

public interface GetProperty2 extends GetProperty {
  
  public String[] getPropertyNames();
  
  /**
   * The value is looked up again for each listed name and may be null if the two disagree.
   */
  default void forEach(BiConsumer<String,String> consumer) {
    for (String p : getPropertyNames()) {
      consumer.accept(p, getProperty(p));
    }
  }

}
