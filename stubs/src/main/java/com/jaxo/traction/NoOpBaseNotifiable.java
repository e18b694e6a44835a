// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// A Notifiable that ignores everything; subclasses override what they need.
package com.jaxo.traction;

import com.jaxo.jasp.element.Tag;

public class NoOpBaseNotifiable implements Notifiable {

    @Override
    public void notifyStartEntry() {
    }

    @Override
    public void notifyEndEntry() {
    }

    @Override
    public void notifyStartItem(Item item) {
    }

    @Override
    public void notifyEndItem(Item item) {
    }

    @Override
    public void notifyText(String text) {
    }

    @Override
    public void notifyWhiteSpaces(String text) {
    }

    @Override
    public void notifyEntryReference(EntryReference ref) {
    }

    @Override
    public void notifyQuotedExpression(QuotedExpression qexp) {
    }

    @Override
    public void notifyRsExpression(RapidSelector sel) {
    }

    @Override
    public void notifyURL(URL url) {
    }

    @Override
    public void notifyMention(Mention mention) {
    }

    @Override
    public void notifyCategory(CategoryTag tag) {
    }

    @Override
    public void notifyStartImage(Tag img) {
    }

    /** No user is known. */
    @Override
    public int getUserId(String userName) {
        return -2;
    }
}
