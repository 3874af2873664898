/*
 * Builds one atlas from the region lines of a spec and writes it as a PNG page plus an .atlas text
 * file. addRegions fills the regions map, and each region gets a colour and word of its own or
 * takes them from the base it is a state of. write then calls pack, which places every region on
 * shelves, and draws and lists each one. pack must run before any region's x or y is read.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One texture atlas: its regions as solid rectangles on a single PNG page, written in the classic
 * libGDX text format.
 */
class Atlas {
    /**
     * Pixels left between neighbouring regions, and between the regions and the page edge.
     */
    static final int GAP = 2;
    /**
     * The suffixes are tried in this order, and the first one whose stripped name is already a
     * region decides the base.
     */
    static final String[] STATE_SUFFIXES = {"_feed", "-feed", "_f", "-f", "_on", "-on"};

    /**
     * w,h is the size on the page, ow,oh and ox,oy become the orig and offset lines, pad insets
     * the fill on every side, and pack sets x,y.
     */
    static class Region {
        String name, word;
        int w, h, ow, oh, ox, oy, pad, argb, x, y;
    }

    final String key; // path under gfx/hidef/
    /**
     * Atlas itself never reads this; Gen adds listed atlases to the gfx list.
     */
    final boolean listed;
    final Map<String, Region> regions = new LinkedHashMap<>();
    int pageW, pageH;

    Atlas(String key, boolean listed) {
        this.key = key;
        this.listed = listed;
    }

    /** Parses one region line: NAME[,NAME..] WxH [#RRGGBB[AA]] [orig=WxH] [off=X,Y] [pad=N] ["WORD"]. */
    void addRegions(List<String> t) {
        int[] size = Gen.size(t.get(1));
        // Each comma-separated name gets its own Region with the same size and fields. Each one is
        // stored before the next is read, so "btn,btn_f 10x10" makes btn the base of btn_f.
        for (String name : t.get(0).split(",")) {
            if (regions.containsKey(name)) throw new IllegalArgumentException("duplicate region " + name);
            Region r = new Region();
            r.name = name;
            r.w = size[0];
            r.h = size[1];
            r.ow = r.w;
            r.oh = r.h;
            Integer colour = null;
            for (String s : t.subList(2, t.size())) {
                if (s.startsWith("#")) colour = Gen.colour(s);
                else if (s.startsWith("orig=")) { int[] o = Gen.size(s.substring(5)); r.ow = o[0]; r.oh = o[1]; }
                else if (s.startsWith("off=")) { String[] o = s.substring(4).split(","); r.ox = Integer.parseInt(o[0]); r.oy = Integer.parseInt(o[1]); }
                else if (s.startsWith("pad=")) r.pad = Integer.parseInt(s.substring(4));
                else if (s.startsWith("\"")) r.word = s.substring(1, s.length() - 1);
                else throw new IllegalArgumentException("bad region field " + s);
            }
            Region base = stateBase(name);
            // An explicit colour wins. Otherwise a state takes a shade of its base, and a plain
            // region takes a colour made from its name.
            if (colour == null) colour = base != null ? shade(base.argb) : autoColour(name);
            if (r.word == null && base != null) r.word = base.word;
            r.argb = colour;
            regions.put(name, r);
        }
    }

    /** The earlier region this one is a state of (btn_play for btn_play_feed, item for item-f). */
    Region stateBase(String name) {
        for (String s : STATE_SUFFIXES)
            if (name.endsWith(s) && regions.containsKey(name.substring(0, name.length() - s.length())))
                return regions.get(name.substring(0, name.length() - s.length()));
        return null;
    }

    static int autoColour(String name) {
        // Multiplying the hash by the golden-ratio fraction spreads the hues. Java's % keeps the
        // sign, so a hash of -1 gives -0.618034, which is moved to 0.381966. A given name always
        // gets the same colour.
        float hue = (float) ((name.hashCode() * 0.618034) % 1.0);
        return Color.HSBtoRGB(hue < 0 ? hue + 1 : hue, 0.55f, 0.7f);
    }

    /** Darker for a light colour, lighter for a dark one, same alpha. */
    static int shade(int argb) {
        Color c = new Color(argb, true);
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        // Brightness 0.8 becomes 0.44 and brightness 0.2 becomes 0.55, so a state always looks
        // clearly different from its base.
        float b = hsb[2] > 0.45f ? hsb[2] * 0.55f : Math.min(1f, hsb[2] + 0.35f);
        return (Color.HSBtoRGB(hsb[0], hsb[1], b) & 0xFFFFFF) | (argb & 0xFF000000);
    }

