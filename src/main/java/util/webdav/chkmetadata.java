/*
 * Checks the WebDAV metadata store against its content store, and can optionally repair it. It
 * reads the metadata files at the root of metadataPath and walks each resource's children
 * depth-first. For each resource it reports a missing content directory or content file, and an
 * error for every child whose .def.xml is absent. When args.isFix() is set, it writes a new
 * .def.xml for a missing child. The file is a collection descriptor if a matching content
 * directory exists; file content with revision "_1.0" goes to createFileDefXml. The checker runs
 * from the command line through main, or from a request through forView.
 */
package util.webdav;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.file.FileType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Strings;

import util.admin.Util;

final public class chkmetadata extends SlideRepositoryChecker {

	final public static void main(String[] args) throws IOException {

		// The Args are opened in try-with-resources, so they are closed once run() returns or
		// throws.
		try (SlideRepositoryChecker.Args checkerArgs = SlideRepositoryChecker.Args.fromCommandLineArguments(Util.basicInitForOtherProcess(args), "slide-metadata")) {
			File journalPath = getTsiDbJournalPathForCommandLine();
			chkmetadata me = new chkmetadata(checkerArgs, journalPath, checkerArgs.getReportWriter());
			me.run();
		}
	}
	
	final public static chkmetadata forView(Context context) throws AuthenticationException, MessageException {
		
		File journalPath = getTsiDbJournalPathForView();
		
		// The server-admin check runs after the journal path lookup and before any checker is
		// constructed.
		context.getSecurityManager().checkServerAdminX();
		return new chkmetadata(SlideRepositoryChecker.Args.fromRequest(context), journalPath, SlideRepositoryChecker.ReportWriter.createForRequest(context));
	}
	
	chkmetadata(SlideRepositoryChecker.Args args, File journalPath, SlideRepositoryChecker.ReportWriter writer) {
		super(args, journalPath, writer);
	}

	@Override
	final protected void doCheck() {
		// An empty sub-path starts the scan at metadataPath itself.
		verify("");
	}

	final private void verify(String folderSubPath) {
		
		File metadataFolder = new File(metadataPath, folderSubPath);
		// listFiles returns null when the folder is missing or unreadable; ArrayUtils.isEmpty
		// treats that like an empty listing, so nothing is checked.
		File[] files = metadataFolder.listFiles(FileType.FILE.asFileFilter());
		if (ArrayUtils.isEmpty(files)) {
			return;
		}
		
		// Only plain files directly in this folder are visited here; deeper resources are reached
		// through each DefXml's children in verifyDefXml.
		for (File defXml : files) {
			// Skip files named exactly .def.xml
			if (!defXml.getName().equalsIgnoreCase(".def.xml")) {
				verifyDefXml(defXml);
			}
		}
	}
	
	final private void verifyDefXml(File defXml) {
		
		// Identify the path this represents
		DefXml dx = createDefXml(defXml);
		info("Checking ", dx);
		// Collections are checked for a content directory. Every other resource is checked for a
		// content file, unless its URI begins with "history"; that match is case-sensitive.
		if (dx.isCollection()) {
			File contentDirectory = dx.getContentDirectory();
			if (checkContentDirectoryQ(dx, contentDirectory)) {
				if (args.isVerbose()) { info(getJournalRelativePath(contentDirectory), " OK"); }
			} else {
				warn("missing content directory " + dx.getPathUri() + " at " + getJournalRelativePath(contentDirectory) + " referred to by metadata file " + getJournalRelativePath(dx.getMetadataFile()));
			}
		} else {
			// Don't check history
			if (!Strings.CS.startsWith(dx.getPathUri(), "history")) {
				File contentFile = dx.getContentFile();
				if (checkContentFileQ(defXml, contentFile)) {
					if (args.isVerbose()) { info(getJournalRelativePath(contentFile), " OK"); }
				} else {
					warn("missing content file " + dx.getPathUri() + " at " + getJournalRelativePath(contentFile) + " referred to by metadata file " + getJournalRelativePath(dx.getMetadataFile()));
				}
			}
		}
		
		// Recursion is depth-first and follows the child names listed in the parent's metadata,
		// not the folders on disk.
		for (String childName : dx.getChildren()) {
			File childDefXml = dx.getChildDefXmlFile(childName);
			if (childDefXml.exists()) {
				
				// The child's metadata exists, keep drilling
				verifyDefXml(childDefXml);
				
			} else {
				error("child " + childName + " of " + dx.getPathUri() + " does not have a .def.xml at " + getJournalRelativePath(childDefXml));
				// The missing child is reported first. A repair is only attempted in fix mode, and
				// the newly written file is not verified in this pass.
				if (args.isFix()) {
					tryFixMissingChildMetadata(dx, childName, childDefXml);
				}
			}
		}
	}
	
