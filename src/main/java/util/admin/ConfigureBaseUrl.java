/*
 * Rewrites the baseurl attribute in "startup.htm", in the working directory, to the server's own
 * HTTP base URL. getBaseUrl builds that URL from the local server properties: whether the server
 * is secure, its port, and its bind address if binding is enabled. main prints the URL, replaces
 * every baseurl="..." in the file, and writes the file back as UTF-8.
 */
package util.admin;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;

import core.traction.journal.atom.data.LocalServerData;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ConfigureBaseUrl {

    private static final String STARTUP_FILE_PATH   = "startup.htm";

    public static void main(String[] args) {
            File startupFile = new File(STARTUP_FILE_PATH);

            try {
                    String baseUrl = getBaseUrl();
                    System.err.println(baseUrl);

                    String startupFileContent = Files
                                                    .readString(startupFile.toPath(), StandardCharsets.UTF_8);
                    // Matches baseurl, optional spaces around "=", and a double-quoted value.
                    // Every occurrence in the file is replaced.
                    startupFileContent = startupFileContent
                                                .replaceAll("baseurl\\s*=\\s*\"[^\"]*\"", "baseurl=\"" + baseUrl + "\"");

                    try (Writer writer = JavaFileUtil.getBufferedUtf8Writer(startupFile)) {
                            writer.write(startupFileContent);
                            writer.flush();
                    }
            } catch (Exception e) {
                    e.printStackTrace(System.err);
            }
    }

    public static final String getBaseUrl() throws IOException {
            final GetProperty serverProps = LocalServerData.createInstance().getProperties();
            // "secure" counts as on when its integer value is above 0. With "secure" unset, the
            // default of 0 gives a plain HTTP URL.
            final boolean secure = SimpleProperties.loadInt(serverProps, "secure", 0) > 0;
            // When "port" is unset, the default port for the chosen scheme is used.
            final int port = SimpleProperties.loadInt(serverProps, "port",
                    UrlUtil.getDefaultHttpPort(secure));
            final boolean enableBind = SimpleProperties.loadBoolean(serverProps, "enablebind");
            final String bindAddress = SimpleProperties.loadString(serverProps, "bindaddress");
            // When "enablebind" is off, the URL uses "localhost" whatever the bindaddress value
            // is.
            return UrlUtil.getHttpBaseUrl(secure, enableBind ? bindAddress : "localhost", port, false);
    }

}
