package tsi.admin.security;

import com.bralatix.sdk.admin.DistinguishedName;

/**
 * The subject fields a user enters for a new self-signed key (see GenKey), composed into an X.500
 * distinguished name for KeyStoreWrapper.generateKey.
 */
public final class X500Wrapper {

	private final String commonName;
	private final String organizationalUnit;
	private final String organization;
	private final String locality;
	private final String state;
	private final String country;

	public X500Wrapper(String commonName, String organizationalUnit, String organization, String locality,
			String state, String country) {
		this.commonName = commonName;
		this.organizationalUnit = organizationalUnit;
		this.organization = organization;
		this.locality = locality;
		this.state = state;
		this.country = country;
	}

	/**
	 * The distinguished name, for example "CN=host.example.com, OU=IT, O=Example, L=Boston,
	 * ST=MA, C=US". Empty fields are left out; values are escaped with
	 * {@link DistinguishedName#escape(String)}.
	 */
	public String getDN() {
		StringBuilder dn = new StringBuilder();
		append(dn, "CN", commonName);
		append(dn, "OU", organizationalUnit);
		append(dn, "O", organization);
		append(dn, "L", locality);
		append(dn, "ST", state);
		append(dn, "C", country);
		return dn.toString();
	}

	private static void append(StringBuilder dn, String key, String value) {
		if (value == null || value.isBlank())
			return;
		if (dn.length() > 0)
			dn.append(", ");
		dn.append(key).append('=').append(DistinguishedName.escape(value.trim()));
	}

	@Override
	public String toString() {
		return getDN();
	}
}
