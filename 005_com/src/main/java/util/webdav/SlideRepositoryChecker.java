/*
 * Checks a WebDAV store kept under a journal directory, whose metadata tree holds .def.xml files
 * and whose content tree holds the stored files. A subclass is built from Args (parsed from
 * command-line switches or from request URL parameters), the journal path and a ReportWriter. Its
 * run() writes a header, calls the subclass's doCheck(), then writes the error and warning totals
 * counted by warn() and error(). The static portable-name helpers turn resource names into the
 * on-disk names used in both trees, and back into readable names for display. DefXml and the
 * lookup methods tie one metadata file to its metadata directory, its content file and its
 * children.
 */
package util.webdav;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.JaxpUtil;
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
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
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
 * Shared fields and methods used for checking Jakarta Slide / WebDAV repositories.
 */
public abstract class SlideRepositoryChecker implements Runnable {

  /*
   * Collects exceptions; later ones are added as suppressed to the first.
   */
  private static final class ErrorTracker {
    /**
     * At most one of ioe and re is ever set: the first exception to arrive becomes the primary,
     * and each later one is attached to it as suppressed.
     */
    private IOException ioe;
    private RuntimeException re;

    public final void add( IOException newIoe ) {
      if ( ioe != null ) ioe.addSuppressed( newIoe );
      else if ( re != null ) re.addSuppressed( newIoe );
      else ioe = newIoe;
    }

    public final void add( RuntimeException newRe ) {
      if ( ioe != null ) ioe.addSuppressed( newRe );
      else if ( re != null ) re.addSuppressed( newRe );
      else re = newRe;
    }

    /**
     * Throws the primary exception if one was recorded; with nothing recorded it returns normally,
     * so callers can call it unconditionally after their loop.
     */
    public final void throwException() throws IOException, RuntimeException {
      if ( ioe != null ) throw ioe;
      else if ( re != null ) throw re;
    }
  }

  /*
   * For writing messages to several writers.
   */
  private static final class SimpleTeeWriter extends Writer {
    /**
     * Each operation visits every writer in the order given, even after an earlier one has failed.
     */
    private final Writer[] writers;

    public SimpleTeeWriter( Writer... writers ) {
      this.writers = writers;
    }

    @Override
    public final void write( char[] cbuf, int off, int len ) throws IOException {
      // Later writers still get the data when an earlier one throws; e.g. if the first throws
      // IOException and the second RuntimeException, the IOException is thrown with the
      // RuntimeException suppressed.
      ErrorTracker tracker = new ErrorTracker();
      for ( Writer w : writers ) {
        try {
          w.write( cbuf, off, len );
        } catch ( IOException ioe ) {
          tracker.add( ioe );
        } catch ( RuntimeException re ) {
          tracker.add( re );
        }
      }
      tracker.throwException();
    }

    @Override
    public final void flush() throws IOException {
      ErrorTracker tracker = new ErrorTracker();
      for ( Writer w : writers )
        try {
          w.flush();
        } catch ( IOException ioe ) {
          tracker.add( ioe );
        } catch ( RuntimeException re ) {
          tracker.add( re );
        }
      tracker.throwException();
    }

    @Override
    public final void close() throws IOException {
      // Every writer gets close() even if an earlier one fails, so one failing stream does not
      // leave the others open.
      ErrorTracker tracker = new ErrorTracker();
      for ( Writer w : writers )
        try {
          w.close();
        } catch ( IOException ioe ) {
          tracker.add( ioe );
        } catch ( RuntimeException re ) {
          tracker.add( re );
        }
      tracker.throwException();
    }
  }

  /*
   * Portable file names are limited to fewer than 128 characters.
   */
  public static final int MAX_PORTABLE_FILENAME = 128;

  /**
   * Splits output in two: out takes log, info, warn, error and stack traces, each flushed at once,
   * while reportStatus takes the banner lines, which are flushed only by flush() or close().
   */
  protected static final class ReportWriter implements Flushable, Closeable {
    private final PrintWriter reportStatus;
    private final PrintWriter out;

