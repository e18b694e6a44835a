/*
 * Builds a JAXP Transformer from XSL that each subclass generates on demand through
 * getXslDocument. JaxpUtil compiles it with an error listener that throws runtime exceptions.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.util.process.Result;

import java.io.IOException;

import javax.xml.transform.Transformer;

/**
 * A transformer that dynamically generates the XSL used to translate the input.
 *
 */
public abstract class DynamicXslTransformer extends JaxpXsltTransformer
{
    @Override
    protected final Transformer getJaxpTransformer() throws IOException
    {
        try
        {
            Transformer toReturn = JaxpUtil.getTransformer(getXslDocument(), JaxpUtil.THROW_RUNTIME_EXCEPTION_ON_ERROR_LISTENER);

            return toReturn;
        }
        catch (IOException ioe)
        {
            // let through
            throw ioe;
        }
        catch (Exception e)
        {
            // IOException passes through unchanged above; any other failure is wrapped here as an
            // unchecked exception.
            throw new TractionRuntimeException("Unable to create a javax.xml.transform.Transformer from this source.", e);
        }
    }

    protected abstract Result getXslDocument() throws IOException;

    protected abstract NamedLogWriter getDebugWriter();
}
