// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.webdav.lib.methods.ProcessedXMLResponse;
import org.apache.webdav.lib.methods.PropFindMethod;
import org.apache.webdav.lib.methods.WebdavRequestResult;
import org.apache.webdav.lib.methods.WebdavRequestServerException;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A resource on a WebDAV server. Its properties are read with PROPFIND when it is made (see
 * {@link #createInstance(WebdavClient, URI)}). The request methods ("...Method") return true when
 * the server answered with success, false for a multistatus (207, whose responses
 * {@link #getAllResponses()} gives) or a redirection, and throw
 * {@link WebdavRequestServerException} for an error status.
 */
public class WebdavResource {

    private static final String DAV = "DAV:";
    private static final ContentType XML = ContentType.create("text/xml", StandardCharsets.UTF_8);

    /** A resource with a client of its own, its properties read. */
    public static WebdavResource createDefaultInstanceInitialized(URI uri) {
        return createInstance(WebdavClient.createDefaultInstance(), uri);
    }

    /**
     * A resource using the client, its properties read.
     *
     * @throws WebdavRuntimeException when the properties can't be read (a missing resource is no
     *         error: it then has no properties)
     */
    public static WebdavResource createInstance(WebdavClient client, URI uri) {
        final WebdavResource ret = new WebdavResource(client, uri);
        try {
            ret.refresh();
        } catch (WebdavException e) {
            throw new WebdavRuntimeException(e);
        }
        return ret;
    }

    private final WebdavClient client;
    private URI uri;
    private Map<String, Property> properties = Collections.emptyMap();
    private boolean exists;
    private int lastStatusCode;
    private String lastStatusMessage;
    private List<ResponseEntity> responses = Collections.emptyList();
    private String lockToken;

    private WebdavResource(WebdavClient client, URI uri) {
        this.client = client;
        this.uri = uri;
    }

    private WebdavResource(WebdavClient client, URI uri, List<Property> props) {
        this(client, uri);
        setProperties(props);
        this.exists = true;
    }

    public WebdavClient getClient() {
        return this.client;
    }

    public URI getURI() {
        return this.uri;
    }

    /** Moves this resource to another URL (escaped); its properties are kept as read. */
    public void setHttpURL(String url) {
        this.uri = URI.create(url);
    }

    public int getLastStatusCode() {
        return this.lastStatusCode;
    }

    public String getLastStatusMessage() {
        return this.lastStatusMessage;
    }

    /** The responses of the last multistatus answer. */
    public List<ResponseEntity> getAllResponses() {
        return this.responses;
    }

    /** The last segment of the path, decoded. */
    public String getName() {
        String path = this.uri.getRawPath();
        if (path == null) {
            return "";
        }
        while (path.endsWith("/") && (path.length() > 1)) {
            path = path.substring(0, path.length() - 1);
        }
        return URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
    }

    public String getDisplayName() {
        return getProperty("displayname");
    }

    public boolean exists() {
        return this.exists;
    }

    public boolean isDirectory() {
        final Property type = this.properties.get("resourcetype");
        return (type != null) && (LockDiscoveryProperty.first(type.getElement(), "collection") != null);
    }

    public boolean isCollection() {
        return isDirectory();
    }

    public String getGetContentType() {
        return getProperty("getcontenttype");
    }

    /** The getcontentlength property, or -1 when it is missing or unreadable. */
    public long getGetContentLength() {
        final String s = getProperty("getcontentlength");
        try {
            return (s == null) ? -1L : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** The getlastmodified property (an HTTP date) in milliseconds, or 0 when missing or unreadable. */
    public long getGetLastModified() {
        final String s = getProperty("getlastmodified");
        if (s == null) {
            return 0L;
        }
        try {
            return java.time.ZonedDateTime.parse(s.trim(), java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (java.time.format.DateTimeParseException e) {
            return 0L;
        }
    }

    /** The text of each property as last read, by local name. */
    public Map<String, String> getProperties() {
        final Map<String, String> ret = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Property> e : this.properties.entrySet()) {
            final String value = e.getValue().getPropertyAsString();
            ret.put(e.getKey(), (value == null) ? "" : value);
        }
        return ret;
    }

    /** The text of the property of the local name, as last read, or null. */
    public String getProperty(String name) {
        final Property p = this.properties.get(name);
        return (p == null) ? null : p.getPropertyAsString();
    }

    public LockDiscoveryProperty getLockDiscovery() {
        final Property p = this.properties.get("lockdiscovery");
        return (p == null) ? null : new LockDiscoveryProperty(p.getElement());
    }

    public boolean isLocked() {
        final LockDiscoveryProperty d = getLockDiscovery();
        return (d != null) && !d.getActiveLocks().isEmpty();
    }

    /** Reads the properties anew (PROPFIND, depth 0). */
    public void refresh() throws WebdavException {
        final WebdavClient.Response r = send(request("PROPFIND", this.uri, "0", allprop()));
        if (r.getStatusCode() == 404) {
            this.exists = false;
            this.properties = Collections.emptyMap();
            return;
        }
        throwIfError(r);
        final List<ResponseEntity> rs = parseMultistatus(r.getBody());
        this.exists = true;
        final List<Property> props = new ArrayList<Property>(rs.isEmpty() ? Collections.<Property>emptyList() : rs.get(0).getProperties());
        for (List<Property> deltav : deltavProperties(this.uri, "0").values()) {
            props.addAll(deltav);
        }
        setProperties(props);
    }

    /**
     * The DeltaV properties that the callers read (DAV:auto-version, DAV:checked-out, DAV:comment) of the resource
     * (depth 0) or of it and its members (depth 1), by href: an allprop PROPFIND leaves them out (RFC 3253 1.3.3).
     */
    private Map<String, List<Property>> deltavProperties(URI uri, String depth) throws WebdavException {
        final WebdavClient.Response r = send(request("PROPFIND", uri, depth, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:auto-version/><D:checked-out/><D:comment/></D:prop></D:propfind>"));
        throwIfError(r);
        final Map<String, List<Property>> ret = new LinkedHashMap<String, List<Property>>();
        for (ResponseEntity e : parseMultistatus(r.getBody())) {
            ret.put(trimSlash(uri.resolve(e.getHref()).getPath()), e.getProperties());
        }
        return ret;
    }

    private void setProperties(List<Property> props) {
        final Map<String, Property> map = new LinkedHashMap<String, Property>();
        for (Property p : props) {
            map.put(p.getName(), p);
        }
        this.properties = map;
    }

    // listing

    /** The members of this collection. */
    public WebdavResources listWebdavResources() {
        try {
            final WebdavClient.Response r = send(request("PROPFIND", this.uri, "1", allprop()));
            throwIfError(r);
            final List<WebdavResource> ret = new ArrayList<WebdavResource>();
            final String selfPath = trimSlash(this.uri.getPath());
            final List<ResponseEntity> members = parseMultistatus(r.getBody());
            final Map<String, List<Property>> deltav = deltavProperties(this.uri, "1");
            for (ResponseEntity e : members) {
                final URI member = this.uri.resolve(e.getHref());
                if (trimSlash(member.getPath()).equals(selfPath)) {
                    continue;
                }
                final List<Property> props = new ArrayList<Property>(e.getProperties());
                props.addAll(deltav.getOrDefault(trimSlash(member.getPath()), Collections.<Property>emptyList()));
                ret.add(new WebdavResource(this.client, member, props));
            }
            return new WebdavResources(ret);
        } catch (WebdavException e) {
            throw new WebdavRuntimeException(e);
        }
    }

    /**
     * A page of the members: those matching the filter (all when null), sorted by the field that
     * sortOrder names ("name", "extension", "size", "owner", "modifier", "created" or "modified",
     * a leading '-' for descending; null keeps the server's order) with collections first
     * (directorySortOption "together") or mixed in (anything else), then skip members left out
     * and at most limit (all when negative) taken.
     */
    public WebdavResources listWebdavResourcesWithPagination(int skip, int limit, String sortOrder, String directorySortOption,
            PropFindMethod.FilterSpec filter) {
        final List<WebdavResource> all = new ArrayList<WebdavResource>();
        for (WebdavResource r : listWebdavResources()) {
            if ((filter == null) || filter.matches(r.getName())) {
                all.add(r);
            }
        }
        Comparator<WebdavResource> order = null;
        if ((sortOrder != null) && !sortOrder.isEmpty()) {
            final boolean descending = sortOrder.startsWith("-");
            order = sortField(descending ? sortOrder.substring(1) : sortOrder);
            if (descending) {
                order = order.reversed();
            }
        }
        if ("together".equalsIgnoreCase(directorySortOption)) {
            final Comparator<WebdavResource> dirs = Comparator.comparing((WebdavResource r) -> !r.isDirectory());
            order = (order == null) ? dirs : dirs.thenComparing(order);
        }
        if (order != null) {
            all.sort(order);
        }
        final int from = Math.min(Math.max(skip, 0), all.size());
        final int to = (limit < 0) ? all.size() : Math.min(all.size(), from + limit);
        return new WebdavResources(new ArrayList<WebdavResource>(all.subList(from, to)), all.size());
    }

    private static Comparator<WebdavResource> sortField(String field) {
        final Comparator<String> text = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
        switch (field) {
            case "extension":
                return Comparator.comparing((WebdavResource r) -> {
                    final String name = r.getName();
                    final int dot = name.lastIndexOf('.');
                    return (dot < 0) ? "" : name.substring(dot + 1);
                }, text).thenComparing(WebdavResource::getName, text);
            case "size":
                return Comparator.comparingLong(WebdavResource::getGetContentLength);
            case "owner":
                return Comparator.comparing((WebdavResource r) -> r.getProperty("owner"), text);
            case "modifier":
                return Comparator.comparing((WebdavResource r) -> r.getProperty("modificationuser"), text);
            case "created":
                return Comparator.comparing((WebdavResource r) -> r.getProperty("creationdate"), text);
            case "modified":
                return Comparator.comparingLong(WebdavResource::getGetLastModified);
            default:
                return Comparator.comparing(WebdavResource::getName, text);
        }
    }

    // reading

    /** The content of this resource (GET), read whole. */
    public InputStream getMethodData() throws IOException, WebdavException {
        final WebdavClient.Response r = send(new HttpUriRequestBase("GET", this.uri));
        throwIfError(r);
        return new ByteArrayInputStream(r.getBody());
    }

    // changing

    public boolean putMethod(InputStream content, long length, String contentType) throws IOException, WebdavException {
        final HttpUriRequestBase req = new HttpUriRequestBase("PUT", this.uri);
        req.setEntity(new InputStreamEntity(content, length, (contentType == null) ? null : ContentType.parse(contentType)));
        addLockToken(req);
        return result(send(req));
    }

    public boolean mkcolMethod() throws WebdavException {
        return result(send(new HttpUriRequestBase("MKCOL", this.uri)));
    }

    /**
     * Makes this collection.
     *
     * @param createParents whether to make missing parent collections first
     * @param skipExistingParents whether a parent that exists already is passed over rather than
     *        reported as an error (its MKCOL's refusal: 405 from the WebDAV servlet, or the answer of the
     *        server's path above the servlet, e.g. /db/; a parent really missing fails the last MKCOL, 409)
     */
    public boolean mkcolMethod(boolean createParents, boolean skipExistingParents) throws WebdavException {
        if (createParents) {
            final String path = trimSlash(this.uri.getRawPath());
            int slash = path.indexOf('/', 1);
            while ((slash > 0) && (slash < path.length())) {
                final URI parent = this.uri.resolve(path.substring(0, slash) + "/");
                final WebdavClient.Response r = send(new HttpUriRequestBase("MKCOL", parent));
                if (!skipExistingParents) {
                    throwIfError(r);
                }
                slash = path.indexOf('/', slash + 1);
            }
        }
        return mkcolMethod();
    }

    public boolean deleteMethod() throws WebdavException {
        final HttpUriRequestBase req = new HttpUriRequestBase("DELETE", this.uri);
        addLockToken(req);
        return result(send(req));
    }

    /** Moves this resource to the destination, a URL-encoded path or URL. */
    public boolean moveMethod(String destination, boolean overwrite) throws WebdavException {
        final HttpUriRequestBase req = new HttpUriRequestBase("MOVE", this.uri);
        req.setHeader("Destination", this.uri.resolve(destination).toString());
        req.setHeader("Overwrite", overwrite ? "T" : "F");
        addLockToken(req);
        return result(send(req));
    }

    /** Takes an exclusive write lock for the owner, for the time (seconds; negative: infinite). */
    public boolean lockMethod(String owner, int timeoutSeconds) throws WebdavException {
        final String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:lockinfo xmlns:D=\"DAV:\">"
                + "<D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype>"
                + "<D:owner>" + escape(owner) + "</D:owner></D:lockinfo>";
        final HttpUriRequestBase req = request("LOCK", this.uri, "0", body);
        req.setHeader("Timeout", (timeoutSeconds < 0) ? "Infinite" : ("Second-" + timeoutSeconds));
        final WebdavClient.Response r = send(req);
        final boolean ret = result(r);
        if (ret) {
            final String token = r.getHeader("Lock-Token");
            this.lockToken = (token == null) ? null : token.replaceAll("^<|>$", "");
            refresh();
        }
        return ret;
    }

    /** Removes the lock of the owner (the first active lock when the owner is null). */
    public boolean unlockMethod(String owner) throws WebdavException {
        refresh();
        String token = null;
        final LockDiscoveryProperty d = getLockDiscovery();
        if (d != null) {
            for (Lock l : d.getActiveLocks()) {
                if ((owner == null) || owner.equals(l.getOwner())) {
                    token = l.getLockToken();
                    break;
                }
            }
        }
        if (token == null) {
            token = this.lockToken;
        }
        if (token == null) {
            return false;
        }
        final HttpUriRequestBase req = new HttpUriRequestBase("UNLOCK", this.uri);
        req.setHeader("Lock-Token", "<" + token + ">");
        final boolean ret = result(send(req));
        if (ret) {
            this.lockToken = null;
            refresh();
        }
        return ret;
    }

    /** Sets (action true) or removes (action false) the property; the value comes with its ampersands escaped (SlideFileRef). */
    public boolean proppatchMethod(PropertyName name, String value, boolean action) throws WebdavException {
        final String prop = "<P:" + name.getLocalName() + " xmlns:P=\"" + escape(name.getNamespaceURI()) + "\">"
                + (action ? value.replace("<", "&lt;").replace(">", "&gt;") : "") + "</P:" + name.getLocalName() + ">";
        final String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propertyupdate xmlns:D=\"DAV:\">"
                + (action ? "<D:set>" : "<D:remove>") + "<D:prop>" + prop + "</D:prop>" + (action ? "</D:set>" : "</D:remove>")
                + "</D:propertyupdate>";
        final HttpUriRequestBase req = request("PROPPATCH", this.uri, null, body);
        addLockToken(req);
        final WebdavClient.Response r = send(req);
        throwIfError(r);
        // PROPPATCH always answers 207; it succeeded when no property status is an error
        final List<ResponseEntity> rs = parseMultistatus(r.getBody());
        this.responses = rs;
        for (ResponseEntity e : rs) {
            if (e.getStatusCode() >= 300) {
                return false;
            }
        }
        return true;
    }

    // versioning (DeltaV)

    public boolean versionControlMethod(String target) throws WebdavException {
        final HttpUriRequestBase req = new HttpUriRequestBase("VERSION-CONTROL", (target == null) ? this.uri : this.uri.resolve(target));
        return result(send(req));
    }

    public boolean checkinMethod() throws WebdavException {
        return result(send(new HttpUriRequestBase("CHECKIN", this.uri)));
    }

    public boolean checkoutMethod() throws WebdavException {
        return result(send(new HttpUriRequestBase("CHECKOUT", this.uri)));
    }

    public boolean uncheckoutMethod() throws WebdavException {
        return result(send(new HttpUriRequestBase("UNCHECKOUT", this.uri)));
    }

    /**
     * The hrefs of the versions of this resource (REPORT DAV:version-tree), asking for the given
     * properties (PropertyName or String local names in the DAV: namespace).
     */
    public List<String> reportMethod(List<?> properties, int depth) throws WebdavException {
        final StringBuilder props = new StringBuilder();
        for (Object p : properties) {
            if (p instanceof PropertyName) {
                final PropertyName n = (PropertyName) p;
                props.append("<P:").append(n.getLocalName()).append(" xmlns:P=\"").append(escape(n.getNamespaceURI())).append("\"/>");
            } else {
                props.append("<D:").append(p).append("/>");
            }
        }
        final String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:version-tree xmlns:D=\"DAV:\">"
                + (props.length() == 0 ? "" : ("<D:prop>" + props + "</D:prop>")) + "</D:version-tree>";
        final WebdavClient.Response r = send(request("REPORT", this.uri, String.valueOf(depth), body));
        throwIfError(r);
        final List<String> ret = new ArrayList<String>();
        for (ResponseEntity e : parseMultistatus(r.getBody())) {
            ret.add(e.getHref());
        }
        return ret;
    }

    /** Sends a SEARCH (DASL) request with the query document. */
    public WebdavRequestResult<ProcessedXMLResponse> search(String xml) throws WebdavException {
        final WebdavClient.Response r = send(request("SEARCH", this.uri, null, xml));
        throwIfError(r);
        return new WebdavRequestResult<ProcessedXMLResponse>(r.getStatusCode(), new ProcessedXMLResponse(parseMultistatus(r.getBody())));
    }

    @Override
    public String toString() {
        return this.uri.toString();
    }

    // requests

    private static String allprop() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";
    }

    private static HttpUriRequestBase request(String method, URI uri, String depth, String body) {
        final HttpUriRequestBase req = new HttpUriRequestBase(method, uri);
        if (depth != null) {
            req.setHeader("Depth", depth);
        }
        if (body != null) {
            req.setEntity(new StringEntity(body, XML));
        }
        return req;
    }

    private void addLockToken(HttpUriRequestBase req) {
        if (this.lockToken != null) {
            req.setHeader("If", "(<" + this.lockToken + ">)");
        }
    }

    private WebdavClient.Response send(HttpUriRequestBase req) throws WebdavException {
        final WebdavClient.Response r;
        try {
            r = this.client.execute(req);
        } catch (IOException e) {
            this.lastStatusCode = -1;
            this.lastStatusMessage = e.getMessage();
            throw new WebdavException(req.getMethod() + " " + req.getRequestUri() + " failed: " + e.getMessage(), e);
        }
        this.lastStatusCode = r.getStatusCode();
        this.lastStatusMessage = r.getReason();
        this.responses = Collections.emptyList();
        return r;
    }

    private static void throwIfError(WebdavClient.Response r) throws WebdavRequestServerException {
        if (r.getStatusCode() >= 400) {
            throw new WebdavRequestServerException(r.getStatusCode(), r.getReason());
        }
    }

    /** True for success, false for multistatus or redirection; throws for errors. */
    private boolean result(WebdavClient.Response r) throws WebdavException {
        throwIfError(r);
        if (r.getStatusCode() == 207) {
            this.responses = parseMultistatus(r.getBody());
            return false;
        }
        return (r.getStatusCode() >= 200) && (r.getStatusCode() < 300);
    }

    private static List<ResponseEntity> parseMultistatus(byte[] body) throws WebdavException {
        final List<ResponseEntity> ret = new ArrayList<ResponseEntity>();
        if ((body == null) || (body.length == 0)) {
            return ret;
        }
        final Element root;
        try {
            final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            throw new WebdavException("Bad multistatus response: " + e.getMessage(), e);
        }
        for (Element response : LockDiscoveryProperty.children(root, "response")) {
            final Element href = LockDiscoveryProperty.first(response, "href");
            final Element status = LockDiscoveryProperty.first(response, "status");
            final List<Property> props = new ArrayList<Property>();
            int code = (status == null) ? 200 : parseStatusCode(status.getTextContent());
            String message = (status == null) ? "OK" : status.getTextContent().trim();
            for (Element propstat : LockDiscoveryProperty.children(response, "propstat")) {
                final Element pstatus = LockDiscoveryProperty.first(propstat, "status");
                final int pcode = (pstatus == null) ? 200 : parseStatusCode(pstatus.getTextContent());
                if (pcode >= 300) {
                    if (code < 300) {
                        code = pcode;
                        message = pstatus.getTextContent().trim();
                    }
                    continue;
                }
                final Element prop = LockDiscoveryProperty.first(propstat, "prop");
                if (prop != null) {
                    for (Node n = prop.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n instanceof Element) {
                            props.add(new Property((Element) n));
                        }
                    }
                }
            }
            ret.add(new ResponseEntity((href == null) ? "" : href.getTextContent().trim(), code, message, props));
        }
        return ret;
    }

    /** "HTTP/1.1 404 Not Found" gives 404; anything unreadable 500. */
    private static int parseStatusCode(String statusLine) {
        final String[] parts = statusLine.trim().split("\\s+");
        if (parts.length >= 2) {
            try {
                return Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                return 500;
            }
        }
        return 500;
    }

    private static String trimSlash(String path) {
        String p = (path == null) ? "" : path;
        while (p.endsWith("/") && (p.length() > 1)) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
