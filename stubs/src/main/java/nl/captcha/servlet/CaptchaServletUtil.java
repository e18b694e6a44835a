// Stands in for nl.captcha.servlet.CaptchaServletUtil (the servlet helper of SimpleCaptcha 1.2.1,
// which io.imunity simplecaptcha 1.3.0 on Maven Central lacks): writes a CAPTCHA image as PNG and
// an audio CAPTCHA as WAV.
package nl.captcha.servlet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import nl.captcha.audio.Sample;

public final class CaptchaServletUtil {

    private CaptchaServletUtil() {
    }

    /** Writes the image to the stream as PNG. */
    public static void writeImage(OutputStream os, BufferedImage bi) {
        try {
            ImageIO.write(bi, "png", os);
            os.flush();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write the CAPTCHA image", e);
        }
    }

    /** Sends the image as an uncached PNG response. */
    public static void writeImage(HttpServletResponse response, BufferedImage bi) {
        setNoCache(response);
        response.setContentType("image/png");
        try {
            writeImage(response.getOutputStream(), bi);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to send the CAPTCHA image", e);
        }
    }

    /** Sends the sample as an uncached WAV response. */
    public static void writeAudio(HttpServletResponse response, Sample sample) {
        setNoCache(response);
        response.setContentType("audio/wave");
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            AudioSystem.write(sample.getAudioInputStream(), AudioFileFormat.Type.WAVE, baos);
            response.setContentLength(baos.size());
            final OutputStream os = response.getOutputStream();
            baos.writeTo(os);
            os.flush();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to send the audio CAPTCHA", e);
        }
    }

    private static void setNoCache(HttpServletResponse response) {
        response.setHeader("Cache-Control", "private,no-cache,no-store");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }
}
