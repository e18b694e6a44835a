/*
 * Issues CAPTCHA challenges and serves them as PNG images or WAV audio. create picks five
 * characters from a 12-character set for images, or five digits for audio, lowercases them and
 * stores them in a shared cache under a random UUID or a supplied id, then returns that id. A
 * servlet instance, fixed as image or audio when it is built, takes the id from a path such as
 * /<uuid>.png, looks up the text and renders it. matches checks user input against the cached
 * text. The shared Generator is created lazily by create, so getText and matches return null or
 * false until then, and its cache is emptied on GENERAL cache-cleared events.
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

import core.traction.event.CachesClearedEvent;
import core.traction.server.RequestHandlingUtil;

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

import tsi.admin.ServerAdmin;

/**
 * <p>
 * The {@link CaptchaServlet} is an HTTP servlet used to serve up CAPTCHA
 * images or audio. Text is generated for the CAPTCHA challenge and then placed
 * into an image with a gradient background, or into an audio sample.
 * </p>
 * 
 * <h1>Requirements</h1>
 * <p>
 * Requires the captcha library.
 * </p>
 */
public final class CaptchaServlet extends AbstractTractionHttpServlet {
	private static final long serialVersionUID = -2458556535630915211L;

	/**
	 * These dimensions are used both by the servlet and by the icon file, so both render images of
	 * the same size.
	 */
	public static final int IMAGE_WIDTH_PIXELS = 120;
	public static final int IMAGE_HEIGHT_PIXELS = 50;

	/**
	 * Feeds already stored text to the captcha builders so the rendered image or audio shows the
	 * cached answer instead of new random text.
	 */
	private static final class StaticTextProducer implements TextProducer {
		private final String text;

		public StaticTextProducer(String text) {
			this.text = text;
		}

		@Override
		public final String getText() {
			return text;
		}
	}

	/**
	 * Holds the two text producers and the id-to-answer cache that every servlet instance and
	 * static helper share.
	 */
	private static final class Generator {
		private static Generator instance;

		/**
		 * Synchronized so only one instance is built and its cache listener is registered just
		 * once.
		 */
		private static final synchronized Generator getInstance() {
			if (instance == null) {
				// Entries expire 15 minutes after their last read or write, so every lookup by
				// getText or matches restarts the timer.
				Cache<String,String> cache = CacheBuilder.newBuilder().expireAfterAccess(Duration.ofMinutes(15L)).build();
				// Image text has 12^5 = 248832 possible values; audio text, five digits, has 10^5
				// = 100000.
				instance = new Generator(
					new DefaultTextProducer(5, //NOI18N
						new char[] { // only display lowercase letters
							'a', //NOI18N
							'e', //NOI18N
							'2', //NOI18N
							'4', //NOI18N
							'7', //NOI18N
							'g', //NOI18N
							'y', //NOI18N
							'n', //NOI18N
							'p', //NOI18N
							'w', //NOI18N
							'x', //NOI18N
							'z' //NOI18N
						}),
					new DefaultTextProducer(5, //NOI18N
						new char[] {
							'0', '1', '2', '3', '4', '5', '6', '7', '8', '9' //NOI18N
						}),
					cache);
				ServerAdmin.events.register(instance.clearCachesListener);
			}
			return instance;
		}

		/**
		 * Does not create the generator, so lookups made before any create find nothing.
		 */
		private static final synchronized Generator getInstanceIfPresent() {
			return instance;
		}

		private final Object clearCachesListener = new Object() {
			@Subscribe
			public final void onClearCaches(CachesClearedEvent event) {
				if (event.getTypes().contains(CacheType.GENERAL)) {
					clearCache();
				}
			}
		};

		private final TextProducer textProducer;
		private final TextProducer audioTextProducer;
		private final Cache<String,String> cache;

		public Generator(TextProducer textProducer, TextProducer audioTextProducer, Cache<String,String> cache) {
			this.textProducer = textProducer;
			this.audioTextProducer = audioTextProducer;
			this.cache = cache;
		}

