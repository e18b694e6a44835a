package com.bralatix.sdk.util;

import com.bralatix.sdk.util.log.Debug;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * This class contains encoding-related utility functions.
 *
 */
public final class Encoding
{

    /** Common UTF-8 character set encoding */
    public static final String UTF8 = "UTF-8";

    /**
     * BOM byte values, cast to byte because they exceed the signed byte range.
     */
    private static final byte FE = (byte)0xfe;
    private static final byte FF = (byte)0xff;
    private static final byte EF = (byte)0xef;
    private static final byte BB = (byte)0xbb;
    private static final byte BF = (byte)0xbf;

    private Encoding()
    {
    }

    
    //
    // BOM handling
    //

    private enum CharsetWithBom
    {
        /**
         * get returns the first match in declaration order, so this order decides between BOMs
         * that share leading bytes.
         */
        UTF8(StandardCharsets.UTF_8, new byte [] {
                EF, BB, BF }),
        UTF32_LE("UTF_32LE", new byte [] {
                FF, FE, 0, 0 }),
        UTF16_LE(StandardCharsets.UTF_16LE, new byte [] {
                FF, FE }),
        UTF16_BE(StandardCharsets.UTF_16BE, new byte [] {
                FE, FF }),
        UTF32_BE("UTF_32BE", new byte [] {
                0, 0, FE, FF });

        /** if null, the Charset is not supported by this JDK */
        private final Charset charset;

        /** name of the intended Charset, such as "UTF-16BE" */
        private final String name;

        /**
         * the byte sequence for the Charset, such as the BOM sequence for the given Charset
         */
        private final byte[] bomBytes;


        // constructor invoked for charsets supported by the JDK
        CharsetWithBom(Charset charset, byte[] bomBytes)
        {
            this.charset = charset;
            this.name = charset.name();
            this.bomBytes = bomBytes;
        }

        // constructor invoked for charsets that may not be supported by the JDK
        CharsetWithBom(String name, byte[] bomBytes)
        {
            // getCharset returns null when this JDK rejects the name. getUseCharset then handles
            // the missing charset.
            this.charset = Encoding.getCharset(name, null);
            this.name = name;
            this.bomBytes = bomBytes;
        }

        public static final CharsetWithBom get(byte[] bytes)
        {
            // sanity check and math
            if (bytes.length < 2)
                return null;

            for (CharsetWithBom cwb : values())
                if (cwb.matches(bytes))
                    return cwb;

            return null;
        }

        public final Charset getCharset()
        {
            return charset;
        }

        public final boolean matches(byte[] bytes)
        {
            // sanity check and math
            if (bomBytes.length > bytes.length)
                return false;

            // Compares only the leading bomBytes.length bytes. The rest of the array is content.
            if (Arrays.equals(bomBytes, 0, bomBytes.length, bytes, 0, bomBytes.length))
                return true;

            return false;
        }

        public final String getString(byte[] bytes, Charset requestedCharset)
        {
            // Starts decoding after the BOM, so the returned text never includes the BOM bytes.
            return new String(bytes, bomBytes.length, bytes.length - bomBytes.length, getUseCharset(requestedCharset));
        }

        private final Charset getUseCharset(Charset requestedCharset)
        {
            if (requestedCharset == null)
            {
                if (charset == null)
                {
                    // The warning carries a fresh exception so the log shows the caller's stack.
                    Debug.logWarning(Debug.encoding, new IllegalArgumentException(),
                            "Found BOM for unsupported charset " + name + "; trying UTF-8 instead");
                    return StandardCharsets.UTF_8;
                }
                else
                {
                    return charset;
                }
            }
            else
            {
                // Compares both the object and the name because charset may be null for an
                // unsupported BOM.
                if (!requestedCharset.equals(charset) && !requestedCharset.name().equals(name))
                    Debug.logWarning(Debug.encoding, new IllegalArgumentException(),
                            "Using requested charset " + requestedCharset + ", but found BOM for charset " + name);
                // An explicitly requested charset always wins over the BOM, even when they
                // disagree.
                return requestedCharset;
            }
        }
    }



    //
    // Default external and internal encoding (API for encoding)
    //

    /** Default external character set encoding */
    private static volatile Charset EXTERNAL_CHARSET = StandardCharsets.UTF_8;




    //
    // Internal pure encoding methods
    //

    /** Gets a String (Unicode in memory) from a byte array, ASSUMING the byte array was encoded with "internal" (UTF-8)*/
    public static String getStringWithInternalEncoding(byte[] bytes)
    {
        if (bytes == null)
            return null;
        // Always decodes as UTF-8. A null array gives null rather than an exception.
        return new String(bytes, getInternalEncodingCharset());
    }

    /** Same as: <code>String str = new String(bytes, offset, length, getInternalEncodingCharset());</code> */
    public static String getStringWithInternalEncoding(byte[] bytes, int offset, int length)
    {
        if (bytes == null)
            return null;
        return new String(bytes, offset, length, getInternalEncodingCharset());
    }

