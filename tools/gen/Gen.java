/*
 * Turns a directory of spec files into game assets. main parses every spec into a Spec, checks
 * each skeleton against the atlases gathered from all specs, and then writes each spec's atlases,
 * skeletons, maps, sounds, fonts, language files and asset list. The static out, gdxJar and
 * atlases are shared by every step; atlases fills during parsing and must be complete before
 * checkRegions runs. Lines at column 0 are directives, and indented lines feed the block the last
 * directive opened.
 */
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;

/**
 * Placeholder asset generator. Reads every tools/spec/*.txt (generic.txt first) and writes the
 * assets they describe under src/main/assets. The spec format is described in tools/README.md.
 * Usage: java Gen SPEC_DIR ASSETS_DIR GDX_JAR
 */
public class Gen {
    /**
     * Gives the column order of the texts on a lang line and the suffix of each written lang file.
     */
    static final String[] LANGS = {"en", "de", "fr", "es", "it"};
    /**
     * These are the keys of Spec.entries and the order of the sections in each flist file.
     */
    static final String[] SECTIONS = {"maps", "gfx", "mfx", "sfx"};

    static Path out;
    static String gdxJar;
    /**
     * A silent .ogg made on the first ogg call that needs one, then copied for every later file.
     */
    static Path silence;
    /**
     * Keyed by the full key with the list prefix across all specs. This catches duplicates between
     * files and lets skel sets name atlases from any file.
     */
    static final Map<String, Atlas> atlases = new LinkedHashMap<>();

    /** One spec file: its list name and what it declares. */
    static class Spec {
        /**
         * list is the list name; sub is the path prefix for that list, empty for generic and
         * "name/" otherwise.
         */
        String list, sub;
        Map<String, List<String>> entries = new LinkedHashMap<>();
        List<Atlas> atlases = new ArrayList<>();
        List<Skel> skels = new ArrayList<>();
        List<MapImage> maps = new ArrayList<>();
        List<String> oggs = new ArrayList<>(), fonts = new ArrayList<>();
        List<Lang> langs = new ArrayList<>();
    }

    /** A walk map: a filled PNG with coloured rectangles, in map pixels (y from the top). */
    static class MapImage {
        String file;
        int w, h, fill;
        /**
         * Each rect is {x, y, w, h, argb}.
         */
        List<int[]> rects = new ArrayList<>();
    }

    /** One lang/<name>_<code>.xml family: its children as XML lines per language. */
    static class Lang {
        String name;
        List<String[]> lines = new ArrayList<>(); // per element: one XML line per language
        String open; // the dialog or optionDialog element that is still open
    }

    public static void main(String[] args) throws Exception {
        Path specDir = Paths.get(args[0]);
        out = Paths.get(args[1]);
        gdxJar = args[2];
        List<Path> files;
        try (Stream<Path> s = Files.list(specDir)) {
            // generic.txt sorts before every other file and the rest sort by path, so its atlases
            // and entries come first.
            files = s.filter(p -> p.toString().endsWith(".txt")).sorted((a, b) ->
                    a.getFileName().toString().equals("generic.txt") ? -1
                    : b.getFileName().toString().equals("generic.txt") ? 1 : a.compareTo(b))
                    .collect(Collectors.toList());
        }
        List<Spec> specs = new ArrayList<>();
        for (Path f : files) specs.add(parse(f));
        // This runs only after every file is parsed, since a skeleton may use atlases declared in
        // a later file; nothing is written until all checks pass.
        for (Spec s : specs) for (Skel k : s.skels) checkRegions(k);
        for (Spec s : specs) write(s);
        System.out.println("generated " + specs.size() + " lists, " + atlases.size() + " atlases");
    }

