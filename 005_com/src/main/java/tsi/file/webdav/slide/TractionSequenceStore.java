/*
 * Sequence store that passes its parameter table through TractionContentStore.updatePaths before
 * the file-based parent reads it.
 */
package tsi.file.webdav.slide;

import java.util.Hashtable;

import org.apache.slide.common.ServiceParameterErrorException;
import org.apache.slide.common.ServiceParameterMissingException;
import org.apache.slide.store.txfile.FileSequenceStore;

public class TractionSequenceStore extends FileSequenceStore {
	
	protected static final String WORK_DIR_PARAMETER = "workpath";

	@Override
	public void setParameters (Hashtable parameters) throws ServiceParameterErrorException, ServiceParameterMissingException {
		// Must come before super.setParameters so the parent sees any change made to the table.
		TractionContentStore.updatePaths(parameters);
		super.setParameters(parameters);
	}

}
