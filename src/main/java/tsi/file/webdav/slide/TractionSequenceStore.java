/*
 * A file-based Slide sequence store that passes its parameters through
 * TractionContentStore.updatePaths before the superclass reads them.
 */
package tsi.file.webdav.slide;

import java.util.Hashtable;

import org.apache.slide.common.ServiceParameterErrorException;
import org.apache.slide.common.ServiceParameterMissingException;
import org.apache.slide.store.txfile.FileSequenceStore;

public class TractionSequenceStore extends FileSequenceStore {

  @SuppressWarnings("rawtypes")
  public void setParameters(Hashtable parameters) throws ServiceParameterErrorException, ServiceParameterMissingException {
    TractionContentStore.updatePaths(parameters);
    super.setParameters(parameters);
  }
}
