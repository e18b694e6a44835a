/*
 * Streams a multipart/form-data body line by line into a MultipartDataParser. Form field parts
 * become values and file parts become temp files, while a part named securepwd is read straight
 * into the request. createInstance checks the content type and extracts the boundary. process then
 * makes one pass, reading each part's Content-Disposition, optional Content-Type and blank line
 * before copying its body. Body bytes across all parts are counted against the server's total
 * request size limit.
 */
package tsi.http;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.http.RequestTooLargeMessageException;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;
import core.traction.server.WebServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletInputStream;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.Strings;

import tsi.admin.ServerAdmin;
import tsi.admin.security.SecurityAdmin;
import tsi.auth.AuthException;
import tsi.auth.AuthProvider;

public final class MultipartRequestBodyProcessor implements AutoCloseable {

    /**
     * Keeps the temp file now receiving part content in current and records every created temp
     * file in opened, so close can close and delete each one.
     */
    private static final class TempFiles implements AutoCloseable {

        private final List<AbstractTempFile> opened = Collections.synchronizedList( new ArrayList<>());
        private AbstractTempFile current;

        @Override
        public void close () {
            for ( final AbstractTempFile temp : opened ) {
                closeAndDelete( temp );
            }
        }

        public final AbstractTempFile current() {
            return current;
        }

        /**
         * Called for parts with no file to write, so a later consume or delete does not act on an
         * earlier part's file.
         */
        public final void noFile() {
            current = null;
        }

        /**
         * Creates an empty temp file for the request's cached user, makes it current and records
         * it. An IOException is rethrown unchecked as TractionRuntimeException.
         */
        public final AbstractTempFile createNewEmpty( final String fileName, final String contentType,
                                                      final TsiServletRequest req ) {
            try {
                final AbstractTempFile tempFile =
                        TempFileUtil.createNewEmptyTempFile( fileName, contentType, true, req.getCachedUser());

                current = tempFile;
                opened.add( current );

                return current;

            }catch ( final IOException e ) {
                throw new TractionRuntimeException( e );
            }
        }

        /**
         * Saves and hands out the current temp file; if saving fails, an error temp file is returned instead.
         *
         * @throws IllegalStateException if there is no current temp file
         * @return the saved temp file or an error temp file
         */
        public final AbstractTempFile consumedSavedCurrentOrError() {
            if ( current == null ) {
                throw new IllegalStateException();
            }

            // current is cleared in the finally on both paths, so a file already handed out is
            // never treated as current again.
            final AbstractTempFile useTemp = current;

            try {
                useTemp.save();

                return useTemp;

            }catch ( final Exception e ) {
                Debug.logWarning( Debug.multipart, e, "Failed to save temp file " + useTemp );

                // The error temp file is built from the failed file's data before that file is
                // closed and deleted, so the parser still receives an entry for the part.
                final AbstractTempFile errorFile =
                        TempFileUtil.createErrorTempFile( useTemp.getFileData(), e );
                closeAndDelete( useTemp );

                return errorFile;

            }finally {
                current = null;
            }
        }

        public void deleteCurrentIfPresent () {
            if ( current != null ) {
                closeAndDelete( current );
            }
        }
    }

    /**
     * Rejects a content type that does not start with multipart/form-data, compared in lowercase,
     * and one with no boundary parameter. The delimiter is "--" plus the boundary, which is how
     * each part's delimiter line begins.
     */
    public static final MultipartRequestBodyProcessor createInstance (
            final TsiServletRequest req,
            final MultipartDataParser dp
    )  throws IOException {

        if ( !req.getContentType().toLowerCase().startsWith( "multipart/form-data" )) {
            throw new MultipartException( "Wrong content type set for file upload" );
        }

        Debug.multipart.println( "|multi| content-type: ", req.getContentType());

        final int boundaryIndex = req.getContentType().indexOf( "boundary=" );

        if ( boundaryIndex == -1 ) {
            throw new MultipartException( "boundary is not set" );
        }

        // Takes everything after "boundary="; 9 is that token's length. Parameters that follow the
        // boundary and surrounding quotes are dropped.
        final String rawBoundary = req.getContentType().substring( boundaryIndex + 9 ).split( ";", 2 )[ 0 ].trim();
        // Example: for multipart/form-data; boundary="xyz"; charset=utf-8, the split keeps "xyz"
        // with its quotes, the quotes are removed here, and the delimiter becomes --xyz.
        final String boundary = rawBoundary.length() >= 2 && rawBoundary.startsWith( "\"" ) && rawBoundary.endsWith( "\"" )
                ? rawBoundary.substring( 1, rawBoundary.length() - 1 ) : rawBoundary;

        if ( boundary == null ) {
            throw new MultipartException( "boundary is not set" );
        }

        return new MultipartRequestBodyProcessor(
                req,
                dp,
                req.getInputStream(),
                "--" + boundary );
    }

