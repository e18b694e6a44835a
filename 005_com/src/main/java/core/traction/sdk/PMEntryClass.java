package core.traction.sdk;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;

import core.traction.sdk.util.PMUtil;

/**
 * PMEntryClass modifies the permission check: authoring and editing are
 * allowed whenever PMUtil allows the features for the context.
 */
public class PMEntryClass extends EntryClass {

  @Override
  @Deprecated
  public boolean checkCanAuthorOrEditQ (final Context context) {
    // Authoring and editing follow only PMUtil's feature check; the checks of the superclass are
    // not consulted.
    return (PMUtil.featuresAllowed(context));
  }

}
