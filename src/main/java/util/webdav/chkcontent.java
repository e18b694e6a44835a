/*
 * Checks that the on-disk content tree of a Slide WebDAV store matches its def.xml metadata under
 * the "share" and "attachments" roots, and reports content entries that the metadata does not
 * list. It can be started from the command line through main or from a request through forView,
 * and doCheck supplies the two roots. checkRoot walks each tree breadth first through a queue that
 * check() both drains and extends with child collections. When args.isFix() is set, each orphaned
 * file or directory is also registered: its name is appended to the parent's def.xml and a new
 * def.xml is written for it.
 */
package util.webdav;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.JaxpUtil;
import com.bralatix.sdk.util.NumberFormats;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.Strings;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import util.admin.Util;

public final class chkcontent extends SlideRepositoryChecker {
public static final void main(String[] args) throws IOException {
	
	// Arguments pass through Util.basicInitForOtherProcess before Args is built with the
	// "slide-content" label, and try-with-resources closes the Args once run() returns or throws.
	try (SlideRepositoryChecker.Args a = SlideRepositoryChecker.Args.fromCommandLineArguments(Util.basicInitForOtherProcess(args), "slide-content")) {
		final File journalPath = SlideRepositoryChecker.getTsiDbJournalPathForCommandLine();
		final chkcontent fm = new chkcontent(a, journalPath, a.getReportWriter());
		fm.run();
	}
}

public static final chkcontent forView(final Context context) throws AuthenticationException, MessageException {
	final File journalPath = SlideRepositoryChecker.getTsiDbJournalPathForView();
	// The admin check runs before any Args or ReportWriter is built from the request.
	context.getSecurityManager().checkServerAdminX();
	return new chkcontent(SlideRepositoryChecker.Args.fromRequest(context), journalPath, SlideRepositoryChecker.ReportWriter.createForRequest(context));
}

/**
 * Builds the name used in error and repair messages from the parent's path URI, the display form
 * of the name and the content-relative path. Only plain files lose the "_1.0" suffix, so
 * "a.txt_1.0" under "/slide/share/docs" shows as "/slide/share/docs/" plus the display form of
 * "a.txt"; a directory keeps its name.
 */
private final String getContentFileErrorIdentifier(final File file, DefXml parentDx) {
	String fileName = file.getName();
	if (file.isFile()) {
		fileName = Strings.CS.removeEnd(fileName, "_1.0");
	}
		
	return parentDx.getPathUri() + "/" + makeFileDisplay(fileName) + " (" + getContentRelativePath(file) + ")";
}

chkcontent(final SlideRepositoryChecker.Args args, final File journalPath, final SlideRepositoryChecker.ReportWriter writer) {
	super(args, journalPath, writer);
}

@Override protected final void doCheck() {

	// The two roots are checked independently, share first, each with its own queue.
	checkRoot(new File(this.metadataPath, "share"), new File(this.metadataPath, "share.def.xml"));
	checkRoot(new File(this.metadataPath, "attachments"), new File(this.metadataPath, "attachments.def.xml"));
}

/**
 * Walks one tree breadth first. The queue starts with the root metadata, and check() adds child
 * collections as it finds them, so the loop ends once no collection with children is left. A root
 * the store does not hold (no attachments collection where the journal keeps its attachments
 * elsewhere) has no def.xml and is skipped, as check() skips a child without one.
 */
private final void checkRoot(final File directory, final File defXml) {
	if (!defXml.exists()) {
		info("No root ", getMetadataRelativePath(defXml), " in this store");
		return;
	}
	final DefXml dx = createDefXml(defXml);
	info("Checking root ", dx);
	final Queue<DefXml> metadataToCheck = new LinkedList<>();
	metadataToCheck.offer(dx);

	while (!metadataToCheck.isEmpty()) {
		this.check(metadataToCheck);
	}
}

/**
 * Handles one metadata node per call by polling the queue head, so it must only be called while
 * the queue is non-empty; a null poll result would fail at dx.getContentDirectory().
 */
private final void check(final Queue<DefXml> directoryMetadataToCheck) {
	final DefXml dx = directoryMetadataToCheck.poll();
	final File contentRoot = dx.getContentDirectory();
	if (!contentRoot.exists()) {
		// A missing content directory is only a warning when the metadata says the node is a file
		// or lists at least one non-directory child; a tree holding only empty collections needs
		// no content directory.
		if (isFileOrContainsAtLeastOneNonDirectoryFile(dx)) {
			warn("content directory " + getContentRelativePath(contentRoot) + " expected to have children, but does not exist.");
		} else {
			info(contentRoot, " OK");
		}

		return;
	}

	// Expected names are split by kind, and each is passed through getPortableFilePathSegment so
	// it can be compared with names returned by listFiles.
	final Set<String> expectedDirectories = new LinkedHashSet<>();
	final Set<String> expectedFiles = new LinkedHashSet<>();
	final Set<String> expectedEmptyDirectories = new LinkedHashSet<>();

	for (Object child : dx.getChildren()) {
		final String childName = (String) child;
		final File childDefXml = dx.getChildDefXmlFile(childName);

		// A child listed in the metadata but lacking its own def.xml is expected nowhere, so a
		// content entry with that name is later reported as orphaned.
		if (!childDefXml.exists()) {
			continue;
		}

		final DefXml childDx = createDefXml(childDefXml);

		if (childDx.isCollection()) {
			if (childDx.hasChildren()) {
				expectedDirectories.add(getPortableFilePathSegment(childName));
				// Only collections with children are queued, which keeps the walk breadth first;
				// an empty collection is only checked for being an empty directory.
				directoryMetadataToCheck.offer(childDx);
			} else {
				expectedEmptyDirectories.add(getPortableFilePathSegment(childName));
			}
		} else {
			// File content carries a revision suffix on disk, so child "a.txt" is expected as
			// "a.txt_1.0".
			expectedFiles.add(getPortableFilePathSegment(childName + "_1.0"));
		}
	}

	final File[] contentChildren = contentRoot.listFiles();

	// listFiles returns null when the path is not a directory or cannot be read.
	if (contentChildren == null) {
		error("failed to list contents of content directory " + getContentRelativePath(contentRoot));
		return;
	}

	for (File child : contentChildren) {
		final String name = child.getName();

		if (".DS_Store".equals(name)) {
			continue;
		}

		info("Checking content path ", getContentRelativePath(child));
		
		// remove rather than contains, so each expected name matches at most one on-disk entry.
		// Names still left in the sets after the loop are not reported here.
		if (expectedDirectories.remove(name)) {
			if (child.isDirectory()) {
				info(child, " OK");
			} else {
				warn("content file " + getContentRelativePath(child) + " was expected to be a directory");
			}
		} else if (expectedFiles.remove(name)) {
			if (child.isFile()) {
				info(child, " OK");
			} else {
				warn("content file " + getContentRelativePath(child) + " does not have a corresponding listing the parent folder's metadata file " + dx);
			}
		} else if (expectedEmptyDirectories.remove(name)) {
			if (child.isDirectory()) {
				if (JavaFileUtil.isEmptyDirectory(child)) {
					info(child, " OK");
				} else {
					warn("content directory " + getContentRelativePath(child) + " was expected to be empty");
				}
			} else {
				warn("content file " + getContentRelativePath(child) + " was expected to be a directory");
			}
		} else if (child.isDirectory()) {
			error("orphaned content directory " + getContentFileErrorIdentifier(child, dx) + " does not have a corresponding listing the parent folder's metadata file " + dx);
			logDirectoryContents(child);
			
			if (this.args.isFix()) {
				tryFixOrphanedDirectory(dx, child);
			}
		} else {
			error("orphaned content file " + getContentFileErrorIdentifier(child, dx) + " does not have a corresponding listing the parent folder's metadata file " + dx);

			if (this.args.isFix()) {
				tryFixOrphanedFile(dx, child);
			}
		}
	}
}

/**
 * Attempts to fix an orphaned FILE by creating a Slide metadata entry for it
 */
private void tryFixOrphanedFile(DefXml parentDx, File orphanedFile) {
	try {
		// Get the file name without the _1.0 suffix (actual resource name)
		final String childName = Strings.CS.removeEnd(orphanedFile.getName(), "_1.0");
		final String childUri = parentDx.getPathUri() + "/" + childName;
		final File parentMetadataFile = parentDx.getMetadataFile();
		final File childDefXml = parentDx.getChildDefXmlFile(childName);
		
		// Add the orphaned file to the parent folder's metadata
		addChildToParentMetadata(parentMetadataFile, childName, childUri, false);
		scheduleForBackup(parentMetadataFile);
		
		// Create the file's own metadata file (.def.xml)
		final String xml = createFileDefXml(orphanedFile, childUri, childName);
		final File parent = childDefXml.getParentFile();
		
		if (!parent.exists()) {
			Files.createDirectories(parent.toPath());
		}
		
		scheduleForBackup(childDefXml);
		writeXmlFile(childDefXml, xml);
		info("Fixed orphaned file: ", getContentFileErrorIdentifier(orphanedFile, parentDx));
		
	} catch (IOException e) {
		writer.error("Failed to fix orphaned file " + orphanedFile.getName() + ": " + e.getMessage());
	}
}

/**
 * Attempts to fix an orphaned DIRECTORY by creating a Slide metadata entry for it
 */
private void tryFixOrphanedDirectory(DefXml parentDx, File orphanedDir) {
	try {
		final String childName = orphanedDir.getName();
		final String childUri = parentDx.getPathUri() + "/" + childName;
		
		final File parentMetadataFile = parentDx.getMetadataFile();
		final File childDefXml = parentDx.getChildDefXmlFile(childName);

		// Add the orphaned directory to the parent folder's metadata
		addChildToParentMetadata(parentMetadataFile, childName, childUri, true);
		scheduleForBackup(parentMetadataFile);
		
		// Create the collection's own metadata file (.def.xml)
		final String xml = createCollectionDefXml(childUri, childName);
		final File parent = childDefXml.getParentFile();
		
		if (!parent.exists()) {
			Files.createDirectories(parent.toPath());
		}
		
		scheduleForBackup(childDefXml);
		writeXmlFile(childDefXml, xml);
		info("Fixed orphaned directory: ", getContentFileErrorIdentifier(orphanedDir, parentDx));
		
	} catch (IOException e) {
		writer.error("Failed to fix orphaned directory " + orphanedDir.getName() + ": " + e.getMessage());
	}
}

/**
 * Adds a child entry to the parent folder's metadata XML file
 */
private void addChildToParentMetadata(final File parentMetadataFile, final String childName, final String childUri, final boolean isCollection) throws IOException {
	try (Reader reader = JavaFileUtil.getBufferedUtf8Reader(parentMetadataFile)) {
		Document dom = JaxpUtil.getDocument(reader);
		
		// Check if the child already exists
		NodeList childNodes = xpathNodes(dom, "//data/objectnode/children/child");
		// A null node list is treated as having no children.
		int childCount = childNodes != null ? childNodes.getLength() : 0;
		
		for (int i = 0; i < childCount; i++) {
			if (Objects.equals(childName, getAttributeValue(childNodes.item(i), "name"))) {
				// Child already exists, nothing to do
				return;
			}
		}
		
		// Add the new child element
		NodeList childrenNodes = xpathNodes(dom, "//data/objectnode/children");
		
		if (childrenNodes != null && childrenNodes.getLength() > 0) {
			Element childrenElement = (Element)childrenNodes.item(0);
			Element childElement = dom.createElement("child");
			childElement.setAttribute("name", childName);
			childElement.setAttribute("uuri", childUri);
			childrenElement.appendChild(childElement);
			
			// Write back to file
			String xml = xmlDocumentToString(dom);
			writeXmlFile(parentMetadataFile, xml);
		}
	} catch (Exception e) {
		throw new IOException("Failed to add child to parent metadata: " + e.getMessage(), e);
	}
}

/**
 * Builds the Slide def XML for a collection
 */
private String createCollectionDefXml(String resourceUri, String displayName) {
	StringBuilder xml = new StringBuilder();
	xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	xml.append("<data>\n");
	xml.append("  <objectnode classname=\"org.apache.slide.structure.SubjectNode\" uri=\"").append(escapeXml(resourceUri)).append("\">\n");
	xml.append("    <children />\n");
	
	// Extract parent URI from resourceUri (e.g., /slide/share/allreports/domains -> /slide/share/allreports)
	String parentUri = resourceUri.substring(0, resourceUri.lastIndexOf('/'));
	// Extract parent name from URI (e.g., /slide/share/allreports -> allreports)
	String parentName = parentUri.substring(parentUri.lastIndexOf('/') + 1);
	
	xml.append("    <parents>\n");
	xml.append("      <parent name=\"").append(escapeXml(parentName)).append("\" uuri=\"").append(escapeXml(parentUri)).append("\" />\n");
	xml.append("    </parents>\n");
	xml.append("    <links />\n");
	xml.append("  </objectnode>\n");
	xml.append("  <permissions />\n");
	xml.append("  <locks />\n");
	xml.append("  <revisionsHistory initialRevision=\"1.0\" useVersioning=\"false\">\n");
	xml.append("    <branches>\n");
	xml.append("      <branch name=\"main\" lastestRevision=\"1.0\" />\n");
	xml.append("    </branches>\n");
	xml.append("    <revisions>\n");
	xml.append("      <branch start=\"1.0\" />\n");
	xml.append("    </revisions>\n");
	xml.append("  </revisionsHistory>\n");
	xml.append("  <descriptor>\n");
	xml.append("    <revisions branchName=\"main\" number=\"1.0\">\n");
	xml.append("      <labels />\n");
	xml.append("      <properties>\n");

	// Get current time in required formats
	final int owner = this.args.getOwnerUserId();
	final var now = new Date();
	// Both formats carry a literal UTC/GMT marker, so format in UTC
	final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	final SimpleDateFormat httpFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	httpFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	final String iso8601Date = isoFormat.format(now);
	final String httpDate = httpFormat.format(now);

	xml.append("        <property name=\"owner\" namespace=\"DAV:\" value=\"").append(owner).append("\" type=\"\" protected=\"true\">\n");
	xml.append("          <permissions />\n");
	xml.append("        </property>\n");
	xml.append("        <property name=\"getlastmodified\" namespace=\"DAV:\" value=\"").append(escapeXml(httpDate)).append("\" type=\"\" protected=\"true\">\n");
	xml.append("          <permissions />\n");
	xml.append("        </property>\n");
	// The resource type is stored as escaped text inside the attribute, and a collection always
	// gets content length 0.
	xml.append("        <property name=\"resourcetype\" namespace=\"DAV:\" value=\"&lt;collection/&gt;\" type=\"\" protected=\"true\">\n");
	xml.append("          <permissions />\n");
	xml.append("        </property>\n");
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

/**
 * Converts a DOM Document to an XML string
 */
private static String xmlDocumentToString(Document dom) {
	try {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
		
		StringWriter sw = new StringWriter();
		DOMSource source = new DOMSource(dom);
		StreamResult result = new StreamResult(sw);
		transformer.transform(source, result);
		
		return sw.toString();
	} catch (Exception e) {
		return "";
	}
}

/**
 * Writes a breadth-first listing of an orphaned directory to the log: each directory's path, then
 * each of its files with size and last-modified time. A directory that cannot be listed is noted
 * and skipped; any other exception ends the listing and its stack trace goes to the writer.
 */
private final void logDirectoryContents(final File orphanedDirectory) {
	try {
		final Queue<File> directories = new LinkedList<>();
		directories.add(orphanedDirectory);

		while (!directories.isEmpty()) {
			final File directory = directories.poll();

			log("Directory Listing: " + makeFileDisplay(directory.getName()) + " => " + getContentRelativePath(directory));
			final File[] files = directory.listFiles();

			if (files == null) {
				log("\tUNEXPECTED ERROR: failed to list contents of " + getContentRelativePath(directory));
				continue;
			}

			for (File file : files) {
				// Subdirectories are queued, so they are listed after every file of the current
				// directory.
				if (file.isDirectory()) {
					directories.offer(file);
				} else {
					log("\t" + makeFileDisplay(file.getName()) + " => " + getContentRelativePath(file) + " (" + NumberFormats.getFormattedByteSize(file.length()) + ", last modified on " + DateFormats.getLogFileDateFormat().format(new Date(file.lastModified())) + ")");
				}
			}
		}
	} catch (Exception e) {
		this.log("UNEXPECTED ERROR: Failed to enumerate contents of directory " + orphanedDirectory);
		this.writer.printStackTrace(e);
	}
}
}
