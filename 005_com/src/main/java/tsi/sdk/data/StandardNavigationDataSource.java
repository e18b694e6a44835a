package tsi.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * DataSource for navigation within planView, dashboard, etc. It is intended to work in conjunction with appropriate
 * handling in the UI (JSP) to actually cause the navigation to occur. Field names should be nav_paramName for
 * URL parameters that should be carried forward (the parameter name is the field name without the nav_ part).
 */
public class StandardNavigationDataSource extends AbstractDataSource {

	protected StandardNavigationDataSource(Context context, Configuration sourceFactoryConfig, FormDefinition definition) {
		super(context, sourceFactoryConfig, definition);
	}

	/**
	 * @see com.bralatix.sdk.data.DataSource#getValues(java.util.Map, com.bralatix.sdk.props.GetPutProperty)
	 */
	@Override
	public void getValues(Map<String, String> defaultValues, GetPutProperty formStore) {
		// No fields are filled, and no defaults are applied, when the url form property is blank.
		String urlSpec = formProperties().getProperty("url");
		if (StringUtils.isBlank(urlSpec)) {
			return;
		}
		TractionUrl url = context.getSdkFactory().parseUrl(urlSpec, context);
		for (String name : getFieldNames()) {
			// A field named "nav_x" is filled from URL parameter "x". Other fields are ignored.
			if (name.startsWith("nav_")) {
				String paramName = name.substring("nav_".length());
				String value = url.getParameter(paramName);
				if (value != null) {
					String fieldValue = paramValue2fieldValue(paramName, value);
					formStore.putProperty(name, fieldValue);
				}
			}
		}
		applyDefaultValues(defaultValues, formStore);
	}

	/**
	 * @see com.bralatix.sdk.data.DataSource#setValues(com.bralatix.sdk.props.GetProperty, com.bralatix.sdk.props.GetPutProperty)
	 */
	@Override
	public void setValues(GetProperty formValues, GetPutProperty errors) {
		String urlSpec = formProperties().getProperty("url");
		if (StringUtils.isBlank(urlSpec)) {
			errors.putProperty("_standard_navigation", "No base URL supplied.");
			return;
		}
		TractionUrl url = context.getSdkFactory().parseUrl(urlSpec, context);
		for (String name : getFieldNames()) {
			if (name.startsWith("nav_")) {
				String paramName = name.substring("nav_".length());
				// Every nav_ field sets its parameter, even when the field is empty. In that case
				// the converted value may be null.
				url.setParameter(paramName, fieldValue2paramValue(paramName, formValues.getProperty(name)));
			}
		}
		// The rebuilt URL goes back into the form properties as "new_url".
		formProperties().putProperty("new_url", url.getUrlGenerator().here());
	}

	/**
	 * @see com.bralatix.sdk.data.DataSource#getDraftDisplayTitle(com.bralatix.sdk.props.GetProperty)
	 */
	@Override
	public String getDraftDisplayTitle(GetProperty formValues) {
		return null; // navigation source is not saved
	}

	/**
	 * @see com.bralatix.sdk.data.DataSource#getDraftType(com.bralatix.sdk.props.GetProperty)
	 */
	@Override
	public PersonalDraftType getDraftType(GetProperty formValues) {
		return null; // navigation source is not saved
	}

	/**
	 * @see com.bralatix.sdk.data.DataSource#getUpdatedDependentValues(com.bralatix.sdk.props.GetProperty, java.lang.String)
	 */
	@Override
	public Map<String, String> getUpdatedDependentValues(GetProperty formValues, String modifiedFieldName) {
		return null;
	}
	
	/** Convert the representation in the URL to something simpler for saving */
	protected String paramValue2fieldValue(String paramName, String paramValue) {
		switch (paramName) {
		case "edate":
		case "sdate":
			Date date;
			try {
				// A date that cannot be parsed is kept as the raw parameter text instead of being
				// converted.
				date = DateFormats.getUrlDateFormat().parse(paramValue);
			} catch (ParseException e) {
				return paramValue;
			}
			// A parsed sdate or edate is stored as the millisecond time of local midnight moved to
			// GMT, using the JVM default time zone.
			return NativeTypeConversion.longToString(DateUtil.cvtMidnightLocalToGmt(date, TimeZone.getDefault()).getTime());
		}
		return paramValue;
	}
	
	/** Convert the representation from the SDK (long) into something for the URL */
	protected String fieldValue2paramValue(String paramName, String fieldValue) {
		switch (paramName) {
		case "edate":
		case "sdate":
			// A missing, unparseable or non-positive date value gives null, and a null value goes
			// into the parameter.
			long raw = NativeTypeConversion.stringToLong(fieldValue, 0L);
			if (raw <= 0) {
				return null;
			}
			Date date = DateUtil.cvtMidnightGmtToLocal(new Date(raw), TimeZone.getDefault());
			return DateFormats.getUrlDateFormat().format(date);
		}
		return fieldValue;
	}

}
