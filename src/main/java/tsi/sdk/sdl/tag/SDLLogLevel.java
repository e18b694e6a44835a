/*
 * Tag that sets the logging level of the current servlet request. eval reads the level attribute
 * as an int, with 2 as the fallback handed to the conversion, and passes the matching
 * TsiServletRequest log level to the request held by the scope's context.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;

public final class SDLLogLevel extends Tag
{
    /** The tag attribute that specifies the SDL logging level.
     */
    public static final String ATTR_LEVEL = "level";

    /** The default SDL logging level.
     */
    private static final int DEF_LEVEL = 2;

    public SDLLogLevel(Configuration config)
    {
        super(config);
    }

    public final void eval(Scope scope, PrintWriter out)
      throws IOException
    {
        int level = NativeTypeConversion.string2int
                    (getAttributeValue(ATTR_LEVEL, scope), DEF_LEVEL);
        // The cast requires the scope's context to be a Context_; any other context type throws
        // ClassCastException.
        Context_ ctx = (Context_)scope.getContext();
        TsiServletRequest req = ctx.req;
        req.setLogLevel(TsiServletRequest.LogLevel.fromCode(level));
    }

}
