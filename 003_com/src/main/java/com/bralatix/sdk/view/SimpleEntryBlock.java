/*
 * Renders an entry block by evaluating an SDL function named in the block's required "sdl"
 * property. The constructor loads the function name and rejects a blank one with a
 * ConfigurationException. Each render call creates a fresh evaluator from the context's SDL
 * factory, puts the journal request, the entry and the block's properties into its scope, and
 * writes the output to the given writer. The protected helpers read per-element settings from a
 * namespace built from "block" and this block's name, such as its "show" flag.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public class SimpleEntryBlock
	extends EntryBlock
{
	private static final String PROP_NAMESPACE_BLOCK = "block";

	private static final String CONFIGURED_ELEMENT_BLOCK_PROP_NAME_SHOW = "show";

	public static final String PROP_SDL = "sdl";




	private final String sdlFunction;

	public SimpleEntryBlock(Configuration config)
	{
		super(config);

		// loadSdlFunction is overridable and runs here, during construction of this class, before
		// the body of any subclass constructor.
		this.sdlFunction = loadSdlFunction(config);

	}

	public void render(CJournalRequest jreq, Entry entry, GetProperty block, PrintWriter out)
	{
		Context context = jreq.getContext();

		SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, this.sdlFunction);
		// An invalid evaluator produces no output and no log entry.
		if (!sdlEval.isValid())
		{
			return;
		}

		Scope scope = sdlEval.getScope();


		// The scope must hold the request, the entry and the block properties before eval so the
		// template can reach them.
		scope.setCurrentJournalRequest(jreq);
		scope.setCurrentEntry(entry);
		PropertyProvider.setCurrentGetProperty(scope, block);


		try
		{
			sdlEval.eval(out);
		}
		catch (IOException e)
		{
			// An IOException is logged with the template and block names and not rethrown. The
			// finally block flushes the writer on both paths.
			Debug.logWarning(e, "Unexpected error evaluating SDL template " + this.sdlFunction + " for EntryBlock " + getName());
		}
		finally
		{
			IOUtil.flush(out);
		}
	}


	protected final GetProperty getConfiguredElementBlockConfiguration(ConfiguredElement element)
	{
		if (element == null)
		{
			// A missing element gives no namespace. getConfiguredElementShowBlock then passes null
			// as the source.
			return null;
		}

		return element.getConfiguration().getNamespace(SimplePropertyNameMapper.ns(PROP_NAMESPACE_BLOCK, getName()));
	}

	protected final boolean getConfiguredElementShowBlock(ConfiguredElement element, boolean showByDefault)
	{
		// showByDefault is the default value passed when reading the "show" property from the
		// element's block namespace.
		return SimpleProperties.loadBoolean(getConfiguredElementBlockConfiguration(element), CONFIGURED_ELEMENT_BLOCK_PROP_NAME_SHOW, showByDefault);
	}

	protected String loadSdlFunction(Configuration config)
	{
		String sdlFunction = SimpleProperties.loadString(config, PROP_SDL);
		// isBlank rejects null, empty and whitespace-only values alike.
		if (StringUtils.isBlank(sdlFunction))
		{
			throw new ConfigurationException("The required property '" + PROP_SDL + "' is missing or empty/whitespace.");
		}

		return sdlFunction;
	}
}
