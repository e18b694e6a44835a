package com.bralatix.sdk.util.process;

import java.io.IOException;
import java.io.InputStream;

import com.bralatix.sdk.TractionOutputStream;

/** The result of a processing step: written once through getOutputStream, then read through getInputStream. */
public interface Result {

    /** The stream to write the result to. */
    TractionOutputStream getOutputStream() throws IOException;

    /** The stream to read the written result from. */
    InputStream getInputStream() throws IOException;

    /** The number of bytes written. */
    long getLength();

    /** Releases what the result holds (e.g. deletes its temporary file). */
    void release();
}
