/*
 * Wraps a user suggest box and navigates to the chosen user's view as soon as a suggestion is
 * selected; reset passes straight to the box.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.Composite;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBox;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;
import com.bralatix.gwt.traction.client.controls.UserOracle;
import com.bralatix.gwt.view.client.ViewEngine;

public class UserSearchBox extends Composite implements SelectionHandler<User> {
    
    private final SimpleSuggestBox<User,UserOracle> box = SimpleSuggestBoxFactory.createForUser();
        
    public UserSearchBox() {
        box.addSelectionHandler(this);
        initWidget(box);
    }
    
    public void reset() {
        box.reset();
    }

    @Override
    public void onSelection(SelectionEvent<User> event) {
        ViewEngine.navigate(ViewEngine.state.toUser(event.getSelectedItem()));
    }
    

}
