/*
 * Holds one diff operation: an old part, a new part and a Type. The constructor is private, so
 * instances come only from the static factories. The type and part references are final, but the
 * parts' contents can still be rewritten after creation.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.sdl.SDL;

import java.util.Objects;

/**
 * Represents a line number and a representation of the change operation
 * between lines.
 */
@SDL(tag = "diff")
public final class Difference {

	/**
	 * Possible values for the type of a Difference
	 */
	public enum Type {
		SAME,
		REMOVED,
		CHANGED,
		ADDED;
		
		/**
		 * Null on both sides counts as SAME, and a null on one side alone gives ADDED or REMOVED;
		 * otherwise equals() picks SAME or CHANGED, e.g. get(null, "x") gives ADDED.
		 */
		public static final Type get(final Object oldValue, final Object newValue) {
			if (oldValue == null) {
				if (newValue == null) {
					return (SAME);
				} else {
					return (ADDED);
				}
			} else if (newValue == null) {
				return (REMOVED);
			} else if (oldValue.equals(newValue)) {
				return (SAME);
			} else {
				return (CHANGED);
			}
		}
	}

	/**
	 * Both parts get line number 0, for callers that have no line position.
	 */
	public static final Difference createInstance(final String A, final String B, final Type type) {
		return (createInstance(0, A, 0, B, type));
	}
	
	/**
	 * Both values are null at index 0, typed SAME, so isSame() is true for it.
	 */
	public static final Difference createEmptyInstance() {
		return (createInstance(0, null, 0, null, Type.SAME));
	}

	public static final Difference createInstance(final int lineNumberA, final String A, final int lineNumberB, final String B, final Type type) {
		return (new Difference(new DifferencePart(A, lineNumberA), new DifferencePart(B, lineNumberB), type));
	}
	
	public static Difference createInstance(final DifferencePart A, final DifferencePart B, final Type type) {
		Objects.requireNonNull(type, "Type");
		return (new Difference(A, B, type));
	}
	
	public final Type type;

	public final DifferencePart A;
	public final DifferencePart B;

	private Difference(final DifferencePart A, final DifferencePart B, final Type type) {
		this.type = type;
		this.A = A;
		this.B = B;
	}
	
	public DifferencePart getOld() {
		return (A);
	}
	
	public DifferencePart getNew() {
		return (B);
	}

	public boolean isSame() {
		return type == Type.SAME;
	}

	public boolean isRemoved() {
		return type == Type.REMOVED;
	}

	public boolean isChanged() {
		return type == Type.CHANGED;
	}

	public boolean isAdded() {
		return type == Type.ADDED;
	}

	@Override
	public String toString() {
		// Indices 3 and 5 with CHANGED render as "3:5 > " plus the old part, "->" and the new
		// part.
		StringBuilder sb = new StringBuilder();
		sb.append(A.index);
		sb.append(':');
		sb.append(B.index);
		sb.append(' ');
		switch (type) {
			case SAME:
				sb.append("= ").append(A);
				break;
			case REMOVED:
				sb.append("- ").append(A);
				break;
			case CHANGED:
				sb.append("> ").append(A).append("->").append(B);
				break;
			case ADDED:
				sb.append("+ ").append(B);
				break;
		}
		return sb.toString();
	}

}
