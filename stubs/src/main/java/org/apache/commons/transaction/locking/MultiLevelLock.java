// Stands in for org.apache.commons.transaction.locking.MultiLevelLock as commons-transaction 1.0 has it, the version
// Slide 2.1 was built against: Slide's WebDAV methods and stores release a lock through release(Object) returning
// nothing. No registry serves 1.0 (Maven Central has 1.1 and 1.2, whose release returns boolean), so this interface
// takes the place of the 1.2 one; the served 1.2 GenericLock still implements it and does the locking, its own
// release answering the 1.0 call.
package org.apache.commons.transaction.locking;

public interface MultiLevelLock {

    boolean acquire(Object ownerId, int targetLockLevel, boolean wait, boolean reentrant, long timeoutMSecs)
            throws InterruptedException;

    int getLockLevel(Object ownerId);

    default void release(Object ownerId) {
        ((GenericLock) this).release(ownerId);
    }
}
