/*
 * Stand-in camera (JSR-135 "capture://" locators) for MicroEmulator 2.0.4, whose own
 * javax.microedition.media.Manager answers null to every createPlayer(String) and has no hook for
 * more locators. This class therefore replaces MicroEmulator's Manager (it must come before
 * microemu-midp's jar on the classpath, as the build's own classes do) with the same public API:
 * every other member does exactly what MicroEmulator's does (audio players for streams, tones).
 * "capture://image" and "capture://video" give a Player whose VideoControl shows a preview
 * ImageItem in a Form and takes snapshots as JPEG (the default, as on most camera phones) or PNG
 * pictures drawn on the host side with AWT.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;
import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager
{
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://image".equals(locator) || "capture://video".equals(locator)) {
            Player player = new Camera();
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }

    /** The stand-in camera: a Player that is its own VideoControl. */
    private static final class Camera implements Player, VideoControl
    {
        /** Pictures taken so far by all cameras; each one differs from the one before. */
        private static int shots;
        private int state = UNREALIZED;
        private ImageItem preview;

        public void realize() throws MediaException {
            check();
            state = Math.max(state, REALIZED);
        }

        public void prefetch() throws MediaException {
            check();
            state = Math.max(state, PREFETCHED);
        }

        public void start() throws MediaException {
            check();
            state = STARTED;
        }

        public void stop() throws MediaException {
            check();
            state = Math.min(state, PREFETCHED);
        }

        public void deallocate() {
            state = Math.min(state, REALIZED);
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) throws MediaException {
            throw new MediaException("a camera has no media time");
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "image/png";
        }

        public void setLoopCount(int count) {
        }

        /** No events are sent: the camera neither ends nor fails. */
        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            check();
            return state == UNREALIZED ? new Control[0] : new Control[]{this};
        }

        public Control getControl(String type) {
            check();
            if (state != UNREALIZED && ("VideoControl".equals(type)
                    || "javax.microedition.media.control.VideoControl".equals(type))) {
                return this;
            }
            return null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            if (mode != USE_GUI_PRIMITIVE || preview != null) {
                throw new IllegalStateException("display mode");
            }
            preview = new ImageItem("", picture(160, 120, "png"), ImageItem.LAYOUT_CENTER, "");
            return preview;
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            if (preview == null) {
                throw new IllegalStateException("no display mode");
            }
            preview.setImage(picture(width, height, "png"));
        }

        /**
         * imageType: null (JPEG) or "encoding=png|jpg|jpeg[&width=W&height=H]"; default size
         * 160x120.
         */
        public byte[] getSnapshot(String imageType) throws MediaException {
            check();
            String encoding = imageType == null ? "jpeg" : param(imageType, "encoding", null);
            if (!"png".equals(encoding) && !"jpeg".equals(encoding) && !"jpg".equals(encoding)) {
                throw new MediaException("unsupported snapshot type: " + imageType);
            }
            try {
                int width = Integer.parseInt(param(imageType, "width", "160"));
                int height = Integer.parseInt(param(imageType, "height", "120"));
                shots++;
                return bytes(width, height, encoding);
            } catch (NumberFormatException e) {
                throw new MediaException("bad snapshot size: " + imageType);
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
        }

        private void check() {
            if (state == CLOSED) {
                throw new IllegalStateException("player closed");
            }
        }

        private static String param(String imageType, String name, String fallback) {
            String query = "&" + (imageType == null ? "" : imageType) + "&";
            int at = query.indexOf("&" + name + "=");
            if (at < 0) {
                return fallback;
            }
            at += name.length() + 2;
            return query.substring(at, query.indexOf('&', at));
        }

        private static Image picture(int width, int height, String encoding) {
            try {
                byte[] data = bytes(width, height, encoding);
                return Image.createImage(data, 0, data.length);
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }

        /** A sky, a field and a sun that moves on with every shot, in the given encoding. */
        private static byte[] bytes(int width, int height, String encoding) throws IOException {
            if (width <= 0 || height <= 0) {
                throw new IOException("bad size " + width + "x" + height);
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            int horizon = height * 2 / 3;
            g.setPaint(new GradientPaint(0, 0, new Color(0x3366AA), 0, horizon, new Color(0xCCDDFF)));
            g.fillRect(0, 0, width, horizon);
            g.setPaint(new Color(0x558833));
            g.fillRect(0, horizon, width, height - horizon);
            g.setPaint(new Color(0xFFDD33));
            int r = Math.max(4, height / 6);
            g.fillOval(shots * width / 7 % width, height / 8, r, r);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png".equals(encoding) ? "png" : "jpeg", out);
            return out.toByteArray();
        }
    }
}
