package com.bralatix.gwt.forms.client;

import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;

import java.util.HashMap;

/**
 * The set of getters and setters for updating
 * a form between client and server.
 */
public interface HasFieldValues {

   /**
    * Render values into this form from the specified FormData.
    *
    * It is important to call CommonForm.finishRendering() after this is finished
    * so the form state (html etc) can be fully synced up with the UI.
    *
    * @param data
    */
   public void render(FormData data);

   /**
    * Retrieves the form field values and adds them to the values map.
    *
    * @param values The map receiving the values.
    */
   public void submit(HashMap<String, String> values);


   /**
    * Resets the form from the given data; the flag means different things to different
    * implementations.
    */
   public void reset(FormData data, boolean isInitAction);


   /**
    * Update values in a form that already exists.
    *
    * @param updatedData
    */
   public void update(UpdatedFormData updatedData);

}
