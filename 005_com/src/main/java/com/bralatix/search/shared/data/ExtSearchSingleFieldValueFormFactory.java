/*
 * Creates a new ExtSearchSingleFieldValueForm on every call and passes the context and definition
 * through unchanged.
 */
package com.bralatix.search.shared.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

public final class ExtSearchSingleFieldValueFormFactory extends FormFactory {
  @Override
  public final ExtSearchSingleFieldValueForm createForm(final Context context, final FormDefinition definition) {
    return new ExtSearchSingleFieldValueForm(context, definition);
  }
}
