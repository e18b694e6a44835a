package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the JSON representation of the current file's metadata.
 * 
 * <p>The tag's attributes are evaluated and made available as variables
 * in a new scope while the metadata is written.
 */
@Beta
public final class FileMetadataJSON extends Tag {
    public FileMetadataJSON(Configuration config) {
        super(config);
    }


  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    final File file = scope.getCurrentFile();
    if ( file == null ) {
      logMissingObjectWarning(scope, File.class);
    } else {
      // create a new scope with the variables that are provided
      final Scope s = scope.create(this);
      final Attribute[] attrs = getAttributes().toArray(new Attribute[0]);
      for ( final Attribute a : attrs ) {
        s.setVariable(a.getName(), a.eval(scope));
      }
      final Context context = scope.getContext();
      final Scope oldscope = setCurrentScope(context, s);
      try {
        file.writeMetadataJSON(out);
      } finally {
        // Restored in finally so an exception thrown while writing the JSON does not leave the
        // temporary scope as the current one.
        setCurrentScope(context, oldscope);
      }
    }
  }

}
