/*
 * Configures the transactional file content store so that its rootpath and workpath parameters
 * become paths under the WebDAV directory from FileManager before the parent store reads them.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.util.FileUtil;

import java.util.Hashtable;

import org.apache.slide.common.ServiceParameterErrorException;
import org.apache.slide.common.ServiceParameterMissingException;
import org.apache.slide.store.txfile.TxFileContentStore;

import tsi.file.FileManager;

public class TractionContentStore extends TxFileContentStore {

    public void setParameters(Hashtable parameters) throws ServiceParameterErrorException, ServiceParameterMissingException {
        String storeDir = (String) parameters.get("rootpath");
        String workDir = (String) parameters.get("workpath");
        // Each path is converted to platform separators and prefixed with the WebDAV directory;
        // the results are written back into the same table, so super.setParameters sees the
        // rewritten paths.
        storeDir = FileManager.getWebdavDir() + FileUtil.platformSpecificPath(storeDir);
        workDir = FileManager.getWebdavDir() + FileUtil.platformSpecificPath(workDir);
        parameters.put("rootpath", storeDir);
        parameters.put("workpath", workDir);
        super.setParameters(parameters);
    }
}
