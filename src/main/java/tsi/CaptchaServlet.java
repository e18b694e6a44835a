/*
 * Issues CAPTCHA challenges by creating a random answer text, storing it under an ID in an
 * in-memory cache, and rendering that text as a PNG image or WAV audio when the ID appears in a
 * request path. A lazily built singleton Generator owns the cache. Cache entries expire fifteen
 * minutes after last access and are dropped when a general cache-clear event arrives. Answers are
 * checked through matches, which compares lowercased text. Until a create call has built the
 * generator, lookups return null and matches returns false, because only create goes through
 * getInstance.
 */
package tsi;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.Subscribe;
import com.google.common.net.MediaType;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.SimpleIcon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.AbstractIconFile;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.captcha.Captcha;
import nl.captcha.audio.AudioCaptcha;
import nl.captcha.audio.Sample;
import nl.captcha.backgrounds.GradiatedBackgroundProducer;
import nl.captcha.servlet.CaptchaServletUtil;
import nl.captcha.text.producer.DefaultTextProducer;
import nl.captcha.text.producer.TextProducer;

import org.apache.commons.lang3.StringUtils;

public final class CaptchaServlet extends AbstractTractionHttpServlet {
  
  private static final long serialVersionUID = -2458556535630915211L;

  public static final int IMAGE_WIDTH_PIXELS = 120;

  public static final int IMAGE_HEIGHT_PIXELS = 50;
  
  /**
   * Hands the captcha library one fixed string, so the image or audio carries the cached answer
   * instead of a freshly generated one.
   */
  private static final class StaticTextProducer implements TextProducer {
    
    private final String text;

    public StaticTextProducer(String text) {
      this.text = text;
    }
    
    @Override
    public final String getText() {
      return this.text;
    }
    
  }
  
  /**
   * Creates CAPTCHA texts and caches them by ID.
   */
  private static final class Generator {
    
    /**
     * Static, so every servlet instance and every caller of the static helpers shares one cache;
     * it is read and written only inside the synchronized accessors.
     */
    private static Generator instance;
        
    private static final synchronized Generator getInstance() {
      // Building under the class lock means the cache is created and the listener registered once.
      // Image answers are five characters drawn from the listed twelve, and audio answers are five
      // decimal digits.
      if (instance == null) {
        final Cache<String, String> cache = CacheBuilder.newBuilder()
            .expireAfterAccess(Duration.ofMinutes(15L))
            .build();
        instance = new Generator(
            new DefaultTextProducer(5, new char[] { 'a', 'e', '2', '4', '7', 'g', 'y', 'n', 'p', 'w', 'x', 'z'}),
            new DefaultTextProducer(5, new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' }),
            cache);
        // From here on, a cache-clear event for GENERAL empties all pending challenges. Their
        // images then return not found, and their answers no longer match.
        Engine.events.register(instance.clearCachesListener);
      }
      return instance;
    }
    
    /**
     * Never creates the generator, so a lookup or answer check has no side effect and simply fails
     * if no CAPTCHA was ever created.
     */
    private static final synchronized Generator getInstanceIfPresent() {
      return instance;
    }
    
    /**
     * Receives events through the event bus because of the Subscribe annotation; events for other
     * cache types are ignored.
     */
    private final Object clearCachesListener = new Object() {
      @Subscribe public final void onClearCaches(CachesClearedEvent event) {
        if (event.getTypes().contains(CacheType.GENERAL)) {
          clearCache();
        }
      }
    };
    
    private final TextProducer textProducer;
    
    /**
     * Text producer for the answers of audio CAPTCHAs.
     */
    private final TextProducer audioTextProducer;
    
    private final Cache<String, String> cache;
    
    public Generator(TextProducer textProducer, TextProducer audioTextProducer, Cache<String, String> cache) {
      this.textProducer = textProducer;
      this.audioTextProducer = audioTextProducer;
      this.cache = cache;
    }
    
    /**
     * Generates a new CAPTCHA text under a random ID.
     * 
     * @param audio True to generate text for an audio CAPTCHA; false for an image CAPTCHA.
     * @return Unique ID for the CAPTCHA to be used by the subsequent {@link #getText(String)} call.
     */
    public final String create(boolean audio) {
      return create(audio, UUID.randomUUID().toString());
    }
    
    /**
     * Puts the new text over any text already cached under the same id, so reusing an id replaces
     * the earlier answer.
     */
    public final String create(boolean audio, String id) {
      String capText = audio ? this.audioTextProducer.getText() : this.textProducer.getText();
      // Stored lowercase so answers compare case-insensitively.
      capText = capText.toLowerCase();
      this.cache.put(id, capText);
      return id;
    }
    
    /**
     * Retrieves the text from a previously constructed CAPTCHA or null if it's not available.
     * 
     * @param id CAPTCHA ID previously returned by a {@link #create(boolean)} call.
     * @return CAPTCHA text, or null.
     */
    public final String getText(String id) {
      // getIfPresent counts as an access, so each lookup, including rendering the image, restarts
      // the fifteen-minute expiry.
      return this.cache.getIfPresent(id);
    }
    
    /**
     * Tests whether the given CAPTCHA ID and text is correct.
     * 
     * @param id CAPTCHA ID.
     * @param text Text answer to test whether it is correct.
     * @return true if it is correct; false otherwise.
     */
    public final boolean matches(String id, String text) {
      // An expired or unknown id gives null, and equals on null returns false. For example, with
      // "2nfp2" cached, the answer "2NFP2" lowercases to a match. The entry stays cached after a
      // match, so the same id can be checked again until it expires.
      final String cachedText = getText(id);
      if (text == null) {
        return false;
      }
      return text.toLowerCase().equals(cachedText);
    }
    
    public final void clearCache() {
      this.cache.invalidateAll();
    }
    
  }
  
