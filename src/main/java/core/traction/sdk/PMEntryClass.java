package core.traction.sdk;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Configuration;

import core.traction.sdk.util.PMUtil;

/**
 * PMEntryClass modifies the permission check: authoring and editing are
 * allowed whenever PMUtil allows the features for the context.
 */
public class PMEntryClass extends EntryClass {

  public PMEntryClass(final Configuration config) {
    super(config);
  }

  @Override
  public boolean canAuthor (final Context context, final Project project) {
    // Authoring and editing follow only PMUtil's feature check; the checks of the superclass are
    // not consulted.
    return (PMUtil.featuresAllowed(context));
  }

}
