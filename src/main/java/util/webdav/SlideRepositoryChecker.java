/*
 * Checks a WebDAV store kept inside a file-based journal directory, where each resource has a
 * ".def.xml" metadata file under webdav/store/metadata and its content lives in a parallel tree
 * under webdav/store/content. Args reads options from command-line flags or a request context and
 * owns a ReportWriter, which the checker uses for status banners, counted warnings and errors, and
 * verbose-only info. run prints a header, calls the subclass's doCheck, then in fix mode zips
 * every metadata file recorded by scheduleForBackup before printing the totals. Path helpers map
 * URI segments to portable file names (Base64 plus URL-encoding, shortened with an MD5 suffix when
 * long) and back again for display. createDefXml parses a metadata file into a DefXml, and
 * createFileDefXml builds the XML text for a content file.
 */
package util.webdav;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.CompressionUtil;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.JaxpUtil;
import com.bralatix.sdk.util.MD5Util;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.LocalServerDataService;

import java.io.Closeable;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.output.TeeWriter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.util.Base64;
import org.apache.util.MD5Encoder;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tsi.admin.DbList;
import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbFileJournalInfo;

/**
 * Subclasses supply the actual checks in doCheck. The constructor is package-private, so
 * subclasses must live in this package.
 */
public abstract class SlideRepositoryChecker implements Runnable {
		
	/**
	 * Splits output into the report body (out) and banner lines (reportStatus). For a request both
	 * are the same writer. On the command line without a file, the body goes to stdout and the
	 * banners to stderr. With a file, the body goes to the file and the banners to both the file
	 * and stderr.
	 */
	protected static final class ReportWriter implements Flushable, Closeable {
		
		private static final ReportWriter createForCommandLineArguments(final String reportName, final String outFilePath) throws IOException {
			final PrintWriter err = SingleThreadPrintWriter.createUtf8Instance(System.err);
			final PrintWriter out;
			final PrintWriter reportStatus;
			// A missing or blank "out" option sends the report body to stdout.
			if (StringUtils.isBlank(outFilePath)) {
				out = SingleThreadPrintWriter.createUtf8Instance(System.out);
				reportStatus = err;
			} else {
				// The chosen path is echoed on stderr so the user can see where the body went.
				final File outFile = getOutFile(outFilePath, reportName); 
				err.println("Report File: " + outFile);
				out = JavaFileUtil.getBufferedUtf8PrintWriter(outFile);
				reportStatus = SingleThreadPrintWriter.createInstance(new TeeWriter(new Writer[] {out, err}));
			}
			return new ReportWriter(out, reportStatus);
		}
		
		static final ReportWriter createForRequest(final Context context) {
			return new ReportWriter(IOUtil.getFlushInsteadOfClosePrintWriter(context.getWriter()));
		}
		
		/**
		 * The path is resolved against the engine home when one is configured, otherwise against
		 * the working directory. An existing directory gets "<reportName>-report.txt" inside it;
		 * anything else is used as the file itself. For example, an existing "reports" directory
		 * with reportName "x" gives reports/x-report.txt.
		 */
		private static final File getOutFile(final String outFilePath, final String reportName) {
			final File home = Engine.config.getHome();
			if (home != null) {
				final File outFile = new File(home, outFilePath);
				if (outFile.exists() && outFile.isDirectory()) {
					return new File(outFile, reportName + "-report.txt");
				} else {
					return outFile;
				}
			} else {
				final File outFile = new File(outFilePath);
				if (outFile.exists() && outFile.isDirectory()) {
					return new File(outFile, reportName + "-report.txt");
				} else {
					return outFile;
				}
			}
		}
		
		private final PrintWriter out;
		private final PrintWriter reportStatus;
		
		private ReportWriter(final PrintWriter out) {
			this(out, out);
		}
		
		private ReportWriter(final PrintWriter out, final PrintWriter reportStatus) {
			this.out = out;
			this.reportStatus = reportStatus;
		}
		
		public final void status(final String msg) {
			reportStatus.println(msg);
		}
		
		/**
		 * The objects are concatenated with no separator, so info("Found ", 3, " files") writes
		 * "Found 3 files".
		 */
		public final void info(final Object... objects) {
			Debug.formatInfo(out, StringUtils.join(objects));
			out.flush();
		}
		
		public final void log(final String msg) {
			out.println(msg);
			out.flush();
		}
		
		public final void warn(final String msg) {
			Debug.formatWarning(out, msg);
			out.flush();
		}
		
		public final void error(final String msg) {
			Debug.formatError(out, null, msg);
			out.flush();
		}
		
