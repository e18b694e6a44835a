/*
 * Factory that creates a ProxyReclassifySource for a form. It hands the source this factory's
 * configuration and the key "fqid". The source is selected through the factory attribute of a
 * source element, as in the XML example below.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/* Configuration XML example:

	    <properties-reader class="..."/>
		
		<source id="..." factory="tsi.sdk.data.ProxyReclassifySourceFactory">
			<form>myform</form>
		</source>
*/
public class ProxyReclassifySourceFactory extends ProxyEntrySourceFactory {

	public ProxyReclassifySourceFactory(Configuration config) {
		super(config);
	}

	@Override
	public ProxyReclassifySource createSource(Context context, GetProperty formSourceConfig, FormDefinition form) throws AuthenticationException {

		return(new ProxyReclassifySource(context, getConfiguration(), formSourceConfig, "fqid", form));
	}
}
