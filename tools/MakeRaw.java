/*
 * Every image goes through three helpers: image makes a transparent ARGB canvas, fill paints one
 * antialiased shape and save writes it as a PNG in DIR. main runs each view tier through the same
 * images, then writes the tier-free arrows, logos, fonts, tones and book; the last three build
 * their bytes in memory before opening the file.
 */
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Makes the placeholder files of res/raw: plain art (one solid shape each), the four bitmap fonts
 * from DejaVu Sans, four short tones and a small opening book.
 * Run from the project root: java tools/MakeRaw.java
 */
public class MakeRaw {
    static final File DIR = new File("res/raw");
    // pawn, knight, bishop, rook, queen, king
    static final Color[] TYPES = {new Color(0x3cb44b), new Color(0x4363d8), new Color(0xf58231),
            new Color(0xe6194b), new Color(0x911eb4), new Color(0xffd700)};

    public static void main(String[] args) throws Exception {
        DIR.mkdirs();
        // tier, square width and height, cursor width and height, view width
        int[][] tiers = {{240, 30, 30, 32, 32, 284}, {320, 41, 40, 43, 42, 432}, {480, 60, 60, 62, 62, 720}};
        // Each tier yields ten images named after it, such as board320_w, pieces320t_1 and
        // cursor320.
        for (int[] t : tiers) {
            // Squares need not be square: the 320 tier uses 41 by 40.
            int w = t[1], h = t[2];
            board("board" + t[0] + "_w", t[5], w, h, new Color(0xf0d9b5), new Color(0xb58863));
            board("board" + t[0] + "_b", t[5], w, h, new Color(0xe8e0c8), new Color(0x8a7a5a));
            pieces("pieces" + t[0], w, h, 255, false);
            // The t sheets are the same art at alpha 128 instead of 255; names ending in _1 get
            // diamonds instead of discs.
            pieces("pieces" + t[0] + "t", w, h, 128, false);
            pieces("pieces" + t[0] + "_1", w, h, 255, true);
            pieces("pieces" + t[0] + "t_1", w, h, 128, true);
            BufferedImage mark = image(w, h);
            fill(mark, new Ellipse2D.Double(w * 0.35, h * 0.35, w * 0.3, h * 0.3), new Color(0, 200, 0, 200));
            save(mark, "mark" + t[0]);
            // The cursor is 2 pixels wider and taller than a square, e.g. 32 by 32 in the 240
            // tier.
            BufferedImage cursor = image(t[3], t[4]);
            fill(cursor, new Rectangle(0, 0, t[3], t[4]), new Color(255, 255, 0, 110));
            save(cursor, "cursor" + t[0]);
            // Eight squares wide and as tall as the cursor: 328 by 42 in the 320 tier.
            BufferedImage horz = image(8 * w, t[4]);
            fill(horz, new Rectangle(0, 0, 8 * w, t[4]), new Color(0, 160, 255, 60));
            save(horz, "horz" + t[0]);
            BufferedImage vert = image(t[3], 8 * h);
            fill(vert, new Rectangle(0, 0, t[3], 8 * h), new Color(0, 160, 255, 60));
            save(vert, "vert" + t[0]);
        }
        BufferedImage arrows = image(18, 15);
        Color arrow = new Color(255, 255, 128);
        fill(arrows, new Polygon(new int[] {1, 8, 1}, new int[] {1, 7, 14}, 3), arrow);
        fill(arrows, new Polygon(new int[] {16, 9, 16}, new int[] {1, 7, 14}, 3), arrow);
        save(arrows, "arrows");
        // as large as the game view, so it covers the board
        BufferedImage logo = image(432, 320);
        fill(logo, new RoundRectangle2D.Double(0, 0, 432, 320, 60, 60), new Color(0x1e5aa8));
        save(logo, "logo");
        BufferedImage logo480 = image(720, 480);
        fill(logo480, new RoundRectangle2D.Double(0, 0, 720, 480, 90, 90), new Color(0x1e5aa8));
        save(logo480, "logo480");
        // createFont throws if the font file is missing, stopping the tool after the images and
        // before fonts, tones and book.
        Font dejavu = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
        for (int size : new int[] {15, 19, 25, 36}) {
            font("f01" + size, dejavu, size);
        }
        // Each frequency is one 0.1 s beep, back to back: start lasts 0.3 s.
        tone("start", new double[] {523, 659, 784});
        tone("move", new double[] {440});
        tone("check", new double[] {880, 880});
        tone("draw", new double[] {392, 330});
        book();
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static void fill(BufferedImage image, Shape shape, Color color) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        g.fill(shape);
        g.dispose();
    }

    static void save(BufferedImage image, String name) throws IOException {
        ImageIO.write(image, "png", new File(DIR, name + ".png"));
    }