    /*
     * No request: with an output file, debug output goes to the file and status messages go to both the file and
     * System.err; otherwise debug output goes to System.out and status messages go to System.err.
     */
    private static final ReportWriter createForCommandLineArguments( String reportName, String outFilePath ) throws IOException {
      if ( StringUtils.isNotBlank( outFilePath ) ) {
        File outFile = getOutFile( outFilePath, reportName );
        System.err.println( "Report File: " + outFile );
        PrintWriter out = JavaFileUtil.getBufferedUtf8PrintWriter( outFile );
        // Both writers end in the same file writer, so banner lines and report lines share one
        // file, and the banner lines are also copied to stderr.
        return new ReportWriter( out, new PrintWriter( new SimpleTeeWriter( out, new PrintWriter( System.err ) ) ) );
      }
      return new ReportWriter( new PrintWriter( System.out ), new PrintWriter( System.err ) );
    }

    /*
     * Request: debug output and status messages both go to the servlet response.
     */
    static final ReportWriter createForRequest( Context context ) {
      // The one-argument constructor uses this single wrapped response writer as both out and
      // reportStatus.
      return new ReportWriter( IOUtil.getFlushInsteadOfClosePrintWriter( context.getWriter() ) );
    }

    /*
     * The path is resolved against the Traction home if known, else the current working directory. If it names an
     * existing directory, a default report file name inside it is used.
     */
    private static final File getOutFile( String outFilePath, String reportName ) {
      // The home branch and the fallback apply the same rule: a path that is missing or names a
      // plain file is used as is, and an existing directory gets '<reportName>-report.txt' inside
      // it. E.g. 'logs' with report name 'x' and an existing home/logs directory gives
      // home/logs/x-report.txt.
      File home = Engine.config.getHome();
      if ( home != null ) {
        File outFile = new File( home, outFilePath );
        if ( !outFile.exists() || !outFile.isDirectory() ) {
          return outFile;
        }
        return new File( outFile, reportName + "-report.txt" );
      }
      File outFile = new File( outFilePath );
      if ( !outFile.exists() || !outFile.isDirectory() ) {
        return outFile;
      }
      return new File( outFile, reportName + "-report.txt" );
    }

    private ReportWriter( PrintWriter out ) {
      this( out, out );
    }

    private ReportWriter( PrintWriter out, PrintWriter reportStatus ) {
      this.reportStatus = reportStatus;
      this.out = out;
    }

    public final void status( String message ) {
      this.reportStatus.println( message );
    }

    /**
     * StringUtils.join puts no separator between the objects, so callers pass their own spaces;
     * info("a", 1) writes 'a1'.
     */
    public final void info( Object... objects ) {
      Debug.formatInfo( out, StringUtils.join( objects ) );
      out.flush();
    }

    public final void log( String message ) {
      out.println( message );
      out.flush();
    }

    public final void warn( String message ) {
      Debug.formatWarning( out, message );
      out.flush();
    }

    public final void error( String message ) {
      Debug.formatError( out, null, message );
      out.flush();
    }

    public final void printStackTrace( Throwable t ) {
      t.printStackTrace( this.out );
      this.out.flush();
    }

    @Override
    public final void flush() {
      this.out.flush();
      this.reportStatus.flush();
    }

    @Override
    public final void close() {
      this.out.close();
      this.reportStatus.close();
    }
  }

  /**
   * Created on the first name of 128 or more characters and shared by all callers; its use is
   * synchronized because a MessageDigest keeps state between calls.
   */
  protected static MessageDigest md5Helper;

  protected static final class Args implements Closeable {
    /**
     * Switches named here take no value; any other '-key' takes the next argument as its value.
     */
    private static final String[] BOOLEAN_ARGS = new String[] { "repair", "v", "verbose" };

    private final Properties props;
    private final ReportWriter writer;

    public static final Args fromCommandLineArguments( String[] args, String reportName ) throws IOException {
      List<String> booleans = Arrays.asList( BOOLEAN_ARGS );
      Properties props = new Properties();
      // E.g. '-repair -out r.txt stray -v' gives repair='', out='r.txt' and v=''. 'stray' has no
      // dash and is skipped, and a valued key with nothing after it is dropped.
      for ( int i = 0; i < args.length; i++ ) {
        String key = arg2key( args[i] );
        if ( key != null ) {
          if ( booleans.contains( key ) ) props.put( key, "" );
          else if ( i + 1 < args.length ) {
            props.put( key, arg2val( args[++i] ) );
          }
        }
      }
      // The 'out' property picks the report file; blank or absent means console output.
      return new Args( props, ReportWriter.createForCommandLineArguments( reportName, props.getProperty( "out" ) ) );
    }

