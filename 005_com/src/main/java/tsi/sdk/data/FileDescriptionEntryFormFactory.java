package tsi.sdk.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

/**
 * Creates entry forms of type {@link FileDescriptionEntryForm}.
 */
public final class FileDescriptionEntryFormFactory
    extends FormFactory
{
  /**
   * Creates a new entry form.
   */
  @Override
  public Form createForm(final Context context, final FormDefinition layout)
  {
    // Each call creates a new form; no state is shared between forms.
    return new FileDescriptionEntryForm(context, layout);
  }
}