    /**
     * Compares bytes as unsigned values, treating len1 and len2 as end indexes, and returns the
     * difference at the first mismatch. For example, a byte of -1 counts as 255, so against 1 it
     * gives 254 rather than -2. process passes offset 0 and equal ends, so a result of 0 means b
     * starts with the whole delimiter.
     */
    public static final int compareBytes(
            final byte[] b1, int off1,
            final int len1,
            final byte[] b2,
            int off2,
            final int len2
    ){
        for ( ; off1 < len1 && off2 < len2; off1++, off2++ ){
            final int cmp = ( b1[ off1 ] & 0xFF ) - ( b2[ off2 ] & 0xFF );

            if ( cmp != 0 ) {
                return cmp;
            }
        }

        return ( off1 == len1 && off2 == len2 ) ? 0 : ( len2 - len1 );
    }
    
    /**
     * A null file is ignored. A close failure is only logged, and delete still runs.
     */
    private static final void closeAndDelete ( final TempFile tempFile ) {
        if ( tempFile == null ){
            return;
        }
        
        try{
            tempFile.close();
        }catch ( final IOException e ) {
            Debug.logWarning( Debug.multipart, e, "Failed to close temp file " + tempFile );

        }finally {
            tempFile.delete();
        }
    }
    
    
    /**
     * ServletInputStream.readLine reads at most this many bytes per call, so a longer line arrives
     * as several chunks, each handled as its own line.
     */
    private final int BUFFER_SIZE = 8192;

    private int lineBytesRead;
    private String line, lineLowercase;
    /**
     * content is an in-memory buffer for a form field, the temp file stream for a new file part,
     * or a discarding stream for a duplicate file.
     */
    private OutputStream content;
    private String fileName, contentType, name;
    
    /**
     * Sum of part body bytes written across all parts; header and delimiter lines are not counted.
     */
    private long totalRequestSizeBytes = 0;
    
    private boolean processed = false;

    private final TsiServletRequest req;
    private final MultipartDataParser dp;
    private final String boundaryStr;
    private final ServletInputStream in;
    private final JavaUtil.CleanupTargetWrapper<TempFiles> tempFiles;
    
    private MultipartRequestBodyProcessor ( final TsiServletRequest req,
                                              final MultipartDataParser dp,
                                              final ServletInputStream in,
                                              final String boundaryStr ){
        this.req = req;
        this.dp = dp;
        this.boundaryStr = boundaryStr;
        this.in = in;
        this.tempFiles = JavaUtil.CleanupTargetWrapper.create( this, new TempFiles());
    }

    @Override
    public final void close() throws IOException{
        this.tempFiles.close();
    }
    