    public static final Args fromRequest( Context context ) {
      Properties props = new Properties();
      // URL parameters become the properties, so 'v' or 'verbose' in the URL turns on verbose
      // output just as the switches do.
      context.getUrl().copyTo( props );
      return new Args( props, ReportWriter.createForRequest( context ) );
    }

    private static final String arg2key( String arg ) {
      // A lone '-' yields the empty key.
      if ( arg != null && arg.startsWith( "-" ) ) return arg.substring( 1 );
      return null;
    }

    private static final String arg2val( String arg ) {
      return arg;
    }

    private Args( Properties props, ReportWriter writer ) {
      this.props = props;
      this.writer = writer;
    }

    public final boolean isVerbose() {
      // Only presence counts; the stored value, which is empty for command-line switches, is
      // ignored.
      return this.props.containsKey( "v" ) || this.props.containsKey( "verbose" );
    }

    public final ReportWriter getReportWriter() {
      return this.writer;
    }

    @Override
    public final void close() {
      this.writer.close();
    }
  }

  protected static final File getTsiDbJournalPathForCommandLine() throws IOException {
    // Command-line variant: without a current file-based journal it prints a message and exits the
    // JVM with status 0 instead of throwing.
    DbList dbs = DbList.getInstance( LocalServerDataService.getInstance().getServerData() );
    if ( !dbs.hasCurrent() ) {
      System.err.println( "Sorry, but you need to have a valid curdb= specified in Traction.properties." );
      System.exit( 0 );
    }
    JournalInfo<?> ji = dbs.getCurrent();
    if ( !( ji instanceof TsiDbFileJournalInfo ) ) {
      System.err.println( "Sorry, but you need to have a curdb= specified in Traction.properties that refers to a file-based journal." );
      System.exit( 0 );
    }
    return new File( ( (TsiDbFileJournalInfo)ji ).getPath() );
  }

  protected static final File getTsiDbJournalPathForView() throws MessageException {
    // The view variant reports the same two conditions as MessageException, so the caller can show
    // them rather than exit.
    if ( !ServerAdmin.hasCurrentJournal() ) throw new MessageException( "Not available -- no current journal." );
    JournalInfo<?> ji = ServerAdmin.getJournalInfo();
    if ( !( ji instanceof TsiDbFileJournalInfo ) ) throw new MessageException( "Current journal is not a TSIDB file-based journal." );
    return new File( ( (TsiDbFileJournalInfo)ji ).getPath() );
  }

  /**
   * Returns null when the node has no attribute map, as for non-element nodes, or lacks the named
   * attribute.
   */
  protected static final String getAttributeValue( Node node, String name ) {
    String value = null;
    NamedNodeMap attributes = node.getAttributes();
    if ( attributes != null ) {
      Node attr = attributes.getNamedItem( name );
      if ( attr != null ) value = attr.getNodeValue();
    }
    return value;
  }

  protected static final NodeList xpathNodes( Document dom, String xpath ) {
    try {
      // A new XPath is built on each call; an invalid expression yields null rather than an
      // exception, and callers treat null as no matches.
      final XPath xp = XPathFactory.newInstance().newXPath();
      return (NodeList)xp.evaluate( xpath, dom, XPathConstants.NODESET );
    } catch ( XPathExpressionException e ) {
      return null;
    }
  }

  private static final boolean isPortableChar( char c ) {
    // Portable means inside the Basic Latin block, U+0000 to U+007F.
    return Character.UnicodeBlock.of( c ) == Character.UnicodeBlock.BASIC_LATIN;
  }

  private static final boolean isPortableString( String str ) {
    for ( int i = 0; i < str.length(); i++ )
      if ( !isPortableChar( str.charAt( i ) ) ) return false;
    return true;
  }

  private static final String makeStringPortable( String str ) {
    if ( !isPortableString( str ) ) {
      // Non-ASCII text is UTF-8 encoded, Base64 encoded, then URL encoded, so Base64's '+', '/'
      // and '=' become %2B, %2F and %3D and cannot split a path. Pure ASCII text is returned
      // unchanged.
      str = new String( Base64.encode( str.getBytes( StandardCharsets.UTF_8 ) ), StandardCharsets.US_ASCII );
      str = URLEncoder.encode( str );
    }
    return str;
  }

