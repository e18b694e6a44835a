/*
 * Sends the Instant Publisher presets XML from config/InstantPublisher/ippresets.xml, a path
 * resolved against the working directory, as the response body. If that path is missing,
 * unreadable or not a regular file, an empty presets element is written instead. A read failure is
 * logged and turned into a runtime exception.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides an endpoint to pull down the necessary preset xml from the config folder.
 */
public class IPPresets extends TractionView {

  public IPPresets(ViewAssembly assembly) {
    super(assembly);
  }

  @Override
  public void generate() throws IOException {
    TractionOutputStream out = context.getOutputStream();
    
    File file = new File("config"+File.separator+"InstantPublisher"+File.separator+"ippresets.xml");
    
    // If file exist
    if(  file.exists() && file.canRead() && file.isFile() ){
      // return content of the file
      try {
        try (InputStream in = JavaFileUtil.getBufferedInputStream(file)) {
          // The content length is taken from the file size and set before any byte is copied to
          // the stream.
          context.getResponse().setContentLength((int)file.length());
          IOUtil.copyContent(in, out);
        }
      } catch (IOException e) {
        Debug.logWarning(e, "Failed to load " + file + " for IP presets");
        throw new TractionRuntimeException("Unexpected error loading requested IP presets");
      }
    }else{
      out.println("<presets></presets>");
    }
  }

  @Override
  public int getVolumeIndex() {
    return 0;
  }

}