		public final void printStackTrace(final Throwable t) {
			t.printStackTrace(out);
			out.flush();
		}
		
		@Override
		public final void flush() {
			out.flush();
			reportStatus.flush();
		}
		
		/**
		 * In the request case both fields hold the same writer, so that writer receives close
		 * twice.
		 */
		@Override
		public final void close() {
			out.close();
			reportStatus.close();
		}

	}
	
	/**
	 * Holds parsed options as read-only properties plus the report writer. Each getter reads its
	 * option once and caches the result.
	 */
	protected static final class Args implements Closeable {
		
		/**
		 * These flags take no value. Any other flag consumes the next argument as its value.
		 */
		private static final Set<String> BOOLEAN_ARGS = ImmutableSet.of("repair", "fix", "v", "verbose");
		
		/**
		 * Example: "--fix --owner 42 --out reports" gives fix=true, owner="42" and out="reports".
		 * An argument that is not a flag, such as a stray value, is skipped, and a trailing valued
		 * flag with nothing after it gets "".
		 */
		public static final Args fromCommandLineArguments(final String[] args, final String reportName) throws IOException {
			final GetPutProperty props = SimpleProperties.asGetPutProperty(new HashMap<String, String>());
			final Iterator<String> argIter = Arrays.asList(args).iterator();
			while (argIter.hasNext()) {
				final String key = arg2key(argIter.next());
				if (key == null) {
					continue;
				}
				if (BOOLEAN_ARGS.contains(key)) {
					SimpleProperties.saveBoolean(props, key, true);
					continue;
				}
				if (argIter.hasNext()) {
					SimpleProperties.saveString(props, key, /*value*/argIter.next());
				} else {
					SimpleProperties.saveString(props, key, "");
				}
			}
			// The "out" option is read here, before the properties become read-only, to choose the
			// report destination.
			return new Args(props.toReadOnly(), ReportWriter.createForCommandLineArguments(reportName, props.getProperty("out")));
		}
		
		public static final Args fromRequest(final Context context) {
			// The context URL serves as the property source that the options are read from.
			return new Args(context.getUrl(), ReportWriter.createForRequest(context));
		}
		
		/**
		 * A one-dash flag must be exactly two characters: "-v" gives "v", while "-ab" and "-" give
		 * null. Longer flags need two dashes: "--verbose" gives "verbose". A bare "--" has length
		 * 2 and yields "-". Null gives null.
		 */
		private static final String arg2key(final String arg) {
			final int len = StringUtils.length(arg);
			if (len == 2) {
				if (arg.charAt(0) == '-') {
					return arg.substring(1); // Return the character after the dash
				}
			} else if (len > 2 && arg.startsWith("--")) {
				return arg.substring(2);
			}
			return null;
		}
		
		private final GetProperty props;
		private final ReportWriter writer;
		/**
		 * Null (and MIN_VALUE for ownerUserId) mean the option has not been read yet.
		 */
		private Boolean verbose = null;
		private Boolean fix = null;
		private int ownerUserId = Integer.MIN_VALUE;

		private Args(final GetProperty props, final ReportWriter writer) {
			this.props = props;
			this.writer = writer;
		}
		
		public final boolean isVerbose() {
			if (verbose == null) {
				// "v" is checked first, and "verbose" supplies its default. isFix does the same
				// with "fix" and "repair".
				verbose = SimpleProperties.loadBoolean(props, "v", SimpleProperties.loadBoolean(props, "verbose", /*defaultVal*/false));
			}
			return verbose;
		}
		
		public final boolean isFix() {
			if (fix == null) {
				fix = SimpleProperties.loadBoolean(props, "fix", SimpleProperties.loadBoolean(props, "repair", /*defaultVal*/false));
			}
			return fix;
		}
		
		public final int getOwnerUserId() {
			if (ownerUserId == Integer.MIN_VALUE) {
				// With no "owner" option the owner id is -1, and that value is written into any
				// generated def XML.
				ownerUserId = SimpleProperties.loadInt(props, "owner", -1);
			}
			return ownerUserId;
		}
		
		public final ReportWriter getReportWriter() {
			return writer;
		}

		@Override
		public final void close() {
			writer.close();
		}
		
	}

	/**
	 * Adds each visited file to the zip under its path relative to sourceDir. The checked
	 * IOException is wrapped because Consumer.accept cannot throw it, and the wrapper then
	 * propagates out of the stream's forEach in createZip.
	 */
	private static final class BackupFileAdder implements Consumer<Path> {
		
