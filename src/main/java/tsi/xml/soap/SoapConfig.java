/*
 * Loads each deployment descriptor in the services directory into a concurrent map keyed by
 * service id at init, then answers query and list from that map; deploy and undeploy always throw.
 * The directory path is relative, so it resolves against the process working directory. A file
 * that fails to read or parse is logged and skipped. Any Error during the scan is logged too, and
 * whatever was loaded before it stays in the map.
 */
package tsi.xml.soap;

import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.soap.SOAPException;
import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.util.ConfigManager;

/** ConfigManager that reads the SOAP services from a directory of deployment descriptor
 * xml files, one for each service (config/soap/services/*.xml). */
public class SoapConfig implements ConfigManager {

	private static final File getSoapServicesConfigurationDirectory() {
		return new File("config"+File.separator+"soap"+File.separator+"services");
	}
	
	private static final Iterable<File> getSoapServiceConfigurationFiles() {
		final File soapServicesConfigDirectory = getSoapServicesConfigurationDirectory();
		// listFiles returns null when the directory is missing or unreadable, so that case yields
		// an empty list instead of failing init.
		final File[] xmlFiles = soapServicesConfigDirectory.listFiles(JavaFileUtil.getFileFilterByExtension("xml"));
		if (xmlFiles == null)
			return Collections.emptyList();
		return Arrays.asList(xmlFiles);
	}

	public SoapConfig() { }

	private final Map<String, DeploymentDescriptor> services = new ConcurrentHashMap<String, DeploymentDescriptor>();

	@SuppressWarnings("unused")
	@Override
	public void setContext(ServletContext context) {
		// do nothing		
	}

	@SuppressWarnings("unused")
	@Override
	public void setOptions(@SuppressWarnings("rawtypes") Hashtable options)	throws SOAPException {
		// do nothing		
	}

	@Override
	public void init() throws SOAPException {
		// Clearing first makes a repeated init a full reload, so services whose files were removed
		// drop out.
		services.clear();
		try {
			for (File xmlFile : getSoapServiceConfigurationFiles()) {
				try (Reader reader = JavaFileUtil.getBufferedUtf8Reader(xmlFile);) {
					final DeploymentDescriptor dd = DeploymentDescriptor.fromXML(reader);
					// If two files share an id, the one iterated later wins, and listFiles
					// guarantees no order.
					services.put(dd.getID(), dd);
				} catch (Exception e) {
					Debug.logError(e, "Failed to initialize the SOAP service for "+xmlFile);
				}				
			}
		} catch (Error err) {
			Debug.logError(err, "SOAP service initialization failed");
		}
	}

	@Override
	public DeploymentDescriptor query(String id) throws SOAPException {
		// Returns null for an unknown id.
		return services.get(id);
	}

	@Override
	public String[] list() throws SOAPException {
		// Passing an empty array lets toArray size the result itself.
		return services.keySet().toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

    public void deploy(DeploymentDescriptor dd) throws SOAPException {
        throw new SOAPException("error", "deploy not implemented");
    }

	@Override
	public DeploymentDescriptor undeploy(String id) throws SOAPException {
        throw new SOAPException("error", "undeploy not implemented");
	}

}
