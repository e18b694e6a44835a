/*
 * Serves WebDAV PROPFIND requests. parseRequest reads the Depth and Label headers, the query
 * parameters for paging, sorting, directory grouping and name filtering, and the XML body that
 * asks for property names, all properties or a named set. executeRequest reads the fields that
 * parseRequest sets, so the two run in that order. It walks the resource tree breadth first and
 * writes one response element per node into a 207 multistatus document. For the requested
 * collection only, children are filtered, sorted through cached per-node value providers, and cut
 * to one page, with a paging element reporting the counts.
 */
package org.apache.slide.webdav.method;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.slide.common.Domain;
import org.apache.slide.common.NamespaceAccessToken;
import org.apache.slide.common.PropertyParseException;
import org.apache.slide.common.RequestedProperties;
import org.apache.slide.common.RequestedPropertiesImpl;
import org.apache.slide.common.RequestedProperty;
import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.SlideException;
import org.apache.slide.common.SlideToken;
import org.apache.slide.common.SlideTokenWrapper;
import org.apache.slide.common.UriPath;
import org.apache.slide.content.NodeRevisionDescriptor;
import org.apache.slide.content.NodeRevisionDescriptors;
import org.apache.slide.content.RevisionDescriptorNotFoundException;
import org.apache.slide.event.EventDispatcher;
import org.apache.slide.event.VetoException;
import org.apache.slide.security.AccessDeniedException;
import org.apache.slide.structure.LinkedObjectNotFoundException;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;
import org.apache.slide.util.Configuration;
import org.apache.slide.webdav.WebdavException;
import org.apache.slide.webdav.WebdavServletConfig;
import org.apache.slide.webdav.event.WebdavEvent;
import org.apache.slide.webdav.util.AclConstants;
import org.apache.slide.webdav.util.DeltavConstants;
import org.apache.slide.webdav.util.LabeledRevisionNotFoundException;
import org.apache.slide.webdav.util.PropertyRetrieverImpl;
import org.apache.slide.webdav.util.UnlockListenerImpl;
import org.apache.slide.webdav.util.VersioningHelper;
import org.apache.slide.webdav.util.WebdavStatus;
import org.apache.slide.webdav.util.WebdavUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import slideroles.basic.UserRole;

/**
 * Method <code>PROPFIND</code> is used for retrieving properties from a resource. The
 * request content has a single element
 * <code>&lt;propfind xmlns='DAV:'&gt;, which has as its content
 * a <code>&lt;propname />, </code>&lt;allprop /&gt; element or a
 * <code>&lt;prop /&gt;</code> element. If the request content is
 * empty, then the element <code>&lt;allprop /&gt;</code> is used.
 * All other possibilities are errors.
 *
 *
 */
public class PropFindMethod extends AbstractWebdavMethod implements DeltavConstants, AclConstants, ReadMethod {

    ////////////////////////////////////////////////////////////////////////
    // instance variables
    ////////////////////////////////////////////////////////////////////////
    protected static final int FIND_BY_PROPERTY = 0;
    /**
     * FIND_ALL_PROP is the default that parseRequest sets before reading the body. In
     * getPropertiesOfObject it shares one branch with FIND_BY_PROPERTY, which asks the property
     * retriever for values, while FIND_PROPERTY_NAMES only lists names.
     */
    protected static final int FIND_ALL_PROP = 1;
    protected static final int FIND_PROPERTY_NAMES = 2;

    /**
     * Orders nodes by their last URI segment, ignoring case. For example "/docs/b.txt" gives
     * "b.txt", which sorts before "C.doc" from "/docs/C.doc". getNodeName dereferences the node,
     * so this comparator can't take null nodes itself.
     */
    protected static final Comparator<ObjectNode> SORT_NODE_NAME_BASE = Comparator.comparing(PropFindMethod::getNodeName, String.CASE_INSENSITIVE_ORDER);
    /**
     * nullsFirst keeps null nodes away from the base comparator and puts them ahead of all others.
     * This is the tiebreaker for every value comparator and the fallback order when directories
     * are grouped without a sort key.
     */
    protected static final Comparator<ObjectNode> SORT_NODE_NAME = Comparator.nullsFirst(SORT_NODE_NAME_BASE);

    /**
     * Compares nodes by a Comparable value taken from each node, in natural or reversed order.
     * Only the value order is reversed; it is wrapped in nullsLast afterwards, so nodes without a
     * value stay at the end in both directions. For example, sizes 10, null and 5 sorted
     * descending give 10, 5, null.
     */
    protected static final <T extends Comparable<? super T>> Comparator<ObjectNode> byValue(
            Function<ObjectNode, T> extractor, boolean descending) {
        Comparator<T> valueOrder = Comparator.naturalOrder();
        return comparator(extractor, descending ? valueOrder.reversed() : valueOrder);
    }

    /**
     * Same as byValue but for text, compared case-insensitively. For example, owners "alice" and
     * "Bob" sort ascending as alice then Bob; descending reverses that, and missing names still
     * come last.
     */
    protected static final Comparator<ObjectNode> byText(
            Function<ObjectNode, String> extractor, boolean descending) {
        Comparator<String> valueOrder = String.CASE_INSENSITIVE_ORDER;
        return comparator(extractor, descending ? valueOrder.reversed() : valueOrder);
    }

    /**
     * Equal values fall back to SORT_NODE_NAME in ascending name order, even when the value order
     * is descending. This makes the result deterministic for nodes that share a date, size or
     * user.
     */
    private static <T> Comparator<ObjectNode> comparator(
            Function<ObjectNode, T> extractor, Comparator<T> valueOrder) {
        return Comparator.comparing(extractor, Comparator.nullsLast(valueOrder))
                .thenComparing(SORT_NODE_NAME);
    }

