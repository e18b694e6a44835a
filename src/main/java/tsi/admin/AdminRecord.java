/*
 * Pairs a servio buffer, fixed at construction (a new one from the no-argument constructor), with
 * a target journal that starts null until set. The record counts as empty while the buffer's size
 * is zero.
 */
package tsi.admin;

import tsi.journal.servio;

/**
 * Holds a buffer and the journal it targets.
 */
public
class AdminRecord {
    private final servio          buffer;
    private       TsiDbJournalInfo targetJournal = null;

    public
    AdminRecord() {
        this(new servio());
    }

    public
    AdminRecord(final servio buffer) {
        this.buffer = buffer;
    }

    public
    servio getBuffer() {
        return buffer;
    }

    public
    boolean isEmpty() {
        return buffer.size() == 0;
    }

    public
    TsiDbJournalInfo getTargetJournal() {
        return targetJournal;
    }

    public
    void setTargetJournal(final TsiDbJournalInfo targetJournal) {
        this.targetJournal = targetJournal;
    }
}
