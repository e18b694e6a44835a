/*
 * Passes the tag's evaluated attributes as variables to the list message service's modifyWorklist,
 * together with the method named in the tag configuration; the tag writes no output.
 * validateConfiguration reports a missing method property.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.list.ListMessageService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

public class WorklistEditTag extends Tag
{

  public WorklistEditTag(Configuration config) {
    super(config);
  }
    @Override
    public void eval(Scope scope, PrintWriter out)
    throws IOException 
    {
        //-- the evaluated attributes are passed as variables for work-list creation/modification
        Map<String,String> variables = evalAttributes(scope);

        ListMessageService.getInstance().modifyWorklist(scope.getContext(), method(), variables, false, true);
    }
    
    protected String method_ = null;
    /**
     * Read from the configuration on first use and cached; while the property is absent it is
     * looked up again on each call.
     */
    protected String method()
    {
        if(method_ == null)
            method_ = getConfiguration().getProperty("method");
        
        return method_;
    }    
    
    /** This makes sure we have necessary properties */
    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream)
    {
        // Becomes true only when the method property is missing, after an error line is written;
        // otherwise false is returned.
        boolean ret = false;
        
        if(config.getProperty("method") == null)
        {
            errorStream.println("Required method property is missing or invalid!");
            ret = true;
        }
        
        return ret;
    }

    
    public static final String PROP_METHOD = "method";
}
