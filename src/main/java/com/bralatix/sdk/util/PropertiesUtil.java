package com.bralatix.sdk.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Loading and saving java.util.Properties in the standard format, as UTF-8, as XML or as a JSON object. Saving writes a
 * temporary file beside the target and then moves it into place, so a failed save leaves the old file.
 */
public class PropertiesUtil {

    @FunctionalInterface
    private interface Loader {
        void load(Properties props, InputStream in) throws IOException;
    }

    @FunctionalInterface
    private interface Saver {
        void save(Properties props, OutputStream out, String comment) throws IOException;
    }

    private static final Loader STANDARD = Properties::load;
    private static final Loader UTF8 = (p, in) -> p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    private static final Loader XML = Properties::loadFromXML;
    private static final Loader JSON = PropertiesUtil::loadJson;

    // ---- loading ----

    private static final void load(final Properties props, final File file, final Loader loader) throws IOException {
        try (InputStream in = JavaFileUtil.getBufferedInputStream(file)) {
            loader.load(props, in);
        } catch (final IllegalArgumentException e) {
            throw new IOException("The properties file " + file + " is malformed", e);
        }
    }

    private static final void loadAllowError(final Properties props, final File file, final Loader loader) {
        try {
            load(props, file, loader);
        } catch (final IOException e) {
            Debug.logWarning(e, "Could not load the properties file " + file);
        }
    }

    /** Loads the properties file; a missing or unreadable file is a MessageException. */
    public static final Properties loadProperties(final File file) {
        final Properties props = new Properties();
        try {
            load(props, file, STANDARD);
        } catch (final IOException e) {
            throw new MessageException("Could not load the properties file " + file, e);
        }
        return props;
    }

    /** Loads the properties file at the path into props; a missing or unreadable file is a MessageException. */
    public static final void loadProperties(final Properties props, final String filePath) {
        final File file = new File(JavaFileUtil.platformSpecificPath(filePath));
        try {
            load(props, file, STANDARD);
        } catch (final IOException e) {
            throw new MessageException("Could not load the properties file " + file, e);
        }
    }

    /** Loads the file into props if it exists; returns whether it was loaded. A failure is logged to log. */
    public static final boolean loadProperties(final Properties props, final File file, final NamedLogWriter log) {
        if (!file.isFile()) return false;
        try {
            load(props, file, STANDARD);
            return true;
        } catch (final IOException e) {
            Debug.logError(log, e, "Could not load the properties file " + file);
            return false;
        }
    }

    /** Loads the properties file; a failure is logged and gives the properties read so far. */
    public static final Properties loadPropertiesAllowError(final File file) {
        final Properties props = new Properties();
        loadAllowError(props, file, STANDARD);
        return props;
    }

    /** Loads the properties file if it exists (a missing file adds nothing); a failure to read it is thrown. */
    public static final void loadPropertiesAllowError(final Properties props, final File file) throws IOException {
        if (file.exists()) load(props, file, STANDARD);
    }

    public static final void loadPropertiesUtf8AllowError(final Properties props, final File file) {
        loadAllowError(props, file, UTF8);
    }

    public static final void loadPropertiesXMLAllowError(final Properties props, final File file) {
        loadAllowError(props, file, XML);
    }

    public static final void loadPropertiesJSONAllowError(final Properties props, final File file) {
        loadAllowError(props, file, JSON);
    }

    /** Loads a JSON object of names and (string) values from the stream; a failure is logged. */
    public static final void loadPropertiesJSONAllowError(final Properties props, final InputStream in) {
        try {
            loadJson(props, in);
        } catch (final IOException | RuntimeException e) {
            Debug.logWarning(e, "Could not load JSON properties");
        }
    }

    private static final void loadJson(final Properties props, final InputStream in) throws IOException {
        final Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        final JsonElement root;
        try {
            root = JsonParser.parseReader(reader);
        } catch (final RuntimeException e) {
            throw new IOException("Malformed JSON properties", e);
        }
        if (root == null || root.isJsonNull()) return;
        if (!root.isJsonObject()) throw new IOException("JSON properties must be an object");
        for (final Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
            final JsonElement v = e.getValue();
            if (v == null || v.isJsonNull()) continue;
            props.setProperty(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
    }

    // ---- saving ----

    private static final void save(final Properties props, final File file, final String comment, final Saver saver) throws IOException {
        final File dir = file.getAbsoluteFile().getParentFile();
        final File temp = File.createTempFile(file.getName(), ".tmp", dir);
        try {
            try (OutputStream out = JavaFileUtil.getBufferedOutputStream(temp)) {
                saver.save(props, out, comment);
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if (temp.exists()) temp.delete();
        }
    }

    public static final void saveProperties(final Properties props, final File file, final String comment) throws IOException {
        save(props, file, comment, Properties::store);
    }

    /** Saves the properties; returns whether it worked. A failure is logged to log. */
    public static final boolean saveProperties(final Properties props, final File file, final String comment, final PrintWriter log) {
        try {
            saveProperties(props, file, comment);
            return true;
        } catch (final IOException e) {
            log.println("Could not save the properties file " + file + ": " + e);
            e.printStackTrace(log);
            return false;
        }
    }

    /** Saves the properties; the IOException of a failure is passed on to the caller. */
    public static final void savePropertiesAllowError(final Properties props, final File file, final String comment) throws IOException {
        saveProperties(props, file, comment);
    }

    public static final void savePropertiesXMLAllowError(final Properties props, final File file, final String comment) throws IOException {
        save(props, file, comment, (p, out, c) -> p.storeToXML(out, c, StandardCharsets.UTF_8));
    }

    /** Saves the properties as one JSON object (sorted by name); the comment is not written, JSON having none. */
    public static final void savePropertiesJSONAllowError(final Properties props, final File file, final String comment, final boolean pretty)
        throws IOException {
        save(props, file, comment, (p, out, c) -> {
            final JsonObject json = new JsonObject();
            for (final Map.Entry<String, String> e : new TreeMap<>(toMap(p)).entrySet()) json.addProperty(e.getKey(), e.getValue());
            final Gson gson = pretty ? new GsonBuilder().setPrettyPrinting().create() : new Gson();
            final Writer w = new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8);
            gson.toJson(json, w);
            w.flush();
        });
    }

    private static final Map<String, String> toMap(final Properties p) {
        final Map<String, String> map = new TreeMap<>();
        for (final String name : p.stringPropertyNames()) map.put(name, p.getProperty(name));
        return map;
    }

    /** Encodes a value as Properties.store writes it (see FileUtil.encodeForPropertiesFile). */
    public static final String encodeForPropertiesFile(final String value, final boolean escapeSpace) {
        return FileUtil.encodeForPropertiesFile(value, escapeSpace);
    }
}
