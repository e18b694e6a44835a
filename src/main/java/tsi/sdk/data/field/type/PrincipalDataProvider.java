/*
 * Turns the values posted for this field into principals for the view. The set of values stored
 * under the field's name is read, each value is mapped through Principal_::create, and the results
 * are converted into RPC principal objects.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.Collectors;

import tsi.sdk.admin.principal.Principal_;

/**
 * Reads the principals listed in the field's property of the posted form values.
 * <p>
 * Values that do not resolve to a principal are skipped.
 */
public class PrincipalDataProvider extends AbstractDataProvider
    {

    protected PrincipalDataProvider(final Context context, final FormDefinition definition, final Field field)
        {
        super(context, definition, field);
        }

    @Override
    protected ArrayList<ViewContent> getFieldData(final GetProperty formValues)
        {
        // Values whose create call returns null are dropped by the filter before conversion. The
        // list follows the iteration order of the loaded set, and an empty set gives an empty list
        // rather than null.
        return SimpleProperties.loadSet(formValues, field.getName())
                               .stream()
                               .map(Principal_::create)
                               .filter(Objects::nonNull)
                               .map(RpcFactory::createPrincipal)
                               .collect(Collectors.toCollection(ArrayList::new));
        }
    }
