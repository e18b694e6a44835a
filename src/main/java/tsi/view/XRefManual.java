/*
 * Builds a manual cross-reference for one side of a verb, storing the given id as showid; a
 * subject gets type THIS_OBJECT, an object THIS_SUBJECT.
 */
package tsi.view;

import tsi.entry;

public class XRefManual extends XRef
{
  @Override
  public String toString()
  {
    return "man: dt=" + this.dt +
    "   verb=" + this.verb +
    "   showid=" + this.showid +
    "   type=" + this.type +
    "   column=" + this.column;
  }

  public XRefManual(long subject, int verb, entry centerMsg)
  {
    super(centerMsg);
    this.verb = verb;
    showid = subject;
    type = THIS_OBJECT;
    initDate();
  }

  /**
   * Argument order (int first, then long) separates this overload from the subject constructor.
   */
  public XRefManual(int verb, long object, entry centerMsg)
  {
    super(centerMsg);
    this.verb = verb;
    showid = object;
    type = THIS_SUBJECT;
    initDate();
  }
}