  public static final String makeFilePortable( String file ) {
    String ret = file;
    // Only names holding a non-ASCII character are encoded, one dot-separated section at a time,
    // so the dots stay in place; e.g. a non-ASCII stem with '.txt' keeps '.txt', because 'txt' is
    // ASCII and passes through.
    if ( !isPortableString( file ) ) {
      // encode each dot-separated section
      int s = 0, e;
      StringBuilder portable = new StringBuilder();
      while ( ( e = file.indexOf( (int)'.', s ) ) != -1 ) {
        portable.append( makeStringPortable( file.substring( s, e ) ) ).append( '.' );
        s = e + 1;
      }
      portable.append( makeStringPortable( file.substring( s ) ) );
      ret = portable.toString();
    }

    // Applies to encoded and unencoded names alike; if MD5 is unavailable, the long name is
    // returned unshortened.
    if ( ret.length() >= MAX_PORTABLE_FILENAME ) {
      // We have to digestify this monster !!!
      if ( SlideRepositoryChecker.md5Helper == null )
        try {
          SlideRepositoryChecker.md5Helper = MessageDigest.getInstance( "MD5" );
        } catch ( NoSuchAlgorithmException e1 ) {
        }
      if ( SlideRepositoryChecker.md5Helper != null ) {
        String md5;
        synchronized ( SlideRepositoryChecker.md5Helper ) {
          md5 = SlideRepositoryChecker.md5Encoder.encode( SlideRepositoryChecker.md5Helper.digest( ret.getBytes( StandardCharsets.US_ASCII ) ) );
        }
        // 128 - 33 = 95 leading characters, plus '_', plus the 32-character digest of the whole
        // name, gives exactly 128 characters, the shape FILE_NAME_WITH_MD5 matches.
        ret = ret.substring( 0, MAX_PORTABLE_FILENAME - ( 1 + 32 ) ) + "_" + md5;
      }
    }

    return ret;
  }

  /**
   * Turns the 16-byte digest into the 32-character suffix used by makeFilePortable and recognised
   * by makeFileDisplay.
   */
  protected static final MD5Encoder md5Encoder = new MD5Encoder();

  /**
   * Splits on '/' only, so empty components from leading, trailing or doubled slashes stay empty,
   * since an empty string counts as portable, and the slashes are kept.
   */
  public static final String makePathPortable( String path ) {
    // encode each path component
    int s = 0, e;
    StringBuilder ret = new StringBuilder();
    while ( ( e = path.indexOf( (int)'/', s ) ) != -1 ) {
      ret.append( makeFilePortable( path.substring( s, e ) ) ).append( '/' );
      s = e + 1;
    }
    ret.append( makeFilePortable( path.substring( s ) ) );
    return ret.toString();
  }

  private static final Pattern FILE_NAME_WITH_MD5 = Pattern.compile( ".+_[A-Fa-f0-9]{32}" );

  public static final String makeFileDisplay( String fileName ) {
    // A 128-character name ending in a digest suffix is shown as its first 95 characters, decoded
    // as one fragment, plus '...'; the digest can't be reversed, so the rest of the name is not
    // shown.
    if ( fileName.length() == MAX_PORTABLE_FILENAME && FILE_NAME_WITH_MD5.matcher( fileName ).matches() )
      return makeStringDisplay( fileName.substring( 0, MAX_PORTABLE_FILENAME - 32 - 1 ), true );
    // Otherwise each dot-separated section is decoded on its own, mirroring makeFilePortable.
    int s = 0, e;
    StringBuilder ret = new StringBuilder();
    while ( ( e = fileName.indexOf( (int)'.', s ) ) != -1 ) {
      ret.append( makeStringDisplay( fileName.substring( s, e ), false ) ).append( '.' );
      s = e + 1;
    }
    ret.append( makeStringDisplay( fileName.substring( s ), false ) );
    return ret.toString();
  }

  private static final String makeStringDisplay( String fragment, boolean truncated ) {
    try {
      // Null characters left by decoding are removed; any failure while decoding shows the stored
      // fragment unchanged.
      String decodedFragment = StringUtils.remove( getDecodedFragment( fragment ), '\0' );
      if ( !truncated ) return decodedFragment;
      return decodedFragment + "...";
    } catch ( Exception e ) {
      return fragment;
    }
  }

