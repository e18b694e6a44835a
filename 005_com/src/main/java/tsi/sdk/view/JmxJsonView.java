/*
 * Writes the registered JMX beans as JSON to the response, but only for a server admin; any other
 * caller gets the JSON content type and an empty body.
 */
package tsi.sdk.view;

import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.config.ConfigurationManager;

/**
 * Simple Json representation of JMX beans.
 *
 */
public class JmxJsonView extends TractionView {

    @Override
    public void generate() throws IOException {
        context.getResponse().setContentType("application/json");
        PrintWriter writer = context.getWriter();

        if (context.getSecurityManager().checkServerAdminQ()) {
            writer.print(ConfigurationManager.getJmxRegistry().getJmxBeansAsJson());
            writer.flush();
        }
    }

    @Override
    public int getVolumeIndex() {
        return 0;
    }

}
