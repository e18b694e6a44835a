/*
 * Answers an AJAX request that applies pending admin setting changes and replies with a JSON
 * object. generate reads the method parameter and hands the work to processSettings. That method
 * runs the context's setting manager in two steps, process then submit, and reports the outcome as
 * a success flag, plus an error message when an exception occurs.
 */
package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * This is an AJAX processor for processing admin setting changes.
 */
public class AjaxSettingsProcessor extends TractionView
{
    //
    // METHOD EXECUTION
    
    @Override
    public void generate() throws IOException
    {
        CTractionUrl url = context.getUrl();
        PrintWriter out = context.getWriter();
        
        // A blank method parameter is rejected in the same way as one that is absent.
        String method = SimpleProperties.loadString(url, "method", null);
        if(StringUtils.isBlank(method)) {
            throw new MessageException("No method specified for AjaxSettingManager.");
        }
        
        // processSettings is the only accepted method name, and the match is exact and
        // case-sensitive, so any other value falls through to the exception below.
        if("processSettings".equals(method)) {
            processSettings(out);
            out.flush();
            return;
        }
        throw new MessageException("Unrecognized method for AjaxSettingManager: '" + method + "'.");
    }
    
    
    private void processSettings(PrintWriter out) throws IOException
    {
        HashMap<String,Object> result = new HashMap<String,Object>();
        
        try {
            Debug.setup.println("[AjaxSettingsProcessor] Processing setting changes...");
            // submit runs only when process returns true, so a failed process leaves the changes
            // unsubmitted and the reply carries success false.
            boolean ret = context.getSettingManager().process();
            result.put("success", ret);
            if(ret) {
                Debug.setup.println("[AjaxSettingsProcessor] Processing succeeded, submitting changes...");
                context.getSettingManager().submit();
                Debug.setup.println("[AjaxSettingsProcessor] finished.");
            }
            else {
                Debug.setup.println("[AjaxSettingsProcessor] FAILED.");
            }
        }
        catch(Exception e) {
            // An exception from either step is logged and turned into success false, with its
            // message under the error key, so the client gets a JSON reply instead of the
            // exception propagating.
            e.printStackTrace(Debug.log);
            result.put("success", false);
            result.put("error", e.getMessage());
        }

        JSONUtil.printObject(out, result);
    }
    

    /* (non-Javadoc)
     * @see com.bralatix.sdk.view.TractionView#getVolumeIndex()
     */
    @Override
    public int getVolumeIndex()
    {
        return 0;
    }
}
