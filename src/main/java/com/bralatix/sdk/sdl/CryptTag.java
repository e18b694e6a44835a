/*
 * Renders a tag's children to text and passes that text through a DESede cipher, printing the
 * result. eval asks getCipher for a cipher; getCipher chooses the algorithm with getCipherName,
 * the direction with the subclass's getMode, and the key with getKey, which turns the server
 * password into UTF-8 bytes, then a key spec, then a secret key. Each failure along this path is
 * logged to Debug.sdl and gives null, and eval then prints the children's output unchanged.
 * Subclasses supply doOperation and getMode and use the Base64 helpers encode and decode. A new
 * cipher is built on every eval, so no cipher state is shared between calls.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public abstract class CryptTag extends Tag {
    protected CryptTag(Configuration config) {
        super(config);
    }


    public static final String SERVER_KEY_PROPERTY_NAME = "sdlencrypt_password";
    public static final String DEFAULT_SERVER_KEY = "XXX";
    public static final String DEFAULT_CIPHER_NAME = "DESede";

    /**
     * Evaluates the children into a buffer and prints the result of the cipher operation on it.
     * If no cipher is available or the operation fails, the unchanged content is printed.
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {

        Cipher cipher = getCipher(scope);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The children write into a buffer rather than to out, so that doOperation gets the whole
        // text in one piece for a single doFinal call.
        evalChildren(scope, pw);
        pw.flush();
        String val = sw.toString();
        if (cipher != null) {
            try {
                // If doFinal throws, the exception is only logged and val still holds the plain
                // children output, which is what gets printed.
                val = doOperation(cipher, val);
            } catch (IllegalBlockSizeException ibse) {
                ibse.printStackTrace(Debug.sdl);
            } catch (BadPaddingException bpe) {
                bpe.printStackTrace(Debug.sdl);
            }
        }
        out.print(val);
    }

    /**
     * Subclasses should implement this method to do their thing (e.g. encrypt or decrypt).
     */
    protected abstract String doOperation(Cipher cipher, String val) throws IllegalBlockSizeException, BadPaddingException;

    protected Key getKey(Scope scope) {

        String password = getPassword(scope);
        // These raw password bytes become the key material for the key spec.
        byte[] b = string2bytes(password);
        SecretKeyFactory kf;
        try {
            kf = SecretKeyFactory.getInstance(getCipherName(scope));
            return kf.generateSecret(getKeySpec(scope, b));
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace(Debug.sdl);
        } catch (InvalidKeySpecException ikse) {
            ikse.printStackTrace(Debug.sdl);
        }
        return null;
    }

    /**
     * Convert String to byte[] using UTF-8
     */
    public final static byte[] string2bytes(String s) {
    	try {    		
    		// Every Java platform must support UTF-8, so the fallback to the default charset is
    		// not expected to run; bytes2string uses the same charset so that text survives a
    		// round trip.
    		return s.getBytes("UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		// This should never happen.
    		return s.getBytes();
    	}
    }

    /**
     * Convert byte[] to String using UTF-8
     */
    public final static String bytes2string(byte[] b) {
    	try {
    		return new String(b, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		// This should never happen.
    		return new String(b);
    	}    	
    }

    protected KeySpec getKeySpec(Scope scope, byte[] b) {

        try {
            // DESedeKeySpec reads the first 24 bytes of b and throws InvalidKeyException when b is
            // shorter; that case is logged and null is returned.
            return new DESedeKeySpec(b);
        } catch (InvalidKeyException ike) {
            ike.printStackTrace(Debug.sdl);
        }
        return null;
    }

    protected Cipher getCipher(Scope scope) {

        Cipher c = null;
        String cipherName = getCipherName(scope);
        try {
            c = Cipher.getInstance(cipherName);
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace(Debug.sdl);
        } catch (NoSuchPaddingException nspe) {
            nspe.printStackTrace(Debug.sdl);
        }
        if (c != null) {
            try {
                // If init rejects the key, c is reset to null so that eval skips the cipher step
                // instead of using an uninitialised cipher.
                c.init(getMode(scope), getKey(scope));
            } catch (InvalidKeyException ike) {
                ike.printStackTrace(Debug.sdl);
                c = null;
            }
        }
        return c;
    }

    protected String getCipherName(Scope scope) {

        // getKeySpec always builds a DESede spec, so overriding only this name would pair a
        // different algorithm with a DESede key spec.
        return DEFAULT_CIPHER_NAME;
    }

    protected abstract int getMode(Scope scope);

    protected String encode(byte[] b) {

        return FormUtil.base64encode(b);
    }

    protected byte[] decode(String s) {

        return FormUtil.base64decode(s);
    }

    protected String getPassword(Scope scope) {

        // The password comes from the server settings under SERVER_KEY_PROPERTY_NAME, with
        // DEFAULT_SERVER_KEY passed as the default.
        return SimpleProperties.loadLicenseEncrypted(
                scope.getContext().getServer().getSettings(),
                SERVER_KEY_PROPERTY_NAME, DEFAULT_SERVER_KEY);
    }
}