    /**
     * Gives the name used both for name sorting and for the "name" filter. For example
     * "/docs/report.pdf" yields "report.pdf".
     */
    protected static final String getNodeName(ObjectNode node) {
        String uri = node.getUri();
        int lastSlash = uri.lastIndexOf('/');
        // A URI without a slash or with a trailing slash is returned unchanged
        return lastSlash >= 0 && lastSlash < uri.length() - 1
                ? uri.substring(lastSlash + 1) : uri;
    }

    /**
     * Memoises a per-node value so that the many comparisons made during one sort call load each
     * node only once. The cache is keyed by the ObjectNode itself and belongs to one provider
     * instance. Each comparator factory creates a fresh provider, so cached values last only as
     * long as that comparator.
     */
    abstract static class ObjectNodeValueProvider<T> implements Function<ObjectNode, T> {

        private final Map<ObjectNode, T> valueCache = new HashMap<>();

        @Override
        public final T apply(ObjectNode objectNode) {
            // HashMap.computeIfAbsent records nothing when load returns null. A node without a
            // value is therefore loaded again on every comparison it takes part in.
            return valueCache.computeIfAbsent(objectNode, this::load);
        }

        /**
         * Subclasses read the value through loadRevisionDescriptor and return null when it is
         * unknown; byValue and byText then sort that node last.
         */
        protected abstract T load(ObjectNode objectNode);
    }

    /**
     * While sortChildren has a preloaded map, answers come only from it, and a URI missing from
     * the map yields null. Otherwise the descriptor set and its latest revision are read from the
     * store with force-lock turned off. Any SlideException maps to null, which the callers treat
     * as "no value".
     */
    protected NodeRevisionDescriptor loadRevisionDescriptor(ObjectNode node) {
        if (preloadedDescriptors != null) {
            return preloadedDescriptors.get(node.getUri());
        }
        SlideToken lightSToken = new SlideTokenWrapper(slideToken);
        lightSToken.setForceLock(false);
        try {
            NodeRevisionDescriptors revisionDescriptors = content.retrieve(lightSToken, node.getUri());
            return content.retrieve(lightSToken, revisionDescriptors);
        } catch (SlideException e) {
            return null;
        }
    }

    /**
     * Returns null for a null or empty principal, so that node sorts last. Other principals are
     * resolved once per method instance and then reused for every node they own or modified.
     */
    protected String resolveUserDisplayName(String principal) {
        if (StringUtils.isEmpty(principal)) {
            return null;
        }
        return userDisplayNames.computeIfAbsent(principal, this::loadUserDisplayName);
    }

    /**
     * Looks up the user node at the users path plus "/" plus the principal, so "/users" and
     * "editor" give "/users/editor"; a null users path becomes "", giving "/editor". If the node
     * is not a UserRole or the lookup fails, the raw principal is used as the name.
     */
    private String loadUserDisplayName(String principal) {
        String usersPath = StringUtils.defaultString(token.getNamespaceConfig().getUsersPath());
        try {
            ObjectNode userNode = structure.retrieve(slideToken, usersPath + "/" + principal);
            if (!(userNode instanceof UserRole userRole)) {
                return principal;
            }
            return userRole.getDisplayName();
        } catch (SlideException e) {
            return principal;
        }
    }

    /**
     * Supplies the content length for size sorting.
     */
    final class ByteSizeProvider extends ObjectNodeValueProvider<Long> {

        @Override
        protected final Long load(ObjectNode node) {
            NodeRevisionDescriptor revisionDescriptor = loadRevisionDescriptor(node);
            if (revisionDescriptor == null) {
                return null;
            }
            long contentLength = revisionDescriptor.getContentLength();
            // A negative content length is treated as unknown and returned as null, so such nodes
            // sort after all nodes with a size.
            return contentLength < 0 ? null : contentLength;
        }
    }

    /**
     * Supplies the owner's display name for "owner" sorting; nodes without a readable descriptor
     * get null and sort last.
     */
    final class OwnerDisplayNameProvider extends ObjectNodeValueProvider<String> {

        @Override
        protected final String load(ObjectNode node) {
            NodeRevisionDescriptor revisionDescriptor = loadRevisionDescriptor(node);
            if (revisionDescriptor == null) {
                return null;
            }
            return resolveUserDisplayName(revisionDescriptor.getOwner());
        }
    }

    /**
     * Supplies the last modifier's display name for "modifier" sorting, resolved through the same
     * per-principal cache as owners.
     */
    final class ModifierDisplayNameProvider extends ObjectNodeValueProvider<String> {

        @Override
        protected final String load(ObjectNode node) {
            NodeRevisionDescriptor revisionDescriptor = loadRevisionDescriptor(node);
            if (revisionDescriptor == null) {
                return null;
            }
            return resolveUserDisplayName(revisionDescriptor.getModificationUser());
        }
    }

    /**
     * Supplies the creation date for "created" sorting; a missing descriptor yields null.
     */
    final class CreationDateProvider extends ObjectNodeValueProvider<Date> {

        @Override
        protected final Date load(ObjectNode node) {
            NodeRevisionDescriptor revisionDescriptor = loadRevisionDescriptor(node);
            return revisionDescriptor == null ? null : revisionDescriptor.getCreationDateAsDate();
        }
    }

    /**
     * Supplies the last-modified date for "modified" sorting; a missing descriptor yields null.
     */
    final class ModificationDateProvider extends ObjectNodeValueProvider<Date> {

        @Override
        protected final Date load(ObjectNode node) {
            NodeRevisionDescriptor revisionDescriptor = loadRevisionDescriptor(node);
            return revisionDescriptor == null ? null : revisionDescriptor.getLastModifiedAsDate();
        }
    }

