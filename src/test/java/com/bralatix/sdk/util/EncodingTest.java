package com.bralatix.sdk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

/**
 * Decoding a document by its byte order mark.
 */
class EncodingTest {

    @Test
    void decodesATextWithAUtf32LittleEndianMark() {
        Charset utf32le = Charset.forName("UTF-32LE");
        byte[] text = "Hello".getBytes(utf32le);
        byte[] bytes = ByteBuffer.allocate(4 + text.length).put(new byte[] { (byte) 0xff, (byte) 0xfe, 0, 0 }).put(text).array();

        assertEquals("Hello", Encoding.getString(bytes, null));
    }
}
