/*
 * Pairs a string encoding, passed to StringKey, with a CreateInstance that creator() returns
 * unchanged.
 */
package tsi.cache;

public class PrincipalKey extends StringKey {
	private CreateInstance creator_;

	public PrincipalKey(String encoding, CreateInstance creator) {
		super(encoding);
		this.creator_ = creator;
	}

	public CreateInstance creator() {
		return creator_;
	}

}