  private static final class CaptchaImageIconFile extends AbstractIconFile {
    
    private final String id;
    
    public CaptchaImageIconFile(final String id) {
      // Declares the same 120 by 50 pixel size that getInputStream renders.
      super(Dimensions.getInstanceInPixels(IMAGE_WIDTH_PIXELS, IMAGE_HEIGHT_PIXELS));
      this.id = id;
    }

    @Override
    public final InputStream getInputStream() throws IOException {
      // Goes through the static getText, so a blank id or an absent generator also ends in this
      // IOException.
      final String capText = CaptchaServlet.getText(this.id);
      if (capText == null) {
        throw new IOException("Couldn't find the requested CAPTCHA image.");
      }
      
      // The PNG is rendered again on every call rather than stored; only the answer text is
      // cached.
      final Captcha captcha = new Captcha.Builder(IMAGE_WIDTH_PIXELS, IMAGE_HEIGHT_PIXELS)
          .addText(new StaticTextProducer(capText))
          .addBackground(new GradiatedBackgroundProducer())
          .build();
      
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      CaptchaServletUtil.writeImage(bytes, captcha.getImage());
      return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Override
    public final String getFilename() {
      return "captcha.png";
    }

    @Override
    public final String getContentType() {
      return MediaType.PNG.toString();
    }

    @Override
    public final long getByteSize() {
      // Returns -1 because the byte count is not known until the image has been rendered.
      return -1L;
    }

    @Override
    public final Date getLastModified() {
      // Reports the current time on every call, because the image is produced on demand.
      return new Date();
    }

    @Override
    public final String getDirectURL(final TractionUrlGenerator urlgen) {
      // Builds a path ending in the id plus ".png". getRequestedId accepts that form only when the
      // id is a UUID string, as produced by create(boolean).
      return TractionUrlGenerator.fullyQualify(urlgen, "/traction/captcha/image/" + this.id + ".png");
    }

    @Override
    public final String getURL(final TractionUrlGenerator urlgen) {
      return getDirectURL(urlgen);
    }

    @Override
    public final boolean isPersistent() {
      // CAPTCHA texts live only in memory, so this can't be considered persistent.
      return false;
    }

    /**
     * There is no backing file to check; a missing text shows up as the IOException from
     * getInputStream instead.
     */
    @Override protected final boolean isUnderlyingFileValid() {
      return true;
    }

    @Override
    public final Icon.ImageResourceType getImageResourceType() {
      return Icon.ImageResourceType.OTHER;
    }

    @Override
    public final String toDebugString() {
      return "captcha-" + this.id;
    }
    
  }
  
  /**
   * Creates a new CAPTCHA text.
   * 
   * @param audio True to generate text for an audio CAPTCHA; false for an image CAPTCHA.
   * @return Unique ID for the CAPTCHA to be used by the subsequent {@link #getText(String)} call.
   */
  public static final String create(boolean audio) {
    return Generator.getInstance().create(audio);
  }
  
  /**
   * Accepts any caller-chosen id, which matches can verify. The servlet path serves only
   * UUID-shaped ids, however.
   */
  public static final String create(boolean audio, String id) {
    return Generator.getInstance().create(audio, id);
  }
  
  /**
   * Gets a previously generated CAPTCHA text.
   * 
   * @param id Unique ID.
   * @return Text from the previously generated CAPTCHA.
   */
  public static final String getText(String id) {
    // Returns before reaching the generator, so a blank id never counts as a cache access.
    if (StringUtils.isBlank(id)) {
      return null;
    }
    
    Generator gen = Generator.getInstanceIfPresent();
    if (gen == null) {
      return null;
    }
    return gen.getText(id);
  }
  
