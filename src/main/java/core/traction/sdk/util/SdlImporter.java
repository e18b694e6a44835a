package core.traction.sdk.util;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.SdlEvaluator;

import java.io.IOException;

/**
 * Generic {@link Importer} implementation that delegates its imports to instances of SDL templates.
 * The import template for the initial import, which is used for the {@link Importer#run} method,
 * is loaded from {@link Importer properties} under the following namespace: run.sdl <br>
 * The template for the setup phase, which is used for the {@link Importer#setup} method,
 * is loaded from the following namespace: setup.sdl
 */
public class SdlImporter extends Importer {
	private static final String PROP_NS_RUN = "run";
	private static final String PROP_NS_SETUP = "setup";
	
	private final String runSdlTemplate;
	private final String setupSdlTemplate;

	public SdlImporter(Configuration config) {
		super(config);
		// Both templates are read eagerly, so a missing or blank run.sdl or setup.sdl fails
		// construction rather than the first run or setup call.
		runSdlTemplate = getRequiredNonBlankProperty(config.getNamespace(PROP_NS_RUN), "sdl");
		setupSdlTemplate = getRequiredNonBlankProperty(config.getNamespace(PROP_NS_SETUP), "sdl");
	}

	@Override
	public final void run(Context context) throws IOException {
		createSdlEvaluator(context, runSdlTemplate).eval(context.getWriter());
	}

	@Override
	public final void setup(Context context) throws IOException {
		createSdlEvaluator(context, setupSdlTemplate).eval(context.getWriter());
	}

	/**
	 * Never returns an invalid evaluator; an invalid one becomes a ConfigurationException naming
	 * the template spec and this importer, which run and setup propagate as IOException.
	 */
	protected SdlEvaluator createSdlEvaluator(Context context, String sdlTemplateSpec) throws ConfigurationException {
		SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, sdlTemplateSpec);
		if(eval.isValid()) {
			return eval;
		}
		throw new ConfigurationException("Failed to load SDL evaluator for "+sdlTemplateSpec+" from "+this+".");
	}
}
