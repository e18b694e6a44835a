package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.File;
import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FileUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.Consumer;

/**
 * Loops over the children of the directory named by the url= attribute, evaluating the tag body
 * once per file with the file and its 1-based count set in the scope.
 */
public class FilesTraverse extends Tag {
  
  public static final String ATTR_URL = "url";

  /**
   * Built from the File class name, so this is "current.File.count".
   */
  public static final String VAR_FILE_COUNT = "current." + File.class.getSimpleName() + ".count";
  
  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException {
    String dirpath = getDirectoryPath(scope);
    // A missing url= attribute produces no output and no traversal.
    if (dirpath != null) {
      traverse(scope, out, dirpath);
    }
  }
  
  protected String getDirectoryPath(Scope scope) {
    return getAttributeValue(ATTR_URL, scope);
  }
  
  protected void traverse(Scope scope, PrintWriter out, String dirpath) throws IOException {
    // The loop body gets its own child scope, so per-file variables are not left in the caller's
    // scope.
    EachFile each = new EachFile(scope.create(this), out);
    FileUtil.safelyTraverseChildren(scope.getContext(), dirpath, each);
    // Thrown only after the traversal has finished, so one failing file does not stop the
    // remaining files from being evaluated.
    each.throwIOExceptionFromEvaluation();
  }
  
  /**
   * Visitor passed to the traversal; it counts files, feeds the stats builder and collects body
   * evaluation failures.
   */
  protected class EachFile implements Consumer<File> {

    private final Scope scope;
    
    private final PrintWriter out;
    
    private int currentCount;
    
    /** If evaluation for several files throws exceptions, they are collected here and thrown together as one. */
    private IOException evalIOException;
    
    private final ComputedFileCollectionStats.Builder statsBuilder = ComputedFileCollectionStats.builder();

    public EachFile(Scope scope, PrintWriter out) {
      this.scope = scope;
      this.out = out;
    }
    
    @Override
    public final void accept(File file) {
      // Incremented before evaluation, so the first file sees a count of 1.
      currentCount++;

      // update stats
      statsBuilder.accept(file);
      
      // set variables and eval children
      try {
        evalChildrenForFile(scope, out, file, currentCount);
      } catch (IOException e) {
        // IOExceptions are collected here instead of thrown, because Consumer.accept cannot throw
        // checked exceptions.
        addIOException(e);
      }
      
      // this should be a no-op after the tag body eval
      out.flush();
    }
    
    private final void addIOException(IOException e) {
      // The first failure becomes the thrown exception and later ones are attached to it as
      // suppressed.
      if (evalIOException == null) {
        evalIOException = e;
      } else {
        evalIOException.addSuppressed(e);
      }
    }
    
    public final void throwIOExceptionFromEvaluation() throws IOException {
      if (evalIOException != null) {
        throw evalIOException;
      }
    }
  }
  
  private final void evalChildrenForFile(Scope scope, PrintWriter out, File file, int currentCount) throws IOException {
    // set variables and eval children
    FileTag.setCurrentFile(scope, file);
    // Set on every file, so the body always sees the count for the current file and never a stale
    // one.
    scope.putIntProperty(VAR_FILE_COUNT, currentCount);
    // Runs after the standard variables are set, so subclasses can read or override them.
    modifyScopeForFile(scope, file, currentCount);
    evalChildren(scope, out);
  }

  /**
   * Subclass hook for additional variables in a scope for the loop body.
   * @param scope
   * @param file
   * @param count
   */
  protected void modifyScopeForFile(Scope scope, File file, int count) {
    // can be overridden
  }
  
}
