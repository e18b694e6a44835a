/*
 * Runs a named transformer on request input and writes its output as the response, for server
 * administrators. generate first checks the browser id and server-admin rights, handing an
 * AuthenticationException to bail. getTransformerTestResult then reads the "transformer" and raw
 * "input" parameters, looks up the transformer and returns its result.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

import tsi.config.ConfigurationManager;

public class TransformerTester extends TractionView
{
	public TransformerTester(ViewAssembly inAssembly) {
		super(inAssembly);
	}

	@Override
	public final void generate() throws IOException {
		context.checkBrowserIdX();
		try {
			context.getSecurityManager().checkServerAdminX();
		} catch (AuthenticationException e) {
			e.bail(context);
		}
		final String result = getTransformerTestResult();
		context.getOutputStream().print(result);
	}

	protected String getTransformerTestResult() {

		final String result;

		final CTractionUrl url = context.getUrl();
		final String transformer = SimpleProperties.loadString(url, "transformer");
		// The checks run in order: transformer name, transformer lookup, then input. The first
		// failure throws a TractionRuntimeException whose message names what is missing.
		if (transformer == null) {
			throw new TractionRuntimeException("ERROR: Missing transformer= parameter");
		}
		final Transformer xform = ConfigurationManager.getTransformerFactory().getTransformer(transformer);
		if (xform == null) {
			throw new TractionRuntimeException("ERROR: Transformer named " + transformer + " not found.");
		}
		final String inputText = url.getRawParameter("input");
		if (inputText == null) {
			throw new TractionRuntimeException("ERROR: Missing input= parameter");
		}

		result = xform.transform(inputText);

		return result;
	}

	@Override
	public final int getVolumeIndex() {
		return 0;
	}
}