    /**
     * Read from the "extendedAllprop" init parameter and passed unchanged to the property
     * retriever for every node.
     */
    protected boolean extendedAllprop = false;

    /**
     * Offset for paginated results (0-based)
     */
    protected int paginationOffset = 0;
    
    /**
     * Chunk size for paginated results
     */
    protected int paginationLimit = 0;
    
    /**
     * Flag whether pagination metadata has already been handled
     */
    protected boolean paginationMetadataAdded = false;
    
    /**
     * Store the original depth of the complete request originated
     */
    protected int initialDepth = 0;
    
    /**
     * Sort order for the results
     */
    protected String sortOrder = "";
    
    /**
     * Whether directories should be grouped before files when sorting
     */
    protected boolean directoriesFirst = true;
    
    /**
     * Predicate for filtering child objects while listing collections
     */
    protected Predicate<ObjectNode> childFilter = null;

    /**
     * Non-null only inside sortChildren, between preloadDescriptors and the finally block. It is
     * keyed by node URI and holds only the children whose descriptors could be read.
     */
    private Map<String, NodeRevisionDescriptor> preloadedDescriptors;

    /**
     * Principal to display-name cache. It lives as long as this method object, so repeated owners
     * across all sorts share one lookup.
     */
    private final Map<String, String> userDisplayNames = new HashMap<>();

    protected static SAXBuilder saxBuilder = null;

    /**
     * Set for an empty body, an allprop body and a prop body. It stays null for propname, whose
     * branch in getPropertiesOfObject doesn't use it.
     */
    protected RequestedProperties requestedProperties = null;

    protected String resourcePath;

    /**
     * Starts as the capped Depth header value. executeRequest lowers it by one per finished tree
     * level, so during the walk it holds the number of levels still to descend.
     */
    protected int depth;

    protected int propFindType;

    protected VersioningHelper versioningHelper = null;

    /**
     * The Label header, used in getPropertiesOfObject to switch each URI to the labeled revision
     * when version control is on.
     */
    protected String labelHeader = null;

    /**
     * Internal option for streamed output generation
     */
    protected boolean outputOptimized = true;

    /**
     * Creates a new PropFindMethod instance.
     *
     * @param token slide token
     * @param config webdav servlet configuration
     */
    public PropFindMethod(NamespaceAccessToken token, WebdavServletConfig config) {
        super(token, config);
    }

    /**
     * Parse the request content: a tag named <code>propfind</code>
     * with a namespace of <code>DAV:</code>. The content is either
     * a <code>&lt;allprop /&gt;</code> element, a <code>&lt;propname
     * /&gt;</code> element, or a <code>&lt;prop&gt;</code> element
     * whose content is a list of property names.
     *
     * @throws WebdavException
     */
    protected void parseRequest()
            throws WebdavException {
        // Created first because getPropertiesOfObject relies on it for label resolution whenever
        // version control is configured.
        this.versioningHelper = VersioningHelper.getVersioningHelper(
                this.slideToken, this.token, this.req, this.resp, this.getConfig());

        // Defaults that hold until retrieveDepth and the body parsing below replace them.
        this.depth = Integer.MAX_VALUE;
        this.propFindType = FIND_ALL_PROP;
        this.extendedAllprop = getBooleanInitParameter("extendedAllprop");
        this.outputOptimized = this.getBooleanInitParameter("optimizePropfindOutput");

        // A request without a URI is served for the namespace root.
        resourcePath = requestUri;
        if (resourcePath == null) {
            resourcePath = "/";
        }

        labelHeader = WebdavUtils.fixTomcatHeader(requestHeaders.getLabel(), "UTF-8");

        // retrieveDepth must come before retrievePaginationParameters, which enables paging only
        // when the depth is exactly 1.
        retrieveDepth();
        retrievePaginationParameters();
        retrieveSortParameter();
        retrieveDirectorySortOption();
        retrieveFilterParameters();

        // Only an explicit length of 0 counts as an empty body. An unknown length, reported as -1,
        // goes through the XML parser like any other body.
        if (req.getContentLength() == 0) {
            // empty request content
            requestedProperties = new RequestedPropertiesImpl();
            requestedProperties.setIsAllProp(true);
            propFindType = FIND_ALL_PROP;

        } else {
            try {
                // parse request DOM
                Element propFindRootElement = parseRequestContent("propfind");

                try {
                    // Only the first child of propfind is used. With no children, getFirst throws
                    // and the request is rejected with 400.
                    propFindRootElement = (Element)propFindRootElement.getChildren().getFirst();
                } catch (Exception ex) {
                    // handle missing child elements (user error)
                    int statusCode = WebdavStatus.SC_BAD_REQUEST;
                    sendError(statusCode,
                            getClass().getName()
                                    + ".missingRootElementChildren",
                            new Object[] { "DAV:propfind" });
                    throw new WebdavException(statusCode);
                }

                // propfind type
                if (propFindRootElement.getName().equalsIgnoreCase("propname")) {
                    propFindType = FIND_PROPERTY_NAMES;
                } else if (propFindRootElement.getName().equalsIgnoreCase(
                        "prop")) {
                    // The named properties are parsed from the prop element; a
                    // PropertyParseException here ends in the 400 handler below.
                    requestedProperties = new RequestedPropertiesImpl(
                            propFindRootElement);
                    propFindType = FIND_BY_PROPERTY;
                } else if (propFindRootElement.getName().equalsIgnoreCase(
                        "allprop")) {
                    requestedProperties = new RequestedPropertiesImpl(
                            propFindRootElement);
                    propFindType = FIND_ALL_PROP;
                } else {
                    // missing properties (user error)
                    int statusCode = WebdavStatus.SC_BAD_REQUEST;
                    sendError(statusCode,
                            getClass().getName() //
                                    + ".invalidChildOfRootElement",
                            new Object[] {
                                    "" + propFindRootElement.getNamespace()
                                            + ":" + propFindRootElement.getName(),
                                    "DAV:propfind" });
                    throw new WebdavException(statusCode);
                }
            } catch (JDOMException | PropertyParseException t) {
                int statusCode = WebdavStatus.SC_BAD_REQUEST;
                sendError(statusCode, t);
                throw new WebdavException(statusCode);
            } catch (IOException t) {
                int statusCode = WebdavStatus.SC_INTERNAL_SERVER_ERROR;
                sendError(statusCode, t);
                throw new WebdavException(statusCode);
            }
        }
    }