    // as large as the game view: the squares on the left, the side column in one dark colour
    static void board(String name, int viewWidth, int w, int h, Color light, Color dark) throws IOException {
        BufferedImage image = image(viewWidth, 8 * h);
        // The column colour fills everything, then the squares cover the left 8 * w pixels,
        // leaving 284 - 240 = 44 pixels of column in the 240 tier.
        fill(image, new Rectangle(0, 0, viewWidth, 8 * h), new Color(0x263238));
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                fill(image, new Rectangle(x * w, y * h, w, h), (x + y) % 2 == 0 ? light : dark);
            }
        }
        save(image, name);
    }

    // a sheet of 6 types by 2 colours; set 0 has discs, set 1 diamonds
    static void pieces(String name, int w, int h, int alpha, boolean second) throws IOException {
        BufferedImage image = image(6 * w, 2 * h);
        for (int type = 0; type < 6; type++) {
            for (int colour = 0; colour < 2; colour++) {
                Color c = TYPES[type];
                c = colour == 0 ? mix(c, Color.WHITE) : mix(c, Color.BLACK);
                // m is 12 percent of the width, inset on all four sides: at 30 by 30 it is 3.6, so
                // a disc is 22.8 across.
                double x = type * w, y = colour * h, m = w * 0.12;
                Shape shape = second
                        ? new Polygon(new int[] {(int) (x + w / 2), (int) (x + w - m), (int) (x + w / 2), (int) (x + m)},
                                new int[] {(int) (y + m), (int) (y + h / 2), (int) (y + h - m), (int) (y + h / 2)}, 4)
                        : new Ellipse2D.Double(x + m, y + m, w - 2 * m, h - 2 * m);
                // mix returns an opaque colour, so the sheet's alpha goes on here.
                fill(image, shape, new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
            }
        }
        save(image, name);
    }

    static Color mix(Color a, Color b) {
        // Channel means round down: a red of 101 with white's 255 gives 178.
        return new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2, (a.getBlue() + b.getBlue()) / 2);
    }

    /**
     * BitmapFont's format 2: height, spacing, then per glyph width, height, dy, dx and the rest of
     * the advance, then the glyphs' pixels as 16 bits: alpha high, palette index 255 low.
     */
    static void font(String name, Font base, int height) throws IOException {
        float size = height;
        Font font;
        FontMetrics fm;
        BufferedImage scratch = image(4 * height, 2 * height);
        Graphics2D g = scratch.createGraphics();
        // Steps the point size down by 0.25 from height until ascent plus descent fit in height
        // pixels; font and fm keep that first fitting size, while size ends 0.25 below it.
        do {
            font = base.deriveFont(size);
            g.setFont(font);
            fm = g.getFontMetrics();
            size -= 0.25f;
        } while (fm.getAscent() + fm.getDescent() > height);
        int ascent = fm.getAscent();
        ByteArrayOutputStream head = new ByteArrayOutputStream(), pixels = new ByteArrayOutputStream();
        head.write(2);
        head.write(height);
        head.write(0);
        for (int c = 0; c < 256; c++) {
            // Codes 0 to 31 and 127 to 159 draw nothing and get an empty entry with advance 0; the
            // rest are the char of the same number.
            boolean printable = c >= 32 && c < 127 || c >= 160;
            int advance = printable ? fm.charWidth((char) c) : 0;
            BufferedImage glyph = image(4 * height, 2 * height);
            Graphics2D gg = glyph.createGraphics();
            gg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            gg.setFont(font);
            gg.setColor(Color.WHITE);
            if (printable) {
                // Drawn at x = height so ink left of the origin stays on the canvas; with the
                // baseline at ascent, dy counts from the top of the line.
                gg.drawString(String.valueOf((char) c), height, ascent);
            }
            int minX = glyph.getWidth(), minY = glyph.getHeight(), maxX = -1, maxY = -1;
            for (int y = 0; y < glyph.getHeight(); y++) {
                for (int x = 0; x < glyph.getWidth(); x++) {
                    if ((glyph.getRGB(x, y) >>> 24) != 0) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            // maxX still -1 means no ink, as for the space, which gets a 0 by 0 box and only its
            // advance; ink starting at column height + 1 and row 3 gives dx 1 and dy 3.
            int w = maxX < 0 ? 0 : maxX - minX + 1, h = maxX < 0 ? 0 : maxY - minY + 1;
            int dx = maxX < 0 ? 0 : minX - height, dy = maxX < 0 ? 0 : minY;
            head.write(w);
            head.write(h);
            head.write(dy);
            head.write(dx);
            // Advance 8, w 6 and dx 1 leave 1; write keeps the low byte, so -1 is stored as 0xFF.
            head.write(advance - w - dx);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Only the inked box, row by row, two bytes a pixel, with no offsets: a
                    // glyph's pixels follow 2 * w * h bytes of each earlier code.
                    pixels.write(glyph.getRGB(minX + x, minY + y) >>> 24);
                    pixels.write(255);
                }
            }
        }
        try (OutputStream out = new FileOutputStream(new File(DIR, name))) {
            // The header is always 3 + 256 * 5 = 1283 bytes.
            head.writeTo(out);
            pixels.writeTo(out);
        }
    }

    // 8 kHz, 16-bit mono WAV: a short beep per frequency
    static void tone(String name, double[] notes) throws IOException {
        int rate = 8000, per = rate / 10;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (double f : notes) {
            for (int i = 0; i < per; i++) {
                // per is 800 samples, 0.1 s; fade is 0 at sample 0, 0.5 at 40 and 1 from 80 to
                // 720, ramping each note in and out.
                double fade = Math.min(1, Math.min(i, per - i) / 80.0);
                int v = (int) (8000 * fade * Math.sin(2 * Math.PI * f * i / rate));
                // Low byte first, as WAV is little-endian; a negative v comes out as its two's
                // complement bytes.
                data.write(v & 255);
                data.write((v >> 8) & 255);
            }
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(DIR, name + ".wav")));
        // DataOutputStream is big-endian, so every header number is byte-reversed.
        out.writeBytes("RIFF");
        // Counts all after these 8 bytes: 36 header bytes plus data, 4800 + 36 = 4836 for start.
        out.writeInt(Integer.reverseBytes(36 + data.size()));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(rate));
        // Mono 16-bit: 8000 * 2 = 16000 bytes a second, 2 bytes a frame.
        out.writeInt(Integer.reverseBytes(rate * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(data.size()));
        data.writeTo(out);
        out.close();
    }

    static final String[] LINES = {
            "e2e4 e7e5 g1f3 b8c6 f1b5 a7a6",
            "e2e4 e7e5 g1f3 b8c6 f1c4 f8c5",
            "e2e4 e7e5 g1f3 g8f6 f3e5 d7d6",
            "e2e4 c7c5 g1f3 d7d6 d2d4 c5d4",
            "e2e4 c7c5 g1f3 b8c6 d2d4 c5d4",
            "e2e4 e7e6 d2d4 d7d5 b1c3 g8f6",
            "e2e4 c7c6 d2d4 d7d5 b1c3 d5e4",
            "d2d4 d7d5 c2c4 e7e6 b1c3 g8f6",
            "d2d4 d7d5 c2c4 c7c6 g1f3 g8f6",
            "d2d4 g8f6 c2c4 e7e6 b1c3 f8b4",
            "d2d4 g8f6 c2c4 g7g6 b1c3 f8g7",
            "g1f3 d7d5 d2d4 g8f6 c2c4 e7e6",
            "g1f3 g8f6 c2c4 e7e6 b1c3 d7d5",
            "c2c4 e7e5 b1c3 g8f6 g1f3 b8c6",
            "c2c4 g8f6 b1c3 e7e5 g1f3 b8c6",
    };

    /**
     * BookEntry's format: a node is a count byte, then per move the from and to squares (x << 4 |
     * y, x the file, y the row from black's side) and the child's offset; the last move of a line
     * has 0xFFFFFFFF. The root is at 0.
     */
    static void book() throws IOException {
        // TreeMap sorts moves as text, so nodes list them alphabetically: the root holds c2c4,
        // d2d4, e2e4 and g1f3, each once.
        TreeMap<String, TreeMap> root = new TreeMap<>();
        for (String line : LINES) {
            TreeMap<String, TreeMap> node = root;
            for (String move : line.split(" ")) {
                node = node.computeIfAbsent(move, k -> new TreeMap<String, TreeMap>());
            }
        }
        try (OutputStream file = new FileOutputStream(new File(DIR, "book"))) {
            file.write(node(root, 0));
        }
    }

    // the node placed at offset at, followed by its children
    @SuppressWarnings("unchecked")
    static byte[] node(TreeMap<String, TreeMap> node, int at) throws IOException {
        ByteArrayOutputStream table = new ByteArrayOutputStream(), children = new ByteArrayOutputStream();
        table.write(node.size());
        // The first child goes right after the count byte and 6 bytes a move: the root at 0 with 4
        // moves puts it at 25.
        int next = at + 1 + 6 * node.size();
        for (Map.Entry<String, TreeMap> e : node.entrySet()) {
            int offset = -1;
            if (!e.getValue().isEmpty()) {
                // Laid out at its final absolute position, so offsets inside need no patching;
                // next then skips its whole subtree.
                byte[] child = node(e.getValue(), next);
                children.write(child, 0, child.length);
                offset = next;
                next += child.length;
            }
            table.write(square(e.getKey().substring(0, 2)));
            table.write(square(e.getKey().substring(2, 4)));
            for (int b = 0; b < 4; b++) {
                // Shifts 24, 16, 8, 0 write the offset big-endian; -1 becomes four 0xFF bytes.
                table.write(offset >>> (24 - 8 * b));
            }
        }
        children.writeTo(table);
        return table.toByteArray();
    }

    static byte square(String s) {
        // File a to h gives 0 to 7 in the high nibble, rank 8 down to 1 gives 0 to 7 in the low:
        // e2 is 4 << 4 | 6 = 0x46.
        return (byte) ((s.charAt(0) - 'a') << 4 | ('8' - s.charAt(1)));
    }
}
