package com.bralatix.sdk.view;

import java.io.IOException;

/**
 * A view that generates nothing.
 */
public final class NullView extends TractionView {
  
  public NullView(ViewAssembly vassembly) {
    super(vassembly);
  }

  /**
   * Deliberately writes nothing to the output.
   */
  @Override
  public final void generate() throws IOException {
    // NOP
  }

  /**
   * fixed page index for all sections
   */
  @Override
  public final int getVolumeIndex() {
    // Every section of this view reports volume index 0.
    return 0;
  }

}
