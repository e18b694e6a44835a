package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.CryptTag;
import com.bralatix.sdk.sdl.Scope;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Decrypt
 *
 * @sdltag !docgroup SecurityTags
 * @sdltag.icon utilities-terminal
 * @sdltag.description
 *    Decrypt the content of this tag.  The content of the tag should be a
 *    Base64-encoded string.  This string should have been previously encoded with the
 *    sdl:encrypt tag.
 *
 *    Set the 'sdlencrypt_password' server property to a password to be used for
 *    encryption.  E.g.:
 *    <pre>{@code
 *    &lt;launch&gt;
 *        &lt;server port=&quot;8080&quot;&gt;
 *            &lt;property name=&quot;sdlencrypt_password&quot; value=&quot;YOUR_PASSWORD&quot; /&gt;
 *        &lt;/server&gt;
 *    &lt;/launch&gt;
 *    }</pre>
 *
 *    <br/>
 *    <em>Caution!</em> If you change the password, existing encrypted content will no longer be
 *    decryptable.
 *
 * @sdltag.example 
 * <pre>{@code
 * <sdl:enclose str="str">
 * 			For want of a nail the shoe was lost;<br/>
 * 			For want of a shoe the horse was lost;<br/>
 * 			For want of a horse the rider was lost;<br/>
 * 			For the want of a rider the battle was lost.<br/>
 * 			<sdl:encrypt><sdl:eval exp="~$ str $~" /></sdl:encrypt><br/>
 * 			<sdl:decrypt><sdl:eval exp="~$ str $~" /></sdl:decrypt>
 * </sdl:enclose>
 * }</pre>
 *
 * @sdltag.example &lt;sdl:decrypt /&gt;
 */
public class Decrypt extends CryptTag {
    public Decrypt(Configuration config) {
        super(config);
    }


    @Override
    protected String doOperation(Cipher cipher, String val)
            throws IllegalBlockSizeException, BadPaddingException {

        return bytes2string(cipher.doFinal(decode(val)));
    }

    @Override
    protected int getMode(Scope scope) {
        return Cipher.DECRYPT_MODE;
    }
}
