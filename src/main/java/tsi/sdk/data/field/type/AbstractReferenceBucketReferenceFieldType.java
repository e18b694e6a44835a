/*
 * Builds form fields whose values refer to entries through a ReferenceBucket. When a field is
 * added, the subclass supplies the bucket. The bucket is registered with the form definition, and
 * one of three providers is attached. A static option list of the bucket's target entries is used
 * for the "referenceselect" type or when an override asks for it. Otherwise an entry-details
 * provider serves buckets limited to entry level, and an item-details provider serves all others.
 * The bucket also writes the field's extra client properties.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Configuration;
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
   * Reads the data factory from the server configuration singleton on each call instead of caching
   * it.
   */
  protected final static DataFactory dataFactory() {
    return ServerConfiguration.getInstance().getDataFactory();
  }

  private static final class ReferenceOptionsDataProvider extends AbstractDataProvider {

    private final ReferenceBucket bucket;

    private ReferenceOptionsDataProvider(Context context, FormDefinition definition, Field field, ReferenceBucket bucket) {
      super(context, definition, field);
      this.bucket = bucket;
    }

    @Override
    public final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
      // The target options are requested with a null second argument, so the list does not depend
      // on the submitted form values.
      EntryIterator entries = bucket.getTargetOptions(context, null);
      ArrayList<ViewContent> options = new ArrayList<ViewContent>();
      // The blank option, with empty value and text, is always first, and it is added even when
      // the bucket yields no entries.
      options.add(SelectFieldType.getStandardViewDataForSelectOption("", ""));
      while (entries.hasNext()) {
        Entry entry = entries.next();
        TractionId id = entry.getTractionId();
        // Each option's value is the entry's fqid written as a decimal string, and its text is the
        // entry's title as HTML.
        options.add(SelectFieldType.getStandardViewDataForSelectOption(String.valueOf(id.getFqid()), entry.getTitleHtmlText()));
      }
      return options;
    }
  }

  public AbstractReferenceBucketReferenceFieldType(Configuration config) {
    super(config);
  }

  @Override
  public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
    // Mirrors the label bucket variant: it returns false without registering when the bucket is
    // null. Otherwise it registers the bucket, then attaches the provider if one is returned.
    ReferenceBucket bucket = getReferenceBucket(context, field, definition);
    if (bucket == null) {
      Debug.logWarning(this + " failed to identify a ReferenceBucket for the field " + field);
      return false;
    } else {
      definition.addReferenceBucket(field, bucket);
      DataProvider dataProvider = getDataProvider(context, definition, field, bucket);
      if (dataProvider != null) {
        definition.addDataProvider(field, dataProvider);
      }
    }
    return true;
  }

  protected abstract ReferenceBucket getReferenceBucket(Context context, Field field, FormDefinition definition);

  /**
   * The checks run in order: the static options test wins over entryLevelOnly, which is only
   * consulted when no static list is used.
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
    // override this for reference repeatable / select type fields.     
    if ("referenceselect".equals(getName())) {
      return true;
    }
    return false;
  }

  protected DataProvider getStaticLabelNameOptionsDataProvider(Context context, FormDefinition definition, Field field, ReferenceBucket bucket) {
    return new ReferenceOptionsDataProvider(context, definition, field, bucket);
  }

  /**
   * Looks the bucket up again on each call. A null bucket yields an empty map, and otherwise the
   * bucket fills a new HashMap through the property adapter.
   */
  @Override
  public Map<String, String> getOtherClientFieldProperties(Context context, FormDefinition definition, Field field) {
    // The bucket may be null; in that case there are no extra properties.
    ReferenceBucket bucket = getReferenceBucket(context, field, definition);
    if (bucket != null) {
      Map<String, String> map = new HashMap<String, String>();
      bucket.saveFormFieldProperties(context, SimpleProperties.asGetPutProperty(map));
      return map;
    }
    return Collections.emptyMap();
  }

}
