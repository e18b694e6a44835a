package tsi.view;

/**
 * Row for the entry itself; type THIS skips the label check in isVisibleToUser.
 */
public class XRefCenter extends XRef
{
  public XRefCenter(long center)
  {
    showid = center;
    type = THIS;
    initDate();
  }
}