    /** Gets a byte array, for the "internal" (UTF-8) encoding, from a String object (Unicode in memory) */
    public static final byte[] getBytesForInternalEncoding(String str)
    {
        if (str == null)
            return null;
        return str.getBytes(getInternalEncodingCharset());
    }

    /** Gets the internal character set encoding */
    public static String getInternalEncoding()
    {
        return StandardCharsets.UTF_8.name();
    }

    public static Charset getInternalEncodingCharset()
    {
        return StandardCharsets.UTF_8;
    }





    //
    // Encoding functions for clients (external)
    //

    /** Get the external character set encoding */
    public static final String getExternalEncoding()
    {
        return EXTERNAL_CHARSET.name();
    }

    /** Get the external character set encoding as a fully scoped Java charset class */
    public static final Charset getExternalEncodingCharset()
    {
        return EXTERNAL_CHARSET;
    }

    /** Set the external character set encoding */
    public static final void setExternalEncoding(String name)
    {
        // A blank name is ignored and the current external charset is kept.
        if (StringUtils.isBlank(name))
            return;

        try
        {
            // Throws for illegal or unsupported names, which the catch below reports without
            // changing the charset.
            Charset forName = Charset.forName(name);

            // Requesting UTF-8 changes nothing. Only a different charset replaces the field, and
            // it prints a warning first.
            if (!forName.equals(StandardCharsets.UTF_8))
            {
                Debug.err.println("---------------------------------------------------------------------");
                Debug.err.println("CAUTION!! Overriding EXTERNAL encoding with: <" + forName + ">");
                Debug.err.println("Are you sure you know what you are doing?  If not, please remove the");
                Debug.err.println("line that starts with 'defaultencoding' from Traction.properties.");
                Debug.err.println("---------------------------------------------------------------------");
                Debug.encoding.println("Overriding default external encoding ", StandardCharsets.UTF_8, " with <", name, "> replacing previous external encoding <", EXTERNAL_CHARSET, ">");
                EXTERNAL_CHARSET = forName;
            }
        }
        catch (Exception ex)
        {
            // The previous external charset stays in effect after an invalid name.
            Debug.err.println("---------------------------------------------------------------------");
            Debug.err.println("WARNING!! You have attempted to override the system's default external");
            Debug.err.println("encoding (not itself to be undertaken lightly) with an INVALID");
            Debug.err.println("ENCODING.  Java does not accept <" + name + "> as a valid encoding.");
            Debug.err.println("Please fix the line 'defaultencoding' in Traction.properties.");
            Debug.err.println("The encoding has NOT been overridden and remains <" + EXTERNAL_CHARSET + "> ");
            Debug.err.println("---------------------------------------------------------------------");
        }
    }


    //
    // Misc encoding methods
    //

    /**
     *  Returns the Charset for the given name, otherwise returns the given default Charset
     */
    public static final Charset getCharset(String charsetName, Charset defaultCharset)
    {
        try
        {
            // A null or unknown name throws here, and the default is returned instead.
            return Charset.forName(charsetName);
        }
        catch (Exception e)
        {
            Debug.logInfo(Debug.encoding, e, "Can't find Charset for name " + charsetName);
            return defaultCharset;
        }
    }


    /**
     * Returns the Charset specified in the byte array BOM, otherwise, if none, returns null
     */
    public static final Charset guessCharsetFromBom(byte[] bytes)
    {
        // Returns null when there is no recognised BOM and also when the BOM's charset is not
        // supported.
        if (bytes == null)
            return null;

        // get the CharsetWithBom and use it, if we have it
        CharsetWithBom fromBom = CharsetWithBom.get(bytes);
        if (fromBom != null)
            return fromBom.getCharset();
        else
            return null;
    }

    /**
     * Use this to parse the byte array of an XML document etc.
     *
     * If a BOM is found it is skipped, and the requested Charset is used if given, otherwise the
     * Charset of the BOM (or UTF-8 if that Charset is unsupported).
     *
     * @param bytes the bytes of the document
     * @param requestedCharsetEncoding the Charset to decode with; if null, the BOM's Charset or UTF-8 is used
     * @return a String of the document
     */
    public static final String getString(byte[] bytes, Charset requestedCharsetEncoding)
    {
        if (bytes == null)
            return null;

        // get the CharsetWithBom and use it, if we have it
        CharsetWithBom fromBom = CharsetWithBom.get(bytes);
        if (fromBom != null)
        {
            return fromBom.getString(bytes, requestedCharsetEncoding);
        }
        else
        {
            // fallback when the BOM was not detected
            // for cases where the client already loaded the Charset
            if (requestedCharsetEncoding != null)
                return new String(bytes, requestedCharsetEncoding);

            // for cases where the client gives no charset
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
