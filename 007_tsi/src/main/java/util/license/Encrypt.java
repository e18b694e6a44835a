/*
 * Command-line tool that reads a properties file and serializes it with CLicenseInfo.writeProps.
 * It writes the result to the output file as base64. The output has a "key=" line holding a SHA
 * digest of the license seed followed by the data, then a newline, then the data itself.
 */
package util.license;

import Acme.Crypto.ShaHash;

import com.bralatix.sdk.util.log.Debug;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import tsi.admin.CLicenseInfo;
import tsi.util.Crypt;

public class Encrypt
{
public static void main(String[] argv)
	{
	// Exactly two file arguments are needed, input then output. Extra arguments are ignored.
	if (argv.length < 2)
		{
		System.err.println("Not enough parameters.  Syntax: encrypt inputfile outputfile");
		System.exit(1);
		}
	byte[] b = null;
	try {
		FileInputStream fis = new FileInputStream(argv[0]);
		Properties p = new Properties();
		p.load(fis);
		b = CLicenseInfo.writeProps(p);
		fis.close();
		}
	catch (IOException e)
		{
		System.err.println("Could not read input file");
		System.exit(1);
		}
	try {
		FileOutputStream fos = new FileOutputStream(argv[1]);
		// The output stream is closed by encrypt, not here.
		encrypt(b, fos);
		}
	catch (IOException e) { System.err.println("IOException"); }
	}

/**
 * If base64 wrapping fails, the error is logged and the raw stream is used instead.
 */
private static final void encrypt(String key, byte[] b, OutputStream out, boolean base64) throws IOException
	{
	if (base64)
		{
		try { out = MimeUtility.encode(out, "base64"); }
		catch (MessagingException e) { Debug.err.println(e.toString()); }
		}
	// The digest covers the key's ASCII text followed by all of b, so changing either the seed or
	// the data changes hb.
	ShaHash h = new ShaHash();
	h.addASCII(key);
	h.add(b,0,b.length);
	byte[] hb = h.get();
	out.write('k');
	out.write('e');
	out.write('y');
	out.write('=');
	out.write(hb);
	out.write('\n'); // a newline separates the key line from the data
	out.write(b);
	out.flush();
	// Closes the caller's stream, through the base64 wrapper when one is used.
	out.close();
	}

/**
 * Defaults to base64 output.
 */
public static void encrypt(byte[] b, OutputStream fos) throws IOException
	{
	encrypt(b, fos, true);
	}
public static void encrypt(byte[] b, OutputStream fos, boolean base64) throws IOException
	{
	// Sign with the license encryption seed.
	encrypt(Crypt.getLicenseEncryptionSeed(),b,fos,base64);
	}
}
