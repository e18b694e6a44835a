/*
 * Presents an image given by a URL string as an icon file. The first content getter called
 * resolves the spec once into a Result and keeps it. A data URI is parsed in memory, any other
 * spec is fetched through a CacheableURLConnection, and any parse or fetch failure becomes an
 * invalid connection result rather than an exception. Filename, content type, content id, size,
 * date, resource type and validity are all read from that one stored Result. Equality, hashing,
 * toString and both URL getters use only the spec string.
 */
package core.traction.sdk.util;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.util.AbstractIconFile;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.UrlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Objects;

import tsi.cache.CacheableURLConnection;

@Beta
public final class IconFileFromUrl
	extends AbstractIconFile
{
	/**
	 * The spec exactly as given; it is the key for equals and hashCode and is returned unchanged
	 * by both URL getters.
	 */
	private final String	imageUrlSpec ;
	/**
	 * Passed through to CacheableURLConnection.getBytesInstance; data URIs never read it.
	 */
	private final boolean	allowResultCaching ;

	/**
	 * Null until getResult first runs and never replaced after that, so a failed fetch stays
	 * failed for this instance.
	 */
	private Result			result ;

	public static final IconFileFromUrl	createInstance(
		String		imageUrlSpec,
		boolean		allowResultCaching )
	{
		// Rejecting null here means every later member can use the spec without checking it.
		Objects.requireNonNull( imageUrlSpec, "image URL" ) ;
		return new IconFileFromUrl( imageUrlSpec, allowResultCaching ) ;
	}

	/**
	 * Common view over the two ways an image is resolved, so the outer getters can delegate
	 * without knowing which one applies.
	 */
	private interface Result
	{
		boolean wasSuccessful ( ) ;
		FileData getMetadata ( ) ;
		long getLength ( ) ;
		InputStream getInputStream ( ) ;
		Date getDate() ;
		Icon.ImageResourceType getImageResourceType ( ) ;
	}

	/**
	 * Wraps a parsed data URI; its date is taken when this wrapper is built, not from the data.
	 */
	private static final class DataURIResult implements Result
	{
		private final UrlUtil.DataURIParseResult	dataUriResult ;
		private final Date							date ;

		private DataURIResult(
			UrlUtil.DataURIParseResult	dataUriResult )
		{
			this.dataUriResult	= dataUriResult ;
			this.date			= new Date() ;
		}

		@Override
		public final boolean wasSuccessful()		{ return dataUriResult.wasSuccessful() ; }

		/* (non-Javadoc)
		 * @see core.traction.sdk.util.IconFileFromUrl.Result#getMetadata()
		 */
		@Override
		public final FileData getMetadata()	{ return dataUriResult.getMetadata() ; }

		@Override
		public final long getLength()				{ return dataUriResult.getLength() ; }

		@Override
		public final InputStream getInputStream()	{ return dataUriResult.getInputStream() ; }

		@Override
		public final Date getDate() { return date ; }

		/* (non-Javadoc)
		 * @see core.traction.sdk.util.IconFileFromUrl.Result#getImageResourceType()
		 */
		@Override
		public final Icon.ImageResourceType getImageResourceType() { return Icon.ImageResourceType.DATA ; }
	}

	/**
	 * Non-static so getMetadata can read the outer imageUrlSpec; it also stands for every failure,
	 * wrapping an invalid connection.
	 */
	private final class CacheableURLConnectionResult implements Result
	{
		private final CacheableURLConnection<byte[]> conn ;

		private CacheableURLConnectionResult(
			CacheableURLConnection<byte[]>	conn )
		{
			this.conn	= conn ;
		}

		@Override
		public final boolean wasSuccessful()
		{
			return conn.isValid() ;
		}

		/* (non-Javadoc)
		 * @see core.traction.sdk.util.IconFileFromUrl.Result#getMetadata()
		 */
		@Override
		public final FileData getMetadata()
		{
			// Metadata is built anew on each call, and its content is supplied through
			// this::getInputStream.
			final FileData	metadata
				= FileData.createInstanceForUnnamedResource( "image", conn.getContentType(), this::getInputStream ) ;
			metadata.setContentLocation( imageUrlSpec ) ;
			// The content id is the hex form of the spec's hash, e.g. a hash of 255 gives "ff", so
			// instances with equal specs share an id.
			metadata.setContentId( Integer.toHexString( Objects.hash( imageUrlSpec ) ) ) ;
			return metadata ;
		}

		@Override
		public final long getLength()
		{
			// An invalid connection reports -1 without being asked for a length.
			if ( conn.isValid() ) {
				return conn.length() ;
			}
			else {
				return -1L ;
			}
		}

		@Override
		public final InputStream getInputStream()
		{
			// Each call returns a new stream positioned at the start of the fetched bytes.
			return new ByteArrayInputStream( conn.getContent() ) ;
		}

		@Override
		public final Date getDate()		{ return conn.getDate() ; }

		/* (non-Javadoc)
		 * @see core.traction.sdk.util.IconFileFromUrl.Result#getImageResourceType()
		 */
		@Override
		public final Icon.ImageResourceType getImageResourceType() { return Icon.ImageResourceType.EXTERNAL_RETRIEVED ; }
	}

	private IconFileFromUrl(
		String		imageUrlSpec,
		boolean		allowResultCaching )
	{
		this.imageUrlSpec			= imageUrlSpec ;
		this.allowResultCaching		= allowResultCaching ;
	}


	@Override
	public final String toString()
	{
		final StringBuilder	ret = new StringBuilder() ;
		ret.append( getClass().getSimpleName() ) ;
		ret.append( ":{" ) ;
		// toString passes a limit of 50 to the truncation, toDebugString a limit of 250.
		ret.append( SnippetUtil.truncate( imageUrlSpec, 50 ) ) ;
		ret.append( "}" ) ;
		return ret.toString() ;
	}

	/**
	* @see com.bralatix.sdk.util.IconFile#toDebugString()
	*/
	@Override
	public final String toDebugString()
	{
		final StringBuilder	ret = new StringBuilder() ;
		ret.append( getClass().getSimpleName() ) ;
		ret.append( ":{" ) ;
		ret.append( SnippetUtil.truncate( imageUrlSpec, 250 ) ) ;
		// Dimensions are appended only when known, and the INVALID marker only when isValid is
		// false.
		final Dimensions<Integer>	originalDimensions = getOriginalDimensions() ;
		if ( originalDimensions != null ) {
			ret.append( " (" ) ;
			ret.append( originalDimensions ) ;
			ret.append( ")" ) ;
		}

		if ( !isValid() ) {
			ret.append( " [INVALID]" ) ;
		}

		ret.append( "}" ) ;
		return ret.toString() ;
	}

	@Override
	public final boolean equals( Object other )
	{
		// instanceof is false for null, so null compares unequal.
		if ( !( other instanceof IconFileFromUrl ) ) {
			return false ;
		}

		// Only the spec is compared; the caching flag and any resolved result are ignored,
		// matching hashCode.
		if ( Objects.equals( imageUrlSpec, ( (IconFileFromUrl) other ).imageUrlSpec ) ) {
			return true ;
		}

		return false ;
	}

	@Override
	public final int hashCode()
	{
		return Objects.hash( imageUrlSpec ) ;
	}

	@Override
	public final String getFilename()
	{
		return getResult().getMetadata().getFilename() ;
	}

	@Override
	public final InputStream getInputStream()
	{
		return getResult().getInputStream() ;
	}

	@Override
	public final String getContentType()
	{
		return getResult().getMetadata().getContentType() ;
	}

	@Override
	public final String getContentId()
	{
		return getResult().getMetadata().getContentId() ;
	}

	@Override
	public final long getByteSize()
	{
		return getResult().getLength() ;
	}

	@Override
	public final Date getLastModified()
	{
		return getResult().getDate() ;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.util.AbstractIconFile#getImageResourceType()
	 */
	@Override
	public final Icon.ImageResourceType getImageResourceType()
	{
		return getResult().getImageResourceType() ;
	}

	@Override
	public final boolean isPersistent()
	{
		return false ;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.util.AbstractIconFile#isUnderlyingFileValid()
	 */
	@Override
	protected final boolean isUnderlyingFileValid()
	{
		// Validity is whether the resolved result succeeded, so this call can trigger the fetch.
		return getResult().wasSuccessful() ;
	}

	@Override
	public final String getURL(
		TractionUrlGenerator	urlgen )
	{
		// The generator is ignored; a data URI is returned with its data inline.
		return imageUrlSpec ;
	}

	@Override
	public final String getDirectURL(
		TractionUrlGenerator	urlgen )
	{
		return imageUrlSpec ;
	}

	/**
	 * Lazily resolves the image, reusing the first result.
	 */
	private final Result getResult()
	{
		if ( result == null ) {
			result = getResultImpl() ;
		}

		return result ;
	}

	private final Result getResultImpl()
	{
		URI	imageURI ;

		try {
			// Bad syntax makes URI.create throw IllegalArgumentException, which is turned into a
			// failed result here.
			imageURI = URI.create( imageUrlSpec ) ;
		}
		catch ( RuntimeException principal ) {
			return new CacheableURLConnectionResult( CacheableURLConnection.invalidInstance() ) ;
		}

		// The scheme test ignores case, so "DATA:" is parsed inline too; a spec with no scheme
		// gives a null scheme, which fails this test and goes to the fetch path.
		if ( "data".equalsIgnoreCase( imageURI.getScheme() ) ) {
			final UrlUtil.DataURIParseResult	dataUriResult	= UrlUtil.parseDataURI( imageURI, "image" ) ;

			if ( dataUriResult.wasSuccessful() ) {
				return new DataURIResult( dataUriResult ) ;
			}

			// A data URI that fails to parse is reported through an invalid connection, not
			// through a DataURIResult.
			return new CacheableURLConnectionResult( CacheableURLConnection.invalidInstance() ) ;
		}

		CacheableURLConnection<byte[]>	fromUrl ;

		try {
			// URI, URL and I/O failures fall back to an invalid instance, so callers see a
			// failed result and no exception.
			fromUrl	= CacheableURLConnection.getBytesInstance( new URI( imageUrlSpec ).toURL(), allowResultCaching, ImmutableMap.of() ) ;
		}
		catch ( URISyntaxException | IOException | IllegalArgumentException ignored ) {
			fromUrl	= CacheableURLConnection.invalidInstance() ;
		}

		return new CacheableURLConnectionResult( fromUrl ) ;
	}
}