    static Spec parse(Path file) throws IOException {
        Spec spec = new Spec();
        for (String s : SECTIONS) spec.entries.put(s, new ArrayList<>());
        Object block = null;
        // Counts every line, blank and comment lines too, so error messages point at the real
        // line.
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            try {
                // The raw line, not the trimmed one, decides whether the line is indented and so
                // belongs to the open block.
                if (Character.isWhitespace(line.charAt(0))) {
                    if (block instanceof Atlas) ((Atlas) block).addRegions(tokens(trimmed));
                    else if (block instanceof Skel) ((Skel) block).line(tokens(trimmed));
                    else if (block instanceof MapImage) rect((MapImage) block, tokens(trimmed));
                    else if (block instanceof Lang) langLine((Lang) block, trimmed);
                    else throw new IllegalArgumentException("indented line outside a block");
                    continue;
                }
                // A column-0 line ends the current block. An open dialog gets its closing tag, and
                // a skeleton's setup attachments are checked now that all its attachments are
                // declared.
                if (block instanceof Lang) closeElement((Lang) block);
                if (block instanceof Skel) ((Skel) block).check();
                block = directive(spec, tokens(trimmed));
            } catch (RuntimeException e) {
                // Wraps any parse failure with the file and line number.
                throw new IllegalArgumentException(file + ":" + n + ": " + e.getMessage(), e);
            }
        }
        // The last block has no directive after it, so it is closed here in the same way.
        if (block instanceof Lang) closeElement((Lang) block);
        if (block instanceof Skel) ((Skel) block).check();
        if (spec.list == null) throw new IllegalArgumentException(file + ": no list line");
        return spec;
    }

    /** A line at column 0; returns the block that its indented lines fill, if any. */
    static Object directive(Spec spec, List<String> t) {
        String k = t.get(0);
        List<String> args = t.subList(1, t.size());
        // Every other directive needs sub, and only the list line sets it.
        if (!k.equals("list") && spec.list == null) throw new IllegalArgumentException("list must come first");
        switch (k) {
            case "list":
                spec.list = t.get(1);
                spec.sub = spec.list.equals("generic") ? "" : spec.list + "/";
                return null;
            case "atlas": {
                // The key carries the list prefix but the gfx entry does not. A nolist token
                // anywhere among the arguments keeps the atlas out of the list.
                Atlas a = new Atlas(spec.sub + t.get(1), !args.contains("nolist"));
                if (atlases.put(a.key, a) != null) throw new IllegalArgumentException("duplicate atlas " + a.key);
                spec.atlases.add(a);
                if (a.listed) spec.entries.get("gfx").add(t.get(1));
                return a;
            }
            case "skel": {
                // The sets option may be missing here; checkRegions rejects that later.
                Skel s = new Skel(t.get(1), options(t).get("sets"));
                spec.skels.add(s);
                return s;
            }
            case "map": {
                MapImage m = new MapImage();
                Map<String, String> o = options(t);
                m.file = t.get(1);
                m.w = Integer.parseInt(t.get(2));
                // The height defaults to 120 and the fill to opaque white.
                m.h = Integer.parseInt(o.getOrDefault("h", "120"));
                m.fill = colour(o.getOrDefault("fill", "#FFFFFF"));
                spec.maps.add(m);
                if (!args.contains("nolist")) spec.entries.get("maps").add(m.file);
                return m;
            }
            case "lang": {
                Lang l = new Lang();
                l.name = t.get(1);
                spec.langs.add(l);
                return l;
            }
            case "music":
                // When written, these names get the mfx/ or sfx/ prefix, the list prefix and .ogg;
                // ogg and font lines give full paths.
                spec.entries.get("mfx").addAll(args);
                return null;
            case "sound":
                spec.entries.get("sfx").addAll(args);
                return null;
            case "ogg":
                spec.oggs.addAll(args);
                return null;
            case "font":
                spec.fonts.addAll(args);
                return null;
            default:
                throw new IllegalArgumentException("unknown directive " + k);
        }
    }

    static void rect(MapImage m, List<String> t) {
        if (!t.get(0).equals("rect")) throw new IllegalArgumentException("map blocks hold rect lines");
        // A map block line reads "rect X Y W H #COLOUR".
        m.rects.add(new int[] {Integer.parseInt(t.get(1)), Integer.parseInt(t.get(2)), Integer.parseInt(t.get(3)),
                Integer.parseInt(t.get(4)), colour(t.get(5))});
    }

    /**
     * s KEY : texts | sub FROM TO : texts | d KEY [attr=v..] | l [attr=v..] [: texts] |
     * o KEY [attr=v..] | opt [attr=v..] [: texts]. Texts are "en | de | fr | es | it"; a missing one
     * is the English one.
     */
    static void langLine(Lang lang, String line) {
        // Only the first " : " splits the head from the texts. A line ending in " :" has a head
        // but no texts, which gives s entries empty values.
        int c = line.indexOf(" : ");
        String head = c < 0 ? (line.endsWith(" :") ? line.substring(0, line.length() - 2) : line) : line.substring(0, c);
        String[] texts = c < 0 ? null : texts(line.substring(c + 3));
        List<String> t = tokens(head);
        String k = t.get(0);
        switch (k) {
            case "s": {
                String key = t.get(1);
                // A key like tip1..3 expands to tip1, tip2 and tip3, all with the same texts. Any
                // other key leaves from and to at 0, so the loop runs once with the key as
                // written.
                Matcher m = Pattern.compile("(.*?)(\\d+)\\.\\.(\\d+)").matcher(key);
                int from = 0, to = 0;
                if (m.matches()) {
                    from = Integer.parseInt(m.group(2));
                    to = Integer.parseInt(m.group(3));
                }
                for (int i = from; i <= to; i++) {
                    String[] row = new String[LANGS.length];
                    String kk = m.matches() ? m.group(1) + i : key;
                    for (int j = 0; j < row.length; j++)
                        row[j] = "<string key=\"" + esc(kk) + "\" value=\"" + esc(texts == null ? "" : texts[j]) + "\"/>";
                    lang.lines.add(row);
                }
                return;
            }
            case "sub": {
                String[] row = new String[LANGS.length];
                for (int j = 0; j < row.length; j++)
                    row[j] = "<subtitle from=\"" + t.get(1) + "\" to=\"" + t.get(2) + "\" text=\"" + esc(texts[j]) + "\"/>";
                lang.lines.add(row);
                return;
            }
            case "d":
            case "o": {
                // Opening a dialog first closes any dialog still open, so dialogs never nest.
                closeElement(lang);
                String tag = k.equals("d") ? "dialog" : "optionDialog";
                lang.lines.add(same("<" + tag + " key=\"" + esc(t.get(1)) + "\"" + attrs(t.subList(2, t.size())) + ">"));
                lang.open = tag;
                return;
            }
            case "l":
            case "opt": {
                if (lang.open == null) throw new IllegalArgumentException(k + " outside a dialog");
                String tag = k.equals("l") ? "line" : "option";
                String attrs = attrs(t.subList(1, t.size()));
                String[] row = new String[LANGS.length];
                for (int j = 0; j < row.length; j++) {
                    // Without texts, an opt line takes its dialogKey option as the value and an l
                    // line gets no value attribute.
                    String value = texts != null ? texts[j] : k.equals("opt") ? options(t).get("dialogKey") : null;
                    row[j] = "<" + tag + attrs + (value == null ? "" : " value=\"" + esc(value) + "\"") + "/>";
                }
                lang.lines.add(row);
                return;
            }
            default:
                throw new IllegalArgumentException("unknown lang line " + k);
        }
    }

    static void closeElement(Lang lang) {
        // Does nothing when no dialog is open, so callers can close without checking first.
        if (lang.open != null) lang.lines.add(same("</" + lang.open + ">"));
        lang.open = null;
    }

    /**
     * Puts the same text in every language column, for tags that carry no translated text.
     */
    static String[] same(String s) {
        String[] row = new String[LANGS.length];
        Arrays.fill(row, s);
        return row;
    }

    static String attrs(List<String> t) {
        StringBuilder sb = new StringBuilder();
        for (String s : t) {
            int e = s.indexOf('=');
            if (e < 0) throw new IllegalArgumentException("attribute without = : " + s);
            String v = s.substring(e + 1);
            // A quoted value loses its quotes here and is escaped before being put back inside
            // double quotes.
            if (v.startsWith("\"")) v = v.substring(1, v.length() - 1);
            sb.append(' ').append(s, 0, e).append("=\"").append(esc(v)).append('"');
        }
        return sb.toString();
    }

    static String[] texts(String s) {
        // The -1 limit keeps trailing empty fields. A blank or missing column falls back to the
        // English one: "Hi | Hallo" gives Hallo for de and Hi for fr, es and it.
        String[] parts = s.split("\\|", -1);
        String[] row = new String[LANGS.length];
        for (int j = 0; j < row.length; j++) {
            String p = j < parts.length ? parts[j].trim() : "";
            row[j] = p.isEmpty() ? parts[0].trim() : p;
        }
        return row;
    }

    static String esc(String s) {
        // & is replaced first so that the & of the later entities is not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Every region attachment path must be in one atlas of each set the code passes. */
    static void checkRegions(Skel k) {
        if (k.sets == null) throw new IllegalArgumentException("skel " + k.path + " has no sets=");
        // | separates sets that must each hold every region, and + joins atlases that together
        // form one set. With "a.atlas+b.atlas|c.atlas", each path must be in a or b, and also in
        // c. A skeleton with no region attachments never looks up an atlas.
        for (String set : k.sets.split("\\|"))
            for (String path : k.regionPaths()) {
                boolean found = false;
                for (String a : set.split("\\+")) {
                    Atlas atlas = atlases.get(a);
                    if (atlas == null) throw new IllegalArgumentException("skel " + k.path + ": unknown atlas " + a);
                    found |= atlas.regions.containsKey(path);
                }
                if (!found) throw new IllegalArgumentException("skel " + k.path + ": region " + path + " not in " + set);
            }
    }

    static void write(Spec spec) throws IOException {
        // Atlases go under gfx/hidef and skeletons under spine, both relative to the assets
        // directory.
        for (Atlas a : spec.atlases) a.write(out.resolve("gfx/hidef"));
        for (Skel k : spec.skels) k.write(out.resolve("spine"));
        for (MapImage m : spec.maps) writeMap(m);
        for (String name : spec.entries.get("mfx")) ogg("mfx/" + spec.sub + name);
        for (String name : spec.entries.get("sfx")) ogg("sfx/" + spec.sub + name);
        for (String p : spec.oggs) ogg(p);
        for (String f : spec.fonts) font(f);
        for (Lang l : spec.langs)
            for (int j = 0; j < LANGS.length; j++) {
                StringBuilder sb = new StringBuilder("<lang>\n");
                for (String[] row : l.lines) sb.append(row[j]).append('\n');
                text("lang/" + l.name + "_" + LANGS[j] + ".xml", sb.append("</lang>\n").toString());
            }
        StringBuilder sb = new StringBuilder("<assets>\n");
        for (String section : SECTIONS) {
            List<String> list = spec.entries.get(section);
            // An empty section is written as a self-closing tag.
            if (list.isEmpty()) {
                sb.append('<').append(section).append("/>\n");
                continue;
            }
            sb.append('<').append(section).append(">\n");
            for (String p : list) sb.append("<file path=\"").append(p).append("\"/>\n");
            sb.append("</").append(section).append(">\n");
        }
        text("flist/" + spec.list + ".xml", sb.append("</assets>\n").toString());
    }

    static void writeMap(MapImage m) throws IOException {
        BufferedImage img = new BufferedImage(m.w, m.h, BufferedImage.TYPE_INT_ARGB);
        // Every pixel gets the fill first. Each rect is then clipped to the image and painted in
        // order, so later rects cover earlier ones.
        for (int y = 0; y < m.h; y++) for (int x = 0; x < m.w; x++) img.setRGB(x, y, m.fill);
        for (int[] r : m.rects)
            for (int y = Math.max(0, r[1]); y < Math.min(m.h, r[1] + r[3]); y++)
                for (int x = Math.max(0, r[0]); x < Math.min(m.w, r[0] + r[2]); x++) img.setRGB(x, y, r[4]);
        png(img, out.resolve("maps/" + m.file));
    }

    /** A short silent .ogg made once with sox; existing files are kept, so reruns change nothing. */
    static void ogg(String path) throws IOException {
        Path file = out.resolve(path + ".ogg");
        if (Files.exists(file)) return;
        if (silence == null) {
            silence = Files.createTempFile("silence", ".ogg");
            try {
                // sox reads no input (-n) and trims to 0.5 seconds of 22050 Hz mono, which gives
                // silence.
                Process p = new ProcessBuilder("sox", "-n", "-r", "22050", "-c", "1", silence.toString(), "trim", "0", "0.5")
                        .inheritIO().start();
                if (p.waitFor() != 0) throw new IOException("sox failed");
            } catch (InterruptedException e) {
                // An interrupt is wrapped so that the method only declares IOException.
                throw new IOException(e);
            }
        }
        Files.createDirectories(file.getParent());
        Files.copy(silence, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The bitmap font inside the gdx jar, under the given name, its page renamed to match. */
    static void font(String path) throws IOException {
        Path file = out.resolve(path);
        String png = file.getFileName().toString().replaceAll("\\.fnt$", ".png");
        Files.createDirectories(file.getParent());
        try (ZipFile jar = new ZipFile(gdxJar)) {
            // The font's page reference is rewritten to the png named after the .fnt file, and
            // that png is copied next to it.
            try (InputStream in = jar.getInputStream(jar.getEntry("com/badlogic/gdx/utils/lsans-15.fnt"))) {
                String fnt = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                Files.write(file, fnt.replace("file=\"lsans-15.png\"", "file=\"" + png + "\"").getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = jar.getInputStream(jar.getEntry("com/badlogic/gdx/utils/lsans-15.png"))) {
                Files.copy(in, file.resolveSibling(png), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void text(String path, String content) throws IOException {
        Path file = out.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    static void png(BufferedImage img, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        ImageIO.write(img, "png", file.toFile());
    }

    /** Whitespace-separated tokens; "double quoted" tokens keep their spaces and quotes. */
    static List<String> tokens(String s) {
        List<String> t = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            if (Character.isWhitespace(s.charAt(i))) {
                i++;
                continue;
            }
            int j = i;
            boolean quoted = false;
            // A double quote toggles quoting, so whitespace inside quotes does not end the token
            // and the quotes stay in it. An unclosed quote runs to the end of the string.
            while (j < s.length() && (quoted || !Character.isWhitespace(s.charAt(j)))) {
                if (s.charAt(j) == '"') quoted = !quoted;
                j++;
            }
            t.add(s.substring(i, j));
            i = j;
        }
        return t;
    }

    /** The key=value tokens of a line. */
    static Map<String, String> options(List<String> t) {
        Map<String, String> m = new HashMap<>();
        for (String s : t) {
            int e = s.indexOf('=');
            // e > 0 skips tokens that start with =, and quoted tokens are never options. If a key
            // repeats, its last value is kept.
            if (e > 0 && !s.startsWith("\"")) m.put(s.substring(0, e), s.substring(e + 1));
        }
        return m;
    }

    static int[] size(String s) {
        // "16x32" gives {16, 32}; "16" or "16x32x2" throws.
        String[] p = s.split("x");
        if (p.length != 2) throw new IllegalArgumentException("size must be WxH: " + s);
        return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }

    /** #RRGGBB or #RRGGBBAA to ARGB. */
    static int colour(String s) {
        String h = s.startsWith("#") ? s.substring(1) : s;
        long v = Long.parseLong(h, 16);
        if (h.length() == 6) return (int) (0xFF000000L | v);
        // The trailing alpha byte moves to the top, so #11223380 becomes 0x80112233, and six
        // digits get full alpha. Other lengths throw after parsing, and non-hex text throws
        // NumberFormatException.
        if (h.length() == 8) return (int) (((v & 0xFF) << 24) | (v >>> 8));
        throw new IllegalArgumentException("bad colour " + s);
    }

    static float f(String s) {
        // A missing option reads as 0.
        return s == null ? 0 : Float.parseFloat(s);
    }
}
