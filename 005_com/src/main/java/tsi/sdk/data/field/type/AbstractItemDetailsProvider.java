package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The base behavior for a data provider that supports fields that accept entry
 * and item references.
 * 
 *
 * @param <D> the details field data type
 * @see ItemDetails
 */
public abstract class AbstractItemDetailsProvider<D extends ItemDetails> extends AbstractDataProvider {

  /**
   * Retrieves the entry with the given ID for displaying a reference
   * to an object in a form field.  
   * @param context
   * @param id the TractionID of the item
   * @return the entry or null if there was a problem with the server-side lookup
   */
  protected final static Entry getEntry(Context context, TractionId id) {
    
    // copy the default request and adjust it for a single lookup
    JournalRequest jrequest = context.getDefaultJournalRequest().copy();
    // Narrows the copied request to a single lookup; the context default request itself is left
    // unchanged.
    jrequest.setVolume('n');
    jrequest.setSearchActive(false);
    // Without clearing filters, an entry the default request would filter out could not be shown
    // as a reference.
    jrequest.setFilters(JournalRequest.NO_FILTERS);  // remove filters

    try {
      return context.getJournal().getEntry(id, jrequest);
    } catch (JournalException | AuthenticationException e) {
      Debug.logWarning(Debug.forms, e, "Unable to load the entry "+id+".");
      // Lookup failures are logged and turned into null so a single bad reference does not fail
      // the whole form.
      return null;
    }
  }
  
  public AbstractItemDetailsProvider (String key) {
    super(key);
  }

  @Override
  public final ArrayList<ViewContent> getFieldData(Context context, GetProperty formProperties, Map<String,String> formValues,
      String value) {
    
    // Never returns null, so provideFieldData always stores a list, empty when the value is blank.
    ArrayList<ViewContent> ret = new ArrayList<ViewContent>();
    
    if (!StringUtils.isBlank(value)) {
      
      // Comma separated FQIDs; e.g. "12, ,34" yields lookups for "12" and "34" only.
      String[] fqids = value.split(",");
      for(String fqid:fqids) {
        fqid=fqid.trim();
        if (!fqid.isEmpty()) {
          // IDs for which getDetails returns null are silently dropped, so the list may be shorter
          // than the input.
          CollectionsUtil.addIfNotNull(getDetails(context, fqid), ret);
        }
      }
    }
    
    return ret;
  }

  /**
   * Returns a details field data object for the specified FQID.  The value should correspond to an ID for a TRACTION item.
   * @param context
   * @param value the FQID of the object
   * @return the entry details or null if one cannot be created from the ID value
   */
  protected abstract D getDetails(Context context, String value);
}
