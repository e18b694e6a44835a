package com.bralatix.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarInputStream;

/**
 * A JarInputStream whose close() does nothing; reallyClose() closes the underlying stream.
 */
public class UnmarshallingJarInputStream extends JarInputStream
{
    public UnmarshallingJarInputStream(InputStream is) throws IOException
    {
        super(is);
    }
    
    @Override
    public final void close() throws IOException
    {
        //  do nothing
    }
    
    /**
     * Close errors are swallowed, so this never throws.
     */
    public final void reallyClose()
    {
        //  just CLOSE it when we're really done
        try
        {
            super.close();
        } 
        catch (IOException e)
        {
            //  ignore
        }
    }
}
