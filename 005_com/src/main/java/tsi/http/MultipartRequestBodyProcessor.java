/*
 * Parses a multipart/form-data request body line by line from the servlet input stream and hands
 * each part to a MultipartDataParser: plain fields as decoded strings, file parts as saved temp
 * files. createInstance checks the content type and builds the "--boundary" delimiter, then
 * process reads the whole body once, keeping per-part state (name, filename, content type, output
 * stream) in fields that are reset for each part. Bytes written inside the content loops are added
 * to a running total that is checked against the server's maximum request size. TempFiles records
 * every temp file created, and close on the processor closes and deletes all of them.
 */
package tsi.http;

import com.bralatix.sdk.RequestTooLargeMessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.TempFile;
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
import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.admin.security.SecurityAdmin;
import tsi.auth.AuthException;
import tsi.auth.AuthProvider;

public final class MultipartRequestBodyProcessor
implements AutoCloseable {

    /**
     * Tracks the temp file of the part being read ("current") and every temp file created so far
     * ("opened"). close closes and deletes every opened file, including those already handed to
     * the parser.
     */
    private static final class TempFiles
    implements AutoCloseable {
        private final List<AbstractTempFile> opened = Collections.synchronizedList(new ArrayList<>());
        private AbstractTempFile current;

        @Override
        public void close() {
            for (AbstractTempFile temp : this.opened) {
                MultipartRequestBodyProcessor.closeAndDelete(temp);
            }
        }

        public final AbstractTempFile current() {
            return this.current;
        }

        public final void noFile() {
            this.current = null;
        }
        
        /**
         * Creates the temp file for the request's cached user, makes it current and records it in
         * opened so that close will later remove it. An IOException is rethrown unchecked as
         * TractionRuntimeException.
         */
        public final AbstractTempFile createNewEmpty(String fileName, String contentType, TsiServletRequest req) {
            try {
                AbstractTempFile tempFile = TempFileUtil.createNewEmptyTempFile(
                        fileName, contentType, true, req.getCachedUser());
                this.current = tempFile;
                this.opened.add(tempFile);
                return this.current;
            } catch(IOException e) {
                throw new TractionRuntimeException(e);
            }
        }

        /**
         * Saves the current file and returns it. If saving fails, it logs the failure, builds an
         * error temp file from the file's data and closes and deletes the failed file. In every
         * case current is cleared, so a second call without a new file throws
         * IllegalStateException.
         */
        public final AbstractTempFile consumedSavedCurrentOrError() {
            if (this.current == null) {
                throw new IllegalStateException();
            }
            AbstractTempFile useTemp = this.current;
            try {
                useTemp.save();
                return useTemp;
            } catch (Exception e) {
                Debug.logWarning(Debug.multipart, e, "Failed to save temp file " + useTemp);
                AbstractTempFile errorFile = TempFileUtil.createErrorTempFile(useTemp.getFileData(), e);
                MultipartRequestBodyProcessor.closeAndDelete(useTemp);
                return errorFile;
            } finally {
                this.current = null;
            }
        }

        public void deleteCurrentIfPresent() {
            if (this.current != null) {
                MultipartRequestBodyProcessor.closeAndDelete(this.current);
            }
        }
    }

    /**
     * Rejects any content type that does not start with multipart/form-data, in any letter case,
     * and any that has no "boundary=" (matched case-sensitively). The delimiter passed to the
     * constructor is the boundary with "--" in front.
     */
    public static final MultipartRequestBodyProcessor createInstance(TsiServletRequest req, MultipartDataParser dp)
    throws IOException {
        if (!req.getContentType().toLowerCase().startsWith("multipart/form-data")) {
            throw new MultipartException("Wrong content type set for file upload");
        }
        Debug.multipart.println("|multi| content-type: ", req.getContentType());
        int ind = req.getContentType().indexOf("boundary=");
        if (ind == -1) {
            throw new MultipartException("boundary is not set");
        }
        // Parameters that follow the boundary and surrounding quotes are dropped. Body delimiters
        // are the boundary with "--" in front, e.g. "--abc".
        String rawBoundary = req.getContentType().substring(ind + 9).split(";", 2)[0].trim();
        // Surrounding quotes are removed only when both are present, e.g. multipart/form-data;
        // boundary="abc"; charset=x gives the raw text "abc" in quotes, then abc, then the
        // delimiter "--abc".
        String boundary = rawBoundary.length() >= 2 && rawBoundary.startsWith("\"") && rawBoundary.endsWith("\"")
            ? rawBoundary.substring(1, rawBoundary.length() - 1) : rawBoundary;
        if (boundary == null) {
            throw new MultipartException("boundary is not set");
        }
        return new MultipartRequestBodyProcessor(req, dp, req.getInputStream(), "--" + boundary);
    }

    /**
     * Compares bytes as unsigned values and returns the first non-zero difference. The len
     * arguments act as end indices, not counts, since the loop runs while off < len. If every
     * compared byte matches and both ends are reached, it returns 0. With the delimiter "--abc"
     * and a buffer holding "--abc--\r\n", comparing the first 5 bytes gives 0, so the closing
     * delimiter matches too.
     */
    public static final int compareBytes(byte[] b1, int off1, int len1, byte[] b2, int off2, int len2) {
        while (off1 < len1 && off2 < len2) {
            // compare as unsigned byte values
            int cmp = (b1[off1] & 0xFF) - (b2[off2] & 0xFF);
            if (cmp != 0) {
                return cmp;
            }
            ++off1;
            ++off2;
        }
        return (off1 == len1 && off2 == len2) ? 0 : (len2 - len1);
    }

    /**
     * A failed close is only logged, and the finally block still deletes the file.
     */
    private static final void closeAndDelete(TempFile tempFile) {
        if (tempFile != null) {
            try {
                tempFile.close();
            } catch(IOException e) {
                Debug.logWarning(Debug.multipart, e, "Failed to close temp file " + tempFile);
            } finally {
                tempFile.delete();
            }
        }
    }

    /**
     * Holds the TempFiles for this processor, which the methods reach through get().
     */
    private final JavaUtil.CleanupTargetWrapper<TempFiles> tempFiles;
    private final TsiServletRequest req;
    private final MultipartDataParser dp;
    private final String boundaryStr;
    private final ServletInputStream in;

    /**
     * Size of the line buffers. ServletInputStream.readLine stops at a newline or after this many
     * bytes, so a longer line comes back in pieces of up to 8192 bytes.
     */
    private int buffSize;
    private int lineBytesRead;
    private String line;
    private String lineLowercase;
    private OutputStream content;
    private String fileName;
    private String contentType;
    private String name;
    /**
     * Running count of content bytes written across all parts, checked by checkTotalRequestSizeX.
     */
    private long totalRequestSizeBytes;
    private boolean processed;

    private MultipartRequestBodyProcessor(TsiServletRequest req, MultipartDataParser dp, ServletInputStream in, String boundaryStr) {
        this.buffSize = 8192;
        this.totalRequestSizeBytes = 0;
        this.processed = false;
        this.req = req;
        this.dp = dp;
        this.boundaryStr = boundaryStr;
        this.in = in;
        this.tempFiles = JavaUtil.CleanupTargetWrapper.create(this, new TempFiles());
    }

    @Override
    public final void close()
    throws IOException {
        this.tempFiles.close();
    }

    public final void process()
    throws IOException, MultipartException {
        // process reads the stream, so only the first call does any work; later calls return at
        // once.
        if (this.processed) {
            return;
        }

        this.processed = true;

        boolean duplicateFileUpload = false;

        Debug.multipart.println("|multi| boundary: ", this.boundaryStr);


        byte[] b = new byte[buffSize]; //line byte buffer
        // read the first boundary
        this.lineBytesRead = this.in.readLine(b, 0, b.length);
        // An empty body tries a login lookup on the request, ignores any AuthException, and still
        // fails as truncated.
        if (this.lineBytesRead == -1) {
            try {
                AuthProvider.getInstance().findLogin(this.req);
            }
            catch (AuthException e) {
                // ignored
            }
            throw new MultipartException("InputStream truncated");
        }

        this.line = new String(b, 0, this.lineBytesRead, Encoding.getInternalEncodingCharset());
        Debug.multipart.println("(a) ", this.line);
        if (!this.line.startsWith(this.boundaryStr)) {
            // we must allow for noise preceding the MIMEpart objects
            // so we will simply read lines until we come to the boundary
            // and toss the junk
            while (!this.line.startsWith(this.boundaryStr)) {
                this.lineBytesRead = this.in.readLine(b, 0, b.length);
                if (this.lineBytesRead == -1) {
                    throw new MultipartException("Missing MIME boundary: looking for " + this.boundaryStr);
                }
                this.line = new String(b, 0, this.lineBytesRead, Encoding.getInternalEncodingCharset());
                Debug.multipart.println("(b) ", this.line);
            }
        }

        // we now should be directly at the header
        while (true) {
            // reset MIMEpart headers
            this.fileName = null;
            this.contentType = null;
            // name from content disposition header
            this.name = null;
            this.lineBytesRead = this.in.readLine(b, 0, b.length);
            if (this.lineBytesRead == -1) {
                // already at end.
                return;
            }
            this.line = new String(b, 0, this.lineBytesRead, Encoding.getInternalEncodingCharset());
            Debug.multipart.println("(c) ", this.line);
            this.lineLowercase = this.line.toLowerCase()
                .trim();
            if (!this.lineLowercase.startsWith("content-disposition")) {
                continue;
            }
            int ind = this.lineLowercase.indexOf("content-disposition: ");
            int ind2 = this.lineLowercase.indexOf(";");
            if (ind == -1 || ind2 == -1) {
                throw new MultipartException("Content Disposition line misformatted: " + this.line);
            }
            // For the lowercased line content-disposition: form-data; name="f"; filename="a.txt"
            // the disposition is form-data, name is f and filename is a.txt. The name and filename
            // are cut from the original line, so their letter case is kept.
            String disposition = this.lineLowercase.substring(ind + "content-disposition: ".length(), ind2);
            if (!disposition.equals("form-data")) {
                throw new MultipartException("Content Disposition of " + disposition + " is not supported");
            }
            // obtain the name
            int ind3 = this.lineLowercase.indexOf("name=\"", ind2);
            // The search for the closing quote starts right after the opening quote. A part with
            // no name ends the loop, and the method then throws.
            int ind4 = this.lineLowercase.indexOf("\"", ind3 + 6);
            // name is required
            if (ind3 == -1 || ind4 == -1) {
                break;
            }
            this.name = this.line.substring(ind3 + "name=\"".length(), ind4);
            int ind5 = this.lineLowercase.indexOf("filename=\"", ind4 + 2);
            int ind6 = this.lineLowercase.indexOf("\"", ind5 + "filename=\"".length());
            if (ind5 != -1 && ind6 != -1) {
                this.fileName = this.line.substring(ind5 + "filename=\"".length(), ind6);
            }
            // start file content storage
            if (this.fileName == null) {
                this.content = new ByteArrayOutputStream();
                this.tempFiles.get().noFile();
            }
            else {
                // ---- Getting ready to receive file upload ----
                this.fileName = UrlUtil.getUrlDecoded(this.fileName);
                // check for duplicates!

                duplicateFileUpload = false;
                // A name that matches, ignoring case, a file the parser already holds marks the
                // part as a duplicate. Its content is then written to a null stream and never
                // added to the parser.
                for (TempFile cur: this.dp.getFiles()) {
                    Debug.multipart.println("checking: ", cur.getFilename());
                    if (StringUtils.equalsIgnoreCase(cur.getFilename(), this.fileName)) {
                        duplicateFileUpload = true;
                    }    			
                }

                if (duplicateFileUpload) {
                    Debug.multipart.println("MultipartDataParser: ignoring duplicate file upload named '", this.name, "'");
                    tempFiles.get().noFile();
                    this.content = NullOutputStream.INSTANCE;
                }
            }
            // read in the next non-blank line
            this.lineBytesRead = this.in.readLine(b, 0, b.length);
            if (this.lineBytesRead == -1) {
                return;
            }

            // strip off the trailing line terminator
            if (this.lineBytesRead > 0) {
                if (b[this.lineBytesRead - 1] == 10) {
                    --this.lineBytesRead;
                }
            }
            if (this.lineBytesRead > 0) {
                if (b[this.lineBytesRead - 1] == 13) {
                    --this.lineBytesRead;
                }
            }
            this.line = new String(b, 0, this.lineBytesRead, Encoding.getInternalEncodingCharset());
            Debug.multipart.println("(d) ", this.line);

            this.lineLowercase = this.line.toLowerCase()
                .trim();
            // is there an optional header?
            if (this.lineLowercase.startsWith("content-type")) {
                int ind7 = this.lineLowercase.indexOf(" ");
                if (ind7 == -1) {
                    throw new MultipartException("Content-Type line misformatted: " + this.line);
                }
                this.contentType = this.lineLowercase.substring(ind7 + 1);
                // read another line, it should be an empty string "" if valid
                this.lineBytesRead = this.in.readLine(b, 0, b.length);
                if (this.lineBytesRead == -1) {
                    return;
                }
                if (this.lineBytesRead > 0) {
                    if (b[this.lineBytesRead - 1] == 10) {
                        --this.lineBytesRead;
                    }
                }
                if (this.lineBytesRead > 0) {
                    if (b[this.lineBytesRead - 1] == 13) {
                        --this.lineBytesRead;
                    }
                }
                if (this.lineBytesRead != 0) {
                    throw new MultipartException("Unexpected line in MIMEpart header: " + this.line);
                }
            }
            else if (this.lineBytesRead != 0) {
                throw new MultipartException("Misformatted line following disposition: " + this.line);
            }
            // The temp file is created once the part's Content-Type line has been read.
            if (this.fileName != null && !duplicateFileUpload) {
                AbstractTempFile current = this.tempFiles.get().createNewEmpty(this.fileName, this.contentType, this.req);
                this.content = current.getOutputStream();
            }

            // header has been read
            // now read the content
            boolean readingContent = true;
            boolean firstLine = true;
            byte[] buffbytes = new byte[buffSize];
            int buffnum = 0;
            byte[] boundaryarr = null;

            // A part named securepwd is never stored. The password is read straight from the
            // stream and set on the request, then lines are discarded up to the next delimiter or
            // the end of input.
            if ("securepwd".equals(this.name)) {
                this.req.setSecurePassword(SecurityAdmin.readPassword(this.in));
                boolean sawBoundary = false;
                while (!sawBoundary) {
                    this.lineBytesRead = this.in.readLine(b, 0, b.length);
                    if (this.lineBytesRead == -1) {
                        sawBoundary = true;
                    }
                    else {
                        this.line = new String(b, 0, this.lineBytesRead, Encoding.getInternalEncodingCharset());
                        Debug.multipart.println("(e) ", this.line);
                        if (this.line.startsWith(this.boundaryStr)) {
                            sawBoundary = true;
                        }
                    }
                }
                // do not write to output stream for secure password
                IOUtil.close(this.content);
            }
            else {

                // read in the next line
                this.lineBytesRead = this.in.readLine(b, 0, b.length);
                if (this.lineBytesRead == -1) {
                    return;
                }

                this.line = new String(b, 0, this.lineBytesRead, Encoding.getInternalEncodingCharset());

                // With the multipart channel enabled, it logs the raw line bytes, the decoded
                // chars and the re-encoded bytes in hex, so that charset round-trip problems can
                // be seen.
                if (Debug.multipart.enabled()) {
                    String temp = "";
                    for (int x = 0; x < this.lineBytesRead; ++x) {
                        temp = temp + Long.toHexString(b[x] & 0xFF) + " ";
                    }
                    Debug.multipart.println(temp);

                    Debug.multipart.println("(f) ", this.line);
                    Debug.multipart.println("resulting char array");
                    char[] ca = this.line.toCharArray();
                    temp = "";
                    for (int x = 0; x < ca.length; ++x) {
                        temp = temp + Long.toHexString(ca[x] & 0xFFFF) + " ";
                    }
                    Debug.multipart.println(temp);
                    Debug.multipart.println("resulting byte array");

                    byte[] ba = this.line.getBytes(Encoding.getInternalEncodingCharset());
                    temp = "";
                    for (int x = 0; x < ba.length; ++x) {
                        temp = temp + Long.toHexString(ba[x] & 0xFF) + " ";
                    }
                    Debug.multipart.println(temp);
                }

                // Content is kept one line behind the read position. A line is written only once
                // the following line is known not to be a delimiter, so the CRLF that comes before
                // a delimiter can be cut from the final content line.
                if (!this.line.startsWith(this.boundaryStr)) {
                    // save last lineBytesRead as we are going to read
                    // one-line-ahead for boundary checking
                    System.arraycopy(b, 0, buffbytes, 0, this.lineBytesRead);
                    buffnum = this.lineBytesRead;

                    this.lineBytesRead = this.in.readLine(b, 0, b.length);
                    if (lineBytesRead == -1) {
                        return;
                    }

                    this.line = new String(b, 0, this.lineBytesRead, Encoding.getInternalEncodingCharset());
                    Debug.multipart.println("(g) ", this.line);
                    firstLine = false;

                    if (this.line.startsWith(this.boundaryStr)) {
                        // boundary detected
                        readingContent = false;
                        if (buffnum > 0) {
                            if (buffbytes[buffnum - 1] == 10) {
                                --buffnum;
                            }
                        }
                        if (buffnum > 0) {
                            if (buffbytes[buffnum - 1] == 13) {
                                --buffnum;
                            }
                        }
                    }
                }
                else {
                    // The first line after the headers is already the delimiter, so the part is
                    // empty. buffnum is 0 here and nothing gets written.
                    readingContent = false;
                    if (buffnum > 0) {
                        if (buffbytes[buffnum - 1] == 10) {
                            --buffnum;
                        }
                    }
                    if (buffnum > 0) {
                        if (buffbytes[buffnum - 1] == 13) {
                            --buffnum;
                        }
                    }
                }
                // read data

                boundaryarr = this.boundaryStr.getBytes();

                // Each pass writes the buffered line, moves the newest line into the buffer and
                // reads the next one. It stops when a line starts with the delimiter, after first
                // stripping the trailing LF and then CR from the buffered line.
                while (readingContent) {
                    // write out last line read if following read is not
                    // a boundary
                    this.totalRequestSizeBytes += buffnum;
                    // The check comes before the write, so a part that pushes the total over the
                    // limit throws before its bytes reach the stream. Bytes from the final write
                    // after the loop are counted but not checked.
                    this.checkTotalRequestSizeX();
                    this.content.write(buffbytes, 0, buffnum);

                    System.arraycopy(b, 0, buffbytes, 0, this.lineBytesRead);
                    buffnum = this.lineBytesRead;

                    this.lineBytesRead = this.in.readLine(b, 0, b.length);
                    // end of input stream without another delimiter
                    if (this.lineBytesRead == -1) {
                        return;
                    }

                    // compare the start of the line read with the boundary
                    if (boundaryarr.length <= b.length) {
                        if (compareBytes(boundaryarr, 0, boundaryarr.length, b, 0, boundaryarr.length) == 0) {
                            // Boundary found; truncate the trailing
                            // \r\n (0x0D0A) or \n (0x0A) from the content
                            if (buffnum > 0) {
                                if (buffbytes[buffnum - 1] == 10) {
                                    --buffnum;
                                }
                            }
                            if (buffnum > 0) {
                                if (buffbytes[buffnum - 1] == 13) {
                                    --buffnum;
                                }
                            }
                            readingContent = false;
                        }
                    }
                }
                boundaryarr = null;
                // boundary found
                this.line = new String(b, 0, this.lineBytesRead, Encoding.getInternalEncodingCharset());
                // write the last line read
                if (!firstLine) {

                    this.totalRequestSizeBytes += buffnum;
                    this.content.write(buffbytes, 0, buffnum);

                }
                // For a plain field, content is the ByteArrayOutputStream set up when the part had
                // no filename, which getContentAsString depends on.
                if (this.fileName == null) {
                    // ---- Part that had no filename ----
                    this.dp.addValue(this.name, this.getContentAsString());
                }
                else if (!duplicateFileUpload) {
                    // ---- File that was uploaded ----
                    this.dp.addFile(this.tempFiles.get().consumedSavedCurrentOrError());
                }
            }

            // A delimiter line ending in "--", such as "--abc--", is the closing delimiter and
            // ends processing. Any other delimiter line starts the next part.
            if (this.line.trim()
                .endsWith("--")) {
                // this is the end of all file's to upload
                return;
            }
        }
        // Reached only by the break taken when a Content-Disposition line has no name="..." value.
        throw new MultipartException("Content Disposition line misformatted: " + this.line);
    }

    /**
     * If flushing or closing fails, any current temp file is closed and deleted, and the buffered
     * bytes are still decoded and returned using the internal charset.
     */
    private final String getContentAsString()
    throws TractionRuntimeException {
        try {
            this.content.flush();
            this.content.close();
        }
        catch (IOException e) {
            this.tempFiles.get().deleteCurrentIfPresent();
        }
        return ((ByteArrayOutputStream)this.content).toString(Encoding.getInternalEncodingCharset());
    }

    /**
     * The limit is read from the server configuration on every call. For example, with a maximum
     * of 1000 bytes a running total of 1000 passes and 1001 throws
     * RequestTooLargeMessageException.
     */
    private final void checkTotalRequestSizeX()
    throws RequestTooLargeMessageException {
        long maxRequestSizeBytes = ServerAdmin.getServerDataInterpreter().getMaxTotalRequestSizeBytes();
        if (this.totalRequestSizeBytes <= maxRequestSizeBytes) {
            return;
        }
        throw new RequestTooLargeMessageException(WebServerUtils
                .getRequestTooLargeErrorMessage(this.totalRequestSizeBytes, maxRequestSizeBytes));
    }
}
