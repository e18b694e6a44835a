/*
 * Server admin endpoint that writes the current JMX bean values as JSON. It checks admin rights,
 * sets a JSON UTF-8 content type, and lets the JMX registry print to the response writer.
 */
package tsi.sdk.view;

import com.google.common.net.MediaType;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.config.ConfigurationManager;

public class JmxJsonView extends TractionView {

	public JmxJsonView(final ViewAssembly assembly) {
		super(assembly);
	}
	
	/**
	 * generate a JSON view of current JMX bean values
	 */
	@Override
	public void generate() throws IOException {
		try {
			context.getSecurityManager().checkServerAdminX();
		}
		catch(final AuthenticationException e){
			TractionSecurityException.sendLoginPrompt(e, context);
			throw new ViewCompleteException(); // skip further view processing to avoid running view in denied context
		}
		
		// Reached only when the admin check passed, because the catch block always throws.
		context.getResponse().setContentType(MediaType.JSON_UTF_8.toString());
		
		final PrintWriter out = context.getWriter();
		ConfigurationManager.getJmxRegistry().printJmxBeansAsJson(out);
		// Flushes the buffered JSON to the response before generate returns.
		out.flush();
	}
	
	@Override
	public int getVolumeIndex() {
		return 0;
	}

}