	private void tryFixMissingChildMetadata(DefXml parentDx, String childName, File childDefXml) {
		
		try {
			
			// Get the metadata of the parent directory.
			DefXml parentMetadata = createDefXml(parentDx.getMetadataFile());
			File metadataDirectory = parentMetadata.getMetadataDirectory();
			// Without the parent's metadata directory no child file is written, and the method
			// returns after an info message rather than an error.
			if (!metadataDirectory.exists()) {
				info("Cannot create metadata for ", childName, " because parent metadata directory doesn't exist");
				return;
			}

			File metadataFile = new File(metadataDirectory, getPortableFilePathSegment(childName));

			// Great, we have a directory and we can try to create a metadata file for it.
			String childUri = parentDx.getPathUri() + "/" + childName;
			
			// Ensure parent directory of .def.xml exists
			File parent = childDefXml.getParentFile();
			// The .def.xml's own folder is created first so that writeXmlFile has a directory to
			// write into.
			if (!parent.exists()) {
				Files.createDirectories(parent.toPath());
			}
			
			// Determine if this is a directory or file. Use content path and a guessed resource path
			//
			// Check for the directory first
			File childContentDir = new File(contentPath, uriPathToPortableFilePath(childUri));
			// The directory test comes first, so when both a directory and a "_1.0" file exist for
			// the same URI, a collection descriptor is written.
			if (childContentDir.exists() && childContentDir.isDirectory()) {
				
				// We have ourselves a directory!
				String xml = createCollectionDefXml(childUri, childName);
				scheduleForBackup(childDefXml);
				writeXmlFile(childDefXml, xml);
				info("Created missing collection metadata: ", getJournalRelativePath(childDefXml));
				
			} else {
				
				// Wasn't a directory on disk. Check for a file. If it is a file, use a standard revision (1.0).
				File childContentFile = new File(contentPath, uriPathToPortableFilePath(childUri + "_1.0"));
				// The file case expects the content of revision 1.0. For example, childUri
				// "docs/a.txt" is looked up as "docs/a.txt_1.0" after uriPathToPortableFilePath.
				// If neither the directory nor the file exists, nothing is written and nothing is
				// logged.
				if (childContentFile.exists() && childContentFile.isFile()) {
					
					// We have ourselves a file!
					String xml = createFileDefXml(childContentFile, childUri, childName);
					scheduleForBackup(childDefXml);
					writeXmlFile(childDefXml, xml);
					info("Created missing file metadata: ", getJournalRelativePath(childDefXml));
				}
			}

		} catch (IOException e) {
			// An IOException is reported and swallowed, so the traversal in verifyDefXml goes on
			// to the next child.
			writer.error("Failed to create missing metadata for " + childName + ": " + e.getMessage());
		}
	}
	
