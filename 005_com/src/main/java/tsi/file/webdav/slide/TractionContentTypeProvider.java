/*
 * Chooses the Content-Type and Content-Disposition for WebDAV responses from the resource path and
 * its revision descriptor. Both methods resolve the type through getUseContentType. Types in the
 * server's force-download list are sent as application/octet-stream with an attachment
 * disposition. Other types are returned with a charset that MimeUtil adds where it decides one is
 * needed.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.webdav.method.ContentTypeProvider;

import tsi.admin.ServerAdmin;
import tsi.util.MimeUtil;

public class TractionContentTypeProvider implements ContentTypeProvider {
	public String getContentType(String resourcePath,
			NodeRevisionDescriptor revisionDescriptor) {
		String useType = getUseContentType(resourcePath, revisionDescriptor, true);
		// The force-download check uses the resolved type before any charset is appended.
		if (ServerAdmin.getServerDataInterpreter().getForceDownloadMimeTypes().contains(useType)) {
			return "application/octet-stream";
		} else {
			return MimeUtil.getContentTypeWithExternalEncodingCharsetIfNecessary(useType, false);
		}
	}

	public String getContentDisposition(String resourcePath,
			NodeRevisionDescriptor revisionDescriptor) {
		// Logging is off here, so the resolved type is logged only by getContentType.
		String useType = getUseContentType(resourcePath, revisionDescriptor, false);
		if (ServerAdmin.getServerDataInterpreter().getForceDownloadMimeTypes().contains(useType)) {
			return "attachment";
		} else {
			// Null means no Content-Disposition value is supplied for types outside the
			// force-download list.
			return null;
		}
	}

	protected String getUseContentType(String resourcePath, NodeRevisionDescriptor revisionDescriptor, boolean debugLog) {
		String typeFromDescriptor = revisionDescriptor.getContentType();
		// Resolve the type from the path, falling back to the descriptor's type or a generic binary type.
		String contentType = MimeUtil.getMimeType(resourcePath, (String) ObjectUtils.defaultIfNull(typeFromDescriptor, "application/octet-stream"));
		if (debugLog && Debug.webdav.enabled()) {
			Debug.webdav.println("Content-type for ", resourcePath, " -> ", contentType, "; resource descriptor specified ", typeFromDescriptor, " and hard-coded default was ", "application/octet-stream");
		}
		return contentType;
	}

}
