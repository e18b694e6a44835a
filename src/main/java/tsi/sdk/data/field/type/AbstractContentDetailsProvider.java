/*
 * Turns a field's stored form value into view content. getFieldData splits the value under the
 * field's name into trimmed, non-empty items, passes each one to the subclass's getDetails and
 * keeps the non-null results in order. getEntry is a helper for subclasses that loads an entry and
 * returns null when loading fails.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ContentDetails;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.Collectors;

public abstract class AbstractContentDetailsProvider<T extends ContentDetails> extends AbstractDataProvider {
  
  protected static final Entry getEntry(final Context context, final TractionId id) {
    JournalRequest jrequest = context.getDefaultJournalRequest().copy();
    // Reads volume 'n' with searching inactive and no filters applied.
    jrequest.setVolume('n');
    jrequest.setSearchActive(false);
    jrequest.setFilters(JournalRequest.NO_FILTERS);
    try {
      return context.getJournal().getEntry(id, jrequest);
    } catch (JournalException | AuthenticationException e) {
      Debug.logWarning(Debug.forms, e, "Unable to load the entry " + id + ".");
    }
    // Reached only after a journal or authentication failure has been logged as a warning.
    return null;
  }


  public AbstractContentDetailsProvider(Context context, FormDefinition definition, Field field) {
    super(context, definition, field);
  }

  
  @Override
  public final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
    return StringUtil.getTrimmedNonEmptyListElements(formValues.getProperty(field.getName())).stream()
        .map(s -> getDetails(context, s))
        .filter(Objects::nonNull)
        .collect(Collectors.toCollection(ArrayList::new));
  }

  
  protected abstract T getDetails(Context context, String value);

}