    /**
     * Returns normally when the stream ends or a delimiter line ending in -- follows a part.
     * Throws MultipartException for an empty body, a missing delimiter or malformed part headers.
     */
    public final void process()
            throws IOException, MultipartException {
        
        if ( processed ) {
            return;
        }
        
        // the request body can only be processed once
        processed = true;

        // This flag is reset, and read, only for parts that carry a file name, so a value left
        // from an earlier part never affects a form field.
        boolean duplicateFileUpload = false;

        Debug.multipart.println( "|multi| boundary: ", boundaryStr );

        byte b[] = new byte[ BUFFER_SIZE ];
        
        lineBytesRead = in.readLine( b, 0, b.length );

        // For an empty body, findLogin is still called on req, and its AuthException is ignored so
        // that the truncation error is what the caller sees.
        if ( lineBytesRead == -1 ) {
            try {
                AuthProvider.getInstance().findLogin( req );

            }catch ( final AuthException e ){
                // ignored
            }

            throw new MultipartException( "InputStream truncated" );
        }
        
        // Lines are decoded only to compare them with the delimiter and header names; part bodies
        // are copied from the raw bytes.
        line = new String( b, 0, lineBytesRead, Encoding.getInternalEncodingCharset() );
        Debug.multipart.println( "(a) ", line );
        
        // Preamble lines before the first delimiter are skipped, and reaching the end without a
        // delimiter is an error.
        if ( !line.startsWith( boundaryStr ) ) {
            while ( !line.startsWith( boundaryStr ) ) {
                lineBytesRead = in.readLine( b, 0, b.length );

                if ( lineBytesRead == -1 ) {
                    throw new MultipartException( "Missing MIME boundary: looking for " + boundaryStr );
                }

                line = new String( b, 0, lineBytesRead, Encoding.getInternalEncodingCharset() );
                Debug.multipart.println( "(b) ", line );
            }
        }
        
        
        for ( ;; ) {
            
            fileName = contentType = name = null;

            lineBytesRead = in.readLine( b, 0, b.length );

            if ( lineBytesRead == -1 ) {
                return;
            }
           
            line = new String( b, 0, lineBytesRead, Encoding.getInternalEncodingCharset() );
            Debug.multipart.println( "(c) ", line );

            lineLowercase = line.toLowerCase().trim();

            // Header lines other than Content-Disposition are skipped; they are compared in
            // lowercase after trimming.
            if ( !lineLowercase.startsWith( "content-disposition" )) {
                continue;
            }
            
            final int dispositionStart = lineLowercase.indexOf( "content-disposition: " );
            final int dispositionEnd = lineLowercase.indexOf( ";" );

            if ( dispositionStart == -1 || dispositionEnd == -1 ) {
                throw new MultipartException( "Content Disposition line misformatted: " + line );
            }

            // 21 is the length of "content-disposition: ". Example: Content-Disposition:
            // form-data; name="title" gives dispositionStart 0 and the first ';' at 30, so the
            // substring is form-data. A header with no ';' is rejected.
            final String disposition = lineLowercase.substring( dispositionStart + 21, dispositionEnd );

            if ( !disposition.equals( "form-data" ) ) {
                throw new MultipartException( "Content Disposition of " + disposition + " is not supported" );
            }

            int nameStart, nameEnd;

            nameStart = lineLowercase.indexOf( "name=\"", dispositionEnd );
            nameEnd = lineLowercase.indexOf( "\"", nameStart + 6 );

            if ( nameStart == -1 || nameEnd == -1 ) {
                throw new MultipartException( "Content Disposition line misformatted: " + line );
            }

            // 6 is the length of name=" and the search starts after the first ';'. The indexes
            // found in the lowercase copy are applied to line, so the field name keeps its case.
            name = line.substring( nameStart + 6, nameEnd );

            int fileNameStart, fileNameEnd;

            // 10 is the length of filename=" and the search starts past the closing quote of name.
            // Example: name="doc"; filename="a.txt" gives name doc and fileName a.txt. Without a
            // filename parameter, fileName stays null and the part is a form field.
            fileNameStart = lineLowercase.indexOf( "filename=\"", nameEnd + 2 );
            fileNameEnd = lineLowercase.indexOf( "\"", fileNameStart + 10 );

            if ( fileNameStart != -1 && fileNameEnd != -1 ) {
                fileName = line.substring( fileNameStart + 10, fileNameEnd );
            }

            // A form field collects its body in memory, and noFile clears the previous file so
            // that nothing is saved or deleted for this part.
            if ( fileName == null ) {
                content = new ByteArrayOutputStream();
                tempFiles.get().noFile();

            }else {
                // The decoded name is compared, ignoring case, with the names of files already
                // given to dp. A match sends the body to a discarding stream and creates no temp
                // file.
                fileName = UrlUtil.getUrlDecoded( fileName );
                duplicateFileUpload = false;

                for ( final TempFile cur : dp.getFiles()) {

                    Debug.multipart.println( "checking: ", cur.getFilename() );

                    if ( Strings.CI.equals( cur.getFilename(), fileName )) {
                        duplicateFileUpload = true;
                    }
                }

                if ( duplicateFileUpload ) {
                    Debug.multipart.println( "MultipartDataParser: ignoring duplicate file upload named '", name, "'" );
                    tempFiles.get().noFile();
                    content = NullOutputStream.INSTANCE;

                }
            }
            
            // The next line is either Content-Type or the blank line ending the headers. Trailing
            // LF and then CR are removed, so a blank line has length 0.
            lineBytesRead = in.readLine( b, 0, b.length );

            if ( lineBytesRead == -1 ) {
                return;
            }

            if ( lineBytesRead > 0 && b[ lineBytesRead - 1 ] == 10 ) {
                lineBytesRead--;
            }

            if ( lineBytesRead > 0 && b[ lineBytesRead - 1 ] == 13 ) {
                lineBytesRead--;
            }

            line = new String( b, 0, lineBytesRead, Encoding.getInternalEncodingCharset() );
            Debug.multipart.println( "(d) ", line );
            lineLowercase = line.toLowerCase().trim();

            if ( lineLowercase.startsWith( "content-type" )) {
                // The value is everything after the first space, in lowercase, so Content-Type:
                // image/png gives image/png. A blank line must follow.
                final int spaceIndex = lineLowercase.indexOf( " " );

                if ( spaceIndex == -1 ) {
                    throw new MultipartException( "Content-Type line misformatted: " + line );
                }

                // contentType is set before the temp file is created below, so it reaches that
                // file.
                contentType = lineLowercase.substring( spaceIndex + 1 );

                lineBytesRead = in.readLine( b, 0, b.length );

                if ( lineBytesRead == -1 ) {
                    return;
                }

                if ( lineBytesRead > 0 && b[ lineBytesRead - 1 ] == 10 ) {
                    lineBytesRead--;
                }

                if ( lineBytesRead > 0 && b[ lineBytesRead - 1 ] == 13 ) {
                    lineBytesRead--;
                }

                if ( lineBytesRead != 0 ) {
                    throw new MultipartException( "Unexpected line in MIMEpart header: " + line );
                }
            }else if ( lineBytesRead != 0 ) {
                throw new MultipartException( "Misformatted line following disposition: " + line );
            }

            // The temp file is created only after the headers, so it gets both the file name and
            // any content type; a duplicate keeps the discarding stream.
            if ( fileName != null && !duplicateFileUpload ) {
                final AbstractTempFile current =
                        tempFiles.get().createNewEmpty( fileName, contentType, req );

                content = current.getOutputStream();
            }
            
            boolean readingContent = true;
            boolean firstLine = true;

            // Holds the previous line one step behind the line just read. Once the next line
            // proves to be the delimiter, the CRLF before it can be stripped from the held line
            // before that line is written.
            final byte[] buffbytes = new byte[ BUFFER_SIZE ];
            int buffnum = 0;
            
            // The password is read straight from the stream, then lines are skipped up to the next
            // delimiter or the end; nothing is added to dp for this part.
            if ( "securepwd".equals( name )) {

                req.setSecurePassword( SecurityAdmin.readPassword( in ));

                boolean sawBoundary = false;
                
                while ( !sawBoundary ) {
                    
                    lineBytesRead = in.readLine( b, 0, b.length );
                    
                    if ( lineBytesRead == -1 ){
                        sawBoundary = true;
                        continue;
                    }
                    
                    line = new String( b, 0, lineBytesRead, Encoding.getInternalEncodingCharset() );
                    Debug.multipart.println( "(e) ", line );
                    
                    if ( line.startsWith( boundaryStr ) ) {
                        sawBoundary = true;
                    }
                }

                IOUtil.close( content );

            }else {
                // If the stream ends before the first body line, processing ends, and a temp file
                // made for this part is never given to dp.
                lineBytesRead = in.readLine( b, 0, b.length );

                if ( lineBytesRead == -1 ) {
                    return;
                }

                line = new String( b, 0, lineBytesRead, Encoding.getInternalEncodingCharset() );

                if ( Debug.multipart.enabled() ) {
                    long num;
                    StringBuilder temp = new StringBuilder();

                    for ( int x = 0; x < lineBytesRead; x++ ) {
                        num = b[ x ] & 0xff;
                        temp.append( Long.toHexString( num ) ).append( " " );
                    }

                    Debug.multipart.println( temp );

                    Debug.multipart.println( "(f) ", line );

                    Debug.multipart.println( "resulting char array" );
                    final char[] ca = line.toCharArray();
                    temp = new StringBuilder();

                    for ( final char element : ca ) {
                        num = element & 0xffff;
                        temp.append( Long.toHexString( num ) ).append( " " );
                    }

                    Debug.multipart.println( temp );

                    Debug.multipart.println( "resulting byte array" );
                    final byte[] ba = line.getBytes( Encoding.getInternalEncodingCharset() );
                    temp = new StringBuilder();

                    for ( final byte element : ba ) {
                        num = element & 0xff;
                        temp.append( Long.toHexString( num ) ).append( " " );
                    }

                    Debug.multipart.println( temp );
                }
                
                // If the first body line is not the delimiter, it is held and the next line is
                // read. If that line is the delimiter, the held line is the whole body: hello\r\n
                // then --xyz leaves hello, which is written after the loop.
                if ( !line.startsWith( boundaryStr ) ) {
                    System.arraycopy( b, 0, buffbytes, 0, lineBytesRead );
                    buffnum = lineBytesRead;

                    lineBytesRead = in.readLine( b, 0, b.length );

                    if ( lineBytesRead == -1 ) {
                        return;
                    }

                    line = new String( b, 0, lineBytesRead, Encoding.getInternalEncodingCharset() );
                    Debug.multipart.println( "(g) ", line );
                    firstLine = false;

                    if ( line.startsWith( boundaryStr ) ) {

                        readingContent = false;

                        if ( buffnum > 0 && buffbytes[ buffnum - 1 ] == 10 ) {
                            buffnum--;
                        }

                        if ( buffnum > 0 && buffbytes[ buffnum - 1 ] == 13 ) {
                            buffnum--;
                        }
                    }
                }else {
                    // Here the first body line is already the delimiter, so the body is empty.
                    // buffnum is 0 and firstLine stays true, so nothing is written for this part.
                    readingContent = false;

                    if ( buffnum > 0 && buffbytes[ buffnum - 1 ] == 10 ) {
                        buffnum--;
                    }

                    if ( buffnum > 0 && buffbytes[ buffnum - 1 ] == 13 ) {
                        buffnum--;
                    }
                }
                
                byte[] boundaryarr = boundaryStr.getBytes();
                
                // Each pass adds the held line to the total, checks the limit and writes the line,
                // then holds the line just read and reads the next one. Example: hello\r\n,
                // world\r\n, --xyz writes hello\r\n here, then holds world\r\n, trims it to world
                // and writes it after the loop.
                while ( readingContent ) {
                    
                    totalRequestSizeBytes += buffnum;
                    checkTotalRequestSizeX();
                    content.write( buffbytes, 0, buffnum );
                    System.arraycopy( b, 0, buffbytes, 0, lineBytesRead );
                    buffnum = lineBytesRead;

                    lineBytesRead = in.readLine( b, 0, b.length );

                    if ( lineBytesRead == -1 ) {
                        return;
                    }

                    // This guard keeps compareBytes within b, which holds at most 8192 bytes.
                    if ( boundaryarr.length <= b.length ) {
                        if ( compareBytes( boundaryarr, 0, boundaryarr.length, b, 0, boundaryarr.length ) == 0 ) {

                            if ( buffnum > 0 && buffbytes[ buffnum - 1 ] == 10 ) {
                                buffnum--;
                            }

                            if ( buffnum > 0 && buffbytes[ buffnum - 1 ] == 13 ) {
                                buffnum--;
                            }

                            readingContent = false;
                        }
                    }
                }
                
                boundaryarr = null;
                
                // line is decoded again from the delimiter line still in b, so the closing --
                // check below sees it.
                line = new String( b, 0, lineBytesRead, Encoding.getInternalEncodingCharset() );
                
                // Only a body read past its first line has a held line left to write, and that
                // line is counted in the total here.
                if ( !firstLine ) {
                    totalRequestSizeBytes += buffnum;
                    content.write( buffbytes, 0, buffnum );
                }
                
                
                // Form fields are added as text. File parts hand dp the saved temp file, or an
                // error temp file if saving failed; duplicates add nothing.
                if ( fileName == null ) {
                    dp.addValue( name, getContentAsString());

                }else if ( !duplicateFileUpload ) {
                    dp.addFile( tempFiles.get().consumedSavedCurrentOrError());
                }
            }
            
            
            // The closing delimiter ends with --, as in --xyz--, so processing stops after the
            // last part; any other delimiter line starts the next part.
            if ( line.trim().endsWith( "--" ) ) {
                return;
            }
        }
    }
    
    /**
     * Called only for form fields, where content is a ByteArrayOutputStream, as the cast requires.
     * The buffer is still read and decoded with the internal charset after a close failure.
     */
    private final String getContentAsString () throws TractionRuntimeException {

        // finish the buffered form field content before reading it back
        try {
            content.flush();
            content.close();

        }catch ( final IOException e ) {
            tempFiles.get().deleteCurrentIfPresent();
        }

        return ((ByteArrayOutputStream)content).toString( Encoding.getInternalEncodingCharset());
    }

    /**
     * The limit is read on each call and is exceeded only by a strictly greater total: with a
     * limit of 1000, a total of 1000 passes and 1001 throws. In the copy loop, the check comes
     * before the write.
     */
    private final void checkTotalRequestSizeX () throws RequestTooLargeMessageException {

        final long maxRequestSizeBytes =
                ServerAdmin.getServerDataInterpreter().getMaxTotalRequestSizeBytes();

        if ( totalRequestSizeBytes > maxRequestSizeBytes ) {

            throw new RequestTooLargeMessageException(
                    WebServerUtils.getRequestTooLargeErrorMessage(
                            totalRequestSizeBytes, maxRequestSizeBytes
                    ));
        }
    }
}
