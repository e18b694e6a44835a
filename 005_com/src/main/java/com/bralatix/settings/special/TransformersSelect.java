/*
 * Offers the server-configured transformers to server administrators only; for other users
 * getElements returns null rather than a list. Transformers marked not selectable are removed. By
 * default the one named by the current URL's "name" parameter is removed too.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Transformer;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public final class TransformersSelect
    extends ConfiguredElementSelect<Transformer>
{
    /**
     * Read with a default of true when the configuration omits it.
     */
    private static final String     PROP_NAME_OMIT_CURRENT_FROM_URL = "omit_current_from_url";

    private static final Predicate<ConfiguredElement> getCurrentNameFilterPredicate(final String currentName)
    {
        return element -> currentName.equals(element.getName());
    }

    private static final Predicate<ConfiguredElement> notSelectable()
    {
        return element -> !element.isSelectable();
    }

    @Override
    protected final List<? extends Transformer> getElements(final Context context)
    {
        if (!context.getSecurityManager().checkServerAdminQ())
            return null;
        // Copied into a LinkedList because the Arrays.asList view has a fixed size, and its
        // removeIf throws UnsupportedOperationException as soon as an element matches.
        final List<Transformer> ret = new LinkedList<Transformer>(
                Arrays.asList(ServerConfiguration.getInstance().getTransformerFactory().getTransformers()));
        ret.removeIf(getFilterPredicate(context));
        return ret;
    }

    private final Predicate<ConfiguredElement> getFilterPredicate(final Context context)
    {
        // With the option on and URL name "foo", the transformer "foo" and every non-selectable
        // one are removed; with a blank name or the option off, only non-selectable ones are
        // removed.
        if (SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_OMIT_CURRENT_FROM_URL, true))
        {
            final String currentName = SimpleProperties.loadString(context.getUrl(), "name");
            if (StringUtils.isNotBlank(currentName))
                return getCurrentNameFilterPredicate(currentName).or(notSelectable());
        }
        return notSelectable();
    }
}
