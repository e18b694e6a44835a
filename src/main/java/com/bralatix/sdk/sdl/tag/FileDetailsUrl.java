package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.query.tag.FileTag;

/**
 * SDL tag that produces a URL for file details on the current file, or on
 * another file supplied by a subclass.
 *
 */
public class FileDetailsUrl extends Tag {
    public FileDetailsUrl(Configuration config) {
        super(config);
    }


  /**
   * generates the URL for file details on the current or specified file.
   * 
   * @param scope {@inheritDoc}
   * @param out {@inheritDoc}
   * @throws IOException if output fails.
   */
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    File file = getFile(scope);
    if (file == null) {
      // "#" keeps the href valid when no file is available.
      out.print("#");
      return;
    }
    out.print(scope.getCurrentUrlGenerator().fileDetails(file));
  }

  /**
   * Get the File for whose details we are linking.
   * 
   * @param scope the Scope to use.
   * @return the File, or null if no File was found.
   */
  protected File getFile(Scope scope) {
    // Subclasses override this to link to a file other than the current one.
    return scope.getCurrentFile();
  }

}
