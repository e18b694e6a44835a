/*
 * Edits the definition of one named label-name bucket, stored as a single string-encoded map. The
 * setting's configuration supplies the bucket name, which getEditor passes to the editor. On
 * submit, process builds an ordered map from the form fields and stores its string form. It then
 * tries to build a bucket from that map through the server's data factory, turning anything
 * written to the error stream into mainErrorMessage. For display, modifyScope decodes the stored
 * string and exposes it as "bucketData", with the list shown as lines.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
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

public final class LabelNameBucketData extends com.bralatix.settings.TextArea {
    private static final class BucketEditor
    extends TextArea.Editor {
        /**
         * Name of the scope variable that holds the map of bucket fields for the template.
         */
        private static final String VAR_BUCKET_DATA = "bucketData";

        /**
         * Comes from the outer setting's "bucket_name" configuration and always fills the "name"
         * entry, so the form's fields never set it.
         */
        private final String bucketName;

        private BucketEditor(SettingContainer container, Setting setting, String bucketName) {
            super(container, setting);
            this.bucketName = bucketName;
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store) {
            String useDefaultStr = SimpleProperties.loadString(form, "usedefault");
            String type = SimpleProperties.loadString(form, "type");

            // Neither "usedefault" nor "type" is present, so this editor's fields were not
            // submitted and nothing is stored.
            if ((type == null) && (useDefaultStr == null)) {
                // Nothing to see here. Indicate success and move along.
                return true;
            }

            // A true "usedefault" clears the stored value by storing null.
            if (NativeTypeConversion.stringToBoolean(useDefaultStr, false)) {
                storeProcessedValue(form, store, null);
                return true;
            }

            // LinkedHashMap keeps insertion order, so the encoded string lists the fields in this
            // fixed order.
            Map<String, String> asMap = new LinkedHashMap<>();
            asMap.put("name", bucketName);
            asMap.put("type", type);
            asMap.put("display_name", SimpleProperties.loadString(form, "display_name", ""));
            asMap.put("display_name_short", SimpleProperties.loadString(form, "display_name_short", ""));
            // Textarea lines become a comma list after trimming: "a\r\nb\nc" gives "a,b,c". Each
            // of LF CR, CR LF and LF counts as one break.
            asMap.put("list", SimpleProperties.loadString(form, "list", "").trim().replaceAll("(\\n\\r|\\r\\n|\\n)", ","));

            // Optional keys are added only when they are non-blank after trimming, so empty fields
            // are left out of the stored map rather than saved as "".
            String prefix = StringUtils.trimToNull(SimpleProperties.loadString(form, "prefix"));
            if (prefix != null) {
                asMap.put("prefix", prefix);
            }

            String pattern = StringUtils.trimToNull(SimpleProperties.loadString(form, "pattern"));
            if (pattern != null) {
                asMap.put("pattern", pattern);
            }

            String replaceFormat = StringUtils.trimToNull(SimpleProperties.loadString(form, "replace_format"));
            if (replaceFormat != null) {
                asMap.put("replace_format", replaceFormat);
            }

            // The value is stored before the bucket is built, so the return value and
            // mainErrorMessage carry the outcome of the build.
            String newValue = NativeTypeConversion.map2string(asMap, true);
            storeProcessedValue(form, store, newValue);

            // Factory errors go to an in-memory writer so that they can be shown as the editor's
            // message.
            StringWriter errorSw = new StringWriter();
            PrintWriter errorPw = SingleThreadPrintWriter.createInstance(errorSw);

            LabelNameBucket loadedBucket;
            try {
                loadedBucket = loadFromMap(asMap, errorPw);
            } finally {
                errorPw.flush();

                mainErrorMessage = StringUtils.trimToNull(errorSw.toString());
            }

            // A null bucket means failure. A bucket built with error output still returns true,
            // with that text left in mainErrorMessage.
            if (loadedBucket == null){
                return false;
            }

            return true;
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            if (! super.modifyScope(scope, store)) {
                return false;
            }

            Map<String, String> asMap = new LinkedHashMap<>();
            // When the stored string builds a bucket, the map is refilled from the bucket's
            // saveInstance. Otherwise the raw stored string is decoded, so the form can still show
            // what was entered. Errors from this attempt go to the setup debug channel.
            LabelNameBucket bucket = loadFromString(SimpleProperties.loadString(store, null), Debug.setup);
            if  (bucket == null) {
                String storedValue = store.getProperty(null);
                NativeTypeConversion.string2map(storedValue, asMap);
            } else {
                GetPutProperty bucketStore = SimpleProperties.asGetPutProperty(asMap);
                ((LabelNameBucket_)bucket).saveInstance(bucketStore);
            }

            // Fix up the list, if it exists. It will be comma-delimited in
            // the stored value but we need it to be a newline delimited text block.
            String list = asMap.get("list");
            // Reverses the joining done in process: "a,b,c" becomes three lines.
            if (list != null) {
                asMap.put("list", list.replaceAll(",", "\n"));
            }


            scope.setVariable(VAR_BUCKET_DATA, asMap);
            return true;
        }

        /**
         * @param mapDataString String representation of bucket configuration props (may
         *   be null)
         * @param errors place to report errors (may be null)
         * @return an instance of the bucket, or null on error
         */
        private final LabelNameBucket loadFromString(String mapDataString, PrintWriter errors) {
            Map<String, String> configProps = new LinkedHashMap<>();
            NativeTypeConversion.string2map(mapDataString, configProps);
            return loadFromMap(configProps, errors);
        }

        /**
         * @param configProps Bucket configuration (may be null)
         * @param errors place to report errors
         * @return an instance of the bucket, or null on error
         */
        private final LabelNameBucket loadFromMap(Map<String,String> configProps, PrintWriter errors) {
            // The map is wrapped as a configuration named "test" and handed to the data factory,
            // which writes problems to errors.
            return ServerConfiguration.getInstance().getDataFactory().createLabelNameBucket(SimpleProperties.asConfiguration(configProps, "test"), errors);
        }
    }

    public LabelNameBucketData(Configuration config) {
        super(config);
        // Reads "bucket_name" through getRequiredProperty during construction and discards the
        // result; getEditor reads it again for each editor.
        getRequiredProperty(config, "bucket_name");
    }

    @Override
    public SettingEditor getEditor(SettingContainer container) {
        return new BucketEditor(container, this, SimpleProperties.loadString(getConfiguration(), "bucket_name"));
    }
}
