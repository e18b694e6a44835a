/*
 * Turns the user ids stored in the form values under the field's name into RPC user objects for
 * the client.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class UserDataProvider extends AbstractDataProvider {

    public UserDataProvider( final Context context, final FormDefinition formDefinition, final Field field ) {
        super( context, formDefinition, field );
    }

    @Override
    public ArrayList< ViewContent > getFieldData( final GetProperty formValues ){
        
        // A LinkedHashSet keeps first-seen order and drops RPC users that compare equal before the
        // set is copied into the returned list.
        final Set< User > ret = new LinkedHashSet<>();

        for( final com.bralatix.sdk.User user : getUsersFromIds( context, formValues.getProperty( field.getName() ) ) ){
            ret.add( RpcFactory.createUser( context, user ) );
        }

        return new ArrayList<>( ret );
    }

}
