package tsi.sdk.view;

import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import nl.captcha.backgrounds.GradiatedBackgroundProducer;
import nl.captcha.servlet.CaptchaServletUtil;
import nl.captcha.text.producer.DefaultTextProducer;
import nl.captcha.text.producer.TextProducer;

import tsi.cache.TimeLimitedCache;

public class Captcha extends com.bralatix.sdk.view.TractionView {
	public Captcha(com.bralatix.sdk.view.ViewAssembly assembly) {
		super(assembly);
		init_once();
	}


	private static TextProducer textProducer = null;
	private static Random random = null;
	private static TimeLimitedCache<String,String> cache = null;

	/**
		Lazily creates the shared text producer, id generator and
		cache of issued captcha texts.
	*/
	private static synchronized void init_once() {
		// All three shared fields are created together, so a non-null textProducer implies random
		// and cache are ready too.
		if ( textProducer  == null ) {
			// characters the captcha text is drawn from
			String okletters = "ae247gynpwx";

			// Captcha texts are 3 characters drawn only from the letters above.
			textProducer  = new DefaultTextProducer(3,okletters.toCharArray());
			random = new SecureRandom();
			// entries expire after 15 minutes
			cache = new TimeLimitedCache<String,String>(900000L,-1L);
		}

	}


	public static final String newCaptchaID(long time) {
		init_once();
		String capText = textProducer.getText();

		// stored in lower case; matching lowercases the answer as well
		capText = capText.toLowerCase();

		// The id is a random number below 10000 joined to the issue time, e.g.
		// "4821-1700000000000"; the time part keeps ids from the same random number apart.
		String id = random.nextInt(10000)+"-"+String.valueOf(time);
		cache.put(id,capText,time);
		return id;
	}


	public static final String getCaptchaText( String id, long time ) {
		// Returns null before any captcha was issued in this process, and for unknown or expired
		// ids.
		return ( cache != null ) ? cache.get(id,time) : null;
	}

	// the not-expired check is built into the cache.
	public static boolean matches( String captcha_id, String captcha_text ) {
		String real = getCaptchaText(captcha_id, System.currentTimeMillis());
		// A null answer never matches; comparison is case-insensitive because the stored text is
		// already lower case.
		return(captcha_text != null && captcha_text.toLowerCase().equals(real));
	}


    @Override
    public void generate() throws IOException
    {

		TractionResponse response = context.getResponse();

        response.setHeader("Content-type",
                           "image/jpeg");



		String id = context.getUrl().getParameter("id");
        // Expiry is checked against the request's date, so an expired id renders the placeholder
        // rather than the real text.
        String capText  = getCaptchaText(id, context.getTodaysDate().getTime());

		if (capText == null) {
			// unknown or expired id: render a fixed placeholder text
			capText = "2nfp2";
		}

        nl.captcha.Captcha captcha =
            new nl.captcha.Captcha.Builder(120,50).
                addText( new StupidTextProducer(capText) ).
                addBackground(new GradiatedBackgroundProducer()).
                build();

   		CaptchaServletUtil.writeImage(context.getOutputStream(), captcha.getImage());

    }



	/** Text producer that always returns the given text. */
	private static final class StupidTextProducer implements TextProducer {
		private String text;
		public StupidTextProducer( String text ) {
			this.text = text;
		}

		@Override
		public String getText() {
			return text;
		}
	}


	/**
	 * Returns the volume index, which determines which classpath entries will
	 * be active for these views.
	 */
	@Override
	public int getVolumeIndex()
	{
		return 0;
	}
}
