/*
 * Checks that the content directories on disk match the tree of DefXml metadata files under two
 * roots, "share" and "attachments". Each root's DefXml is placed on a queue. Each step takes one
 * entry and builds sets of expected child directories, files and empty directories from the child
 * DefXml files that exist. It then walks the real directory listing, matching entries against
 * those sets, warning on type or emptiness mismatches and reporting unmatched entries as orphan
 * errors. Collections that have children are queued in turn, so the tree is walked breadth-first.
 * A checker is built either from command-line arguments or from a request context.
 */
package util.webdav;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.NumberFormats;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import util.admin.Util;

public final class chkcontent
	//
	extends SlideRepositoryChecker
{

	public static final void main( final String[] args )
		throws IOException
	{
		// The try-with-resources block closes the Args only after run() has finished.
		try(
			final Args checkArgs
				= Args.fromCommandLineArguments( Util.basicInitForOtherProcess( args ), "slide-content" );
		)
		{
			final File journalPath = getTsiDbJournalPathForCommandLine();
			final chkcontent checker = new chkcontent( checkArgs, journalPath, checkArgs.getReportWriter() );
			checker.run();
		}
	}

	public static final chkcontent forView( final Context context )
		throws AuthenticationException, MessageException
	{
		final File journalPath = getTsiDbJournalPathForView();
		// The server-admin check runs before any checker is constructed for the request.
		context.getSecurityManager().checkServerAdminX();
		return new chkcontent( SlideRepositoryChecker.Args.fromRequest( context ), journalPath, ReportWriter.createForRequest( context ) );
	}

	/**
	 * Builds the orphan error label: parent metadata path, display name, then the relative content
	 * path in parentheses.
	 */
	private final String getContentFileErrorIdentifier( final File file, final DefXml parentDx )
	{
		String fileName = file.getName();
		// Only regular files lose the "_1.0" storage suffix, so "report.pdf_1.0" shows as
		// "report.pdf", while a directory named "x_1.0" keeps its full name.
		if( file.isFile() ) {
			fileName = StringUtils.removeEnd( fileName, "_1.0" );
		}

		return parentDx.getPathUri() + "/" + makeFileDisplay( fileName ) + " (" + getContentRelativePath( file ) + ")";
	}

	public chkcontent( final SlideRepositoryChecker.Args args, final File journalPath, final ReportWriter writer )
	{
		super( args, journalPath, writer );
	}

	@Override
	protected final void doCheck()
	{
		// Roots are checked one after the other, share first, each with its own queue.
		checkRoot( new File( metadataPath, "share" ), new File( metadataPath, "share.def.xml" ) );
		checkRoot( new File( metadataPath, "attachments" ), new File( metadataPath, "attachments.def.xml" ) );
	}

	protected final void checkRoot(
		final File directory,
		final File defXml
	)
	{
		final DefXml dx = createDefXml( defXml );
		info( "Checking root ", dx );

		final Queue<DefXml> metadataToCheck = new LinkedList<DefXml>();
		metadataToCheck.offer( dx );

		// Each check call polls exactly one entry and may offer more, so the loop ends once no
		// queued collection with children remains.
		while( !metadataToCheck.isEmpty() ) {
			check( metadataToCheck );
		}
	}

	private final void check( final Queue<DefXml> directoryMetadataToCheck )
	{
		// Take the next DefXml metadata file ...
		final DefXml dx = directoryMetadataToCheck.poll();

		// If its content directory does not exist, warn when content was expected there and return ...
		final File contentRoot = dx.getContentDirectory();
		if( !contentRoot.exists() ) {
			// A missing content directory only matters when the metadata says content should be
			// there; otherwise it is fine.
			if( isFileOrContainsAtLeastOneNonDirectoryFile( dx ) ) {
				warn( "content directory " + getContentRelativePath( contentRoot ) + " expected to have children, but does not exist." );
			}
			else {
				info( contentRoot, " OK" );
			}
			return;
		}

		// Otherwise discover all actual directories and files in the actual content directory, and
		// compare them against the list of children that the metadata file says the directory has ...
		final Set<String> expectedDirectories = new LinkedHashSet<String>();
		final Set<String> expectedFiles = new LinkedHashSet<String>();
		final Set<String> expectedEmptyDirectories = new LinkedHashSet<String>();

		// Names go through makeFilePortable so they compare equal to the names the file system
		// reports.
		for( final String childName : dx.getChildren() ) {
			final File childDefXml = dx.getChildDefXmlFile( childName );

			// Children without a DefXml are skipped ...
			if( !childDefXml.exists() ) {
				continue;
			}

			final DefXml childDx = createDefXml( childDefXml );

			// If the metadata file corresponds to a directory ...
			if( childDx.isCollection() ) {
				// If the directory has children, then add it to the list of subdirectories that should exist in this
				// directory, and push the directory's DefXml onto the queue.
				if( childDx.hasChildren() ) {
					expectedDirectories.add( makeFilePortable( childName ) );
					directoryMetadataToCheck.offer( childDx );
				}

				// Otherwise add it to the list of empty subdirectories that should exist inside this directory.
				else {
					expectedEmptyDirectories.add( makeFilePortable( childName ) );
				}
			}

			// Otherwise the metadata file corresponds to a file, stored with a "_1.0" suffix
			else {
				// Files are stored on disk under their metadata name plus "_1.0", so "a.txt" is
				// expected as "a.txt_1.0".
				expectedFiles.add( makeFilePortable( childName + "_1.0" ) );
			}
		}

		for( final File child : contentRoot.listFiles() ) {
			final String name = child.getName();
			// Finder metadata files are ignored rather than reported as orphans.
			if( ".DS_Store".equals( name ) ) {
				continue;
			}

			info( "Checking content path ", getContentRelativePath( child ) );
			// remove() both tests membership and consumes the name, so each disk entry matches at
			// most one set, tried in the order directories, files, empty directories.
			if( expectedDirectories.remove( name ) ) {
				if( child.isDirectory() ) {
					info( child, " OK" );
				}
				else {
					warn( "content file " + getContentRelativePath( child ) + " was expected to be a directory" );
				}
			}

			else if( expectedFiles.remove( name ) ) {
				if( child.isFile() ) {
					info( child, " OK" );
				}
				else {
					warn( "content file " + getContentRelativePath( child ) + " does not have a corresponding listing the parent folder's metadata file " + dx );
				}
			}

			else if( expectedEmptyDirectories.remove( name ) ) {
				if( child.isDirectory() ) {
					final String[] entries = child.list();
					// list() returns null if the directory cannot be read, and that case falls
					// through to the "expected to be empty" warning.
					if( entries != null && entries.length == 0 ) {
						info( child, " OK" );
					}
					else {
						warn( "content directory " + getContentRelativePath( child ) + " was expected to be empty" );
					}
				}
				else {
					warn( "content file " + getContentRelativePath( child ) + " was expected to be a directory" );
				}
			}

			else if( child.isDirectory() ) {
				error( "orphaned content directory " + getContentFileErrorIdentifier( child, dx ) + " does not have a corresponding listing the parent folder's metadata file " + dx );
				logDirectoryContents( child );
			}

			else {
				error( "orphaned content file " + getContentFileErrorIdentifier( child, dx ) + " does not have a corresponding listing the parent folder's metadata file " + dx );
			}
		}
	}

	/**
	 * Lists the orphaned tree breadth-first, one header line per directory, followed by
	 * tab-indented lines for its files with their size and last-modified time.
	 */
	private final void logDirectoryContents( final File orphanedDirectory )
	{
		try {
			final Queue<File> directories = new LinkedList<File>();
			directories.add( orphanedDirectory );

			while( !directories.isEmpty() ) {
				final File directory = directories.poll();

				log( "Directory Listing: " + makeFileDisplay( directory.getName() ) + " => " + getContentRelativePath( directory ) );

				for( final File file : directory.listFiles() ) {
					if( file.isDirectory() ) {
						directories.offer( file );
					}
					else {
						log( "\t" + makeFileDisplay( file.getName() ) + " => " + getContentRelativePath( file ) + " (" + NumberFormats.getFormattedByteSize( file.length() ) + ", last modified on " + DateFormats.getLogFileDateFormat().format( new Date( file.lastModified() ) ) + ")" );
					}
				}
			}
		}
		catch( final Exception e ) {
			log( "UNEXPECTED ERROR: Failed to enumerate contents of directory " + orphanedDirectory );
			writer.printStackTrace( e );
		}
	}

}
