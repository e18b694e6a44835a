/*
 * Provides a tag field scoped to the form's target user. When that user is valid,
 * getLabelNameBucket builds a per-user bucket from two parts: a base LabelNameBucket looked up by
 * the field's label_name_bucket property, and a new configuration named after the field that
 * carries the user's id as userid and takes the base bucket's configuration as defaults. The
 * registered data provider ignores that bucket. Instead, it returns the target user's profile
 * project as the field data.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

import tsi.config.VirtualConfiguration;
import tsi.sdk.data.LabelNameBucket_;
import tsi.sdk.data.UserSourceFactory;

public final class UserProfileLabelFieldType extends AbstractLabelNameBucketLabelFieldType {
    
    /**
     * Resolves the target user again each time data is requested, separately from the bucket built
     * when the field was added.
     */
    private static final class UserProfileProjectScopedLabelDataProvider extends AbstractDataProvider {

        private UserProfileProjectScopedLabelDataProvider(final Context context, final FormDefinition definition,
                final Field field) {
            super(context, definition, field);
        }

        @Override
        public final ArrayList<ViewContent> getFieldData(final GetProperty formValues) {
            // We need to return the target user's profile project
            final User targetUser = UserSourceFactory.getTargetNamedUserAccount(definition.getFormProperties());
            // Both a missing target user and a missing profile project give null, not an empty
            // list.
            if (targetUser == null) {
                return null;
            }
            
            // The target user may not have a profile project
            final Project profileProject = targetUser.getProfileProject(context);
            if (profileProject == null) {
                return null;
            }
            
            final ArrayList<ViewContent> ret = new ArrayList<>();
            // The result always holds exactly one project.
            ret.add(RpcFactory.createProject(context, profileProject));
            return ret;
        }
    }
    
    public UserProfileLabelFieldType(final Configuration config) {
        super(config);
    }
    
    @Override
    protected final LabelNameBucket getLabelNameBucket(final Context context, final FormDefinition definition, final Field field) {
        final User targetUser = UserSourceFactory.getTargetNamedUserAccount(definition.getFormProperties());
        // A null user and an invalid user are treated alike: a warning is logged and no bucket is
        // returned.
        if (targetUser != null && targetUser.isValid()) {
            return getLabelNameBucket(context, field, targetUser);
        }
        logWarning(definition, field, "Unable to create a LabelNameBucket for the user profile tag field because a valid target user could not be identified.");
        return null;
    }
    
    @Override
    protected final DataProvider getDataProvider(final Context context, final FormDefinition definition, final Field field, final LabelNameBucket bucket) {
        // The bucket argument is not used; the provider depends only on the form's target user.
        return new UserProfileProjectScopedLabelDataProvider(context, definition, field);
    }
    
    private final LabelNameBucket getLabelNameBucket(final Context context, final Field field, final User targetUser) {
        // Yields null when the field names no usable base bucket.
        return getLabelNameBucket(context, field, targetUser, getBaseLabelNameBucket(context, field));
    }
    
    /**
     * The local configuration supplies userid, is renamed to the field's name, and takes the base
     * bucket's configuration as defaults; for example, a user with id 42 gives a configuration
     * whose userid property is "42".
     */
    private final LabelNameBucket getLabelNameBucket(final Context context, final Field field, final User targetUser, final LabelNameBucket base) {
        // Can't create an upper bucket without a base to work from
        if (base == null) {
            return null;
        }
        
        // Establish the bucket configuration
        final Configuration config = getLocalLabelNameBucketConfiguration(field, targetUser)
                .withNewName(field.getName())
                .withDefaults(base.getConfiguration());
        
        // Generate the bucket from the configuration
        return LabelNameBucket_.createInstance(config);
    }
    
    /**
     * The " (local)" suffix names only this intermediate configuration, which withNewName renames
     * to the field name before the bucket is created.
     */
    private final Configuration getLocalLabelNameBucketConfiguration(final Field field, final User targetUser) {
        // This is the set of properties we need to leverage the name bucket configuration
        return new VirtualConfiguration(field.getName() + " (local)", "",
                Collections.singletonMap("userid", NativeTypeConversion.intToString(targetUser.getId())),
                null);
    }
    
    private final LabelNameBucket getBaseLabelNameBucket(final Context context, final Field field) {
        final String bucketName = SimpleProperties.loadString(field.getConfiguration(), "label_name_bucket", null);
        // A missing, empty or whitespace-only label_name_bucket yields null, which stops bucket
        // creation.
        if (StringUtils.isBlank(bucketName)) {
            return null;
        }
        return ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(bucketName);
    }
    
}
