/*
 * Builds the options of a label-name select so that each label sits in a group taken from the
 * prefix of its short name. getLabelNameBucketOptionsFieldDataList may put a blank option first.
 * It then walks the bucket's label names for the given project in iterator order, and adds a
 * grouped option for each with the bucket's field value, getGroupLabelText's group and the
 * bucket's display text.
 */
package com.valbetia.grsprfctracker.data.field.type;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelNameIterator;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.sdk.data.field.type.LabelNameBucketLabelSelectFieldType;
import tsi.sdk.data.field.type.SelectFieldType;

/**
 * 
 * A labelname select field type that lets us tweak the group labels in the
 * dropdown
 * 
 */
public final class RFCRequesterSelectFieldType extends LabelNameBucketLabelSelectFieldType {

    /**
     * The greedy first group runs up to the last colon that has at least one character after it,
     * so "org:unit:west" gives the prefix "org:unit".
     */
    private static final Pattern PREFIX_MATCHER = Pattern.compile("(.*):.+", Pattern.CASE_INSENSITIVE);

    public static final String getGroupLabelText(final LabelName n) {
        final Matcher m = PREFIX_MATCHER.matcher(n.getShortName());
        if (m.matches()) {

            final String prefix = m.group(1);

            final String groupLabel;

            // The prefix is lower-cased before the switch, so "AUTH:x" and "auth:x" both give
            // "Authority". Any other prefix is returned in its original case, including the empty
            // prefix from ":x".
            switch (prefix.toLowerCase()) {
            case "auth":
                groupLabel = "Authority";
                break;

            case "org":
                groupLabel = "Organization";
                break;

            default:
                groupLabel = prefix;
                break;
            }
            return groupLabel;

        } else {
            // Names with no colon, or with nothing after the last colon such as "abc:", get the
            // empty group label.
            return "";
        }
    }

    public RFCRequesterSelectFieldType(final Configuration c) {
        super(c);
    }

    @Override
    protected ArrayList<ViewData> getLabelNameBucketOptionsFieldDataList(final Context cx, final FormDefinition fdef,
            final Field field, final LabelNameBucket bucket, final Project projectContext) {
        final ArrayList<ViewData> temp = new ArrayList<>();
        // If showEmpty allows it, a blank first option with empty value and text is added and
        // marked with class "blank".
        if (showEmpty(field)) {
            final ViewData v = SelectFieldType.getStandardViewDataForSelectOption("", "");
            v.putProperty("class", "blank");
            temp.add(v);
        }
        final LabelNameIterator iter = bucket.getLabelNamesForFormFieldOptions(cx, projectContext);
        while (iter.hasNext()) {
            final LabelName n = iter.next();
            final String groupLabel = getGroupLabelText(n);

            temp.add(SelectFieldType.getStandardViewDataForGroupedSelectOption(
                    bucket.getLabelNameFieldValue(n),
                    groupLabel,
                    bucket.getLabelNameDisplayText(n, cx.getDefaultJournalRequest())));
        }
        return temp;
    }
}
