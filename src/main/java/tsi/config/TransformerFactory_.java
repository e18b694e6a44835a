/*
 * Loads every transformer under configDir/transformers into a concurrent name map at construction.
 * After loading, it initializes XMLTransformer and then each loaded CompoundTransformer, passing
 * this factory so compounds can reach the full map. Lookups return NO_OP for blank names, "noop"
 * or unknown names, and getTransformers returns only the selectable ones.
 */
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

public final class TransformerFactory_ extends AbstractConfiguredElementFactory 
		implements TransformerFactory
{
	private static final String TRANSFORMERS_DIRECTORY_NAME = "transformers";
	
	public static final TransformerFactory_ createInstance(
			String configDirectoryPath)
	{
		return new TransformerFactory_(configDirectoryPath);
	}
	
	public static final String getTransformersDirectoryPath(
			String configDirectoryPath)
	{
		return configDirectoryPath + File.separator + 
				TRANSFORMERS_DIRECTORY_NAME;
	}
	
	//8///////////////////////////////////////////////////////////////////////////////////
	// Constructor and initialization
	//8///////////////////////////////////////////////////////////////////////////////////
    private final ConcurrentMap<String, Transformer> name2transformer =
    		new ConcurrentHashMap<>();

    private TransformerFactory_(
    		String configDirectoryPath)
    {
    	super(configDirectoryPath);
    	// Searches both home and root locations, and passes no default implementation class.
    	initLoader().createConfiguredObjects(
    			getTransformersDirectoryPath(configDirectoryPath), 
    			Transformer.class, 
    			null, 
    			name2transformer, 
    			ConfigurationSearchScope.HOME_AND_ROOT);
    	
    	// Initialize XMLTransformer here
    	XMLTransformer.init();
    	
    	// Now init the CompoundTransformers (don't initialize them before, since they
    	// depend on other transformers)
    	List<CompoundTransformer> allCompoundXf = new ArrayList<>();
    	// Compounds are gathered first, so init runs only after every transformer has already been
    	// placed in the map.
    	for( Transformer transformer : name2transformer.values())
    	{
    		if( transformer instanceof CompoundTransformer)
    		{
    			allCompoundXf.add((CompoundTransformer)transformer);
    		}
    	}
    	for( CompoundTransformer compoundXf : allCompoundXf)
    	{
    		compoundXf.init(this);
    	}
    }

	@Override
	public final Transformer getTransformer(String name) 
	{
		if (StringUtils.isBlank(name) || "noop".equals(name)) {
			return Transformer.NO_OP;
		}
		// Unknown names also yield NO_OP rather than null.
		return name2transformer.getOrDefault(name, Transformer.NO_OP);
	}

	@Override
	public final Transformer[] getTransformers() 
	{
		final List<Transformer> ret = ConfigurationUtils.getSelectable(
				name2transformer.values());
		return ret.toArray(new Transformer[ret.size()]);
	}
}
