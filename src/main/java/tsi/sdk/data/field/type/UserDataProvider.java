/*
 * Turns the user ids held in a form field's value into client user view data, one entry per
 * distinct user.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class UserDataProvider extends AbstractDataProvider {      
    
    public UserDataProvider(Context context, FormDefinition definition, Field field) {
        super(context, definition, field);
    }

    @Override
    public ArrayList<ViewContent> getFieldData(final GetProperty formValues) {
        // distinct() drops repeated users according to their equals, so an id listed twice yields
        // one entry; unlike ProjectsDataProvider, an empty result comes back as an empty list, not
        // null.
        return context.getSdkFactory()
                .createUsersFromIds(formValues.getProperty(field.getName()))
                .stream()
                .distinct()
                .map(sdkUser -> RpcFactory.createUser(context, sdkUser))
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
