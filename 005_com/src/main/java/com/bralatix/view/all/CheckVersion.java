/*
 * Streams a package's autoupdate.xml from under config/clients to the response, or throws a
 * runtime exception when the file is outside that directory, missing or unreadable. generate
 * builds the path from the optional packageid parameter through xmlpath, checks it with
 * isInsideClients, then copies the file's bytes to the view's output stream.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.view.TractionView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class CheckVersion extends TractionView {
    @Override
    public void generate() throws IOException {
        TractionOutputStream out = context.getOutputStream();
        
        String packageid = context.getUrl().getParameter("packageid");
        
        // With no packageid the file is config/clients/autoupdate.xml; with packageid "abc" it is
        // config/clients/abc/autoupdate.xml.
        String clientdir;
        if(packageid == null)
          clientdir = "";
        else
          clientdir = packageid + File.separator;
        
        File file = new File(xmlpath(clientdir));
        // The canonical-path check comes first, so a packageid such as "../x" that resolves
        // outside config/clients goes to the exception branch even when that file exists.
        if (isInsideClients(file) && file.exists() && file.canRead()) {
            //We don't add any cookies
            HttpServletResponse res = context.getServletResponse();
            
            // The length comes from the file before copying; the stream is closed in finally
            // whether or not the copy succeeds.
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
        else {
          TractionRuntimeException xcp = new TractionRuntimeException("autoupdate.xml does not exist for packageid="+packageid);
          throw xcp;
        }
    }

  
  
    private final String xmlpath(String clientdir) {
      return "config" + File.separator + "clients" + File.separator + clientdir + "autoupdate.xml";
    }

    private static boolean isInsideClients(File file) throws IOException {
      // The trailing separator makes the prefix match only paths strictly below the clients
      // directory, not a sibling such as config/clientsX.
      String base = new File("config" + File.separator + "clients").getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    }
  
    @Override
    public int getVolumeIndex() {
        return 0;
    }
}