  private static final String getDecodedFragment( String fragment ) throws UnsupportedEncodingException {
    // Single characters are returned as stored, both before and after URL decoding.
    if ( fragment.length() == 1 ) return fragment;
    // Undoes the percent escapes added by makeStringPortable's URL encoding.
    if ( fragment.indexOf( '%' ) != -1 ) {
      fragment = URLDecoder.decode( fragment, StandardCharsets.US_ASCII );
    }
    if ( fragment.length() == 1 ) return fragment;
    // Every fragment, plain ASCII names included, is tried as Base64. The result is kept only if
    // each character is defined and outside the Specials block U+FFF0 to U+FFFF, which holds the
    // replacement character U+FFFD; otherwise the fragment is returned as stored.
    String base64Decoded = new String( Base64.decode( fragment.getBytes( StandardCharsets.UTF_8 ) ), StandardCharsets.UTF_8 );
    for ( char c : base64Decoded.toCharArray() ) {
      if ( !Character.isDefined( c ) || Character.UnicodeBlock.of( c ) == Character.UnicodeBlock.SPECIALS ) return fragment;
    }
    return base64Decoded;
  }

  /*
   * Metadata (*.def.xml) information.
   */
  protected final class DefXml {
    /**
     * file is the .def.xml path, resourcePathUri has its leading slash removed, and children holds
     * the name attributes of the listed child elements.
     */
    private final File file;
    private final boolean isCollection;
    private final String resourcePathUri;
    private final String resourceDisplayName;
    private final List<String> children;

    private DefXml( File file, boolean isCollection, String resourcePathUri, String resourceDisplayName, List<String> children ) {
      this.file = file;
      this.isCollection = isCollection;
      this.resourcePathUri = resourcePathUri;
      this.resourceDisplayName = resourceDisplayName;
      this.children = children;
    }

    @Override
    public final String toString() {
      return ( this.isCollection ? "Directory: /" : "File: /" ) + this.resourcePathUri + " (" + this.file + ")";
    }

    public final boolean isCollection() {
      return isCollection;
    }

    public final String getPathUri() {
      return this.resourcePathUri;
    }

    public final boolean hasChildren() {
      // A non-collection reports no children even if its metadata listed some.
      if ( isCollection && !this.children.isEmpty() ) return true;
      return false;
    }

    public final Iterable<String> getChildren() {
      if ( isCollection ) return this.children;
      return ImmutableList.of();
    }

    public final File getMetadataFile() {
      return this.file;
    }

    public final File getMetadataDirectory() {
      /*
       * Either the metadata directory has a non-portable name: its name is the exact resource name; or portable: its name is what
       * makeFilePortable( resourceName ) would give us.
       */
      File parentDirectory = this.file.getParentFile();
      // If neither name exists, the portable path is still returned, so callers must check
      // exists() themselves.
      File withNonPortableName = new File( parentDirectory, this.resourceDisplayName );
      if ( withNonPortableName.exists() ) return withNonPortableName;
      return new File( parentDirectory, makeFilePortable( this.resourceDisplayName ) );
    }

    public final File getContentDirectory() {
      // assume metadata and content hierarchy is the same
      File parallelToMetadata = new File( SlideRepositoryChecker.this.contentPath, getMetadataRelativePath( this.getMetadataDirectory() ) );
      if ( parallelToMetadata.exists() ) return parallelToMetadata;
      return getContentFileBySearch( this.resourcePathUri );
    }

    public final File getContentFile() {
      /*
       * Either the content file has a non-portable name: its name is resourceName_1.0; or portable: its name is what
       * makeFilePortable( resourceName_1.0 ) would give us.
       */
      String nonPortableName = this.resourceDisplayName + "_1.0";
      // Looks in the content directory that mirrors the .def.xml file's own parent, trying the
      // exact name and then the portable name before the component-wise search; e.g. resource
      // 'docs/a.txt' is first sought as '<content>/docs/a.txt_1.0'.
      File parentDirectoryParallelToMetadata = new File( SlideRepositoryChecker.this.contentPath,
          SlideRepositoryChecker.this.getMetadataRelativePath( this.file.getParentFile() ) );
      File parallelToMetadataNonPortable = new File( parentDirectoryParallelToMetadata, nonPortableName );
      if ( parallelToMetadataNonPortable.exists() ) return parallelToMetadataNonPortable;
      String portableName = SlideRepositoryChecker.makeFilePortable( nonPortableName );
      File parallelToMetadataPortable = new File( parentDirectoryParallelToMetadata, portableName );
      if ( parallelToMetadataPortable.exists() ) return parallelToMetadataPortable;
      return getContentFileBySearch( this.resourcePathUri + "_1.0" );
    }

