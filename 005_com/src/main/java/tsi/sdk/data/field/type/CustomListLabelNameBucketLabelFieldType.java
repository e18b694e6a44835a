/*
 * Label-name bucket field type whose bucket is a list built from the field's own option children:
 * each option's value becomes a label name and its text becomes a display name.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.LabelNameUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.LabelNameBucket_;

public final class CustomListLabelNameBucketLabelFieldType extends AbstractLabelNameBucketLabelFieldType
  {
  /**
   * Replaces every element in place with its stripped form; reading the size once is enough
   * because set never changes the list's length.
   */
  public static final void stripPlusQuotesAndSpaces(List<String> list)
    {
    for (int i = 0, sz = list.size(); i < sz; i++)
      {
      list.set(i, LabelNameUtil.stripPlusQuotesAndSpaces(list.get(i)));
      }
    }

  @Override
  protected final LabelNameBucket getLabelNameBucket(Context context, FormDefinition form, Field field)
    {
    return getLabelNameBucket(context, field);
    }

  @Override
  protected final FieldType.DataProvider getDataProvider(Context context, FormDefinition form, Field field, LabelNameBucket bucket)
    {
    return null;
    }

  // builds the bucket from the field's "option" children; options with a blank value are skipped
  private final LabelNameBucket getLabelNameBucket(Context context, Field field)
    {
    List<String> labelNames = new ArrayList<>();
    List<String> displayNames = new ArrayList<>();
    for (GetProperty option : field.getChildren("option"))
      {
      String value = option.getProperty("value");
      if (StringUtils.isBlank(value))
        {
        continue;
        }
      labelNames.add(value);
      // Display names are added together with label names, so both lists stay the same length and
      // aligned by index; an option without text contributes null.
      displayNames.add(SimpleProperties.loadString(option, "text", null));
      }

    if (labelNames.isEmpty())
      {
      // With no usable option the field gets no bucket at all rather than an empty one.
      return null;
      }

    return LabelNameBucket_.createListInstance(
                field.getName(),
                field.getDisplayName(),
                labelNames,
                displayNames);
    }
  }
