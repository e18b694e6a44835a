/*
 * Renders a field's attachment list by running an SDL output template. The template's parameters
 * come from the form values and the field's configuration, and the rendered markup is returned as
 * one view-data item.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class AttachmentsListDataProvider extends AbstractDataProvider {

  public AttachmentsListDataProvider(Context context, FormDefinition definition, Field field) {
    super(context, definition, field);
  }

  @Override
  public ArrayList<ViewContent> getFieldData(GetProperty formValues) {
    SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, "com.bralatix.sdl.gwtrpc.data.dropattachment_#output");
    Scope s = eval.newScope();
    // The form's attachments, attachments_count and attachments_next_number values are passed
    // under the filecollection_ names.
    HashMap<String,String> params = new HashMap<String,String>();
    params.put("base64", "false");
    params.put("filecollection_next_file_number", formValues.getProperty("attachments_next_number"));
    params.put("filecollection_count", formValues.getProperty("attachments_count"));
    params.put("filecollection_files", formValues.getProperty("attachments"));
    params.put("filecollection_error", null);
    // Here images falls back to "false" and numbers to "true" when the field's configuration sets
    // neither.
    params.put("previewimages", SimpleProperties.loadString(field.getConfiguration(), "images", "false"));
    params.put("numbers", SimpleProperties.loadString(field.getConfiguration(), "numbers", "true"));
    // The parameters are attached to the scope before eval so that the template can read them as
    // its current properties.
    PropertyProvider.setCurrentGetProperty(s, SimpleProperties.asGetProperty(params));
    
    String output = eval.eval();
    ViewData data = new ViewData();
    data.setOutput(output);
    // The result is always a one-element list, whatever the template outputs.
    ArrayList<ViewContent> ret = new ArrayList<ViewContent>();
    ret.add(data);
    return ret;
  }
  
  
}