		public static final BackupFileAdder createInstance(final Path sourceDir, final ZipOutputStream zos) {
			return new BackupFileAdder(sourceDir, zos);
		}
		
		private final Path sourceDir;
		private final ZipOutputStream zos;
		
		private BackupFileAdder(final Path sourceDir, final ZipOutputStream zos) {
			this.sourceDir = sourceDir;
			this.zos = zos;
		}

		@Override
		public final void accept(final Path path) {
			try {
				final String relativePath = sourceDir.relativize(path).toString();
				final ZipEntry entry = new ZipEntry(relativePath);
				zos.putNextEntry(entry);				
				Files.copy(path, zos);
				zos.closeEntry();
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
		}
		
	}
	
	
	public static final String EXTENSION_DEF_XML = ".def.xml";

	
	/**
	 * A segment at or over this length is cut to 95 characters, then '_' and the 32-hex-digit
	 * digest are appended, giving exactly 128 characters. That is the shape makeFileDisplay looks
	 * for.
	 */
	public static final int PORTABLE_FILE_PATH_SEGMENT_MAX_LENGTH = 128;
	
	/**
	 * A segment whose characters are all Basic Latin and not ':' is kept as is. Otherwise each
	 * dot-separated piece is made portable on its own, so pieces that are already portable, such
	 * as an extension, stay readable. The shared digest is synchronized because a MessageDigest
	 * holds state between calls.
	 */
	public final static String getPortableFilePathSegment(final String file) {
		String ret = file;
		if (!isPortableString(file)) {
			int s = 0;
			final StringBuilder portable = new StringBuilder();
			// s marks the start of the current piece and e the next dot. For "résumé.txt",
			// "résumé" is encoded and "txt" is kept.
			for (int e ; (e = file.indexOf('.', s)) != -1; s = e + 1) {
				portable.append(makeStringPortable(file.substring(s, e))).append('.');
			}
			portable.append(makeStringPortable(file.substring(s)));
			ret = portable.toString();
		}
		if (ret.length() >= PORTABLE_FILE_PATH_SEGMENT_MAX_LENGTH) {
			final String md5;
			synchronized (md5Helper) {
				md5 = md5Encoder.encode(md5Helper.digest(ret.getBytes(StandardCharsets.US_ASCII)));
			}
			ret = ret.substring(0, PORTABLE_FILE_PATH_SEGMENT_MAX_LENGTH - 33) + '_' + md5;
		}
		return ret;
	}
	
	/**
	 * Converts each '/'-separated segment separately and keeps empty segments, so "a/b/" stays
	 * "a/b/".
	 */
	public final static String uriPathToPortableFilePath(final String uriPath) {
		final StringBuilder ret = new StringBuilder();
		int s = 0;
		for (int e ; (e = uriPath.indexOf('/', s)) != -1; s = e + 1) {
			ret.append(getPortableFilePathSegment(uriPath.substring(s, e))).append('/');
		}
		ret.append(getPortableFilePathSegment(uriPath.substring(s)));
		return ret.toString();
	}
	
	/**
	 * A 128-character name ending in "_" plus 32 hex digits is treated as shortened: its first 95
	 * characters are decoded and "..." is appended. Any other name is decoded piece by piece
	 * between the dots.
	 */
	public final static String makeFileDisplay(final String fileName) {
		if (fileName.length() == PORTABLE_FILE_PATH_SEGMENT_MAX_LENGTH && 
				FILE_NAME_WITH_MD5.matcher(fileName).matches()) {
			return makeStringDisplay(fileName.substring(0, PORTABLE_FILE_PATH_SEGMENT_MAX_LENGTH - 33), true);
		} else {
			final StringBuilder ret = new StringBuilder();
			int s = 0;
			for (int e ; (e = fileName.indexOf('.', s)) != -1; s = e + 1) {
				ret.append(makeStringDisplay(fileName.substring(s, e), false)).append('.');
			}
			ret.append(makeStringDisplay(fileName.substring(s), false));
			return ret.toString();
		}
	}
	
