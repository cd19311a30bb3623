/*
 * Stand-in for the custom emoticon host (GetEmoticonRequest: ?type=emo&mlh=height&sc=shortcut).
 * It knows a few emoticons of its own making, each a plain disc in its colour, drawn at the asked
 * height and wrapped in the frame-image record that util/cache/CustomEmoticonData decodes.
 */
package standin.http;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class Emoticons extends Service {

    /** Shortcut to name and colour. */
    static final Map<String, Object[]> SAMPLES = new LinkedHashMap<String, Object[]>();

    static {
        SAMPLES.put("star", new Object[] {"Star", 0xF2C200});
        SAMPLES.put("heart", new Object[] {"Heart", 0xD81B3C});
        SAMPLES.put("leaf", new Object[] {"Leaf", 0x2E9E44});
        SAMPLES.put("wave", new Object[] {"Wave", 0x1E6FD9});
    }

    Emoticons() {
        super("/res");
    }

    @Override
    Reply serve(Request r) throws Exception {
        if (!r.method.equals("GET") || !"emo".equals(r.query.get("type"))) {
            return Reply.error(400, 1, "Only type=emo is served");
        }
        String shortcut = r.query.get("sc");
        Object[] sample = shortcut == null ? null : SAMPLES.get(shortcut.toLowerCase());
        if (sample == null) {
            return Reply.notFound("emoticon " + shortcut);
        }
        int height;
        try {
            height = Integer.parseInt(r.query.get("mlh"));
        } catch (NumberFormatException e) {
            return Reply.error(400, 2, "mlh must be a height in pixels");
        }
        if (height < 8 || height > 256) {
            return Reply.error(400, 2, "mlh must lie between 8 and 256");
        }
        byte[] image = png(height, height, (Integer) sample[1], true);
        byte[] record = tlv(0x0C, ((String) sample[0]).getBytes(StandardCharsets.UTF_8), tlv(0x81,
                shortcut.toLowerCase().getBytes(StandardCharsets.UTF_8), tlv(0x82, image,
                tlv(0x83, new byte[] {1}, tlv(0x84, new byte[] {1}, new byte[0])))));
        return new Reply(200, "application/octet-stream", concat(new byte[4], tlv(111, record, new byte[0])));
    }

    /** A PNG of one solid shape: a disc on a clear ground, or a filled rectangle. */
    static byte[] png(int width, int height, int rgb, boolean disc) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        if (disc) {
            g.fillOval(0, 0, width, height);
        } else {
            g.fillRect(0, 0, width, height);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** One BER element (tag, definite length, value) followed by rest. */
    private static byte[] tlv(int tag, byte[] value, byte[] rest) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int bytes = len > 0xFFFF ? (len > 0xFFFFFF ? 4 : 3) : (len > 0xFF ? 2 : 1);
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        out.write(value, 0, len);
        out.write(rest, 0, rest.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
