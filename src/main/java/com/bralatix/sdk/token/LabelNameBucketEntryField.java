/*
 * Names the label bucket that the parent label field uses. The constructor requires a non-blank
 * label_name_bucket property.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;

/**
 * EntryField for a label.
 *
 */
public final class LabelNameBucketEntryField extends AbstractLabelNameBucketEntryField
{
    // property constants
    private static final String PROP_NAME_BUCKET_NAME = "label_name_bucket";

    // private and final fields
    private final String bucketName;


    // ***** init *****


    public LabelNameBucketEntryField(Configuration configuration)
    {
        super(configuration);

        this.bucketName = getRequiredNonBlankProperty(configuration, PROP_NAME_BUCKET_NAME);
    }


    // ***** config *****


    @Override
    public final LabelNameBucket getLabelNameBucket()
    {
        // The bucket is looked up by name in the server data factory on every call and is never
        // cached in this field.
        return ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(bucketName);
    }
}
