/*
 * A SkinProperty variant built by passing 2 to its superclass, naming a default digest value.
 */
package tsi.sdk.props;

public class DigestProperty extends SkinProperty {

	public final static String VAL_DEFAULT_DIGEST = "default-digest";
	
	public DigestProperty() {
		super(2);
	}
	
}
