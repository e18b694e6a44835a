package com.bralatix.sdk.util;

import java.security.MessageDigest;

/**
 * These are string-level encrypt and decrypt pairs; each decrypt is expected to invert its
 * matching encrypt.
 */
public interface CryptUtil {

	/**
	 * Encrypt string used TF journal encryption
	 */
	public String journalEncrypt(String string);

	/**
	 * Decrypt string used in TF journal encryption
	 */
	public String journalDecrypt(String string);
	
	/**
	 * Encrypt string used in TF license
	 */
	public String licenseEncrypt(final String string);

	/**
	 * Decrypt string used in TF license
	 */
	public String licenseDecrypt(final String string);

	/**
	 * Return a secure random key of the requested size
	 * @param size is the desired size of the key  
	 * @return the random key
	 */
	public String getSecureRandomKey(int size);

	/**
	 * Get message digest
	 * @return MessageDigest
	 */
	public MessageDigest getMessageDigest();

}
