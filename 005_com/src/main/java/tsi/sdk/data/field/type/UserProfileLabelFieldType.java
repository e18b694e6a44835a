/*
 * Binds a label field to the profile of a target user named in the form properties. The label
 * bucket is a copy of the bucket named by label_name_bucket in the field configuration, renamed
 * after the field and carrying the target user's id under userid. The data provider registered for
 * the field ignores that bucket and returns only the target user's profile project, so label data
 * is scoped to that one project.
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



    @Override
    protected final LabelNameBucket getLabelNameBucket( final Context context, final FormDefinition formDefinition, final Field field  ){
        
        final User targetUser = UserSourceFactory.getTargetNamedUserAccount( formDefinition.getFormProperties() );
        // A null or invalid target user yields no bucket and a logged warning.
        if( targetUser != null && targetUser.isValid() ){
            return getLabelNameBucket( context, field, targetUser );
        }else{
        	logWarning( formDefinition, field, "Unable to create a LabelNameBucket for the user profile tag field because a valid target user could not be identified." );
            return null;
        }
    }

    
    @Override
    protected final FieldType.DataProvider getDataProvider( final Context context, final FormDefinition formDefinition, final Field field, final LabelNameBucket labelNameBucket  ){
        //we're going to constrain a data provider to be project scoped...
        return new UserProfileProjectScopedLabelDataProvider( context, formDefinition, field );
    }
    
    
private final static class UserProfileProjectScopedLabelDataProvider extends AbstractDataProvider {
    
        private UserProfileProjectScopedLabelDataProvider( final Context context, final FormDefinition formDefinition, final Field field  ){
            super( context, formDefinition, field );
        }
        
        @Override
        public final ArrayList< ViewContent > getFieldData( final GetProperty formValues ){
            
            // The target user is looked up again from the form properties on each call, and its
            // validity is not checked here; a missing user or missing profile project yields null
            // instead of an empty list.
            final User targetUser = UserSourceFactory.getTargetNamedUserAccount( definition.getFormProperties() );
            if( targetUser == null ){
                return null;
            }else{
                
                //no project => somethings amiss
                final Project profileProject = targetUser.getProfileProject( context );
                if( profileProject == null ){
                    return null;
                }else{
                    final ArrayList< ViewContent > ret = new ArrayList<>();
                    // The result holds exactly one entry, the RPC form of the profile project.
                    ret.add( RpcFactory.createProject( targetUser.getProfileProject( context ) ) );
                    return ret;
                }
            }
        }
    }
    
    
    
    private final LabelNameBucket getLabelNameBucket( final Context context, final Field field, final User targetUser ){
        return getLabelNameBucket( context, field, targetUser, getBaseLabelNameBucket( context, field ) );
    }
    
    private final LabelNameBucket getLabelNameBucket( final Context context, final Field field, final User targetUser, final LabelNameBucket baseBucket ){

        if( baseBucket == null ){
            return null;
        }else{
            // The local configuration supplies userid, takes the field name, and is layered over
            // the base bucket's configuration through withDefaults; for field tags and user 42
            // this gives a configuration named tags with userid 42.
            final Configuration config = getLocalLabelNameBucketConfiguration( field, targetUser ).withNewName( field.getName() ).withDefaults( baseBucket.getConfiguration() );
            
            return LabelNameBucket_.createInstance( config );
        }
    }

    private final Configuration getLocalLabelNameBucketConfiguration( final Field field, final User targetUser ){
        // Builds a configuration named after the field plus " (local)" whose only property is
        // userid, set to the target user's id as text.
        return new VirtualConfiguration( field.getName() + " (local)", "", Collections.singletonMap( "userid", NativeTypeConversion.intToString( targetUser.getId() ) ), null );
    
    }
    
    /*
     * Each UserProfileLabelFieldType refers to a single LabelNameBucket that serves as the basis for the full LabelNameBucket, with the "userid" property set to the target user's id 
     */
    private final LabelNameBucket getBaseLabelNameBucket( final Context context, final Field field ){
        // A missing or blank label_name_bucket property returns null without asking the data
        // factory.
        final String bucketName = SimpleProperties.loadString( field.getConfiguration(), "label_name_bucket", null );
        if( StringUtils.isBlank( bucketName ) ){
            return null;
        }else{
            return ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket( bucketName );
        }
    }
}
