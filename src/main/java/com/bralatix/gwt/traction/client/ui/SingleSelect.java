/*
 * Extends SingleListBox without adding any members, so it behaves exactly as that widget.
 */
package com.bralatix.gwt.traction.client.ui;

import com.tractionsoftware.gwt.user.client.ui.SingleListBox;

public class SingleSelect extends SingleListBox {

}