    /**
     * Execute the request
     *
     * @throws IOException 
     * @throws WebdavException 
     */
    protected void executeRequest() throws IOException,
            WebdavException {
        // object
        ObjectNode resource;

        // The status is set before any output, so every node that is reached, including error
        // entries, is reported inside this 207 response.
        resp.setStatus(WebdavStatus.SC_MULTI_STATUS); // 207 status code for webdav response

        // check preconditions
        try {
            // A listener can veto the PROPFIND before the resource is read; the veto is mapped to
            // a status by getErrorCode.
            if (WebdavEvent.PROPFIND.isEnabled()) {
                EventDispatcher.getInstance().fireVetoableEvent(
                        WebdavEvent.PROPFIND, new WebdavEvent(this));
            }
            // Only a missing resource or missing link target yields 404. Denied access, vetoes and
            // runtime failures go through getErrorCode.
            resource = structure.retrieve(slideToken, resourcePath);
        } catch (ObjectNotFoundException | LinkedObjectNotFoundException t) {
            int statusCode = WebdavStatus.SC_NOT_FOUND;
            sendError(statusCode, t);
            throw new WebdavException(statusCode);
        } catch (VetoException | ServiceAccessException | AccessDeniedException | RuntimeException t) {
            int statusCode = getErrorCode(t);
            sendError(statusCode, t);
            throw new WebdavException(statusCode);
        }

        // set content type
        resp.setContentType("text/xml; charset=\"UTF-8\"");

        // Create multistatus object
        initialDepth = depth;
        // The multistatus element is used as the in-memory root for depth 0 and non-streamed
        // output, and only for its name and namespace in streamed output.
        Element multistatusElement = new Element("multistatus", DNSP);

        Format format = Format.getPrettyFormat();
        format.setIndent("    ");
        XMLOutputter xmlOutputter = new XMLOutputter(format);

        // When retrieve returns null, nothing is written besides the status and content type.
        if (resource != null) {
            // Depth 0 lists only the requested resource, so the whole document is built in memory
            // and written at once.
            if (depth == 0) {
                // output always starts at the requested resource
                // therefore no recursion is required for depth 0
                multistatusElement.addContent(getPropertiesOfObject(resource
                        .getUri()));
                xmlOutputter.output(new Document(multistatusElement), resp
                        .getWriter());
            } else /* depth > 0 */{
                // Breadth-first walk: stack holds the nodes of the current level and stackBelow
                // gathers the next level. The two are swapped when the current level runs out.
                Stack<ObjectNode> stack = new Stack<>();
                stack.push(resource);
                Stack<ObjectNode> stackBelow = new Stack<>();

                ObjectNode cur = null;

                StringBuilder buffer = new StringBuilder();
                // In streamed mode the XML declaration and the multistatus opening tag are written
                // by hand, and each response is then written as soon as it is built, so the tree
                // is never held in memory. Empty prefix or URI strings become null so that no
                // empty "xmlns:" is written. For example prefix p and URI u give <p:multistatus
                // xmlns:p="u">, and no prefix gives xmlns="u".
                if (outputOptimized) {
                    resp.getWriter().write(
                            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                    resp.getWriter().write("\n");
                    String namespacePrefix = multistatusElement
                            .getNamespacePrefix();
                    if (namespacePrefix != null && namespacePrefix.isEmpty()) {
                        namespacePrefix = null;
                    }
                    String namespaceUri = multistatusElement.getNamespaceURI();
                    if (namespaceUri != null && namespaceUri.isEmpty()) {
                        namespaceUri = null;
                    }
                    buffer.append("<");
                    buffer.append(multistatusElement.getQualifiedName());
                    if (namespaceUri != null) {
                        buffer.append(" xmlns");
                        if (namespacePrefix != null) {
                            buffer.append(":");
                            buffer.append(namespacePrefix);
                        }
                        buffer.append("=\"");
                        buffer.append(namespaceUri);
                        buffer.append("\"");
                    }
                    buffer.append(">");
                    resp.getWriter().write(buffer.toString());
                    resp.getWriter().write("\n");
                }

                // Runs until no nodes remain or depth drops below 0. With depth 1, the root is
                // handled at depth 1 and its children are queued; after the swap they are handled
                // at depth 0 without listing, and the next swap brings depth to -1.
                while (!stack.isEmpty() && depth >= 0) {
                    cur = stack.pop();

                    // Each node is read again by URI inside getPropertiesOfObject, which turns
                    // retrieval failures into per-node error entries instead of ending the walk.
                    Element response = getPropertiesOfObject(cur.getUri());

                    if (outputOptimized) {
                        xmlOutputter.output(response, resp.getWriter());
                    } else {
                        multistatusElement.addContent(response);
                    }

                    // Children are listed only while levels remain, so nodes at the last level are
                    // reported without their members.
                    if (depth > 0) {
                        Enumeration<ObjectNode> children;
                        try {
                            // A failure to list children ends the whole request with the mapped
                            // status.
                            children = structure.getChildren(slideToken, cur);
                        } catch (ServiceAccessException |
                                 ObjectNotFoundException |
                                 LinkedObjectNotFoundException |
                                 VetoException |
                                 RuntimeException t) {
                            int statusCode = getErrorCode(t);
                            sendError(statusCode, t);
                            throw new WebdavException(statusCode);
                        }

                        // childList receives the children to report. The filter, sort and paging
                        // branch below applies only to the first node processed at the initial
                        // depth, which is the requested resource, since the flag is set after its
                        // first pass.
                        List<ObjectNode> childList = new ArrayList<>();
                        
                        // For the requested collection, handle filtering, sorting and pagination
                        if (depth == initialDepth && !paginationMetadataAdded) {
                            // Collect all children to calculate total count
                            List<ObjectNode> allChildren = new ArrayList<>();
                            // All children are gathered first so that filtering, sorting and the
                            // total count see the complete set.
                            while (children.hasMoreElements()) {
                                allChildren.add(children.nextElement());
                            }
                            
                            // Apply pattern filter to the list with all children
                            if (childFilter != null) {
                                // Keeps only children that match the filter; this happens before
                                // counting, so totalCount reports matching children only.
                                allChildren.removeIf(childFilter.negate());
                            }

                            // Sort the list if needed
                            sortChildren(allChildren);

                            // Get total count
                            int totalChildCount = allChildren.size();
                            
                            // Apply pagination if requested
                            if (paginationLimit > 0) {
                                // Create paging element to indicate pagination information
                                Element pagingElement = new Element("paging", DNSP);
                                // The paging element reports the request and the result. For
                                // example offset 20, limit 10 and 35 children give hasMore true;
                                // with 25 children it is false.
                                pagingElement.setAttribute("offset", String.valueOf(paginationOffset));
                                pagingElement.setAttribute("limit", String.valueOf(paginationLimit));
                                pagingElement.setAttribute("totalCount", String.valueOf(totalChildCount));
                                // The sum is taken as long so that a huge offset plus limit can't
                                // overflow int and wrongly report false.
                                pagingElement.setAttribute("hasMore", 
                                    String.valueOf((long) paginationOffset + paginationLimit < totalChildCount));

                                
                                // The paging element is placed right after the requested
                                // resource's own response and before any child response, in both
                                // output modes.
                                if (outputOptimized) {
                                    xmlOutputter.output(pagingElement, resp.getWriter());
                                    resp.getWriter().write("\n");
                                } else {
                                    multistatusElement.addContent(pagingElement);
                                }

                                // Apply pagination
                                int endIndex = (int) Math.min((long) paginationOffset + paginationLimit, totalChildCount);
                                // An offset past the end gives an empty page but still reports the
                                // totals. For example offset 20, limit 10 and 25 children take
                                // subList(20, 25); offset 40 takes nothing.
                                if (paginationOffset < totalChildCount) {
                                    childList.addAll(allChildren.subList(paginationOffset, endIndex));
                                }
                            } else {
                                // No pagination, just add all children
                                childList.addAll(allChildren);
                            }
                            
                            // Mark that we've added pagination metadata
                            paginationMetadataAdded = true;
                        } else {
                            // For deeper levels just pass through all children
                            while (children.hasMoreElements()) {
                                // Deeper levels keep the order in which the store returns the
                                // children, with no filter or paging.
                                childList.add(children.nextElement());
                            }
                        }

                        // remove locked members from result
                        for (ObjectNode node : childList.reversed()) {
                            // The list is walked backwards because stackBelow is popped later:
                            // pushing the last child first makes the children come off in sorted
                            // order. Expired locks are cleared for each child with a fresh
                            // listener, and a child that the listener reports as removed during
                            // that cleanup is not queued.
                            UnlockListenerImpl listener = new UnlockListenerImpl(slideToken, token,
                                    config, req, resp);
                            try {
                                lock.clearExpiredLocks(slideToken, node.getUri(), listener);
                                if (!listener.isRemovedLockResource(node.getUri())) {
                                    stackBelow.push(node);
                                }
                            } catch (SlideException e) {
                                // Keep the child, so its own entry (or error entry) is reported
                                Domain.warn(e);
                                stackBelow.push(node);
                            }
                            
                        }
                    }
                    // When the current level is exhausted, the collected next level becomes
                    // current and one level of depth is used up.
                    if (stack.isEmpty()) {
                        depth--;
                        stack = stackBelow;
                        stackBelow = new Stack<>();
                    }
                }

                // Close multistatus element
                if (outputOptimized) {
                    // The closing tag is written by hand to match the hand-written opening tag.
                    resp.getWriter().write("\n");

                    buffer.setLength(0);
                    buffer.append("</");
                    buffer.append(multistatusElement.getQualifiedName());
                    buffer.append(">");
                    resp.getWriter().write(buffer.toString());
                    resp.getWriter().write("\n");
                } else {
                    // Non-streamed output writes the whole collected document, declaration
                    // included, in one call.
                    xmlOutputter.output(new Document(multistatusElement), resp
                            .getWriter());
                }
            }
        }
    }

    /**
     * Builds one response element for a URI. Label resolution or retrieval failures become error
     * entries, so the multistatus continues with other nodes. Failures while reading descriptors,
     * other than denied access, and failures while gathering properties end the whole request
     * through sendError.
     */
    protected Element getPropertiesOfObject(String resourceUri)
            throws WebdavException {

        NodeRevisionDescriptor revisionDescriptor;
        SlideToken lightSToken = new SlideTokenWrapper(slideToken);
        lightSToken.setForceLock(false);

        // With version control on, the URI is switched to the revision the Label header selects.
        // An unknown label yields a 409 entry carrying the must-select-version-in-history
        // condition; a resource that is not versioned keeps its URI.
        if (Configuration.useVersionControl()) {
            try {
                resourceUri = versioningHelper.getLabeledResourceUri(
                        resourceUri, labelHeader);
            } catch (LabeledRevisionNotFoundException t) {
                return getErrorResponse(resourceUri,
                        409,
                        "must-select-version-in-history");
            } catch (RevisionDescriptorNotFoundException t) {
                // resource is not under version control, ignore exception
            } catch (SlideException t) {
                return getErrorResponse(resourceUri, getErrorCode(t), null);
            }
        }

        ObjectNode object;

        try {
            // retrieve object
            object = structure.retrieve(lightSToken, resourceUri);
        } catch (SlideException t) {
            return getErrorResponse(resourceUri, getErrorCode(t), null);
        }

        Element responseElement = new Element("response", DNSP);

        // uri of object

        NodeRevisionDescriptors revisionDescriptors = null; // not required
                                                            // unless V
                                                            // property
                                                            // requested

        try {
            Element hrefElement = new Element("href", DNSP);
            String resourcePath = object.getUri();

            // A resource with a descriptor set but no readable latest revision gets a new
            // NodeRevisionDescriptor(0). When the store doesn't use binding, that descriptor is
            // named after the last URI segment, so properties can still be produced for it.
            revisionDescriptors = content.retrieve(lightSToken, resourcePath);
            try {
                revisionDescriptor = content.retrieve(lightSToken,
                        revisionDescriptors);
                hrefElement.setText(WebdavUtils.getAbsolutePath(object.getUri(),
                        req, getConfig()));
            } catch (RevisionDescriptorNotFoundException t) {
                revisionDescriptor = new NodeRevisionDescriptor(0);
                if (!Configuration.useBinding(token.getUri(lightSToken, object.getUri()).getStore())) {
                    revisionDescriptor.setName(new UriPath(object.getUri()).lastSegment());
                }
                hrefElement.setText(WebdavUtils.getAbsolutePath(object.getUri(),
                        req, getConfig()));
            }

            responseElement.addContent(hrefElement);

        } catch (AccessDeniedException t) {
            return getErrorResponse(object.getUri(),
                    403, null);
        } catch (Exception t) {
            int statusCode = getErrorCode(t);
            sendError(statusCode, t);
            throw new WebdavException(statusCode);
        }

        // The retriever uses the same force-lock-free token as the reads above.
        PropertyRetrieverImpl propertyRetriever = new PropertyRetrieverImpl(
                token, lightSToken, getConfig());

        // properties of object
        switch (propFindType) {
            case FIND_BY_PROPERTY:
            case FIND_ALL_PROP:
                // Every element the retriever returns is appended to the response in its order.
                try {
                    ((List<Element>) propertyRetriever
                        .getPropertiesOfObject(requestedProperties,
                            revisionDescriptors, revisionDescriptor,
                            getSlideContextPath(), extendedAllprop))
                        .forEach(responseElement::addContent);
                } catch (ServiceAccessException t) {
                    // In this branch a ServiceAccessException is reported as 403 rather than
                    // through getErrorCode.
                    int statusCode = WebdavStatus.SC_FORBIDDEN;
                    sendError(statusCode, t);
                    throw new WebdavException(statusCode);
                } catch (Exception t) {
                    int statusCode = getErrorCode(t);
                    sendError(statusCode, t);
                    throw new WebdavException(statusCode);
                }

                break;

            case FIND_PROPERTY_NAMES:

                // For propname a single propstat with status 200 lists an empty element for every
                // property name the retriever reports for the node.
                try {
                    String status = "HTTP/1.1 200 "
                            + WebdavStatus.getStatusText(WebdavStatus.SC_OK);

                    Element propstatElement = new Element("propstat", DNSP);
                    Element propElement = new Element("prop", DNSP);

                    RequestedProperties propNames = propertyRetriever
                            .getAllPropertyNames(object.getUri(), true);

                    for (Iterator<RequestedProperty> iterator = propNames
                            .getRequestedProperties(); iterator.hasNext();) {
                        RequestedProperty p = iterator.next();
                        // Names in the DAV namespace reuse DNSP so that they share its prefix.
                        // Other namespaces are created from the URI alone, which in JDOM gives
                        // them no prefix.
                        Namespace nsp = DNSP
                                .getURI().equals(p.getNamespace()) ?
                                        DNSP :
                                        Namespace.getNamespace(p.getNamespace());
                        propElement.addContent(new Element(p.getName(), nsp));
                    }

                    Element statusElement = new Element("status", DNSP);
                    statusElement.setText(status);

                    propstatElement.addContent(propElement);
                    propstatElement.addContent(statusElement);

                    responseElement.addContent(propstatElement);
                } catch (ServiceAccessException t) {
                    int statusCode = WebdavStatus.SC_FORBIDDEN;
                    sendError(statusCode, t);
                    throw new WebdavException(statusCode);
                } catch (Exception t) {
                    int statusCode = getErrorCode(t);
                    sendError(statusCode, t);
                    throw new WebdavException(statusCode);
                }
                break;
        }

        return responseElement;
    }

    private Element getErrorResponse(String resourcePath, int errorCode,
            String condition) {
        Element response = new Element("response", DNSP);

        Element href = new Element("href", DNSP);
        href.setText("http://" + req.getServerName() + ":"
                + req.getServerPort() + getSlideContextPath() //
                + resourcePath);
        response.addContent(href);

        Element propStat = new Element("propstat", DNSP);
        response.addContent(propStat);

        Element status = new Element("status", DNSP);
        status.setText("HTTP/1.1 " + errorCode + " "
                + WebdavStatus.getStatusText(errorCode));
        propStat.addContent(status);

        if (condition != null) {
            Element responseDescription = new Element("responsedescription",
                    DNSP);
            Element errorElement = new Element("error", DNSP);
            responseDescription.addContent(errorElement);
            Element conditionElement = new Element(condition, DNSP);
            errorElement.addContent(conditionElement);
            propStat.addContent(responseDescription);
        }

        return response;
    }

    /**
     * Retrieves and parses depth parameter
     *
     * @throws WebdavException
     */
    private void retrieveDepth() throws WebdavException {
        // A missing Depth header asks for Integer.MAX_VALUE, and the result is capped by the
        // configured limit. For example, a limit of 3 turns an unlimited request into 3.
        depth = Math.min(requestHeaders.getDepth(Integer.MAX_VALUE), getConfig().getDepthLimit());
    }

    /**
     * Retrieves and parses pagination parameters for listing collections (offset and limit)
     * Both depth=1 and pagination parameters are required for pagination to work
     */
    private void retrievePaginationParameters() {
        // Paging applies only at depth 1. Any other depth resets both values so that a later run
        // on the same instance doesn't reuse old ones.
        if (depth != 1) {
            paginationOffset = 0;
            paginationLimit = 0;
            return;
        }

        String offsetParam = req.getParameter("offset");
        String chunkSizeParam = req.getParameter("limit");

        try {
            if (offsetParam != null && !offsetParam.isEmpty()) {
                // Negative values are clamped to 0, so "-5" becomes offset 0. A non-numeric value
                // is logged and leaves the previous value in place.
                paginationOffset = Math.max(0, Integer.parseInt(offsetParam));
            }
        } catch (NumberFormatException e) {
            Domain.warn(new IllegalArgumentException("Invalid requested offset: " + e.getMessage()));
        }

        try {
            if (chunkSizeParam != null && !chunkSizeParam.isEmpty()) {
                // A limit of 0, whether given or clamped, leaves paging off, since executeRequest
                // pages only when the limit is greater than 0.
                paginationLimit = Math.max(0, Integer.parseInt(chunkSizeParam));
            }
        } catch (NumberFormatException e) {
            Domain.warn(new IllegalArgumentException("Invalid requested limit: "  + e.getMessage()));
        }
    }
    
    /**
     * Retrieves the sort parameter from the request
     */
    private void retrieveSortParameter() {
        // A missing parameter becomes "", which getComparator treats as no requested order.
        this.sortOrder = StringUtils.trimToEmpty(this.req.getParameter("sort"));
    }

    /**
     * Retrieves the directory-first grouping from the request.
     * When the "dirsort" parameter is present and equals "mixed" or "none",
     * directories and files will be sorted together in a single group, based on the other sort criteria.
     * Otherwise, directories are grouped before files, with each group being sorted independently.
     */
    private void retrieveDirectorySortOption() {
        // Matching is case-insensitive, so "MIXED" also turns grouping off; any other value, or
        // none, keeps collections first.
        var dirsort = StringUtils.trimToEmpty(this.req.getParameter("dirsort")).toLowerCase();
        this.directoriesFirst = !("mixed".equals(dirsort) || "none".equals(dirsort));
    }

    /**
     * Retrieves filter parameters from the request.
     * Supported parameters:
     * - filterprop: supported property
     * - filterop: supported operator
     * - filterval: filter value
     * If parameters are missing or invalid no filtering is applied
     */
    private void retrieveFilterParameters() {
        // The filter is reset first, so any early return below leaves the listing unfiltered.
        this.childFilter = null;

        String value = this.req.getParameter("filterval");
        if (!(value != null && !value.isEmpty())) {
            return;
        }

        // The property and operator default to "name" and "contains", so filterval alone already
        // filters by name.
        String property = StringUtils.trimToEmpty(this.req.getParameter("filterprop")).toLowerCase();
        if (property.isEmpty()) {
            property = "name";
        }

        String operator = StringUtils.trimToEmpty(this.req.getParameter("filterop")).toLowerCase();
        if (operator.isEmpty()) {
            operator = "contains";
        }

        Function<ObjectNode, String> extractor = this.getFilterPropertyExtractor(property);
        if (extractor == null) {
            Domain.warn(new IllegalArgumentException("Unsupported filter property: " + property));
            return;
        }

        Predicate<String> matcher = this.getFilterStringMatcher(operator, value);
        if (matcher == null) {
            Domain.warn(new IllegalArgumentException("Unsupported filter operator: " + operator));
            return;
        }

        // Nodes for which the extractor yields null never match and are dropped.
        this.childFilter = node -> {
            var propertyValue = extractor.apply(node);
            return propertyValue != null && matcher.test(propertyValue);
        };
    }

    /**
     * Only "name" is supported here; any other key returns null, which retrieveFilterParameters
     * logs before turning filtering off.
     */
    protected Function<ObjectNode, String> getFilterPropertyExtractor(String property) {
        return switch (property) {
            case "name" -> PropFindMethod::getNodeName;
            default -> null;
        };
    }

    /**
     * "contains" lowercases both sides with the default locale. For example filterval "Rep"
     * matches "annual-report.pdf". Any other operator returns null.
     */
    protected Predicate<String> getFilterStringMatcher(String operator, String value) {
        return switch(operator) {
            case "contains" -> {
                final var needle = value.toLowerCase();
                yield (String haystack) -> haystack.toLowerCase().contains(needle);
            }
            default -> null;
        };
    }

    /**
     * Sorts the children based on the sort parameter.
     * Revision descriptors are preloaded in a batch before sorting.
     */
    private void sortChildren(List<ObjectNode> children) {
        // Lists with zero or one child are left as they are.
        if (children == null) {
            return;
        }
        if (children.size() <= 1) {
            return;
        }
        
        // Skip sorting when no ordering is requested
        Comparator<ObjectNode> comp = this.getComparator();
        // With grouping on, collections come first, and inside each group the requested order
        // applies, or name order if none was asked. With grouping off and no sort key, the store
        // order is kept and nothing is preloaded.
        if (directoriesFirst) {
            comp = collectionsFirst().thenComparing(comp != null ? comp : SORT_NODE_NAME);
        }
        if (comp == null) {
            return;
        }

        // Preloading before the sort lets the collection check and every value provider read
        // descriptors from memory instead of from the store on each comparison.
        preloadDescriptors(children);

        // Sort using the appropriate comparator
        try {
            children.sort(comp);
        } finally {
            // Clearing the map in finally, even when sort throws, makes later
            // loadRevisionDescriptor calls read from the store again.
            preloadedDescriptors = null;
        }
    }
    
    /**
     * Returns a comparator that sorts collections to the top (position 0),
     * and non-collections to follow (position 1)
     *
     * @return Comparator giving precedence to collections
     */
    private Comparator<ObjectNode> collectionsFirst() {
        // Collections map to 0 and everything else to 1, so the ascending int order puts
        // collections first.
        return Comparator.comparingInt(node -> this.isCollectionNode(node) ? 0 : 1);
    }
    
    /**
     * Checks if the object node represents a collection
     * @param node Object node to check
     * @return true if the node is a collection, false otherwise
     */
    private boolean isCollectionNode(ObjectNode node) {
        return WebdavUtils.isCollection(loadRevisionDescriptor(node));
    }

    /**
     * Preloads the latest revision descriptors for the given children nodes.
     * @param children List of object nodes for which to preload revision descriptors
     */
    private void preloadDescriptors(List<ObjectNode> children) {
        // Each child costs two reads, first the descriptor set and then its latest revision. A
        // child whose reads fail has no entry, so loadRevisionDescriptor returns null for it and
        // it sorts as having no value.
        List<String> uris = new ArrayList<>(children.size());
        for (ObjectNode child : children) {
            uris.add(child.getUri());
        }
        SlideToken lightSToken = new SlideTokenWrapper(slideToken);
        lightSToken.setForceLock(false);
        // The Slide 2.1 Content has no batch retrieval, so each child is read in turn; a child
        // whose descriptor can't be read is left out of the map, as loadRevisionDescriptor expects.
        Map<String, NodeRevisionDescriptor> descriptors = new HashMap<>();
        for (String uri : uris) {
            try {
                descriptors.put(uri, content.retrieve(lightSToken, content.retrieve(lightSToken, uri)));
            } catch (SlideException e) {
                // not preloaded
            }
        }
        this.preloadedDescriptors = descriptors;
    }
    
    /**
     * Creates a comparator based on the sort parameter
     * @return Comparator for sorting ObjectNodes
     */
    protected Comparator<ObjectNode> getComparator() {
        // A leading "-" means descending and a leading "+" or no sign means ascending; the key is
        // lowercased. For example "-Modified" sorts by modification date, newest first. An empty
        // or unknown key gives null when ascending, meaning no order, and reversed name order when
        // descending.
        var isDescending = Strings.CS.startsWith(this.sortOrder, "-");
        String sortKey;
        if (isDescending) {
            sortKey = this.sortOrder.substring(1).toLowerCase();
        } else {
            sortKey = StringUtils.removeStart(this.sortOrder, '+').toLowerCase();
        }

        return switch (sortKey) {
            case "created" -> this.createComparatorCreated(isDescending);
            case "modified" -> this.createComparatorLastModified(isDescending);
            case "owner" -> this.createComparatorOwner(isDescending);
            case "modifier" -> this.createComparatorModifier(isDescending);
            case "size" -> this.createComparatorSize(isDescending);
            default -> isDescending ? SORT_NODE_NAME.reversed() : null;
        };
    }

    /**
     * Creates a comparator for the created date in either ascending or descending order.
     */
    protected final Comparator<ObjectNode> createComparatorCreated(boolean descending) {
        // Each factory call creates a new provider, so its value cache covers only this
        // comparator's sort.
        return byValue(new CreationDateProvider(), descending);
    }

    /**
     * Creates a comparator for the last modified date in either ascending or descending order.
     */
    protected final Comparator<ObjectNode> createComparatorLastModified(boolean descending) {
        return byValue(new ModificationDateProvider(), descending);
    }

    /**
     * Creates a comparator for the owner in either ascending or descending order.
     */
    protected final Comparator<ObjectNode> createComparatorOwner(boolean descending) {
        // Owner names are compared case-insensitively through byText, and nodes without an owner
        // are placed last.
        return byText(new OwnerDisplayNameProvider(), descending);
    }

    /**
     * Creates a comparator for the modifier in either ascending or descending order.
     */
    private final Comparator<ObjectNode> createComparatorModifier(boolean descending) {
        // Works like the owner comparator but uses the descriptor's modification user.
        return byText(new ModifierDisplayNameProvider(), descending);
    }

    /**
     * Creates a comparator for the object size in either ascending or descending order.
     */
    protected final Comparator<ObjectNode> createComparatorSize(boolean descending) {
        // Sizes compare numerically; unknown or negative lengths become null and go last in either
        // direction.
        return byValue(new ByteSizeProvider(), descending);
    }
}
