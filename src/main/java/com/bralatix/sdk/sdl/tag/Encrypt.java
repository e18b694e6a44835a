package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.CryptTag;
import com.bralatix.sdk.sdl.Scope;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Encrypt
 *
 * @sdltag !docgroup SecurityTags
 * @sdltag.description
 *    Wrap a string in an Encrypt tag to scramble what's in that data.
 *    Platform will automatically encrypt with respect to the password stored
 *    in sdlencrypt_password.
 *    <br/>
 *    <br/>
 *    <em>Caution!</em> If you change the password, existing encrypted content will no longer be
 *    decryptable.
 *    <br/>
 *    <br/>
 *    The output of this tag is Base64 encoded.  You may give this to a user and ask them to send
 *    it back to you later.  You may store it on your server and decode it later (perhaps in a
 *    subsequent web request) with sdl:decrypt.
 *    
 */

public class Encrypt extends CryptTag {
    public Encrypt(Configuration config) {
        super(config);
    }


    @Override
    protected String doOperation(Cipher cipher, String val)
            throws IllegalBlockSizeException, BadPaddingException {

        return encode(cipher.doFinal(string2bytes(val)));
    }

    @Override
    protected int getMode(Scope scope) {
        return Cipher.ENCRYPT_MODE;
    }
}
