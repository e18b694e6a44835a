package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.config.TransformerFactory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Transformer;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * Select that provides the ability to choose a configured Transformer that
 * contains a file classpath element, and then select one of the jars that 
 * belongs to that Transformer.
 */
public class TransformerFileSelect
    extends ConfiguredElementFileSelector<Transformer>
{
    private static final TransformerFactory factory()
    {
        return ServerConfiguration.getInstance().getTransformerFactory();
    }

    /**
     * Reads the transformer name from the request URL.
     */
    @Override
    protected final Transformer getCurrentElement(Context context)
    {
        String name = SimpleProperties.loadString(context.getUrl(),
            "name", null);

        // If the name refers to a NoOp, treat it as pointing to nothing.
        Transformer transformer = factory().getTransformer(name);
        // A NoOp transformer is treated as no selection, so callers see null rather than a
        // transformer that has no files.
        if (transformer.isNoOp())
        {
            return null;
        }

        return transformer;
    }

    @Override
    protected final Collection<Transformer> getConfiguredElements(Context context)
    {
        return Arrays.asList(factory().getTransformers());
    }

    @Override
    protected final File getRelativePathRoot()
    {
        // Jar paths are shown relative to "lib".
        return new File("lib");
    }
}
