/*
 * Packs and unpacks 64-bit ids whose high 32 bits hold a project id.
 */
package core.traction.sdk.util;

public final class AtomUtil {
	private AtomUtil() {
	}

	/**
	 * Moves the project bits from 16..47 up to 32..63 and keeps the low 16 label bits: 0x30005
	 * becomes 0x300000005, whose project id is 3.
	 */
	public static final long labelNameIdInt2LabelNameIdLong(final long labelNameId) {
		final long label = (labelNameId & 0x00000000ffffL);
		final long proj = (labelNameId & 0xffffffff0000L);
		return (proj << 16) | label;
	}

	public static final int labelNameId2ProjectId(final long labelNameId) {
		return (int) (labelNameId >> 32);
	}

	public static final long projectAndLabelNameId2LabelNameId(final int projectId, final int labelId) {
		return (((long) projectId) << 32) | labelId;
	}

	public static final int projectIdFromFqid(final long fqid) {
		return (int) (fqid >> 32);
	}
}
