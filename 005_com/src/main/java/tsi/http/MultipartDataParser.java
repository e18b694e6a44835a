/*
 * Parses a multipart/form-data request body by handing itself to a MultipartRequestBodyProcessor,
 * which feeds form values in through addValue and uploaded temp files through addFile. Read
 * failures, direct or as a cause, become RequestReadFailureMessageException. Other runtime errors
 * are wrapped in TractionRuntimeException unless they already are one.
 */
package tsi.http;

import com.bralatix.sdk.RequestReadFailureMessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.FileUtil;

import core.traction.sdk.file.AbstractTempFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultipartDataParser extends GenericDataParser{

	private final List<AbstractTempFile> files = new ArrayList<>();

	public MultipartDataParser(TsiServletRequest req){
	    super(req, true);
        boolean success = false;
        try(MultipartRequestBodyProcessor processor = MultipartRequestBodyProcessor.createInstance(req, this)) {
            processor.process();
            success = true;
        } catch (IOException e) {
            throw new RequestReadFailureMessageException(e);
        } catch(TractionRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw new RequestReadFailureMessageException(e);
            }

            throw new TractionRuntimeException(e);
        } finally {
            // On any failure the files collected so far are deleted before the exception leaves
            // the constructor.
            if (!success) {
                FileUtil.deleteTemporaryFiles(this.files);
            }
        }

        this.cleanse();

        //apply first file description
        if (!this.files.isEmpty()) {
            // Only the first uploaded file supplies the file description; with no files this step
            // is skipped.
            this.applyFileDescription(files.getFirst());
        }
	}

    @Override
    public final List<? extends AbstractTempFile> getFiles() {
        // Returns a copy, so callers cannot change the parser's own list.
        return new ArrayList<>(this.files);
    }

    protected final void addFile(AbstractTempFile tempFile) {
        this.files.add(tempFile);
    }

}
