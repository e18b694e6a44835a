/*
 * Supplies the JAXP transformer by compiling the XSL document that each subclass returns from
 * getXslDocument, using a listener that raises runtime exceptions on transform errors.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.util.process.Result;

import java.io.IOException;

/**
 * Builds its JAXP transformer from an XSL document supplied by the subclass.
 */
public abstract class DynamicXslTransformer extends JaxpXsltTransformer {
	
	public DynamicXslTransformer(Configuration config) {
		super(config);
	}	
	
	@Override
	protected final javax.xml.transform.Transformer getJaxpTransformer() throws IOException  {
		try {
			return JaxpUtil.getTransformer(this.getXslDocument(), JaxpUtil.THROW_RUNTIME_EXCEPTION_ON_ERROR_LISTENER);
		} catch (IOException e) {
			// IOException passes out unchanged under the declared throws; every other failure is
			// wrapped below.
			throw e;
		}
	    catch (Exception e) {
	    	throw new TractionRuntimeException("Unable to create a javax.xml.transform.Transformer from this source.", e);
	    }
	}
	
	protected abstract Result getXslDocument() throws IOException;
	
	protected abstract NamedLogWriter getDebugWriter();
}
