package com.bralatix.gwt.view.client.customize;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 *  Determines whether a data set to {@link CustomizeService} is draft save only,
 *  final save only, or saved with updating the page.
 */
public enum SaveMode implements IsSerializable
{
  /**
   * Sent over RPC, so renaming or reordering constants changes what the server receives.
   */
  DRAFT, SAVE_ONLY, SAVE_AND_APPLY;
}