    public final File getChildDefXmlFile( String childName ) {
      // The whole child path goes through makePathPortable, so '.def.xml' is part of the last
      // component and counts toward its 128-character limit.
      return new File( SlideRepositoryChecker.this.metadataPath, makePathPortable( this.resourcePathUri + "/" + childName + ".def.xml" ) );
    }

    public final void checkDisplayNameQ( PrintWriter out ) {
      // Writes straight to the given writer, so a mismatch is not counted in the run's warning
      // total; a display name left null by a property without a value also triggers it.
      String lastPathComponent = JavaFileUtil.stripPath( this.resourcePathUri );
      if ( !Objects.equals( this.resourceDisplayName, lastPathComponent ) ) {
        out.println(
            "WARNING: resource display name '" + this.resourceDisplayName + "' does not match last name component from URI '" + lastPathComponent + "'" );
      }
    }
  }

  /**
   * Raised only through warn() and error() and printed at the end of run(); they are never reset,
   * so a second run() reports totals added up over both runs.
   */
  private int warnings = 0, errors = 0;

  protected final File journalPath, metadataPath, contentPath;
  protected final Args args;
  protected final ReportWriter writer;

  SlideRepositoryChecker( Args args, File journalPath, ReportWriter writer ) {
    this.args = args;
    this.journalPath = journalPath;
    // Both trees sit at fixed places under the journal directory.
    this.metadataPath = new File( journalPath, "webdav/store/metadata" );
    this.contentPath = new File( journalPath, "webdav/store/content" );
    this.writer = writer;
  }

  protected final void warn( String message ) {
    this.warnings++;
    this.writer.warn( message );
  }

  protected final void error( String message ) {
    this.errors++;
    this.writer.error( message );
  }

  protected final void info( Object... objects ) {
    // Only info() depends on the verbose flag; warnings, errors and log lines are always written.
    if ( this.args.isVerbose() ) {
      this.writer.info( objects );
    }
  }

  protected final void log( String message ) {
    this.writer.log( message );
  }

  @Override
  public final void run() {
    // The header is flushed before doCheck() starts; if doCheck() throws, the footer with the
    // totals is not written.
    this.writer.status( "------------------------------------------------------------" );
    this.writer.status( DateFormats.getHttpDateFormat().format( new Date() ) );
    this.writer.status( "Journal: " + this.journalPath.getPath() );
    this.writer.status( "WebDAV Metadata: " + JavaFileUtil.getRelativePath( this.journalPath, this.metadataPath ) );
    this.writer.status( "WebDAV Content: " + JavaFileUtil.getRelativePath( this.journalPath, this.contentPath ) );
    this.writer.status( "------------------------------------------------------------" );
    this.writer.flush();

    this.doCheck();

    this.writer.status( "------------------------------------------------------------" );
    this.writer.status( DateFormats.getHttpDateFormat().format( new Date() ) );
    this.writer.status( "Finished." );
    this.writer.status( "Errors: " + this.errors );
    this.writer.status( "Warnings: " + this.warnings );
    this.writer.status( "------------------------------------------------------------" );

    this.writer.flush();
  }

  protected abstract void doCheck();

  protected final String getContentRelativePath( File file ) {
    return JavaFileUtil.getRelativePath( this.contentPath, file );
  }

  protected final String getMetadataRelativePath( File file ) {
    return JavaFileUtil.getRelativePath( this.metadataPath, file );
  }

  protected final String getJournalRelativePath( File file ) {
    return JavaFileUtil.getRelativePath( this.journalPath, file );
  }

  /**
   * Finds the real file for a resource in the webdav 'content' file tree. A stored name is either 'non-portable' (the exact
   * resource name) or 'portable' (what makeFilePortable gives, with non-Latin sections Base64 encoded and long names shortened
   * with an MD5 digest). Each path component is first tried with its 'non-portable' name, then with its 'portable' name; once a
   * component can't be found, the remaining components are taken as 'portable'.
   * 
   * @param resourcePathUri The path uri for the resource whose raw file we want.
   * @return the real file for the given resource.
   */
  protected final File getContentFileBySearch( String resourcePathUri ) {
    // E.g. for 'docs/x/y': content/docs is used if it exists; if content/docs/x does not, x is
    // replaced by makeFilePortable('x'), and if that is missing too, y is taken as portable
    // unchecked, so the returned file may not exist.
    File file = this.contentPath;
    boolean searchPathExists = true;
    for ( String pathComponent : StringUtils.split( resourcePathUri, '/' ) ) {
      File withNonPortableName;
      if ( searchPathExists && ( withNonPortableName = new File( file, pathComponent ) ).exists() ) file = withNonPortableName;
      else {
        file = new File( file, makeFilePortable( pathComponent ) );
        // After the first missing portable name, the remaining components skip the exists()
        // checks.
        if ( searchPathExists && !file.exists() ) searchPathExists = false;
      }
    }
    return file;
  }

