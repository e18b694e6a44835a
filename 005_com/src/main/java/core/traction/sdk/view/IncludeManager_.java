/*
 * Writes HTML tags for scripts, stylesheets, images and a GWT locale meta tag into a page, and
 * builds versioned URLs for static resources. A URL that starts with "/" gets a one-letter
 * resource-type segment and the server's bumped version string put in front of it. A URL
 * generator, when one is given, can then fully qualify the result. Each instance keeps one set of
 * keys it has already written, so a given script URL or stylesheet key is written at most once per
 * instance. The register methods add keys without writing anything, and the inline variants copy
 * the mapped file's text between wrapper tags.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.view.URLgen;

public final class IncludeManager_ implements IncludeManager {
    
    /**
     * Each constant carries the first path segment of its versioned URL; for example, CSS yields
     * "/c/<version>/...".
     */
    public static enum ResourceType {
        CSS("c"),
        JS("j"),
        IMAGE("i"),
        ;
        
        private final String pathComponent;
        ResourceType(String pathComponent) {
            this.pathComponent = pathComponent;
        }
    }
    
    /**
     * Includes leading slash, resource type path component and version string.
     */
    public final static String getVersionDependentStaticResourceServerRelativeUrl(
        ResourceType type, String relativeUrl
    ) {
        // No separator is added between the version and relativeUrl, so relativeUrl must begin
        // with "/"; for example, JS and "/js/app.js" give "/j/" + version + "/js/app.js".
        return "/"+type.pathComponent+"/"+ServerAdmin.getServerDataInterpreter().getBumpedVersionString()+relativeUrl;
    }
    
    public final static String getImageUrl(File file) {
        // The path comes from URLgen, gets the image segment and version, and the result goes
        // through FormUtil.make_url.
        return FormUtil.make_url(
            getVersionDependentStaticResourceServerRelativeUrl(
                ResourceType.IMAGE,
                getServerRelativeImageUrl(file)
            )
        );
    }
    
    private final static String getServerRelativeImageUrl(File file) {
        return URLgen.getLocalFileUrl(file);
    }
    
    public final static String getImageUrl(String imageFileName, String imageDirectoryName) {
        // Platform separators in the directory name become "/", so "img\icons" with "a.png" on
        // Windows becomes "/img/icons/a.png" before versioning.
        String serverRelativeImageUrl = "/"+FormUtil.findReplace(
            imageDirectoryName, java.io.File.separator, "/"
        )+"/"+imageFileName;
        return FormUtil.make_url(
            getVersionDependentStaticResourceServerRelativeUrl(
                ResourceType.IMAGE,
                serverRelativeImageUrl
            )
        );
    }
    
    /**
     * Passing "/" makes the root end with a slash, so callers can append image paths to it.
     */
    public final static String getStaticImageUrlRoot() {
        return FormUtil.make_url(
            getVersionDependentStaticResourceServerRelativeUrl(
                ResourceType.IMAGE,
                "/"
            )
        );
    }
    
    
        
    /**
     * Holds raw script URLs, raw inline-stylesheet URLs and composite stylesheet keys together,
     * and nothing is ever removed, so a key blocks repeats for this instance's whole life.
     */
    private final Set<String> included = new HashSet<String>();
    private final Context_ context;
    
    public IncludeManager_(Context_ context) {
        this.context = context;
    }
    
    public final void registerJavascript(String url) {
        // After this, includeJavascript and includeJavascriptInline with the same URL write
        // nothing and return 0.
        included.add(url);
    }
    
    public final int includeJavascript(
        TractionWriter out, 
        String url,
        String version
    ) throws IOException {
        // With no generator, a root-relative URL stays server-relative after versioning.
        return includeJavascript(out, url, version, null);
    }
    
    public int includeJavascriptInline(
        TractionWriter out, 
        String url,
        String version
    ) throws IOException {
        // Shares the set with includeJavascript, so a URL already linked is not inlined, and the
        // reverse holds too; version is not used here.
        if(url != null && !included.contains(url)) {
            includeInline(out, url, "<script>", "<!--", "//-->", "</script>");
            return 1;
        }
        return 0;
    }
    
    /**
     * Does nothing if the url was already included.
     * @return 1 if the url was included now, 0 if it is null or was already
     * included
     * @throws IOException
     */
    public final int includeJavascript(
        TractionWriter out, 
        String url,
        String version,
        TractionUrlGenerator urlgen
    ) throws IOException {
        if(url != null && !included.contains(url)) {
            // The URL is stored as passed, before versioning, so later checks match the caller's
            // form.
            included.add(url);
            if(url.startsWith("/")) {
                url = getVersionDependentStaticResourceServerRelativeUrl(ResourceType.JS, url);
                if(urlgen != null) {
                    url = urlgen.fullyQualify(url);
                }
            }
            out.print("<script src=\""+url+"\"></script>");
            return 1;
        }
        return 0;
    }
    
    
    /**
     * Marks the url as included without writing anything.
     */
    public final void registerStylesheet(String url) {
        // Adds the raw URL, which is the key includeStylesheetInline checks.
        included.add(url);
    }
    
    public final int includeStylesheet(
        TractionWriter out, 
        String url,
        String media
    ) throws IOException {
        return includeStylesheet(out, url, media, null);
    }
    
    public final int includeStylesheet(
        TractionWriter out, 
        String url,
        String media,
        TractionUrlGenerator urlgen
    ) throws IOException {
        return includeStylesheet(out, url, media, null, null, null, urlgen);
    }
    
    public final int includeStylesheet(
        TractionWriter out, 
        String url,
        String media,
        TractionUrlGenerator urlgen,
        String other
    ) throws IOException {
        // other is passed through as extra raw attribute text for the link tag, with rel and title
        // left null.
        return includeStylesheet(
            out, url, 
            media, 
            null, null, other,
            urlgen
        );
    }
    
    public final int includeStylesheetInline(
        TractionWriter out, 
        String url,
        String media
    ) throws IOException {
        // Checks the raw URL, not the composite key the link variant uses.
        if(url != null && !included.contains(url)) {
            includeInline(out, url, "<style type=\"text/css\">", "<!--", "-->", "</style>");
            return 1;
        }
        return 0;
    }
    
    /**
     * Writes pre1 and pre2 on their own lines, then the file text, then post1 and post2, and marks
     * the URL included first.
     */
    private final void includeInline(
        TractionWriter out, 
        String url,
        String pre1,
        String pre2,
        String post1,
        String post2
    ) throws IOException {
        included.add(url);
        out.println(pre1);
        out.println(pre2);
        // The leading slash is removed before the plugin factory maps the URL to a file path.
        if(url.startsWith("/")) {
            url = url.substring(1);
        }
        String filePath = ConfigurationManager.getPluginFactory().getMappedFilepath(url);
        FileReader reader = null;
        try {
            reader = new FileReader(filePath);
            FileUtil.copyContent(reader, out);
        } catch(IOException ioe) {
            // A failed read is only logged. The closing tags below are still written so the markup
            // stays balanced, and since the URL is already in the set, it is not tried again.
            Debug.logError(
                ioe, 
                "There was an unexpected error including the file "+filePath+
                " (url = "+url+") inline"
            );
        } finally {
            FileUtil.close(reader);
        }
        out.println(post1);
        out.println(post2);
        
    }
    
    public final int includeAlternateStylesheet(
        TractionWriter out, 
        String url,
        String media,
        String title,
        boolean isAlternate
    ) throws IOException {
        return includeAlternateStylesheet(
            out, url, media, title, isAlternate, null
        );
    }
    
    public final int includeAlternateStylesheet(
        TractionWriter out, 
        String url,
        String media,
        String title,
        boolean isAlternate,
        TractionUrlGenerator urlgen
    ) throws IOException {
        // isAlternate picks "alternate stylesheet" or "stylesheet" as the rel value.
        return includeStylesheet(
            out, url,
            media,
            isAlternate ? "alternate stylesheet" : "stylesheet", title,
            null, urlgen
        );
    }
    
    public final int includeStylesheet(
        TractionWriter out, 
        String url,
        String media,
        String rel,
        String title
    ) throws IOException {
        return includeStylesheet(
            out, url, media, rel, title,
            null, null
        );
    }
    
    public final int includeStylesheet(
        TractionWriter out, 
        String url,
        String media,
        String rel,
        String title,
        String other,
        TractionUrlGenerator urlgen
    ) throws IOException {
        // The key joins the URL, the media if present, the rel and the title if present, with no
        // separators. For example, "/a.css" with "print" and no title gives
        // "/a.cssprintstylesheet", so the same URL with another media, rel or title is written
        // again.
        String key = url;
        if(media != null) {
            key += media;
        }
        // rel defaults before it joins the key, so a null rel and an explicit "stylesheet" count
        // as the same include.
        if(rel == null) {
            rel = "stylesheet";
        }
        key += rel;
        if(title != null) {
            key += title;
        }
        
        if(url != null && !included.contains(key)) {
            included.add(key);
            
            // see if we have to compile it
            ConfigurationManager.getFileTemplates().ensureCompiledResourceIsCurrent(context, url);
            
            if(url.startsWith("/")) {
                url = getVersionDependentStaticResourceServerRelativeUrl(ResourceType.CSS, url);
                if(urlgen != null) {
                    url = urlgen.fullyQualify(url);
                }
            }
            
            // Attribute values and other are printed as given, with no escaping.
            out.print("<link rel=\"");
            out.print(rel);
            out.print("\" href=\"");
            out.print(url);
            out.print("\" type=\"text/css\"");
            if(media != null) {
                out.print(" media=\"");
                out.print(media);
                out.print("\"");
            }
            if(title != null) {
                out.print(" title=\"");
                out.print(title);
                out.print("\"");
            }
            if(other != null) {
                out.print(" ");
                out.print(other);
            }
            out.print(">");
            return 1;
        }
        
        return 0;
    }
    
    public final void includeImage(
        TractionWriter out, 
        String url,
        int width,
        int height,
        String alt,
        String title,
        String otherAttrs
    ) throws IOException {
        includeImage(out, url, width, height, alt, title, otherAttrs, null);
    }
    
    /**
     * Images are not tracked in the set, so every call writes a tag.
     */
    public final void includeImage(
        TractionWriter out, 
        String url,
        int width,
        int height,
        String alt,
        String title,
        String otherAttrs,
        TractionUrlGenerator urlgen
    ) throws IOException {
        // A null URL writes nothing at all.
        if(url == null) {
            return;
        }
        
        if(url.startsWith("/")) {
            url = getVersionDependentStaticResourceServerRelativeUrl(ResourceType.IMAGE, url);
            if(urlgen != null) {
                url = urlgen.fullyQualify(url);
            }
        }
        
        out.print("<img src=\"");
        out.print(url);
        out.print("\"");
        // A negative width or height leaves out that attribute, while 0 is printed as width="0".
        if(width >= 0) {
            out.print(" width=\"");
            out.print(width);
            out.print("\"");
        }
        if(height >= 0) {
            out.print(" height=\"");
            out.print(height);
            out.print("\"");
        }
        if(alt != null) {
            out.print(" alt=\"");
            out.print(alt);
            out.print("\"");
        }
        if(title != null) {
            out.print(" title=\"");
            out.print(title);
            out.print("\"");
        }
        if(otherAttrs != null) {
            out.print(" ");
            out.print(otherAttrs);
        }
        out.print(">");
    }
    
    /**
     * Makes the meta tags below appear at most once per instance, even if several parts of a page
     * ask for them.
     */
    private boolean printedGwtLocale = false;
    
    public void includeGwtLocale(TractionWriter out) throws IOException {
        if(printedGwtLocale) {
            return;
        }
        printedGwtLocale = true;
        
        Locale locale = i18n.getLocale().getLocale();
        String country = locale.getCountry();
        // A locale of en_US gives content="locale=en_US", while a locale with an empty country,
        // such as "de", gives content="locale=de".
        out.print(
            "<meta name=\"gwt:property\" content=\"locale=" +
            locale.getLanguage() +
            (
                country == null || country.length() <= 0 ?
                    "\">"
                    :
                    "_"+country+"\">"
            )
        );
        
        UserAgent ua = context.getUserAgent();
        
        // The value is looked up for this request's user agent with a null default, so the
        // X-UA-Compatible tag appears only where that property is set, and only on the first call.
        String xUAcompatible = SimpleProperties.loadString(ua, "x_ua_compatible", null);
        if(xUAcompatible != null) {
            out.print("<meta http-equiv=\"X-UA-Compatible\" content=\""+xUAcompatible+"\">");
        }
    }
}
