/*
 * Walks every DefXml in the metadata root recursively and checks that the content each one refers
 * to exists. A collection needs its content directory only when content is implied. A
 * non-collection needs its content file unless its path URI starts with "history". A listed child
 * with no DefXml of its own is reported as an error rather than skipped.
 */
package util.webdav;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.file.FileType;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import util.admin.Util;

public final class chkmetadata
	//
	extends SlideRepositoryChecker
{

	public static final void main( final String[ ] args )
		throws IOException
	{
		try(
			final Args checkArgs
				= Args.fromCommandLineArguments( Util.basicInitForOtherProcess( args ), "slide-metadata" );
		)
		{
			final File journalPath = getTsiDbJournalPathForCommandLine();
			final chkmetadata checker = new chkmetadata( checkArgs, journalPath, checkArgs.getReportWriter() );
			checker.run();
		}
	}

	public static final chkmetadata forView( final Context context )
		throws AuthenticationException, MessageException
	{
		final File journalPath = getTsiDbJournalPathForView();
		// The admin check happens before the checker is built, so an unauthorised request fails
		// here.
		context.getSecurityManager().checkServerAdminX();
		return new chkmetadata( Args.fromRequest( context ), journalPath, ReportWriter.createForRequest( context ) );
	}

	chkmetadata( final Args args, final File journalPath, final ReportWriter writer )
	{
		super( args, journalPath, writer );
	}

	@Override
	protected final void doCheck()
	{
		// An empty sub-path means the walk starts directly at metadataPath.
		verify( "" );
	}

	private final void verify( final String folderSubPath )
	{
		final File metadataFolder = new File( metadataPath, folderSubPath );

		// List the files in metadataFolder; if it cannot be listed, just return.
		final File[] files = metadataFolder.listFiles( FileType.FILE.asFileFilter() );
		if( files == null ) {
			return;
		}

		// Verify each file except ".def.xml"
		for( final File defXml : files ) {
			// The root's own ".def.xml" is skipped, matched case-insensitively.
			if( !defXml.getName().equalsIgnoreCase( ".def.xml" ) ) {
				verifyDefXml( defXml );
			}
		}
	}

	/**
	 * Recurses depth-first through the children named in each DefXml. Recursion depth therefore
	 * follows the depth of the metadata tree.
	 */
	private final void verifyDefXml( final File defXml )
	{
		final DefXml dx = createDefXml( defXml );
		info( "Checking ", dx );

		if( dx.isCollection() ) {
			final File contentDirectory = dx.getContentDirectory();

			if( checkContentDirectoryQ( dx, contentDirectory ) ) {
				// Successful checks are reported only in verbose mode, while failures are always
				// reported.
				if( args.isVerbose() ) {
					info( getJournalRelativePath( contentDirectory ), " OK" );
				}
			}
			else {
				warn(
					"missing content directory " + dx.getPathUri() + " at " + getJournalRelativePath( contentDirectory )
						+ " referred to by metadata file " + getJournalRelativePath( dx.getMetadataFile() )
				);
			}
		}
		else if( !StringUtils.startsWith( dx.getPathUri(), "history" ) ) {
			final File contentFile = dx.getContentFile();

			if( checkContentFileQ( defXml, contentFile ) ) {
				if( args.isVerbose() ) {
					info( getJournalRelativePath( contentFile ), " OK" );
				}
			}
			else {
				warn(
					"missing content file " + dx.getPathUri() + " at " + getJournalRelativePath( contentFile )
						+ " referred to by metadata file " + getJournalRelativePath( dx.getMetadataFile() )
				);
			}
		}

		for( final String childName : dx.getChildren() ) {
			final File childDefXml = dx.getChildDefXmlFile( childName );
			if( childDefXml.exists() ) {
				verifyDefXml( childDefXml );
			}
			else {
				error(
					"child " + childName + " of " + dx.getPathUri() + " does not have a .def.xml at "
						+ getJournalRelativePath( childDefXml )
				);
			}
		}
	}

	/**
	 * Returns false only when content is implied and the path is missing or is not a directory. An
	 * empty collection with no directory passes.
	 */
	private final boolean checkContentDirectoryQ( final DefXml dx, final File contentDirectory )
	{
		// If the metadata file says there is at least one file (indicating that content should exist), but the content
		// directory doesn't exist, then return false ...
		if( isFileOrContainsAtLeastOneNonDirectoryFile( dx ) ) {
			if( !contentDirectory.exists() || !contentDirectory.isDirectory() ) {
				return false;
			}
		}

		// Otherwise return true ...
		return true;
	}

	private final boolean checkContentFileQ( final File defXml, final File contentFile )
	{
		// The content file must exist
		if( contentFile.exists() ) {
			return true;
		}
		else {
			return false;
		}
	}

}