	/**
	 * Builds the descriptor XML for a collection at revision 1.0, with versioning off. The parent
	 * is taken from resourceUri. Attribute values come from arguments and are passed through
	 * escapeXml; the owner id and fixed literals are written as they are.
	 */
	private String createCollectionDefXml(String resourceUri, String displayName) {
		
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<data>\n");
		
		// SubjectNode with children
		xml.append("  <objectnode classname=\"org.apache.slide.structure.SubjectNode\" uri=\"").append(escapeXml(resourceUri)).append("\">\n");
		xml.append("    <children />\n");
		
		// Parent information
		String parentUri = resourceUri.substring(0, resourceUri.lastIndexOf('/'));
		String parentName = parentUri.substring(parentUri.lastIndexOf('/') + 1);
		xml.append("    <parents>\n");
		xml.append("      <parent name=\"").append(escapeXml(parentName)).append("\" uuri=\"").append(escapeXml(parentUri)).append("\" />\n");
		xml.append("    </parents>\n");
		xml.append("    <links />\n");
		xml.append("  </objectnode>\n");
		
		// Basic structure elements
		xml.append("  <permissions />\n");
		xml.append("  <locks />\n");
		
		// Revision history - collection is version 1.0, not versioning controlled
		xml.append("  <revisionsHistory initialRevision=\"1.0\" useVersioning=\"false\">\n");
		xml.append("    <branches>\n");
		xml.append("      <branch name=\"main\" lastestRevision=\"1.0\" />\n");
		xml.append("    </branches>\n");
		xml.append("    <revisions>\n");
		xml.append("      <branch start=\"1.0\" />\n");
		xml.append("    </revisions>\n");
		xml.append("  </revisionsHistory>\n");
		
		// Descriptor with metadata properties
		xml.append("  <descriptor>\n");
		xml.append("    <revisions branchName=\"main\" number=\"1.0\">\n");
		xml.append("      <labels />\n");
	
		// Properties
		xml.append("      <properties>\n");
		
		// Get owner info from args
		int owner = args.getOwnerUserId();
		
		// Current timestamp in both formats, in UTC as the format literals declare
		Date now = new Date();
		SimpleDateFormat sdf_iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		SimpleDateFormat sdf_http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		// Both formats write their zone as literal text ('Z' and 'GMT'), so both formatters must
		// be set to GMT. Otherwise the local time would carry a false zone label.
		sdf_iso.setTimeZone(TimeZone.getTimeZone("GMT"));
		sdf_http.setTimeZone(TimeZone.getTimeZone("GMT"));
		String iso8601Date = sdf_iso.format(now);
		String httpDate = sdf_http.format(now);
		
		// Essential collection properties
		xml.append("        <property name=\"owner\" namespace=\"DAV:\" value=\"").append(owner).append("\" type=\"\" protected=\"true\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		
		xml.append("        <property name=\"getlastmodified\" namespace=\"DAV:\" value=\"").append(escapeXml(httpDate)).append("\" type=\"\" protected=\"true\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		
		// The value is pre-escaped, so after parsing the attribute holds the literal text
		// "<collection/>".
		xml.append("        <property name=\"resourcetype\" namespace=\"DAV:\" value=\"&lt;collection/&gt;\" type=\"\" protected=\"true\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		
		// A collection has no content of its own, so its length is fixed at 0.
		xml.append("        <property name=\"getcontentlength\" namespace=\"DAV:\" value=\"0\" type=\"\" protected=\"true\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		
		xml.append("        <property name=\"modificationdate\" namespace=\"DAV:\" value=\"").append(escapeXml(iso8601Date)).append("\" type=\"\" protected=\"true\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		
		xml.append("        <property name=\"creationdate\" namespace=\"DAV:\" value=\"").append(escapeXml(iso8601Date)).append("\" type=\"\" protected=\"true\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		
		xml.append("        <property name=\"modificationuser\" namespace=\"DAV:\" value=\"").append(owner).append("\" type=\"\" protected=\"true\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		
		xml.append("        <property name=\"creationuser\" namespace=\"DAV:\" value=\"").append(owner).append("\" type=\"\" protected=\"true\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		
		// displayname is the only property written with protected="false".
		xml.append("        <property name=\"displayname\" namespace=\"DAV:\" value=\"").append(escapeXml(displayName)).append("\" type=\"\" protected=\"false\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		
		xml.append("      </properties>\n");
		
		xml.append("    </revisions>\n");
		xml.append("  </descriptor>\n");
		xml.append("</data>\n");
		
		return xml.toString();
	}
	
	private final boolean checkContentDirectoryQ(DefXml dx, File contentDirectory) {
		
		// If this directory only contains child directories, no need to verify content directory. It doesn't physically exist
		if (!isFileOrContainsAtLeastOneNonDirectoryFile(dx)) {
			return true;
		}
		if (contentDirectory.exists() && contentDirectory.isDirectory()) {
			return true;
		}
		return false;
	}

	private final boolean checkContentFileQ(File defXml, File contentFile) {
		// exists() accepts a directory as well as a file at the content path. The defXml argument
		// plays no part in the result.
		if (contentFile.exists()) {
			return true;
		}
		return false;
	}

}