  /**
   * Tests whether the given CAPTCHA ID and text is correct.
   * 
   * @param id CAPTCHA ID.
   * @param text Text answer to test whether it is correct.
   * @return true if it is correct; false otherwise.
   */
  public static boolean matches(String id, String text) {
    Generator gen = Generator.getInstanceIfPresent();
    if (gen == null) {
      return false;
    }
    return gen.matches(id, text);
  }
  
  /**
   * Does not check that the id exists; a missing or expired text fails only when the icon's stream
   * is opened.
   */
  public static final Icon createIcon(String id) {
    return new SimpleIcon(new CaptchaImageIconFile(id));
  }
  
  public static final CaptchaServlet createInstanceForImage() {
    return new CaptchaServlet(false);
  }
  
  public static final CaptchaServlet createInstanceForAudio() {
    return new CaptchaServlet(true);
  }
  
  /**
   * Path info must be exactly a slash, an 8-4-4-4-12 hex UUID, and ".png" or ".wav". Group 1 is
   * the id; for "/123e4567-e89b-12d3-a456-426614174000.wav" it is the UUID without the extension.
   * The extension does not choose the output format.
   */
  private static final Pattern ID_PATH_INFO = Pattern.compile("/([A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12})(\\.(png|wav))");
  
  private static final String getRequestedId(final HttpServletRequest req) {
    final String pathInfo = req.getPathInfo();
    if (StringUtils.isBlank(pathInfo)) {
      return null;
    }
    
    final Matcher matcher = ID_PATH_INFO.matcher(pathInfo);
    if (matcher.matches()) {
      return matcher.group(1);
    }
    return null;
  }
  
  /**
   * Set only by the two factory methods through the constructor; it decides between WAV and PNG
   * output for every request.
   */
  private volatile boolean audio;
  
  private CaptchaServlet(boolean audio) {
    this.audio = audio;
  }
  
  /**
   * HEAD runs the same lookup and sets the same headers, but writes no body.
   */
  @Override protected void doHead(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    process(req, res, false);
  }
  
  @Override protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    process(req, res, true);
  }
  
  @Override protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    process(req, res, true);
  }
  
  private final void process(HttpServletRequest req, HttpServletResponse res, boolean body) throws ServletException, IOException {
    try {
      final String capText;
      final String id = getRequestedId(req);
      if (id == null) {
        // With no usable id, a fixed sample text is served only in dev mode with a true "test"
        // parameter; every other case is not found.
        if (ServerConfiguration.getInstance().getServer().runningInDevMode()) {
          if (NativeTypeConversion.stringToBoolean(req.getParameter("test"), false)) {
            if (this.audio) {
              Debug.logInfo("Using sample CAPTCHA text '21892' for testing (audio mode).");
              capText = "21892";
            } else {
              Debug.logInfo("Using sample CAPTCHA text '2nfp2' for testing (image mode).");
              capText = "2nfp2";
            }
          } else {
            throw new GenericNotFoundMessageException();
          }
        } else {
          throw new GenericNotFoundMessageException();
        }
      } else {
        capText = getText(id);
      }
      
      // Reached when the id is unknown, expired or cleared, or when no generator exists yet.
      if (capText == null) {
        throw new GenericNotFoundMessageException("No CAPTCHA with ID '" + id + "'.");
      }
      
      // Keeps browsers and proxies from storing the challenge, so every fetch asks the server for
      // the current text.
      res.setHeader("Cache-Control", "no-store");
      
      if (this.audio) {
        res.setHeader("Content-Type", MediaType.VND_WAVE_AUDIO.toString());
        
        if (body) {
          // Speaks the cached digits; the voice and sound choices are left to the library's
          // defaults.
          final AudioCaptcha captcha = new AudioCaptcha.Builder()
              .addAnswer(new StaticTextProducer(capText))
              .build();
          final Sample sample = captcha.getChallenge();
          CaptchaServletUtil.writeAudio(res, sample);
        }
      } else {
        res.setHeader("Content-Type", MediaType.PNG.toString());
        
        if (body) {
          final Captcha captcha = new Captcha.Builder(IMAGE_WIDTH_PIXELS, IMAGE_HEIGHT_PIXELS)
              .addText(new StaticTextProducer(capText))
              .addBackground(new GradiatedBackgroundProducer())
              .build();
          CaptchaServletUtil.writeImage(res, captcha.getImage());
        }
      }
      
    } catch (Throwable e) {
      // Every Throwable, including the not-found exceptions thrown above, is passed to handleError
      // instead of propagating out of the servlet.
      AbstractTractionHttpServlet.handleError(req, res, e);
    }
  }
  
}
