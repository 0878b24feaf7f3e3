package rbtstub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The image transcoder and the audio files of the stand-in for the operator's backend server, on
 * the server's own port. GET /img?url=PATH&w=W&h=H[&align=ALIGNMENT], the app's
 * R.string.image_transcoder_url(_cover_region) under config image.server.base: the image of a path
 * the seed names (tone images, promotion artwork, page backgrounds), read from the file of that
 * path under the seed's directory or else drawn as a solid colour of the path, or the photo of a
 * karaoke contest entry (contest/CONTENT_ID); scaled to W x H, or with an alignment scaled to cover
 * W x H and cropped at that side; always PNG. GET /media/...: a seed tone's audio and alternative
 * audio (their URLs in the seed; a generated one-second PCM WAV note of the tone, an octave up for
 * the alternative) and an uploaded greeting's bytes (/media/ugc/ID.EXT, once processed).
 */
final class Media {
    private Media() {}

    private static final int MAX_SIZE = 2048;

    static void image(Backend b, Http.Request req) throws IOException {
        Map<String, String> p = req.params;
        int w = size(p.get("w")), h = size(p.get("h"));
        if (w <= 0 || h <= 0) {
            req.text(400, "w and h: 1 to " + MAX_SIZE);
            return;
        }
        float[] align = null;
        if (p.containsKey("align") && (align = alignment(p.get("align"))) == null) {
            req.text(400, "align");
            return;
        }
        BufferedImage src = source(b, p.getOrDefault("url", ""));
        if (src == null) {
            req.text(404, "no such image");
            return;
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (align == null) {
            g.drawImage(src, 0, 0, w, h, null);
        } else {
            double scale = Math.max((double) w / src.getWidth(), (double) h / src.getHeight());
            int sw = (int) Math.ceil(src.getWidth() * scale), sh = (int) Math.ceil(src.getHeight() * scale);
            g.drawImage(src, -Math.round((sw - w) * align[0]), -Math.round((sh - h) * align[1]), sw, sh, null);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        req.bytes("image/png", png.toByteArray());
    }

    private static int size(String s) {
        try {
            int n = Integer.parseInt(s == null ? "" : s.strip());
            return n > MAX_SIZE ? -1 : n;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Horizontal and vertical factors of an alignment name (VERTICAL_HORIZONTAL, as BetterNetworkImageScalableView.Alignment); null if unknown. */
    static float[] alignment(String name) {
        String[] parts = name.split("_");
        if (parts.length != 2) return null;
        float v = switch (parts[0]) { case "TOP" -> 0f; case "CENTER" -> .5f; case "BOTTOM" -> 1f; default -> -1f; };
        float hz = switch (parts[1]) { case "LEFT" -> 0f; case "CENTER" -> .5f; case "RIGHT" -> 1f; default -> -1f; };
        return v < 0 || hz < 0 ? null : new float[] {hz, v};
    }

    /** The image behind a path, or null: a contest entry's photo, or a path the seed names (its file, or a solid colour). */
    static BufferedImage source(Backend b, String path) throws IOException {
        if (path.startsWith("contest/")) {
            Backend.ContestEntry e = b.contestEntry(path.substring("contest/".length()));
            return e == null || e.image() == null ? null : decode(e.image());
        }
        if (!b.seed.imagePaths().contains(path)) return null;
        Path file = b.seed.dir.resolve(path).normalize();
        if (file.startsWith(b.seed.dir) && Files.isRegularFile(file)) {
            BufferedImage read = ImageIO.read(file.toFile());
            if (read != null) return read;
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xFFFF) / 65536f, .55f, .85f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        return img;
    }

    /** An uploaded image, or null when the bytes are no image ImageIO reads. */
    static BufferedImage decode(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    static void media(Backend b, Http.Request req, String path) throws IOException {
        if (path.startsWith("/media/ugc/")) {
            String name = path.substring("/media/ugc/".length());
            int dot = name.lastIndexOf('.');
            Backend.Ugc u = dot < 0 ? null : b.ugc(name.substring(0, dot), null);
            if (u == null || !b.ready(u) || !u.format.equals(name.substring(dot + 1))) req.text(404, "no such greeting");
            else req.bytes(switch (u.format) { case "aac" -> "audio/aac"; case "m4a" -> "audio/mp4"; default -> "audio/wav"; }, u.audio);
            return;
        }
        String url = b.seed.server + path;
        for (Seed.ToneData t : b.seed.tones.values()) {
            if (url.equals(t.audio()) || url.equals(t.alternative())) {
                // the alternative audio is the tone's note an octave up
                req.bytes("audio/wav", wav((220 + Math.floorMod(t.id().hashCode(), 660)) * (url.equals(t.audio()) ? 1 : 2)));
                return;
            }
        }
        req.text(404, "no such audio");
    }

    /** One second of a sine note at this frequency: 8 kHz, 16-bit mono PCM in a WAV file, faded in and out. */
    static byte[] wav(int hz) {
        int rate = 8000, n = rate;
        ByteBuffer buf = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVE".getBytes());
        buf.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16);
        buf.put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            double fade = Math.min(1, Math.min(i, n - 1 - i) / 400.0);
            buf.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000 * fade));
        }
        return buf.array();
    }
}