		public final String create(boolean audio) {
			return create(audio, UUID.randomUUID().toString());
		}

		/**
		 * Putting under an id that already exists replaces its answer; lowercasing here lets
		 * matches compare without regard to case.
		 */
		public final String create(boolean audio, String id) {
			String capText = audio ? audioTextProducer.getText() : textProducer.getText();

			// always lowercase on the way in
			capText = capText.toLowerCase();

			cache.put(id, capText);

			return id;
		}

		public final String getText(String id) {
			return cache.getIfPresent(id);
		}

		/**
		 * Example: stored "2nfp2" and input "2NFP2" match; an unknown or expired id leaves
		 * cachedText null, and equals with null is false. A match does not remove the entry.
		 */
		public final boolean matches(String id, String text) {
			String cachedText = getText(id);
			
			if (text == null) {
				return false;
			}
			
			// always lowercase on the way in before comparing
			return text.toLowerCase().equals(cachedText);
		}

		public final void clearCache() {
			cache.invalidateAll();
		}
	}
	
	/**
	 * Icon variant of the image; each read renders a fresh image from the cached text.
	 */
	private static final class CaptchaImageIconFile extends AbstractIconFile {
		private final String id;

		public CaptchaImageIconFile(String id) {
			super(Dimensions.getInstanceInPixels(IMAGE_WIDTH_PIXELS, IMAGE_HEIGHT_PIXELS));
			this.id = id;
		}

		@Override
		public final InputStream getInputStream() throws IOException {
			// Throws when the id has expired, is unknown or no generator exists yet.
			String capText = CaptchaServlet.getText(id);

			if (capText == null) {
				throw new IOException("Couldn't find the requested CAPTCHA image."); //NOI18N
			}

			Captcha captcha = new Captcha.Builder(IMAGE_WIDTH_PIXELS, IMAGE_HEIGHT_PIXELS)
				.addText(new StaticTextProducer(capText))
				.addBackground(new GradiatedBackgroundProducer())
				.build();

			// The image is buffered in memory so it can be returned as an input stream once
			// rendering is done.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			CaptchaServletUtil.writeImage(bytes, captcha.getImage());

			return new ByteArrayInputStream(bytes.toByteArray());
		}

		@Override
		public final String getFilename() {
			return "captcha.png"; //NOI18N
		}

		@Override
		public final String getContentType() {
			return MediaType.PNG.toString();
		}

		@Override
		public final long getByteSize() {
			return -1L;
		}

		@Override
		public final Date getLastModified() {
			// Reports the current time on every call, since the image is rendered on demand.
			return new Date();
		}

		@Override
		public final String getDirectURL(TractionUrlGenerator urlgen) {
			// For a UUID id this path fits ID_PATH_INFO, so the image servlet can serve it.
			return TractionUrlGenerator.fullyQualify(urlgen, "/traction/captcha/image/" + id + ".png");
		}

		@Override
		public final String getURL(TractionUrlGenerator urlgen) {
			return getDirectURL(urlgen);
		}

		@Override
		public final boolean isPersistent() {
			return false;
		}

		@Override
		protected final boolean isUnderlyingFileValid() {
			return true;
		}

		@Override
		public final Icon.ImageResourceType getImageResourceType() {
			return Icon.ImageResourceType.OTHER;
		}

		@Override
		public final String toDebugString() {
			return "captcha-" + id;
		}
	}

	public static final String create(boolean audio) {
		return Generator.getInstance().create(audio);
	}

	public static final String create(boolean audio, String id) {
		return Generator.getInstance().create(audio, id);
	}

	// returns lowercase text only
	public static final String getText(String id) {
		// A blank id returns null without touching the generator.
		if (StringUtils.isBlank(id)) {
			return null;
		}

		Generator gen = Generator.getInstanceIfPresent();

		if (gen == null) {
			return null;
		}

		// always returns lowercase
		return gen.getText(id);
	}

