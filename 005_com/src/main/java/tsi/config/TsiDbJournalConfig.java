/*
 * Gives the file journal configuration a second class name and adds nothing.
 */
package tsi.config;

public final class TsiDbJournalConfig extends TsiDbFileJournalConfig {}
