/*
 * Immutable outcome of one list cleanup pass: bytes still held by kept locators, bytes freed by
 * removed ones, and the removal count.
 */
package tsi.cache;

final class DiscardObjectsFromListResult {
	
	/**
	 * Both byte sizes add INC_BYTESIZE per locator to that locator's own bytesize.
	 */
	public final long newListByteSize;
	public final long totalFreedBytes;
	public final int evictions;
	
	DiscardObjectsFromListResult( final long list_bytesize, final long total_freed_bytes, final int evictions ) {
		
		this.newListByteSize = list_bytesize;
		this.totalFreedBytes = total_freed_bytes;
		this.evictions = evictions;
		
	}
	
}
