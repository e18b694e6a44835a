package tsi.config;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.RestFactory;
import com.bralatix.sdk.http.RequestHandler;
import com.bralatix.sdk.http.SimpleTractionHttpServlet;
import com.bralatix.sdk.http.TractionRequest;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The handlers of the REST API, one configuration per handler in config/rest. A request for
 * <code>/traction/rest/NAME/PART...</code> goes to the handler configured as NAME, which finds
 * the remaining path parts as its target.
 */
public final class RestFactory_ extends AbstractConfiguredElementFactory implements RestFactory {

    public static final String REST_DIR = "rest";

    public static final String getRestHandlersDirectoryPath(String configDirectoryPath) {
        return configDirectoryPath + File.separator + REST_DIR;
    }

    public static final RestFactory_ createInstance(String configDirectoryPath) {
        return new RestFactory_(configDirectoryPath);
    }

    private final Map<String, RequestHandler> name2handler = new HashMap<>();

    private RestFactory_(String configDirectoryPath) {
        super(configDirectoryPath);
        initLoader().createConfiguredObjects(SimplestConfigurationSearchParameters.withDefaultOptions(getRestHandlersDirectoryPath(configDirectoryPath)),
                NormalConfigurationCreator.withNoDefaults(), DefaultConfiguredElementCreator.createInstance(RequestHandler.class, null),
                this.name2handler);
    }

    /**
     * The handler named by the first part of the request path, with the remaining parts set as
     * its target; <code>null</code> if the path is empty or names no handler.
     */
    @Override
    public final RequestHandler getHandler(Context context) {
        TractionRequest req = context.getRequest();
        List<String> parts = ImmutableList.copyOf(req.getPathInfoParts());
        if (parts.isEmpty()) {
            return null;
        }
        RequestHandler handler = this.name2handler.get(parts.get(0));
        if (handler != null) {
            SimpleTractionHttpServlet.setRequestHandlerTargetPathParts(req, parts.subList(1, parts.size()));
        }
        return handler;
    }
}
