/*
 * Builds a list-style label-name bucket from the field's own "option" child elements instead of
 * looking one up elsewhere, and supplies no data provider. The protected bucket hook ignores the
 * parent form and forwards to a private helper that collects parallel lists of option values and
 * display texts. A static helper normalizes every entry of a string list in place through
 * LabelNameUtil.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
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

public final class CustomListLabelNameBucketLabelFieldType
                    extends AbstractLabelNameBucketLabelFieldType
{
    /**
     * Rewrites each element in place, so the list must support set; the size is read once and an
     * empty list is left untouched.
     */
    public static final void stripPlusQuotesAndSpaces(List<String> list) {
        final int sz = list.size();
        for (int i = 0; i < sz; i++)
            list.set(i, LabelNameUtil.stripPlusQuotesAndSpaces(list.get(i)));
    }

    // ------------------------------------------------------------

    public CustomListLabelNameBucketLabelFieldType(Configuration config) {
        super(config);
    }

    @Override
    protected final LabelNameBucket getLabelNameBucket(Context context, FormDefinition parent, Field field) {
        return getLabelNameBucket(context, field);
    }

    @Override
    protected final FieldType.DataProvider getDataProvider(Context context, FormDefinition parent, Field field, LabelNameBucket lnBucket) {
        // Returns null, so this type supplies no data provider; the choices come only from the
        // bucket built from the options.
        return null;
    }

    private final LabelNameBucket getLabelNameBucket(Context context, Field field) {
        List<String> labelNames = new ArrayList<String>();
        List<String> displayNames = new ArrayList<String>();

        for (GetProperty option : field.getChildren("option")) {
            final String value = option.getProperty("value");
            // Options with a blank value are skipped for both lists, which keeps labelNames and
            // displayNames index-aligned; a missing "text" adds a null display name.
            if(StringUtils.isBlank(value)) continue;
            labelNames.add(value);
            displayNames.add(SimpleProperties.loadString(option, "text", null));
        }

        // A field with no usable option gets a null bucket rather than an empty list instance.
        if (labelNames.isEmpty())
            return null;
        else
            return LabelNameBucket_.createListInstance(field.getName(), field.getDisplayName(), labelNames, displayNames);
    }

}