	/**
	 * The file is created or truncated. Files.writeString writes UTF-8, which matches the
	 * declaration emitted by createFileDefXml.
	 */
	protected final static void writeXmlFile(final File file, final String content) throws IOException {
		Files.writeString(file.toPath(), content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
	}
	
	/**
	 * Null becomes "" so the builder never writes the text "null".
	 */
	protected final static String escapeXml(final String str) {
        if (str == null) {
            return "";
        }
        return StringEscapeUtils.escapeXml10(str);
	}

	/**
	 * The current time is part of the hashed input, so two calls for the same file give different
	 * values. The hashed text looks like "millis_uriHash_date_length".
	 */
	protected final static String computeEtagForFile(final String uri, final String lastModifiedHttpFormattedDate, final long contentLength) {
		final StringBuilder sb = new StringBuilder();
		sb.append(System.currentTimeMillis())
		  .append('_').append(uri.hashCode()).append('_')
		  .append(lastModifiedHttpFormattedDate).append('_').append(contentLength);
		return DigestUtils.md5Hex(sb.toString());
	}
	
	/**
	 * Ends the process with status 0 when there is no current journal or it is not file-based, so
	 * this is only for command-line use. getTsiDbJournalPathForView throws MessageException
	 * instead.
	 */
	protected final static File getTsiDbJournalPathForCommandLine() throws IOException {
		final DbList dbs = DbList.getInstance(LocalServerDataService.getInstance().getServerData());
		if (!dbs.hasCurrent()) {
			System.err.println("Sorry, but you need to have a valid curdb= specified in Traction.properties.");
			System.exit(0);
		}
        final JournalInfo<?> ji = dbs.getCurrent();
        if (!(ji instanceof TsiDbFileJournalInfo)) {
			System.err.println("Sorry, but you need to have a curdb= specified in Traction.properties that refers to a file-based journal.");
			System.exit(0);
        }
		return new File(((TsiDbFileJournalInfo)ji).getPath());
	}
	
	protected final static File getTsiDbJournalPathForView() throws MessageException {
		if (!ServerAdmin.hasCurrentJournal()) {
			throw new MessageException("Not available -- no current journal.");
		}
		final JournalInfo<?> ji = ServerAdmin.getJournalInfo();
		if (!(ji instanceof TsiDbFileJournalInfo)) {
			throw new MessageException("Current journal is not a TSIDB file-based journal.");
		}
		return new File(((TsiDbFileJournalInfo)ji).getPath());
	}

	/**
	 * Returns null for nodes without attributes and for an absent attribute.
	 */
	protected final static String getAttributeValue(final Node node, final String name) {
		String value = null;
		final NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			final Node attr = attributes.getNamedItem(name);
			if (attr != null) {
				value = attr.getNodeValue();
			}
		}
		return value;
	}
	
	/**
	 * Returns null for an invalid expression, and callers treat null as zero nodes. A new XPath is
	 * created on every call.
	 */
	protected final static NodeList xpathNodes(final Document dom, final String xpath) {
		try {
			final XPath xp = XPathFactory.newInstance().newXPath();
			return (NodeList)xp.evaluate(xpath, dom, XPathConstants.NODESET);
		} catch (final XPathExpressionException e) {
			return null;
		}
	}
	