  /**
   * Reads the resource path, children, resource type and display name from a .def.xml metadata file. Read errors are logged
   * and leave the defaults in place.
   * 
   * @param defXml the .def.xml metadata file
   * @return the metadata information
   */
  protected final DefXml createDefXml( File defXml ) {
    // default to a presumed file
    boolean isCollection = false;

    // These defaults (a non-collection with empty URI, empty display name and no children) survive
    // any read or parse failure, so a DefXml is built in every case.
    ImmutableList.Builder<String> children = ImmutableList.builder();
    String resourcePathUri = "";
    String resourceDisplayName = "";
    Node cur;
    try ( Reader reader = JavaFileUtil.getBufferedUtf8Reader( defXml ) ) {
      Document dom = JaxpUtil.getDocument( reader );
      /* The resource path URI is the value of the attribute 'uri' of 'objectnode'. */
      NodeList nodes = xpathNodes( dom, "//data/objectnode" );
      if ( nodes != null && nodes.getLength() >= 1 ) {
        cur = nodes.item( 0 );
        // Only the first objectnode is used; a missing uri attribute leaves the URI null, because
        // removeStart returns null for null.
        resourcePathUri = StringUtils.removeStart( getAttributeValue( cur, "uri" ), "/" );
      }
      /* The children, if any, are child elements of objectnode of the 'data' element. */
      nodes = xpathNodes( dom, "//data/objectnode/children/child" );
      int length = ( nodes != null ? nodes.getLength() : 0 );
      for ( int i = 0; i < length; i++ ) {
        cur = nodes.item( i );
        String name = getAttributeValue( cur, "name" );
        // A child node without a name attribute is skipped.
        if ( name != null ) children.add( name );
      }
      /*
       * The resourcetype indicates whether this is a file or collection; the last matching property wins.
       */
      nodes = xpathNodes( dom, "//data/descriptor/revisions/properties/property" );
      length = ( nodes != null ? nodes.getLength() : 0 );
      for ( int i = 0; i < length; i++ ) {
        cur = nodes.item( i );
        if ( "resourcetype".equals( getAttributeValue( cur, "name" ) ) ) {
          String resourcetype = getAttributeValue( cur, "value" );
          // Only a value of exactly '<collection/>' marks a collection, and the last resourcetype
          // property decides; any other value, empty included, makes it a file.
          isCollection = "<collection/>".equals( resourcetype );
        } else if ( "displayname".equals( getAttributeValue( cur, "name" ) ) ) {
          resourceDisplayName = getAttributeValue( cur, "value" );
        }
      }
    } catch ( Exception e ) {
      // The failure goes to the debug log, not to the report, and is not counted among the
      // report's errors.
      Debug.logError( e, "Failed to read def XML file " + defXml );
    }

    return new DefXml( defXml, isCollection, resourcePathUri, resourceDisplayName, children.build() );
  }

  protected final boolean isFileOrContainsAtLeastOneNonDirectoryFile( DefXml dx ) {
    if ( !dx.isCollection() ) return true; // we're a file
    if ( !dx.hasChildren() ) return false; // we're a directory with no children
    File metadataDirectory = dx.getMetadataDirectory();
    // With the metadata directory missing, the children can't be checked, so the collection is
    // counted as holding a file.
    if ( !metadataDirectory.exists() || !metadataDirectory.isDirectory() ) return true; // couldn't check on children
    for ( String childName : dx.getChildren() ) {
      File childDefXml = dx.getChildDefXmlFile( childName );
      // Recurses depth first and stops at the first child that is a file or holds one; children
      // whose .def.xml file is missing are skipped.
      if ( childDefXml.exists() && ( isFileOrContainsAtLeastOneNonDirectoryFile( createDefXml( childDefXml ) ) ) ) return true;
    }
    return false; // we're a directory that contains other directories only
  }
}
