/*
 * Records a center entry as a THIS cross-reference, calling initDate after setting id and type.
 */
package tsi.view;

import tsi.entry;

public class XRefCenter extends XRef
{
  public XRefCenter(long center, entry centerMsg)
  {
    super(centerMsg);
    showid = center;
    type = THIS;
    initDate();
  }
}
