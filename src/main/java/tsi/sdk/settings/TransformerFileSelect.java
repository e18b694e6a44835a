/*
 * Lists transformers from the server configuration's TransformerFactory as file choices. The
 * current element is looked up from the "name" URL parameter, and a no-op transformer counts as no
 * selection. The configured elements are all of the factory's transformers, and relative paths
 * resolve under "lib".
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.config.TransformerFactory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Transformer;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class TransformerFileSelect
extends ConfiguredElementFileSelector<Transformer>
{
	private static final TransformerFactory factory()
	{
		return ServerConfiguration.getInstance().getTransformerFactory();
	}
	
	public TransformerFileSelect(Configuration config)
	{
		super(config);
	}
	
	@Override
	protected final Transformer getCurrentElement(Context ctx)
	{
		// Treat no-op as null.
		Transformer transformer = factory().getTransformer(SimpleProperties.loadString(ctx.getUrl(), "name", null));
		if (transformer.isNoOp())
			return null;
		else
			return transformer;
	}

	@Override
	protected final Collection<Transformer> getConfiguredElements(Context ctx)
	{
		return Arrays
			.asList(
				factory()
					.getTransformers());
	}

	@Override
	protected final File getRelativePathRoot()
	{
		return new File("lib");
	}
}
