/*
 * Extends the transactional XML descriptors store. It moves its rootpath and workpath under the
 * WebDAV directory, keeps no permissions, and retries a failed object lookup using the path of the
 * current request. Grant and revoke calls are ignored, and enumeration returns a shared empty
 * enumeration. When a lookup misses, the request's Slide URI supplies a prefix that is placed in
 * front of the missing Uri before a second lookup.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.util.FileUtil;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.ServiceParameterErrorException;
import org.apache.slide.common.ServiceParameterMissingException;
import org.apache.slide.common.Uri;
import org.apache.slide.security.NodePermission;
import org.apache.slide.store.txfile.TxXMLFileDescriptorsStore;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;

import tsi.file.FileManager;
import tsi.util.ThreadLocalData_;

public class TractionMetadataStore extends TxXMLFileDescriptorsStore {

	@SuppressWarnings("unchecked")
	public void setParameters(Hashtable parameters)
			throws ServiceParameterErrorException,
			ServiceParameterMissingException {
		String storeDir = (String) parameters.get("rootpath");
		String workDir = (String) parameters.get("workpath");
		// This is the same rewrite as the content store: platform separators and the WebDAV
		// directory prefix, with the values put back before the parent reads them.
		storeDir = FileManager.getWebdavDir() + FileUtil.platformSpecificPath(storeDir);
		workDir = FileManager.getWebdavDir() + FileUtil.platformSpecificPath(workDir);
		parameters.put("rootpath", storeDir);
		parameters.put("workpath", workDir);
		super.setParameters(parameters);
	}

	/**
	 * Reports no elements; nextElement returns null rather than throwing.
	 */
	public static class EmptyEnumeration implements Enumeration {
		public boolean hasMoreElements() { return false; }
		public Object nextElement() { return null; }
	}
	protected static final EmptyEnumeration empty = new EmptyEnumeration(); 
	
	public void grantPermission(Uri uri, NodePermission permission)
			throws ServiceAccessException {
		// Do nothing, the call has the same
		// effect as doing nothing.
	}

	public void revokePermission(Uri uri, NodePermission permission)
			throws ServiceAccessException {
		// Do nothing, the call has the same
		// effect as doing nothing.
	}

	public void revokePermissions(Uri uri) throws ServiceAccessException {
		// Do nothing, the call has the same
		// effect as doing nothing.
	}

	public Enumeration enumeratePermissions(Uri uri) throws ServiceAccessException {
		return empty;
	}

	@Override
	public ObjectNode retrieveObject(Uri uri) throws ServiceAccessException,
			ObjectNotFoundException {
		try {
			return super.retrieveObject(uri);
		} catch (ObjectNotFoundException e) {
			if (uri == null) {
				throw e;
			}
			String requrl = SlideContext.getSlideUri(ThreadLocalData_.getRequest());
			if (requrl == null) {
				throw e;
			}
			String notfound = uri.toString();
			// A leading /db is stripped from the request URI before matching.
			if (requrl.startsWith("/db")) {
				requrl = requrl.substring("/db".length());
			}
			// For example, request /db/files/a/b.txt with missing Uri /a/b.txt gives requrl
			// /files/a/b.txt, offset 6, and retry /files/a/b.txt. An offset of 0 or -1 leaves the
			// Uri unchanged, and any exception from the second lookup is not caught.
			int offset = requrl.indexOf(notfound);
			if (offset > 0) {
				String retry = requrl.substring(0, offset) + notfound;
				// setUri changes the passed Uri object itself, so the caller's Uri keeps the
				// retried path.
				uri.setUri(retry);
			}
			return super.retrieveObject(uri);
		}
	}

}
