/*
 * Round-trips url parameters through the form fields whose names start with "nav_". getValues
 * parses the configured "url" property and copies each matching parameter into its field.
 * setValues writes every such field back as a parameter and stores the rebuilt url under
 * "new_url". The sdate and edate parameters are converted between the url date format and
 * millisecond strings in both directions.
 */
package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * A base for data sources that read the parameters of a configured url into
 * the "nav_" fields of the form, and write them back into a new url.
 */
public class StandardNavigationDataSource
extends AbstractDataSource
{
    
    protected StandardNavigationDataSource(Context context, Configuration sourceFactoryConfig, FormDefinition definition)
    {
        super(context, sourceFactoryConfig, definition);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.data.DataSource#getValues(java.util.Map, com.bralatix.sdk.props.GetPutProperty)
     */
    @Override
    public void getValues(Map<String, String> defaultValues, GetPutProperty formStore)
    {
        String urlSpec = formProperties().getProperty("url");
        // With no base url, no field is filled and the default values are not applied either.
        if (StringUtils.isBlank(urlSpec)) {
            return;
        }
        
        TractionUrl url = ctx.getSdkFactory().parseUrl(urlSpec);
        
        for (String name : getFieldNames()) {
            if (name.startsWith("nav_")) {
                // Strips the "nav_" prefix; for example "nav_sdate" reads the "sdate" parameter.
                String paramName = name.substring(4);
                String value = url.getParameter(paramName);
                // A parameter missing from the url leaves its field unset.
                if (value != null) {
                    
                    String fieldValue = paramValue2fieldValue(paramName, value);
                    
                    formStore.putProperty(name, fieldValue);
                }
            }
        }
        
        applyDefaultValues(defaultValues, formStore);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.data.DataSource#setValues(com.bralatix.sdk.props.GetProperty, com.bralatix.sdk.props.GetPutProperty)
     */
    @Override
    public void setValues(GetProperty formValues, GetPutProperty errors)
    {
        String urlSpec = formProperties().getProperty("url");
        if (StringUtils.isBlank(urlSpec)) {
            // With no base url, an error is recorded under "_standard_navigation" and no "new_url"
            // is produced.
            errors.putProperty("_standard_navigation", "No base URL supplied.");
            return;
        }
        TractionUrl url = ctx.getSdkFactory().parseUrl(urlSpec);
        
        for (String name : getFieldNames()) {
            if (name.startsWith("nav_")) {
                String paramName = name.substring(4);
                // Every "nav_" field is written back, including fields with no value in
                // formValues.
                url.setParameter(paramName, fieldValue2paramValue(paramName, formValues.getProperty(name)));
            }
        }
        
        // The rebuilt url is stored in the form properties, not in errors.
        formProperties().putProperty("new_url", url.getUrlGenerator().here());
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.data.DataSource#getUpdatedDependentValues(com.bralatix.sdk.props.GetProperty, java.lang.String)
     */
    @Override
    public Map<String, String> getUpdatedDependentValues(GetProperty formValues, String modifiedFieldName)
    {
        return Collections.emptyMap();
    }
    
    
    protected String paramValue2fieldValue(String paramName, String paramValue)
    {
        switch (paramName) {
        case "sdate":
        case "edate":
            Date date;
            try {
                // A parsed date is treated as local midnight and shifted to GMT, then returned as
                // milliseconds. Text that does not parse is returned unchanged.
                date = DateFormats.getUrlDateFormat().parse(paramValue);
            }
            catch (ParseException e) {
                return paramValue;
            }
            return NativeTypeConversion.longToString(
                    DateUtil.cvtMidnightLocalToGmt(date, TimeZone.getDefault()).getTime());
            
        default:
            return paramValue;
        }
        
    }
    
    protected String fieldValue2paramValue(String paramName, String fieldValue)
    {
        switch (paramName) {
        case "sdate":
        case "edate":
            // A missing or unparsable value falls back to 0. Zero or a negative value gives null,
            // so no date is written.
            long raw = NativeTypeConversion.stringToLong(fieldValue, 0L);
            if (raw <= 0) {
                return null;
            }
            // Reverses paramValue2fieldValue by shifting GMT midnight back to local time before
            // formatting.
            Date date = DateUtil.cvtMidnightGmtToLocal(new Date(raw), TimeZone.getDefault());
            
            return DateFormats.getUrlDateFormat().format(date);
            
        default:
            return fieldValue;
        }
        
    }
    
}
