package tsi.config;

import com.bralatix.sdk.config.TransformerFactory;
import com.bralatix.sdk.util.Transformer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

import tsi.text.CompoundTransformer;
import tsi.text.XMLTransformer;

/**
 * Maps names to transformers. It doesn't read or write any configuration data
 * itself - upon {@link #init(String)} it loads the configured transformers
 * from the home and root directories.
 */
public final class TransformerFactory_ extends AbstractConfiguredElementFactory
    implements TransformerFactory
{
    private static final String TRANSFORMERS_DIRECTORY_NAME = "transformers";

    public static final String getTransformersDirectoryPath(String configurationDirectoryPath)
    {
        return configurationDirectoryPath + File.separator + TRANSFORMERS_DIRECTORY_NAME;
    }

    public
    TransformerFactory_()
    {
        super();
    }

    private final ConcurrentMap<String, Transformer> name2transformer = new ConcurrentHashMap<>();
    
    /**
     * Load all the transformers, then let the compound transformers finish
     * initializing themselves.
     */
    public final void init(final String configurationDirectoryPath)
    {
        // Load all the transformers
        loader().createConfiguredElements(
            getTransformersDirectoryPath(configurationDirectoryPath),
            Transformer.class,
            null,
            this.name2transformer,
            ConfigurationSearchScope.HOME_AND_ROOT);

        // Initialize the XML transformer support
        XMLTransformer.init();

        // Pick out the compound transformers and finish initializing them.
        final List<CompoundTransformer> allCompoundXf = new ArrayList<>();
        for (Transformer transformer : this.name2transformer.values())
        {
            if (transformer instanceof CompoundTransformer)
                allCompoundXf.add((CompoundTransformer) transformer);
        }
        
        // Let all the compound transformers finish initializing themselves
        for (CompoundTransformer compoundXf : allCompoundXf)
            compoundXf.init(this);
    }

    @Override
    public final Transformer getTransformer(final String name)
    {
        // Identity transformation an easy shortcut
        if (StringUtils.isBlank(name) || "noop".equals(name))
            return Transformer.NO_OP;

        return this.name2transformer.getOrDefault(name, Transformer.NO_OP);
    }

    @Override
    public final Transformer[] getTransformers()
    {
        final List<Transformer> ret = ConfigurationUtils.getSelectable(this.name2transformer.values());
        return ret.toArray(new Transformer[ret.size()]);
    }
}
