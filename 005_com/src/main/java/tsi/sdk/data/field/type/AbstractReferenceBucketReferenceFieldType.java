/*
 * Field types backed by a reference bucket. Adding a field registers the subclass's bucket and a
 * data provider on the form definition. For the "referenceselect" type that provider is a static
 * list of target entries; otherwise it gives entry-level or item-level details of the chosen
 * values, depending on the bucket. The bucket also supplies extra client-side field properties.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractReferenceBucketReferenceFieldType extends FieldType {
  
  /**
   * Builds a select list of the bucket's target entries, starting with an empty option. Each
   * entry's option value is its fqid as a string, and its label is the entry's title HTML text.
   * The form values are not used, and null is passed as the second argument to getTargetOptions.
   */
  private static final class ReferenceOptionsDataProvider extends AbstractDataProvider {
    
    private final ReferenceBucket bucket;

    private ReferenceOptionsDataProvider(Context context, FormDefinition definition, Field field,
        ReferenceBucket bucket) {
      super(context, definition, field);
      this.bucket = bucket;
    }
    
    @Override
    public final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
      EntryIterator entries = bucket.getTargetOptions(context, null);
      ArrayList<ViewContent> options = new ArrayList<>();
      options.add(SelectFieldType.getStandardViewDataForSelectOption("", ""));
      while (entries.hasNext()) {
        Entry entry = entries.next();
        TractionId id = entry.getTractionId();
        options.add(SelectFieldType.getStandardViewDataForSelectOption(String.valueOf(id.getFqid()), entry.getTitleHtmlText()));
      }
      return options;
    }
    
  }

  
  protected static final DataFactory dataFactory() {
    return ServerConfiguration.getInstance().getDataFactory();
  }
  
  
  /**
   * Returns false without registering anything when no bucket is found. A null provider is
   * skipped, but the bucket is still registered.
   */
  @Override
  public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
    ReferenceBucket bucket = getReferenceBucket(context, field, definition);
    if (bucket == null) {
      Debug.logWarning(this + " failed to identify a ReferenceBucket for the field " + field);
      return false;
    } else {
      definition.addReferenceBucket(field, bucket);
      DataProvider provider = getDataProvider(context, definition, field, bucket);
      if (provider != null) {
        definition.addDataProvider(field, provider);
      }
      return true;
    }
  }
  
  
  protected abstract ReferenceBucket getReferenceBucket(Context context, Field field, FormDefinition definition);


  /**
   * Checks in order: the static options provider when useStaticOptionsDataProvider says so, then
   * entry details when the bucket is entry-level only, and item details otherwise.
   */
  protected DataProvider getDataProvider(Context context, FormDefinition definition, Field field, ReferenceBucket bucket) {
    if (useStaticOptionsDataProvider(context, definition, field, bucket)) {
      return getStaticLabelNameOptionsDataProvider(context, definition, field, bucket);
    } else if (bucket.entryLevelOnly()) {
      return new EntryDetailsDataProvider(context, definition, field);
    } else {
      return new ItemDetailsDataProvider(context, definition, field);
    }
  }

  protected boolean useStaticOptionsDataProvider(Context context, FormDefinition definition, Field field, ReferenceBucket bucket) {
    // By default only the "referenceselect" type name selects static options; subclasses can
    // override this check.
    if ("referenceselect".equals(getName())) {
      return true;
    }
    return false;
  }
  
  protected DataProvider getStaticLabelNameOptionsDataProvider(Context context, FormDefinition definition, Field field, ReferenceBucket bucket) {
    return new ReferenceOptionsDataProvider(context, definition, field, bucket);
  }
  



  @Override
  public Map<String, String> getOtherClientFieldProperties(Context context, FormDefinition definition, Field field) {
    // Resolves the bucket again through the subclass. When there is none, an immutable empty map
    // is returned.
    ReferenceBucket bucket =  getReferenceBucket(context, field, definition);
    if (bucket != null) {
      Map<String, String> map = new HashMap<>();
      bucket.saveFormFieldProperties(context, SimpleProperties.asGetPutProperty(map));
      return map;
    }
    return Collections.emptyMap();
  }


}
