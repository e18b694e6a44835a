package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.TextArea;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.LabelNameBucket_;

/**
 * LabelNameBucketData hooks up simple method data to the label name bucket dialog.
 * You pass the bucket name, type, and map data and it presents that to the user.
 * The map data is stored as a single string built from the map.
 *
 */
public final class LabelNameBucketData extends TextArea {

    /**
     * Requires the bucket name.
     */
    @Override
    public final boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream){
        // When the base validation fails, the bucket_name check is skipped.
        if(!super.validateConfiguration(testConfig, errorStream)){
            return false;
        }

        return
           (requireNonEmptyProperty("bucket_name",
                                    testConfig,
                                    errorStream)
           );
    }

    @Override
    public SettingEditor getEditor(SettingContainer container){
        // A bucket_name missing from the configuration is passed to the editor as given.
        BucketEditor ret = new BucketEditor(SimpleProperties.loadString(getConfiguration(), "bucket_name"));
        ret.init(this);
        return ret;
    }

    /**
     * The special editor to implement the bucket data case.  This loads the data from the map and lets the user update.
     * The bucketData variable is set in the scope when displaying the dialog.
     *
     */
    private static final class BucketEditor extends TextArea.Editor{

        private static final String VAR_BUCKET_DATA = "bucketData";

        /*
         * The name of the bucket
         */
        private final String bucketName;

        /**
         * @param bucketName the bucket name from the configuration
         */
        private BucketEditor(String bucketName){
            this.bucketName = bucketName;
        }

        @Override
        public boolean process(GetProperty form, GetPutProperty store) {
            String useDefaultStr = SimpleProperties.loadString(form, "usedefault");
            String type = SimpleProperties.loadString(form, "type");
            // When the form has neither field, this setting was not submitted and nothing changes.
            if ((type == null) && (useDefaultStr == null)) {
                return true;
            }
            else {
                if (NativeTypeConversion.stringToBoolean(useDefaultStr,false)) {
                    // Storing null clears the value so the default is used.
                    storeProcessedValue(form, store, null);
                    return true;
                }
                else {
                    Map<String, String> asMap = new LinkedHashMap<String, String>();

                    asMap.put("name", bucketName);
                    asMap.put("type", type);

                    asMap.put("display_name", SimpleProperties.loadString(form, "display_name", ""));
                    asMap.put("display_name_short", SimpleProperties.loadString(form, "display_name_short", ""));
                    // Each line of the list becomes one comma-separated entry, so "a\nb\r\nc"
                    // becomes "a,b,c".
                    asMap.put("list", SimpleProperties.loadString(form, "list", "").trim().replaceAll("(\\n\\r|\\r\\n|\\n)", ","));

                    // Blank optional fields are omitted from the map rather than stored as empty
                    // strings.
                    String prefix = StringUtils.trimToNull( SimpleProperties.loadString(form, "prefix"));
                    if(prefix != null){
                        asMap.put("prefix", prefix);
                    }
                    String pattern = StringUtils.trimToNull( SimpleProperties.loadString(form, "pattern"));
                    if(pattern != null){
                        asMap.put("pattern", pattern);
                    }

                    String replaceFormat = StringUtils.trimToNull( SimpleProperties.loadString(form, "replace_format"));
                    if(replaceFormat != null){
                        asMap.put("replace_format", replaceFormat);
                    }

                    String newValue = NativeTypeConversion.map2string(asMap, true);
                    // The value is stored before the bucket is checked, so an invalid bucket's
                    // data is still kept.
                    storeProcessedValue(form, store, newValue);

                    StringWriter errorWriter = new StringWriter();
                    LabelNameBucket loadedBucket = loadFromMap(asMap, SingleThreadPrintWriter.createInstance(errorWriter));
                    // Any errors from building the bucket become the form error message, which may
                    // be an empty string when there were none.
                    mainErrorMessage = errorWriter.toString();

                    // Processing fails only when no bucket could be built from the map.
                    if(loadedBucket == null){
                        return false;
                    }
                    else{
                        return true;
                    }
                }
            }
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            if (!super.modifyScope(scope, store)) {
                return false;
            }
            else {
                Map<String, String> asMap = new LinkedHashMap<String, String>();
                // Parse errors are written to the setup log rather than shown on the form.
                LabelNameBucket bucket = loadFromString(SimpleProperties.loadString(store, null), Debug.setup);
                if(bucket == null){
                    //we allow this case to continue for setting up the form, we don't have a bucket to work with yet
                    //but we may yet.
                    String storedValue = store.getProperty( null );
                    // With no valid bucket the raw stored map is shown, so partially entered data
                    // can still be edited.
                    NativeTypeConversion.string2map(storedValue, asMap);
                }
                else{
                    // A valid bucket writes itself back into the map, giving the form its
                    // normalised values.
                    GetPutProperty bucketStore  = SimpleProperties.asGetPutProperty (asMap);
                    ((LabelNameBucket_)bucket).saveInstance(bucketStore);
                }

                String list = asMap.get("list");
                if (list != null) {
                    // Turns the comma-separated list back into one entry per line for editing, the
                    // reverse of process.
                    asMap.put("list", list.replaceAll(",", "\n"));
                }

                scope.setVariable(VAR_BUCKET_DATA, asMap);
                return true;
            }
        }

        /**
         * @param mapDataString think properties separated by comma, turned into a map.
         *
         * @return the loaded label name bucket, or null if it was not legal.
         */
        private final LabelNameBucket loadFromString(String mapDataString, PrintWriter errors){
            Map<String, String> configProps = new LinkedHashMap<String, String>();
            NativeTypeConversion.string2map(mapDataString, configProps);

            return loadFromMap(configProps, errors);
        }

        private final LabelNameBucket loadFromMap(Map<String, String> configProps, PrintWriter errors){
            // Builds the bucket under the configuration name "test"; null means the map was
            // invalid.
            return
               /* returns null on error */
               ServerConfiguration.
               getInstance().
               getDataFactory().
               createLabelNameBucket(
                 SimpleProperties.asConfiguration(configProps, "test"),
                 errors
               );
        }
    }
}
