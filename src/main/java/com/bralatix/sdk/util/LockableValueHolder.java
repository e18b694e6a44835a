package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A simple class for locking a value such that it can't be changed.
 * 
 * It can also be exposed as a {@link Supplier} via {@link #asSupplier()}.
 * 
 */
@Beta
public final class LockableValueHolder<T> {
	
	public static final <T> LockableValueHolder<T> getInstance(T initialValue, boolean initialLockState, boolean nullable) {
		if (!nullable) {
			// A null initial value is rejected only when the holder is not nullable, and the
			// locked state doesn't matter.
			Objects.requireNonNull(initialValue);
		}
		
		return new LockableValueHolder<>(initialValue, initialLockState, nullable);
	}
	
	private T value;
	private boolean lockedState;
	private final boolean nullable;
	
	private LockableValueHolder(T value, boolean lockedState, boolean nullable) {
		this.value = value;
		this.lockedState = lockedState;
		this.nullable = nullable;
	}
	
	public final T getValue() {
		return value;
	}
	
	/**
	 * @return true iff the value is locked so setValue won't do anything
	 */
	public final boolean isLocked() {
		return lockedState;
	}
	
	/**
	 * Set whether this wrapper is locked or not. If it is locked ({@link #isLocked()}), then the value can not be changed.
	 * @param newLockedState Whether the value should be locked, if so, changes will be disabled.
	 * @return true if the prior lock state was true
	 */
	public final boolean setLocked(boolean newLockedState) {
		boolean wasLocked = lockedState;
		this.lockedState = newLockedState;
		return wasLocked;
	}
	
	public final boolean setValue(T newValue) {
		
		// A locked holder ignores the new value and returns false without checking it for null.
		if (!lockedState) {
			
			if (!nullable) {
				Objects.requireNonNull(newValue, "new value");
			}
			
			this.value = newValue;
			return true;
		}
		return false;
	}
	
	public final boolean hasValue(T value) {
		if (Objects.equals(this.value, value)) {
			return true;
		}
		return false;
	}
	
	public final Supplier<T> asSupplier() {
		// The supplier reads the live value on each call, so it sees later changes.
		return () -> getValue();
	}
	
	public final ValueHolder<T> asValueHolder() {
		return new ValueHolder<T>() {

			@Override
			public final T get() {
				return LockableValueHolder.this.getValue();
			}

			@Override
			public final boolean set(T newValue) {
				// Writes go through setValue, so the lock and null rules still apply.
				return LockableValueHolder.this.setValue(newValue);
			}
			
		};
		
	}
	
	public final LockableValueHolder<T> copy() {
		// Copies the state of the holder; the value reference itself is shared.
		return new LockableValueHolder<>(value, lockedState, nullable);
	}
	
	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof LockableValueHolder<?>)) {
			return false;
		}
		
		LockableValueHolder<?> otherHolder = (LockableValueHolder<?>) other;
		
		if (Objects.equals(value, otherHolder.value) 
				&& lockedState == otherHolder.lockedState
				&& nullable == otherHolder.nullable) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public final int hashCode() {
		// The hash uses the mutable value and lock state, so a holder changed while in a hash set
		// can't be found again.
		return Objects.hash(value, lockedState, nullable);
	}

	@Override
	public final String toString() {
		if (lockedState) {
			return value + " (locked)";
		} else {
			return value + " (unlocked)";
		}
	}
	
}
