/*
 * Encrypts and decrypts strings with Triple DES keys derived from license data, and supplies
 * base64, digest-checked payload, HMAC-SHA1 and MD5 token helpers. encrypt turns UTF-8 text into
 * cipher bytes and then base64 text, and decrypt runs the same steps backwards. The journal and
 * license variants first rebuild their key from ServerAdmin state, padding the base text to even
 * length and passing it through append and readObject before DESedeKeySpec. When no key can be
 * built, both directions fall back to plain base64. The CryptUtil instance at the top routes
 * callers to these static methods.
 */
package tsi.util;

import Acme.Crypto.ShaHash;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.CryptUtil;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.MD5Util;
import com.bralatix.sdk.util.log.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;

public class Crypt
    {
        public static final CryptUtil TRACTION_CRYPTO = new CryptUtil() {
            @Override
            public final String journalDecrypt(String string)
            { return Crypt.journal_decrypt(string); }

            @Override
            public final String journalEncrypt(String string)
            { return Crypt.journal_encrypt(string); }

            @Override
            public final String licenseDecrypt(String string)
            { return Crypt.license_decrypt(string); }

            @Override
            public final String licenseEncrypt(String string)
            { return Crypt.license_encrypt(string); }

            // Returns 2 * byteSize lowercase hex characters built from SecureRandom bytes.
            @Override
            public final String getSecureRandomKey(int byteSize)
                { 
                byte[] bytes = new byte[byteSize];
                new SecureRandom().nextBytes(bytes);
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes)
                 {
                 // Masking with 0xF0 drops the sign extension of a negative byte before the shift,
                 // so each nibble is 0 to 15: byte -1 (0xFF) gives "ff", and 0x3C gives "3c".
                 int upper = (b & 0xF0) >> 4;
                 int lower = (b & 0x0F);
                 sb.append(HEX_DIGITS[upper]);
                 sb.append(HEX_DIGITS[lower]);
                 }
                return sb.toString();
                }

            @Override
            public final MessageDigest getMessageDigest()
                {
                return MD5Util.getMessageDigest();
                }
            };
        
        /**
         * Read only by getLicenseEncryptionSeed, as the input to displayName.
         */
        private static int LICENSE_ENCRYPTION_SEED_MAGIC_NUMBER = 1111;
        private static final char[] HEX_DIGITS =
                { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        /**
         * With this bare name, Cipher.getInstance uses the provider's default mode and padding.
         */
        private static final String TRIPLE_DES = "DESede";
        /**
         * 
         * Checks that the data starts with "key=" (directly or after base64 decoding) followed by the SHA-1 hash of
         * the key and the payload.
         * 
         * @param ret This is used as an OUTPUT parameter - ret.length must be >= 1, and it must be of the form byte[][] { new byte[0] };
         * @throws java.io.IOException Declared for callers reading the data
         * @return Returns true if everything checks out.
         */
        public static boolean verify(String key, byte[][] ret, byte[] data) throws IOException
            {
            // Expected layout: bytes 0 to 3 are "key=", bytes 4 to 23 the 20-byte digest, byte 24
            // is skipped, and the payload runs from byte 25 to the end. For 125 bytes, len = 125 -
            // 25 = 100. The prefix test needs at least 4 bytes, and len is non-negative only from
            // 25 bytes.
            byte[] b = data;
            if (b[0] != 'k' || b[1] != 'e' || b[2] != 'y' || b[3] != '=')
                {
                // Data without the prefix gets one base64 decode and a second prefix test, never a
                // second decode.
                b = base64decode(b);
                if (b[0] != 'k' || b[1] != 'e' || b[2] != 'y' || b[3] != '=')
                    {
                    return false;
                    }
                }
            boolean verifies = true;
            ShaHash h = new ShaHash();
            int len = b.length - 4 - 20 - 1;
            // The digest covers the key's ASCII text followed by the payload, so a payload checks
            // out only under the same key; byte 24 is in neither the digest nor the output.
            h.addASCII(key);
            h.add(b, 1 + 4 + 20, len);
            byte[] hb = h.get();
            for (int i = 0; i < 20; i++)
                {
                if (b[4 + i] != hb[i])
                    {
                    verifies = false;
                    break;
                    }
                }
            if (!verifies)
                return false;
            // ret[0] is replaced only on success; on a false return the caller's array is left as
            // passed.
            byte[] newb = new byte[len];
            System.arraycopy(b, 1 + 4 + 20, newb, 0, len);
            ret[0] = newb;
            return true;
            }

        /**
         * Uses the JavaMail MIME base64 stream encoder; a MessagingException or IOException is
         * logged and gives null.
         */
        public static byte[] base64encode(byte[] b)
            {
            byte[] ret = null;
            try
                {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                OutputStream os = MimeUtility.encode(baos, "base64");
                os.write(b);
                os.flush();
                ret = baos.toByteArray();
                }
            catch (MessagingException | IOException e)
                {
                logException(e);
                }
            return ret;
            }

        /**
         * Decodes through the MIME base64 stream and reads it to the end; a failure is logged and
         * gives null.
         */
        public static byte[] base64decode(byte[] b)
            {
            byte[] ret = null;
            try
                {
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                InputStream is = MimeUtility.decode(bais, "base64");
                ret = IOUtil.readContentBytes(is);
                }
            catch (MessagingException | IOException e)
                {
                logException(e);
                }
            return ret;
            }

        /**
         * When decoding fails, the input string comes back unchanged.
         */
        public static String base64decode(String s)
            {
            byte[] bytes = base64decode(string2bytes(s));
            if (bytes == null)
                return s;
            return bytes2string(bytes);
            }

        public static String base64encode(String s)
            {
            byte[] bytes = base64encode(string2bytes(s));
            if (bytes == null)
                return s;
            return bytes2string(bytes);
            }

        /**
         * The phrase "most recent characters were:" is 28 characters long, so idx + 28 keeps the
         * phrase and cuts everything after it. Output goes to Debug.log when it is set, otherwise
         * to stderr.
         */
        private static final void logException(Exception e)
            {
            String str = e.toString();
            int idx = str.indexOf("most recent characters were:");
            if (idx != -1)
                {
                //hide the characters that were being processed
                str = str.substring(0, idx + 28) + " (suppressed)";
                }
            if (Debug.log == null)
                {
                System.err.println(str);
                }
            else
                {
                Debug.log.println(str);
                }
            }

        public static final byte[] string2bytes(String str)
            {
            return str.getBytes(StandardCharsets.UTF_8);
            }

        public static final String bytes2string(byte[] b)
            {
            return new String(b, StandardCharsets.UTF_8);
            }

        /**
         * Uses the license ID in the current journal's creation details, or that of the installed
         * license when no database is current, with a fixed text when no ID is found. The key is
         * rebuilt from ServerAdmin state on every call.
         */
        private static Key journal_key()
            {
            String base = "There is no journal for this server.";
            if (ServerAdmin.getDbList().hasCurrent())
                {
                base = ServerAdmin.getJournalInfo().getCreationDetails().getLicenseId();
                if (base == null)
                    base = "There is no license ID in the journal.";
                }
            else
                {
                CLicenseInfo license = ServerAdmin.getLicenseInfo();
                if (license != null)
                    {
                    base = license.getLicenseID();
                    }
                if (base == null)
                    {
                    base = "There is no license ID in the license.";
                    }
                }
            // append needs an even length: with an odd length, the last character sits at even
            // index sz - 1 and would be written to c[-1].
            if (base.length() % 2 != 0)
                base += "0";
            // DESedeKeySpec reads the first 24 bytes of the UTF-8 result and throws
            // InvalidKeyException when fewer are present, which leaves the key null.
            String key = readObject(append(base));
            byte[] keyBytes = string2bytes(key);
            try
                {
                return SecretKeyFactory.getInstance(TRIPLE_DES).generateSecret(new DESedeKeySpec(keyBytes));
                }
            catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException e)
                {
                // no key available
                }
            // A null key makes encrypt and decrypt skip the cipher and apply only base64.
            return null;
            }

        /**
         * Builds a string 1.5 times as long from an even-length one, prefilled with '-'.
         * Even-index characters fill the even slots of the first sz positions in reverse order,
         * and odd-index characters keep their own index. For each odd i, a derived character goes
         * to c[sz + (i - 1) / 2], in the last third. It reads c[i - 1] from the output as filled
         * so far, not from src, so the order of writes changes the result.
         */
        public static String append(String src)
            {
            int sz = src.length();
            int dsz = (int) (sz * 1.5);
            char[] c = new char[dsz];
            Arrays.fill(c, '-');
            for (int i = 0; i < sz; i++)
                if (i % 2 == 0)
                    c[sz - i - 2] = src.charAt(i);
                else
                    {
                    c[i] = src.charAt(i);
                    c[sz + ((i - 1) / 2)] = (char) (c[i - 1] + c[i] - 4 - '-');
                    }
            return new String(c);
            }

        /**
         * Prefers the license's owner master key, then its license ID, then a fixed text; the rest
         * of the derivation matches journal_key.
         */
        private static Key license_key()
            {
            String base = "There is no license for this server.";
            CLicenseInfo license = ServerAdmin.getLicenseInfo();
            if (license != null)
                {
                base = license.getOwnerMasterKey();
                if (base == null)
                    base = license.getLicenseID();
                if (base == null)
                    base = "There is no license ID in the license.";
                }
            if (base.length() % 2 != 0)
                base += "0";
            String key = readObject(append(base));
            byte[] keyBytes = string2bytes(key);
            try
                {
                return SecretKeyFactory.getInstance(TRIPLE_DES).generateSecret(new DESedeKeySpec(keyBytes));
                }
            catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException e)
                {
                // no key available
                }
            return null;
            }

        public static String journal_encrypt(String s)
            {
            return encrypt(journal_key(), s);
            }

        public static String journal_decrypt(String s)
            {
            return decrypt(journal_key(), s);
            }

        public static String license_encrypt(String s)
            {
            return encrypt(license_key(), s);
            }

        public static String license_decrypt(String s)
            {
            return decrypt(license_key(), s);
            }

        /**
         * With a null key, or after a listed cipher exception is logged, the plaintext bytes are
         * base64-encoded instead of cipher bytes. Any other exception returns s as given, with no
         * base64.
         */
        public static String encrypt(Key key, String s)
            {
            if (s == null)
                return null;
            byte[] enc = null;
            if (key != null)
                {
                try
                    {
                    Cipher cipher = Cipher.getInstance(TRIPLE_DES);
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    enc = cipher.doFinal(string2bytes(s));
                    }
                catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException | NoSuchAlgorithmException e)
                    {
                    logException(e);
                    }
                catch (Exception e)
                    {
                    return s;// fall back to the plain text if there's a problem
                    }

                }
            if (enc == null)
                enc = string2bytes(s);
            enc = base64encode(enc);
            return bytes2string(enc);
            }

        /**
         * A listed cipher exception is logged and the base64-decoded bytes are returned as text;
         * any other exception returns s as given. With a null key, only encrypt's base64 step is
         * undone, so a round trip needs the same key state on both sides.
         */
        public static String decrypt(Key key, String s)
            {
            if (s == null)
                return s;

            byte[] enc = string2bytes(s);
            enc = base64decode(enc);
            if (key != null)
                {
                try
                    {
                    Cipher cipher = Cipher.getInstance(TRIPLE_DES);
                    cipher.init(Cipher.DECRYPT_MODE, key);
                    enc = cipher.doFinal(enc);
                    }
                catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException | NoSuchAlgorithmException e)
                    {
                    logException(e);
                    }
                catch (Exception e)
                    {
                    return s;// fall back to the given text if there's a problem
                    }
                }
            return bytes2string(enc);
            }

        /**
         * 
         * Reads the file and verifies its content with {@link #verify(String, byte[][], byte[])}.
         * 
         * @param ret This is used as an OUTPUT parameter - ret.length must be >= 1, and it must be of the form byte[][] { new byte[0] };
         * @throws java.io.IOException Throws an IOException if there is a problem reading file
         * @return Returns true if everything checks out.
         */
        public static boolean verify(String key, byte[][] ret, String filePath) throws IOException
            {
            // Reads the file into an array sized by available(), then applies the byte-array
            // check.
            byte[] b;
            try (InputStream input = JavaFileUtil.getBufferedInputStream( new File( filePath ) ))
                {
                b = new byte[input.available()];
                input.read(b);
                }

            return Crypt.verify(key, ret, b);
            }

        public static final String getHmacHash(String key, String message)
            {

            try
                {
                // The key and message bytes come from the platform default charset, not UTF-8 as
                // in the helpers above.
                Mac mac = Mac.getInstance("HmacSHA1");
                SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA1");
                mac.init(secret);
                byte[] digest = mac.doFinal(message.getBytes());
                // raw digest bytes mapped one-to-one to characters
                return new String(digest, StandardCharsets.ISO_8859_1);
                }
            catch (Exception e)
                {
                // Runtime exceptions pass through unchanged; checked ones such as
                // NoSuchAlgorithmException or InvalidKeyException are wrapped.
                if (e instanceof RuntimeException)
                    {
                    throw (RuntimeException) e;
                    }
                else
                    {
                    throw new TractionRuntimeException(e);
                    }
                }
            }

        /**
         * readObject always returns an even length, which append requires.
         */
        public static String getLicenseEncryptionSeed()
            {
            return append(readObject(displayName(LICENSE_ENCRYPTION_SEED_MAGIC_NUMBER)));
            }

        private static String displayName(int num)
            {
            return String.valueOf(num * num - 2 * num);
            }

        /**
         * Each input character is followed by the character 'z' - s + i, where i is its output
         * position, twice its input index; a 5-character input gives 10 characters.
         */
        private static String readObject(String src)
            {
            int sz = src.length();
            int dsz = 2 * sz;
            char[] c = new char[dsz];
            for (int i = 0; i < dsz; i += 2)
                {
                char s = src.charAt(i / 2);
                c[i] = s;
                c[i + 1] = (char) ('z' - s + i);
                }
            return new String(c);
            }

        /**
         * Hashes cleartext password with the MD5 algorithm, then base 64 encodes it. 
         * @param pw The 'cleartext' password to perform this operation upon.
         * @return Base64 encoded MD5 hash of original 'cleartext' password.
         */
        public static String getHashedLoginToken(final String pw)
            {
            if (pw == null) 
                {
                return null;
                }
            // The password bytes come from the platform default charset, not UTF-8.
            byte[] ret = pw.getBytes();
            try
                {
                final MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(ret);
                ret = md.digest();
                } 
            catch (NoSuchAlgorithmException e)
                {
                Debug.logSevere(e, "The MD5 digest algorithm was not available");
                }
            // The 16-byte MD5 digest is base64-encoded and turned into a string using the default
            // charset.
            ret = base64encode(ret);
            return new String(ret);
            }
    }