    /** Shelf packing, tallest first; the .atlas keeps the declaration order. */
    void pack() {
        List<Region> list = new ArrayList<>(regions.values());
        // The sort is stable, so regions of equal height keep declaration order, and the first
        // region on each shelf is its tallest.
        list.sort(Comparator.comparingInt((Region r) -> -r.h));
        long area = 0;
        int maxW = 0;
        for (Region r : list) {
            area += (long) (r.w + GAP) * (r.h + GAP);
            maxW = Math.max(maxW, r.w + 2 * GAP);
        }
        // The width is the square root of the padded area plus 20% slack, but never less than the
        // widest region plus both gaps, so every region fits at the start of a row. Two 10x10
        // regions give area 288, sqrt(345.6) rounds up to 19, and maxW is 14, so pageW is 19.
        pageW = Math.max(maxW, (int) Math.ceil(Math.sqrt(area * 1.2)));
        int x = GAP, y = GAP, rowH = 0;
        for (Region r : list) {
            // In that example the second region would end at 14+10+2=26, which is more than 19, so
            // it starts a new shelf at y=14 and pageH becomes 26.
            if (x + r.w + GAP > pageW) {
                x = GAP;
                y += rowH + GAP;
                rowH = 0;
            }
            r.x = x;
            r.y = y;
            x += r.w + GAP;
            rowH = Math.max(rowH, r.h);
        }
        pageH = y + rowH + GAP;
    }

    void write(Path hidef) throws IOException {
        pack();
        Path file = hidef.resolve(key);
        Files.createDirectories(file.getParent());
        // The page takes the .atlas file name with the extension changed and is written beside it.
        String page = file.getFileName().toString().replaceAll("\\.atlas$", ".png");
        BufferedImage img = new BufferedImage(pageW, pageH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        StringBuilder sb = new StringBuilder(page).append("\nsize: ").append(pageW).append(", ").append(pageH)
                .append("\nformat: RGBA8888\nfilter: Linear, Linear\nrepeat: none\n");
        // Iterating the map rather than the sorted list keeps the text in declaration order.
        for (Region r : regions.values()) {
            g.setColor(new Color(r.argb, true));
            g.fillRect(r.x + r.pad, r.y + r.pad, r.w - 2 * r.pad, r.h - 2 * r.pad);
            if (r.word != null) drawWord(g, r);
            sb.append(r.name).append("\nrotate: false\nxy: ").append(r.x).append(", ").append(r.y)
                    .append("\nsize: ").append(r.w).append(", ").append(r.h)
                    .append("\norig: ").append(r.ow).append(", ").append(r.oh)
                    .append("\noffset: ").append(r.ox).append(", ").append(r.oy).append("\nindex: -1\n");
        }
        g.dispose();
        Gen.png(img, file.resolveSibling(page));
        Files.write(file, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The word, centred, as large as fits, black on light colours and white on dark ones. */
    static void drawWord(Graphics2D g, Region r) {
        int w = r.w - 2 * r.pad, h = r.h - 2 * r.pad;
        Color c = new Color(r.argb);
        // Standard luma weights are used; a mid grey of 128 gives about 0.5 and so gets white
        // text.
        double lum = (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) / 255;
        g.setColor(lum > 0.6 ? Color.BLACK : Color.WHITE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The font starts at 45% of the inner height and shrinks one point at a time while the
        // word is wider than 90% of the inner width. Because the decrement stops at 6, the last
        // size tried is 7 unless the start size was 6.
        int size = Math.max(6, (int) (h * 0.45));
        FontMetrics fm;
        do {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            fm = g.getFontMetrics();
        } while (fm.stringWidth(r.word) > w * 0.9 && --size > 6);
        // The clip stops a word that still does not fit from painting into neighbouring regions.
        // It is cleared afterwards because g draws the whole page.
        g.setClip(r.x + r.pad, r.y + r.pad, w, h);
        // The word is centred horizontally; the baseline is the top of a vertically centred line
        // box plus the ascent.
        g.drawString(r.word, r.x + r.pad + (w - fm.stringWidth(r.word)) / 2,
                r.y + r.pad + (h - fm.getHeight()) / 2 + fm.getAscent());
        g.setClip(null);
    }
}
