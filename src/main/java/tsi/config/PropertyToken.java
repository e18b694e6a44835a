/*
 * Abstract base for tokens linked into a singly linked chain through next; each subclass supplies
 * its raw text and a locale-dependent evaluation.
 */
package tsi.config;

import com.bralatix.sdk.TractionLocale;

abstract class PropertyToken
{
    private PropertyToken next;

    public PropertyToken ()
    {
        this.next = null;
    }

    public abstract String getRaw ();

    public abstract String eval (TractionLocale l);

    public final PropertyToken getNext ()
    {
        return next;
    }

    public final void setNext
        (PropertyToken next)
    {
        this.next = next;
    }
}