	public static boolean matches(String id, String text) {
		if (StringUtils.isBlank(id)) {
			return false;
		}

		Generator gen = Generator.getInstanceIfPresent();

		if (gen == null) {
			return false;
		}

		// always uses lowercase
		return gen.matches(id, text);
	}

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
	 * The whole path info must be "/" plus an 8-4-4-4-12 hex UUID plus ".png" or ".wav"; group 1
	 * is the UUID. The extension is not compared with the servlet mode, and ids that are not UUIDs
	 * cannot be requested this way.
	 */
	private static final Pattern ID_PATH_INFO = Pattern.compile("/([A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12})(\\.(png|wav))"); //NOI18N

	private static final String getRequestedId(HttpServletRequest req) {
		String pathInfo = req.getPathInfo();

		if (StringUtils.isBlank(pathInfo)) {
			return null;
		}

		Matcher matcher = ID_PATH_INFO.matcher(pathInfo);

		if (matcher.matches()) {
			return matcher.group(1);
		}

		return null;
	}

	/**
	 * Set once by the factory methods; it picks audio or image output for every request.
	 */
	private volatile boolean audio;

	private CaptchaServlet(boolean audio) {
		super();
		this.audio = audio;
	}

	//============================================
	// protected functions
	//============================================

	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// HEAD sets the same headers as GET but renders no body.
		process(req, res, false);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		process(req, res, true);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		process(req, res, true);
	}

	private final void process(HttpServletRequest req, HttpServletResponse res, boolean body) throws ServletException, IOException {
		try {
			String id = getRequestedId(req);
			String capText;
			
			if (id == null) {
				// Without an id the servlet answers not found unless the server runs in dev mode
				// and the request has test=true.
				if ((!ServerConfiguration.getInstance().getServer().runningInDevMode()) || (!NativeTypeConversion.stringToBoolean(req.getParameter("test"), false))) {
					// requests without an ID are only supported for dev mode testing
					throw new GenericNotFoundMessageException();
				} else {
					// development testing mode with fixed sample text
					if (audio) {
						Debug.logInfo("Using sample CAPTCHA text '21892' for testing (audio mode)."); //NOI18N
						capText = "21892";
					} else {
						Debug.logInfo("Using sample CAPTCHA text '2nfp2' for testing (image mode)."); //NOI18N
						capText = "2nfp2";
					}
				}
			} else {
				capText = getText(id);
			}
			
			// Reached for unknown or expired ids as well.
			if (capText == null) {
				throw new GenericNotFoundMessageException("No CAPTCHA with ID '" + id + "'."); //NOI18N
			}
			
			// no-store makes every fetch come back to the server.
			res.setHeader("Cache-Control", "no-store"); //NOI18N

			if (audio) {
				res.setHeader("Content-Type", MediaType.VND_WAVE_AUDIO.toString()); //NOI18N

				if (body) {
					// The audio challenge speaks the cached answer through the static producer.
					AudioCaptcha captcha = new AudioCaptcha.Builder().addAnswer(new StaticTextProducer(capText)).build();
					Sample sample = captcha.getChallenge();
					CaptchaServletUtil.writeAudio(res, sample);
				}
			} else {
				res.setHeader("Content-Type", MediaType.PNG.toString()); //NOI18N

				if (body) {
					Captcha captcha = new Captcha.Builder(IMAGE_WIDTH_PIXELS, IMAGE_HEIGHT_PIXELS)
						.addText(new StaticTextProducer(capText))
						.addBackground(new GradiatedBackgroundProducer())
						.build();

					CaptchaServletUtil.writeImage(res, captcha.getImage());
				}
			}
		} catch (Throwable e) {
			// Every Throwable, including not-found results, goes to the shared error handler; the
			// finally block shuts down the response stream on both paths.
			RequestHandlingUtil.handleError(req, res, e);
		} finally {
			RequestHandlingUtil.shutdownStream(res);
		}
	}
}
