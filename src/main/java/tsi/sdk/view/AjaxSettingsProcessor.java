/*
 * Serves an ajax request that may only ask for the "processSettings" method. That method runs the
 * context's setting manager process step and calls submit only when the step returns true. The
 * outcome is written as a JSON object with a "success" flag and, on an exception, an "error"
 * message.
 */
package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class AjaxSettingsProcessor extends TractionView {

    public AjaxSettingsProcessor(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public void generate() throws IOException {
        
        CTractionUrl url = context.getUrl();
        PrintWriter out = context.getWriter();
        
        // A missing, blank or unknown method throws a MessageException before any output is
        // written.
        String method = SimpleProperties.loadString(url, "method", null);
        if (StringUtils.isBlank(method)) {
            throw new MessageException("No method specified for AjaxSettingManager.");
        } else if ("processSettings".equals(method)) {
            processSettings(out);
        } else {
            throw new MessageException("Unrecognized method for AjaxSettingManager: '" + method + "'.");
        }

        out.flush();
    }

    private void processSettings(PrintWriter out) throws IOException {
        HashMap<String, Object> result = new HashMap<String, Object>();
        try {
            Debug.setup.println("[AjaxSettingsProcessor] Processing setting changes...");
            // For example, process returning false gives {"success": false} and submit is not
            // called.
            boolean ret = context.getSettingManager().process();
            result.put("success", ret);
            if (ret) {
                Debug.setup.println("[AjaxSettingsProcessor] Processing succeeded, submitting changes...");
                context.getSettingManager().submit();
                Debug.setup.println("[AjaxSettingsProcessor] finished.");
            } else {
                Debug.setup.println("[AjaxSettingsProcessor] FAILED.");
            }
        } catch (Exception e) {
            e.printStackTrace(Debug.log);
            result.put("success", false);
            result.put("error", e.getMessage());
        }
        
        JSONUtil.printObject(out, result);
    }

    @Override
    public int getVolumeIndex() {
        // This value is rather meaningless since this view manages its own content
        return 0;
    }

}
