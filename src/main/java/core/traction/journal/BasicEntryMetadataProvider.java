/*
 * Looks up basic entry metadata for a given fqid.
 */
package core.traction.journal;

public interface BasicEntryMetadataProvider {
	
	public BasicEntryMetadata get(long fqid);
	
}
