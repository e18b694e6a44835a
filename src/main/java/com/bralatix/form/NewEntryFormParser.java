package com.bralatix.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.form.StandardFormParser;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;

/**
 * this form parser reads the request data from a new entry form.
 */

/**
 *
 * @deprecated this class has many vestigial elements and reflects early versions of SDK.
 * Currently you should interrogate the attributes provided by the framework and access
 * the parameters using the methods provided by {@link TractionRequest}.
 */
@Deprecated
public class NewEntryFormParser extends StandardFormParser {
    
    /** form name */    
    public static final String FORM_NAME = "newentrysdk";
    
    public static final String LABELS_FIELD = "labelnames";
    
    public static final String TITLE_FIELD = "titlename";
    
    public static final String CONTENT_FIELD = "content";
    
    public static final String PROJECT_FIELD = "projectnames";
    
    public static final String TEXT_ONLY_FIELD = "textonly";
    
    public static final String OBJ_PROJ_FIELD = "objproj";
    
    public static final String OBJ_ENTRY_FIELD = "objentry";
    
    public static final String TRIGGER_NEW = "submit new entry";
    
    public static final char SEP_CHAR = ' ';

    
    public NewEntryFormParser(Configuration config, TractionRequest req) {
        super(config, req);
    }
    
    /**
     * returns action requested.
     */
    public String getViewAction() {
        RequestData reqdata = getRequestData();
        // Both branches read the same action field, so the trigger never changes the result. The
        // value may be null.
        String ret, trigger = reqdata.findTrigger();
        if(TRIGGER_NEW.equals(trigger)) {
            ret = reqdata.getValue("action");
        } else {
            // not really expecting to get action if not for new trigger
            ret = reqdata.getValue("action");
        }
        // Every call is logged to the form-parser debug channel.
        Debug.formparser.println("NewEntryFormParser:getViewAction: " + ret);
        return ret;
    }
    
    // APIish get methods 
    
    public String getProjectName() {
        return getRequestParameterValue(PROJECT_FIELD);
    }
    
    public String getTitle() {
        return getRequestParameterValue(TITLE_FIELD);
    }
    
    public String getContent() {
        return getRequestParameterValue(CONTENT_FIELD);
    }

    public boolean getTextOnly () {
       String to = getRequestParameterValue(TEXT_ONLY_FIELD);  
       // The field value is only logged; this always returns false.
       Debug.sdk.println("getTextOnly: "+to);
       return false;
    }
    
    public String getObjProject () {
        return  getRequestParameterValue(OBJ_PROJ_FIELD);
    }

    public int getObjEntry () {
        // -1 is the fallback handed to stringToInt for a missing or unconvertible objentry.
        return  NativeTypeConversion.stringToInt(getRequestParameterValue(OBJ_ENTRY_FIELD), -1);
    }
    

}
