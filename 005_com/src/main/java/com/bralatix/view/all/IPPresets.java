/*
 * Serves config/InstantPublisher/ippresets.xml unchanged to the response, setting the content
 * length from the file, or writes an empty presets element when the file is missing or unreadable.
 * The input stream is closed in a finally block whether or not the copy succeeds.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.view.TractionView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class IPPresets extends TractionView {
    @Override
    public void generate() throws IOException {
        TractionOutputStream out = context.getOutputStream();

        File file = new File("config" + File.separator + "InstantPublisher" + File.separator + "ippresets.xml");
        // The fallback gives the caller an empty presets document instead of an error.
        if (file.exists() && file.canRead()) {
            // We don't add any cookies
            HttpServletResponse res = context.getServletResponse();

            res.setContentLength((int) file.length());

            // Copy output.
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                FileUtil.copyContent(in, out);
            } catch (Exception e) {
                // copy failures are ignored
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (Exception ignored) {
                }
            }
        }
        else
          out.println("<presets></presets>");
    }

    @Override
    public int getVolumeIndex() {
        return 0;
    }
}
