/*
 * Supplies the label name bucket for the inherited label field, chosen by a configured bucket
 * name. setConfiguration loads the name, and getLabelNameBucket looks it up in the server-wide
 * data factory on every call rather than keeping the bucket.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;

/**
 * Entry field provider that provides label names associated with the particular entry.
 * <p>
 * This entry field is used for label determination features.
 */
public final class LabelNameBucketEntryField extends AbstractLabelNameBucketEntryField {

    private static final String PROP_NAME_BUCKET_NAME = "label_name_bucket";
    private volatile String bucketName;

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        // A true result marks label_name_bucket as missing or empty.
        if (this.requireNonEmptyProperty(PROP_NAME_BUCKET_NAME, config, errorStream)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        bucketName = SimpleProperties.loadString(config, PROP_NAME_BUCKET_NAME);
    }

    @Override
    public final LabelNameBucket getLabelNameBucket() {
        // Depends on setConfiguration having run; before that, bucketName is still null.
        return ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(bucketName);
    }
}