    /**
     * Banner timestamps use the system default zone, while createFileDefXml formats dates in UTC.
     */
    protected static final DateTimeFormatter FORMATTER_HTTP_RFC_1123;
	protected static final MessageDigest md5Helper;
	protected static final MD5Encoder md5Encoder = new MD5Encoder();
	static {
		try {
            FORMATTER_HTTP_RFC_1123 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneId.systemDefault());
			md5Helper = MD5Util.getMessageDigest();
		} catch (final RuntimeException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	
	private static final Pattern FILE_NAME_WITH_MD5 = Pattern.compile(".+_[A-Fa-f0-9]{32}");
	
	/**
	 * Basic Latin is U+0000 to U+007F, so control characters, '/' and '\' count as portable; only
	 * ':' is excluded.
	 */
	private static final boolean isPortableChar(final char c) {
		if (c == ':') {
			return false;
		}
		return Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN;
	}
	
	private static final boolean isPortableString(final String str) {
		for (int i = 0; i < str.length(); i++) {
			if (!isPortableChar(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The UTF-8 bytes are Base64-encoded, and the result is URL-encoded because Base64 output may
	 * contain '+', '/' and '='.
	 */
	private final static String makeStringPortable(String str) {
		if (!isPortableString(str)) {
			str = new String(Base64.encode(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
			str = URLEncoder.encode(str);
		}
		return str;
	}
	
	/**
	 * NUL characters are removed from the decoded text. Any exception while decoding makes the raw
	 * fragment the display text.
	 */
	private static final String makeStringDisplay(final String fragment, final boolean truncated) {
		try {
			final String decodedFragment = StringUtils.remove(getDecodedFragment(fragment), '\0');
			if (!truncated) {
				return decodedFragment;
			}
			return decodedFragment + "...";
		} catch (final Exception e) {
			return fragment;
		}
	}

	/**
	 * Reverses makeStringPortable where possible. Single characters are returned as is, '%'
	 * sequences are URL-decoded, and the text is then Base64-decoded as UTF-8.
	 */
	private static final String getDecodedFragment(String fragment) {
		if (fragment.length() == 1) {
			return fragment;
		}
		if (fragment.indexOf('%') != -1) {
			fragment = URLDecoder.decode(fragment, StandardCharsets.US_ASCII);
		}
		if (fragment.length() == 1) {
			return fragment;
		}
		final String base64Decoded = new String(Base64.decode(fragment.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		// If decoding yields an undefined character or one from the SPECIALS block, such as the
		// U+FFFD that String substitutes for malformed UTF-8, the percent-decoded fragment is
		// returned instead.
		for (final char c : base64Decoded.toCharArray()) {
			if (!Character.isDefined(c) || Character.UnicodeBlock.of(c) == Character.UnicodeBlock.SPECIALS) {
				return fragment;
			}
		}
		return base64Decoded;
	}

	/**
	 * Parsed view of one .def.xml file. It is an inner class because it resolves content paths and
	 * searches through the enclosing checker's roots.
	 */
	protected final class DefXml {

		private final File file;
		private final boolean isCollection;
		private final String resourcePathUri;
		private final String resourceDisplayName;
		private final ImmutableSet<String> children;
		
		private DefXml(final File file, final boolean isCollection, final String resourcePathUri, final String resourceDisplayName, final ImmutableSet<String> children) {
			this.file = file;
			this.isCollection = isCollection;
			this.resourcePathUri = resourcePathUri;
			this.resourceDisplayName = resourceDisplayName;
			this.children = children;
		}
		
		@Override
		public final String toString() {
            return (isCollection ? "Directory: /" : "File: /") + resourcePathUri + " (" + file + ')';
		}
		
		public final boolean isCollection() {
			return isCollection;
		}
		
		public final String getPathUri() {
			return resourcePathUri;
		}
		
		public final boolean hasChildren() {
			if (isCollection && !children.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Children listed in a non-collection's file are ignored, and an empty set is returned.
		 */
		public final ImmutableSet<String> getChildren() {
			if (isCollection) {
				return children;
			} else {
				return ImmutableSet.of();
			}
		}
		
		public final File getMetadataFile() {
			return file;
		}
		
		/**
		 * A collection's children have their metadata in a directory named after its display name,
		 * next to its .def.xml file. The raw name is tried first; the portable form is returned
		 * even if it does not exist either.
		 */
		public final File getMetadataDirectory() {
			final File parentDirectory = file.getParentFile();
			final File withNonPortableName = new File(parentDirectory, resourceDisplayName);
			if (withNonPortableName.exists()) {
				return withNonPortableName;
			} else {
				return new File(parentDirectory, getPortableFilePathSegment(resourceDisplayName));
			}
		}

		/**
		 * Mirrors the metadata directory's relative path under the content root. If nothing is
		 * there, the URI is walked from the content root instead.
		 */
		public final File getContentDirectory() {
			final File parallelToMetadata = new File(contentPath, getMetadataRelativePath(getMetadataDirectory()));
			if (parallelToMetadata.exists()) {
				return parallelToMetadata;
			}
			return getContentFileBySearch(resourcePathUri); 
		}
		
		/**
		 * The content is the initial revision file, named after the display name plus "_1.0" (for
		 * example "a.pdf_1.0"). It is looked for in the content directory parallel to this file's
		 * metadata directory, first under the raw name, then the portable name, and finally by
		 * walking the URI.
		 */
		public final File getContentFile() {
			final String nonPortableName = resourceDisplayName + INITIAL_VERSION_FILENAME_SUFFIX;
			final File parentDirectoryParallelToMetadata = new File(contentPath, getMetadataRelativePath(file.getParentFile()));
			final File parallelToMetadataNonPortable = new File(parentDirectoryParallelToMetadata, nonPortableName);
			if (parallelToMetadataNonPortable.exists()) {
				return parallelToMetadataNonPortable;
			}
			final String portableName = getPortableFilePathSegment(nonPortableName);
			final File parallelToMetadataPortable = new File(parentDirectoryParallelToMetadata, portableName);
			if (parallelToMetadataPortable.exists()) {
				return parallelToMetadataPortable;
			}
			return getContentFileBySearch(resourcePathUri + INITIAL_VERSION_FILENAME_SUFFIX); 
		}
		
		/**
		 * Builds "<uri>/<child>.def.xml" and resolves it from the metadata root. The returned file
		 * may not exist.
		 */
		public final File getChildDefXmlFile(final String childName) {
			return getMetadataFileBySearch(resourcePathUri + '/' + childName + SlideRepositoryChecker.EXTENSION_DEF_XML);
		}
		
		/**
		 * Writes to the given writer only, so the mismatch is not added to the warning count.
		 */
		public final void checkDisplayNameQ(final PrintWriter out) {
			final String lastPathComponent = JavaFileUtil.stripPath(resourcePathUri);
			if (!Objects.equals(resourceDisplayName, lastPathComponent)) {
                out.println("WARNING: resource display name '" + resourceDisplayName + "' does not match last name component from URI '" + lastPathComponent + '\'');
			}
		}

	}

	public static final String INITIAL_VERSION_FILENAME_SUFFIX = "_1.0";
	
	protected final File journalPath;
	protected final File metadataPath;
	protected final File contentPath;
	protected final Args args;
	protected final ReportWriter writer;
	
	/**
	 * Incremented only through warn and error and printed at the end of run. writer.error calls
	 * made directly bypass these counters.
	 */
	private int warnings = 0;
	private int errors = 0;
	
	/**
	 * The set records each scheduled file only once. The temporary directory is created lazily on
	 * the first schedule.
	 */
	private final Set<File> backupFiles = new HashSet<>();
	private Path backupTempDir = null;
	
	SlideRepositoryChecker(final Args args, final File journalPath, final ReportWriter writer) {
		this.args = args;
        this.journalPath = journalPath;
        this.metadataPath = new File(journalPath, "webdav/store/metadata");
		this.contentPath = new File(journalPath, "webdav/store/content");
		this.writer = writer;
	}
	
	protected final void warn(final String msg) {
		warnings++;
		writer.warn(msg);
	}
	
	protected final void error(final String msg) {
		errors++;
		writer.error(msg);
	}
	
	protected final void info(final Object... objects) {
		// Verbose mode gates only info; warnings, errors and log lines are always written.
		if (args.isVerbose()) {
			writer.info(objects);
		}
	}
	
	protected final void log(final String msg) {
		writer.log(msg);
	}
	
	/**
	 * finalizeBackup runs in a finally block, so the backup is still made if doCheck throws. In
	 * that case the exception then propagates and the closing banner is not printed. A backup
	 * IOException is reported but not counted in the totals.
	 */
	@Override
	public final void run() {
		writer.status("------------------------------------------------------------");
        writer.status(FORMATTER_HTTP_RFC_1123.format(Instant.now()));
		writer.status("Journal: " + journalPath.getPath());
		writer.status("WebDAV Metadata: " + JavaFileUtil.getRelativePath(journalPath, metadataPath));
		writer.status("WebDAV Content: " + JavaFileUtil.getRelativePath(journalPath, contentPath));
		if (args.isFix()) {
			writer.status("FIX MODE: ENABLED (owner=" + args.getOwnerUserId() + ')');
		}
		writer.status("------------------------------------------------------------");
		writer.flush();
		try {
			doCheck();
		} finally {
			try {
				if (args.isFix()) {
					finalizeBackup();
				}
			} catch (final IOException e) {
				writer.error("Failed to finalize backup: " + e.getMessage());
				writer.printStackTrace(e);
			}
		}
		writer.status("------------------------------------------------------------");
        writer.status(FORMATTER_HTTP_RFC_1123.format(Instant.now()));
		writer.status("Finished.");
        writer.status("Errors: " + errors);
        writer.status("Warnings: " + warnings);
        writer.status("------------------------------------------------------------");
		writer.flush();
	}
	
	protected abstract void doCheck();
	
	protected final String getContentRelativePath(final File file) {
		return JavaFileUtil.getRelativePath(contentPath, file);
	}
	
	protected final String getMetadataRelativePath(final File file) {
		return JavaFileUtil.getRelativePath(metadataPath, file);
	}
	
	protected final String getJournalRelativePath(final File file) {
		return JavaFileUtil.getRelativePath(journalPath, file);
	}
	
	protected final File getContentFileBySearch(final String resourcePathUri) {
		return getFileBySearch(contentPath, resourcePathUri);
	}
	
	protected final File getMetadataFileBySearch(final String resourcePathUri) {
		return getFileBySearch(metadataPath, resourcePathUri);
	}
	
	/**
	 * Resolves each URI component under the raw name when that exists on disk, otherwise under the
	 * portable name. Once a component is missing in both forms, later components use the portable
	 * form without checking. StringUtils.split drops empty components, so leading or doubled
	 * slashes are ignored. The returned file may not exist.
	 */
	private final File getFileBySearch(final File root, final String resourcePathUri) {
		File file = root;
		boolean searchPathExists = true;
		for (final String pathComponent : StringUtils.split(resourcePathUri, '/')) {
			File withNonPortableName;
			if (!searchPathExists || !(withNonPortableName = new File(file, pathComponent)).exists()) {
				file = new File(file, getPortableFilePathSegment(pathComponent));
				if (searchPathExists && !file.exists()) {
					searchPathExists = false;
				}
			} else {
				file = withNonPortableName;
			}
		}
		return file;
	}
	
	/**
	 * Only the first objectnode supplies the URI, with its leading '/' removed. Any read or parse
	 * failure is logged, and the DefXml is built from whatever was gathered so far: not a
	 * collection, empty URI and display name, and the children collected before the failure.
	 */
	protected final DefXml createDefXml(final File defXml) {
		boolean isCollection = false;
		final ImmutableSet.Builder<String> children = ImmutableSet.builder();
		String resourcePathUri = "";
		String resourceDisplayName = "";
		try (final Reader reader = JavaFileUtil.getBufferedUtf8Reader(defXml)) {
			final Document dom = JaxpUtil.getDocument(reader);
			NodeList nodes = xpathNodes(dom, "//data/objectnode");
			if (nodes != null && nodes.getLength() >= 1) {
				resourcePathUri = StringUtils.removeStart(getAttributeValue(nodes.item(0), "uri"), '/');
			}
			nodes = xpathNodes(dom, "//data/objectnode/children/child");
			int length = (nodes != null) ? nodes.getLength() : 0;
			Node cur;
			for (int i = 0; i < length; i++) {
				cur = nodes.item(i);
				final String name = getAttributeValue(cur, "name");
				// A child node without a name attribute is skipped.
				if (name != null) {
					children.add(name);
				}
			}
			nodes = xpathNodes(dom, "//data/descriptor/revisions/properties/property");
			length = (nodes != null) ? nodes.getLength() : 0;
			for (int i = 0; i < length; i++) {
				cur = nodes.item(i);
				if ("resourcetype".equals(getAttributeValue(cur, "name"))) {
					final String resourcetype = getAttributeValue(cur, "value");
                    // Only the exact value "<collection/>" marks a collection. A displayname
                    // property with no value attribute leaves the display name null.
                    isCollection = "<collection/>".equals(resourcetype);
				} else if ("displayname".equals(getAttributeValue(cur, "name"))) {
					resourceDisplayName = getAttributeValue(cur, "value");
				}
			}
		} catch (final Exception e) {
            Debug.logError(e, "Failed to read def XML file " + defXml);
		}
		return new DefXml(defXml, isCollection, resourcePathUri, resourceDisplayName, children.build());
	}
	
	
	/**
	 * A file counts as true, and a collection with no listed children as false. Otherwise the
	 * method recurses into each child whose .def.xml exists and stops at the first true. Children
	 * without a .def.xml are skipped, and the recursion depth equals the tree depth.
	 */
	protected final boolean isFileOrContainsAtLeastOneNonDirectoryFile(final DefXml dx) {
		if (!dx.isCollection()) {
			return true;
		} else {
			if (!dx.hasChildren()) {
				return false;
			}
			final File metadataDirectory = dx.getMetadataDirectory();
			if (metadataDirectory.exists() && metadataDirectory.isDirectory()) {
				for (final String childName : dx.getChildren()) {
					final File childDefXml = dx.getChildDefXmlFile(childName);
					if (childDefXml.exists() && isFileOrContainsAtLeastOneNonDirectoryFile(createDefXml(childDefXml))) {
						return true;
					}
				}
				return false;
			} else {
				// Not possible to determine -- assume it does
				return true;
			}
		}
	}
	
	/**
	 * Does nothing outside fix mode. Only the path is recorded; the copy is taken in
	 * finalizeBackup after doCheck, so the backup holds each file as it is at that point.
	 */
	protected final void scheduleForBackup(final File defXmlFile) throws IOException {
		if (!args.isFix()) {
			return;
		}
		if (backupTempDir == null) {
			backupTempDir = Files.createTempDirectory("webdav-metadata-backup-");
		}
		backupFiles.add(defXmlFile);
	}
	
	/**
	 * Copies each recorded file into the temporary directory under its metadata-relative path,
	 * then zips it into the store folder. If -001 and -002 already exist for today, -003 is used.
	 * The temporary directory is deleted even when copying or zipping fails.
	 */
	protected final void finalizeBackup() throws IOException {
		if (!args.isFix() || backupTempDir == null || backupFiles.isEmpty()) {
			return;
		}
		writer.status("Creating backup of modified metadata files...");
		try {
			final Path metadataBasePath = metadataPath.getParentFile().toPath();
			for (File backupFile : backupFiles) {
				final String relativePath = getMetadataRelativePath(backupFile);
				final Path targetPath = backupTempDir.resolve(relativePath);
				Files.createDirectories(targetPath.getParent());
				Files.copy(backupFile.toPath(), targetPath);
			}
	        final String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
	        final File storeFolder = metadataPath.getParentFile();
	        File backupZip = new File(storeFolder, "metadata-backup-" + dateStr + "-001.zip");
			int sequence = 1;
	        while (backupZip.exists()) {
			    sequence++;
				backupZip = new File(storeFolder, String.format("metadata-backup-%s-%03d.zip", dateStr, sequence));
			}
	        createZip(backupTempDir, backupZip);
	        writer.status("Backup created: " + backupZip.getName());
		} finally {
			JavaFileUtil.nuke(backupTempDir.toFile());
		}
	}
	
	/**
	 * Only regular files become entries; directories are implied by the entry names, which equal
	 * the metadata-relative paths.
	 */
	private final static void createZip(final Path sourceDir, final File zipFile) throws IOException {
		try (final ZipOutputStream zos = CompressionUtil.getZipOutputStream(zipFile)) {
	        try (final Stream<Path> paths = Files.walk(sourceDir)) {
	            paths.filter(path -> Files.isRegularFile(path))
	                .forEach(BackupFileAdder.createInstance(sourceDir, zos));
	        }
	    }
	}
	
	/**
	 * Produces metadata for a plain file resource with a single revision 1.0 on branch "main". The
	 * empty resourcetype value makes createDefXml treat it as a non-collection. The XML is only
	 * returned, and callers write it with writeXmlFile.
	 */
	protected final String createFileDefXml(final File contentFile, final String resourceUri, final String displayName) throws IOException {
		final StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<data>\n");
		xml.append("  <objectnode classname=\"org.apache.slide.structure.SubjectNode\" uri=\"").append(escapeXml(resourceUri)).append("\">\n");
		xml.append("    <children />\n");
		// resourceUri must contain '/', otherwise substring throws. For "/files/docs/a.txt",
		// parentUri is "/files/docs" and parentName is "docs".
		final String parentUri = resourceUri.substring(0, resourceUri.lastIndexOf('/'));
		final String parentName = parentUri.substring(parentUri.lastIndexOf('/') + 1);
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
		final long fileSize = contentFile.length();
		// Both dates come from the content file's modification time: getlastmodified in RFC 1123
		// form in UTC, and creation and modification dates as ISO-8601 instants.
		final Instant modifiedDate = Instant.ofEpochMilli(contentFile.lastModified());
		final String iso8601Date = DateTimeFormatter.ISO_INSTANT.format(modifiedDate);
		final String httpDate = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC).format(modifiedDate);
		final String etag = computeEtagForFile(resourceUri, httpDate, fileSize);
		final int owner = args.getOwnerUserId();
		xml.append("        <property name=\"getetag\" namespace=\"DAV:\" value=\"").append(escapeXml(etag)).append("\" type=\"\" protected=\"true\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		xml.append("        <property name=\"owner\" namespace=\"DAV:\" value=\"").append(owner).append("\" type=\"\" protected=\"true\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		xml.append("        <property name=\"getlastmodified\" namespace=\"DAV:\" value=\"").append(escapeXml(httpDate)).append("\" type=\"\" protected=\"true\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		xml.append("        <property name=\"resourcetype\" namespace=\"DAV:\" value=\"\" type=\"\" protected=\"true\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		xml.append("        <property name=\"getcontentlength\" namespace=\"DAV:\" value=\"").append(fileSize).append("\" type=\"\" protected=\"true\">\n");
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
		xml.append("        <property name=\"displayname\" namespace=\"DAV:\" value=\"").append(escapeXml(displayName)).append("\" type=\"\" protected=\"false\">\n");
		xml.append("          <permissions />\n");
		xml.append("        </property>\n");
		xml.append("      </properties>\n");
		xml.append("    </revisions>\n");
		xml.append("  </descriptor>\n");
		xml.append("</data>\n");
		return xml.toString();
	}
	

	
}
