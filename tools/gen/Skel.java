/*
 * Collects one skeleton from the indented lines of a skel block and serialises it. line builds
 * bones, slots, skin attachments, events and animations, resolving names to indexes, so bones and
 * slots must be declared before the lines that use them. Gen calls check when the block ends and
 * regionPaths before writing. write then emits each section through Bin in a fixed order, padding
 * animations whose keys end early. Timeline lines attach to the animations named by the latest
 * anim line, held in current.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One Spine skeleton, written in the 3.5 binary format that SkeletonBinary of spine-libgdx 3.5.51.1
 * reads: bones, slots, skins of region and bounding-box attachments, events and animations.
 */
class Skel {
    /**
     * These are written as the timeline type byte. Bone and slot timelines are written as separate
     * lists, so the two sets of codes may overlap.
     */
    static final int ROTATE = 0, TRANSLATE = 1, SCALE = 2, ATTACH = 0, COLOR = 1;

    static class Bone {
        String name;
        /**
         * Index into bones; the root at index 0 never writes one.
         */
        int parent;
        float x, y, rot, sx = 1, sy = 1;
    }

    static class Slot {
        /**
         * setup is the attachment shown in setup pose, or null for none.
         */
        String name, setup;
        int bone;
    }

    static class Att {
        String path; // null for a bounding box
        float x, y, w, h;
        /**
         * Polygon coordinates as consecutive x,y pairs.
         */
        float[] box;
    }

    static class Timeline {
        int target, type;
        List<Float> times = new ArrayList<>();
        /**
         * Holds one value per time.
         */
        List<Object> values = new ArrayList<>(); // float[] for bones, String or Integer for slots
    }

    static class Anim {
        String name;
        float duration;
        List<Timeline> slotTimelines = new ArrayList<>(), boneTimelines = new ArrayList<>();
        /**
         * Keyed by time and kept sorted; several events may share one time.
         */
        TreeMap<Float, List<String>> events = new TreeMap<>();
    }

    final String path; // under spine/
    final String sets; // atlas sets the code passes, e.g. "a.atlas+b.atlas|c.atlas"
    final List<Bone> bones = new ArrayList<>();
    final List<Slot> slots = new ArrayList<>();
    /** skin -> slot index -> attachment name -> attachment; "default" first. */
    final Map<String, Map<Integer, Map<String, Att>>> skins = new LinkedHashMap<>();
    final List<String> events = new ArrayList<>();
    final Map<String, Anim> anims = new LinkedHashMap<>();
    /**
     * These are the animations the following timeline lines are added to. One anim line naming
     * several animations makes them share the same Timeline objects.
     */
    List<Anim> current = new ArrayList<>();

    Skel(String path, String sets) {
        this.path = path;
        this.sets = sets;
        Bone root = new Bone();
        root.name = "root";
        bones.add(root);
        // default is inserted first, so write can count the other skins as size - 1 and skip
        // default in its loop.
        skins.put("default", new LinkedHashMap<>());
    }

    int bone(String name) {
        // Linear search. With duplicate names the first one wins, and a parent must appear before
        // its child.
        for (int i = 0; i < bones.size(); i++) if (bones.get(i).name.equals(name)) return i;
        throw new IllegalArgumentException("unknown bone " + name);
    }

    int slot(String name) {
        for (int i = 0; i < slots.size(); i++) if (slots.get(i).name.equals(name)) return i;
        throw new IllegalArgumentException("unknown slot " + name);
    }

    /**
     * Looks in every skin, so an attachment declared in any skin satisfies the setup and show
     * checks.
     */
    boolean hasAttachment(int slot, String name) {
        for (Map<Integer, Map<String, Att>> skin : skins.values())
            if (skin.containsKey(slot) && skin.get(slot).containsKey(name)) return true;
        return false;
    }

    /** One line of a skel block, already split into tokens. */
    void line(List<String> t) {
        String k = t.get(0);
        Map<String, String> opt = Gen.options(t);
        switch (k) {
            case "bone": {
                Bone b = new Bone();
                b.name = t.get(1);
                // Position and rotation default to 0 through Gen.f; scale stays 1 unless it is
                // given.
                b.parent = bone(opt.getOrDefault("parent", "root"));
                b.x = Gen.f(opt.get("x"));
                b.y = Gen.f(opt.get("y"));
                b.rot = Gen.f(opt.get("rot"));
                if (opt.containsKey("sx")) b.sx = Gen.f(opt.get("sx"));
                if (opt.containsKey("sy")) b.sy = Gen.f(opt.get("sy"));
                bones.add(b);
                break;
            }
            case "slot": {
                Slot s = new Slot();
                s.name = t.get(1);
                s.bone = bone(t.get(2));
                // The line reads "slot NAME BONE [SETUP]"; the setup attachment is checked only
                // when the block ends.
                s.setup = t.size() > 3 ? t.get(3) : null;
                slots.add(s);
                break;
            }
            case "att": {
                int[] size = Gen.size(t.get(3));
                // Every slot gets every name, so "att a,b x,y 10x10" makes four attachments; path
                // defaults to the attachment name.
                for (String slot : t.get(1).split(","))
                    for (String name : t.get(2).split(",")) {
                        Att a = new Att();
                        a.path = opt.getOrDefault("path", name);
                        a.w = size[0];
                        a.h = size[1];
                        a.x = Gen.f(opt.get("x"));
                        a.y = Gen.f(opt.get("y"));
                        put(opt.getOrDefault("skin", "default"), slot(slot), name, a);
                    }
                break;
            }
            case "box": {
                int i = 2;
                String name = t.get(1);
                // The line reads "box SLOT [NAME] X,Y ...". A third token without a comma is the
                // name; otherwise the slot name is used. Points come from consecutive comma tokens
                // and stop at the first token without one, such as skin=.
                if (!t.get(2).contains(",")) name = t.get(i++);
                List<Float> pts = new ArrayList<>();
                for (; i < t.size() && t.get(i).contains(","); i++)
                    for (String v : t.get(i).split(",")) pts.add(Float.parseFloat(v));
                Att a = new Att();
                a.box = new float[pts.size()];
                for (int j = 0; j < a.box.length; j++) a.box[j] = pts.get(j);
                put(opt.getOrDefault("skin", "default"), slot(t.get(1)), name, a);
                break;
            }
            case "anim": {
                current = new ArrayList<>();
                for (String name : t.get(1).split(",")) {
                    Anim a = new Anim();
                    a.name = name;
                    a.duration = Float.parseFloat(t.get(2));
                    // The negated test also rejects NaN.
                    if (!(a.duration > 0)) throw new IllegalArgumentException("animation " + name + " needs a duration > 0");
                    for (String ev : t.subList(3, t.size())) {
                        String[] p = ev.split("@");
                        float time = Float.parseFloat(p[1]);
                        // Events must lie strictly before the end. The order in which event names
                        // are first seen in events gives each event its index in the file.
                        if (time >= a.duration) throw new IllegalArgumentException("event " + ev + " not inside " + name);
                        if (!events.contains(p[0])) events.add(p[0]);
                        a.events.computeIfAbsent(time, x -> new ArrayList<>()).add(p[0]);
                    }
                    if (anims.put(name, a) != null) throw new IllegalArgumentException("duplicate animation " + name);
                    current.add(a);
                }
                break;
            }
            case "move":
            case "scale":
            case "rot":
            case "show":
            case "tint": {
                if (current.isEmpty()) throw new IllegalArgumentException(k + " before any anim");
                boolean slotLine = k.equals("show") || k.equals("tint");
                Timeline tl = new Timeline();
                tl.target = slotLine ? slot(t.get(1)) : bone(t.get(1));
                tl.type = k.equals("show") ? ATTACH : k.equals("tint") ? COLOR : k.equals("move") ? TRANSLATE
                        : k.equals("scale") ? SCALE : ROTATE;
                for (String key : t.subList(2, t.size())) {
                    int c = key.indexOf(':');
                    // Each key reads TIME:VALUE.
                    tl.times.add(Float.parseFloat(key.substring(0, c)));
                    String v = key.substring(c + 1);
                    if (slotLine && tl.type == ATTACH) {
                        // - clears the slot; any other name must already be declared for that slot
                        // in some skin.
                        String att = v.equals("-") ? null : v;
                        if (att != null && !hasAttachment(tl.target, att))
                            throw new IllegalArgumentException("no attachment " + att + " in slot " + t.get(1));
                        tl.values.add(att);
                    } else if (slotLine) {
                        tl.values.add(Gen.colour(v));
                    } else {
                        String[] p = v.split(",");
                        // "0.5:10,4" gives [10, 4]. A single number gets 0 as its second value,
                        // which rot ignores.
                        tl.values.add(new float[] {Float.parseFloat(p[0]), p.length > 1 ? Float.parseFloat(p[1]) : 0});
                    }
                }
                for (Anim a : current) (slotLine ? a.slotTimelines : a.boneTimelines).add(tl);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown skel line " + k);
        }
    }

    void put(String skin, int slot, String name, Att a) {
        Map<String, Att> m = skins.computeIfAbsent(skin, x -> new LinkedHashMap<>())
                .computeIfAbsent(slot, x -> new LinkedHashMap<>());
        // A duplicate name in the same skin and slot throws; the same name in another skin is
        // allowed.
        if (m.put(name, a) != null) throw new IllegalArgumentException("duplicate attachment " + name);
    }

    /** Region paths of every region attachment, for the atlas check. */
    List<String> regionPaths() {
        List<String> list = new ArrayList<>();
        for (Map<Integer, Map<String, Att>> skin : skins.values())
            for (Map<String, Att> m : skin.values())
                for (Att a : m.values()) if (a.path != null && !list.contains(a.path)) list.add(a.path);
        return list;
    }

    void check() {
        for (Slot s : slots)
            if (s.setup != null && !hasAttachment(slots.indexOf(s), s.setup))
                throw new IllegalArgumentException("slot " + s.name + " has no attachment " + s.setup);
    }

    void write(Path spine) throws IOException {
        Bin b = new Bin();
        // The header is an empty string, the version string, two zero floats and false.
        b.str("");
        b.str("3.5.51");
        b.f(0);
        b.f(0);
        b.bool(false);
        b.vi(bones.size());
        for (int i = 0; i < bones.size(); i++) {
            Bone bn = bones.get(i);
            b.str(bn.name);
            // The root is written without a parent index.
            if (i > 0) b.vi(bn.parent);
            // Writes rotation, x, y, scale x and scale y, then three zeros, with a zero varint
            // after them.
            for (float v : new float[] {bn.rot, bn.x, bn.y, bn.sx, bn.sy, 0, 0, 0}) b.f(v);
            b.vi(0);
        }
        b.vi(slots.size());
        for (Slot s : slots) {
            b.str(s.name);
            b.vi(s.bone);
            // All bits set gives opaque white.
            b.i(0xFFFFFFFF);
            b.str(s.setup);
            b.vi(0);
        }
        // Three empty constraint lists.
        b.vi(0);
        b.vi(0);
        b.vi(0);
        writeSkin(b, skins.get("default"));
        // The default skin is written without a name, and the other skins follow with theirs.
        b.vi(skins.size() - 1);
        for (Map.Entry<String, Map<Integer, Map<String, Att>>> e : skins.entrySet()) {
            if (e.getKey().equals("default")) continue;
            b.str(e.getKey());
            writeSkin(b, e.getValue());
        }
        b.vi(events.size());
        for (String ev : events) {
            b.str(ev);
            // Each event's int, float and string are zero, zero and null.
            b.vi(0);
            b.f(0);
            b.str(null);
        }
        b.vi(anims.size());
        for (Anim a : anims.values()) writeAnim(b, a);
        Path file = spine.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, b.toByteArray());
    }

    void writeSkin(Bin b, Map<Integer, Map<String, Att>> skin) {
        b.vi(skin.size());
        for (Map.Entry<Integer, Map<String, Att>> e : skin.entrySet()) {
            b.vi(e.getKey());
            b.vi(e.getValue().size());
            for (Map.Entry<String, Att> ae : e.getValue().entrySet()) {
                Att a = ae.getValue();
                b.str(ae.getKey());
                b.str(null);
                if (a.box != null) {
                    b.by(1);
                    // The vertex count is the number of pairs, so 8 floats give 4 vertices; false
                    // marks unweighted vertices written as plain floats.
                    b.vi(a.box.length / 2);
                    b.bool(false);
                    for (float v : a.box) b.f(v);
                } else {
                    b.by(0);
                    // The path is null when it equals the attachment name, and written in full
                    // otherwise.
                    b.str(a.path.equals(ae.getKey()) ? null : a.path);
                    // Writes rotation 0, x, y, scale 1 and 1, width, height, then white.
                    for (float v : new float[] {0, a.x, a.y, 1, 1, a.w, a.h}) b.f(v);
                    b.i(0xFFFFFFFF);
                }
            }
        }
    }

    void writeAnim(Bin b, Anim a) {
        // Copied so that the padding timeline below is not added to the Anim itself.
        List<Timeline> boneTimelines = new ArrayList<>(a.boneTimelines);
        // end becomes the latest event time or the last declared key of any timeline.
        float end = a.events.isEmpty() ? 0 : a.events.lastKey();
        for (Timeline tl : a.slotTimelines) end = Math.max(end, tl.times.get(tl.times.size() - 1));
        for (Timeline tl : boneTimelines) end = Math.max(end, tl.times.get(tl.times.size() - 1));
        // For example, a duration of 1 with a last key at 0.5 gets the padding timeline.
        if (end < a.duration) {
            // A still root timeline keyed at 0 and at the duration gives the animation its length.
            Timeline pad = new Timeline();
            // target stays 0, which is the root bone.
            pad.type = TRANSLATE;
            pad.times.add(0f);
            pad.times.add(a.duration);
            pad.values.add(new float[2]);
            pad.values.add(new float[2]);
            boneTimelines.add(pad);
        }
        b.str(a.name);
        writeTimelines(b, a.slotTimelines, true);
        writeTimelines(b, boneTimelines, false);
        for (int i = 0; i < 5; i++) b.vi(0); // ik, transform, path, deform, draw order
        int n = 0;
        for (List<String> l : a.events.values()) n += l.size();
        // The total number of events across all times.
        b.vi(n);
        for (Map.Entry<Float, List<String>> e : a.events.entrySet())
            for (String ev : e.getValue()) {
                b.f(e.getKey());
                // Index into the skeleton-wide events list, fixed by first appearance.
                b.vi(events.indexOf(ev));
                b.vi(0);
                b.f(0);
                b.bool(false);
            }
    }

    /** Groups the timelines by their bone or slot, as the format wants them. */
    static void writeTimelines(Bin b, List<Timeline> list, boolean slots) {
        // The TreeMap writes the targets in ascending index order.
        Map<Integer, List<Timeline>> byTarget = new TreeMap<>();
        for (Timeline tl : list) byTarget.computeIfAbsent(tl.target, x -> new ArrayList<>()).add(tl);
        b.vi(byTarget.size());
        for (Map.Entry<Integer, List<Timeline>> e : byTarget.entrySet()) {
            b.vi(e.getKey());
            b.vi(e.getValue().size());
            for (Timeline tl : e.getValue()) {
                b.by(tl.type);
                int n = tl.times.size();
                b.vi(n);
                for (int i = 0; i < n; i++) {
                    b.f(tl.times.get(i));
                    Object v = tl.values.get(i);
                    if (slots && tl.type == ATTACH) {
                        b.str((String) v);
                        continue;
                    }
                    if (slots) b.i((Integer) v);
                    else if (tl.type == ROTATE) b.f(((float[]) v)[0]);
                    else {
                        b.f(((float[]) v)[0]);
                        b.f(((float[]) v)[1]);
                    }
                    // No curve is written after the last key, and attachment keys skip this step
                    // through continue. Two rot keys write time, angle, 0, time, angle.
                    if (i < n - 1) b.by(0); // linear curve
                }
            }
        }
    }

    /** The primitive encodings of libGDX's DataInput: varints, big-endian ints and floats. */
    static class Bin extends ByteArrayOutputStream {
        void vi(int v) {
            // Seven bits per byte, low bits first, with the high bit marking more to come: 300
            // becomes 0xAC 0x02. Because of >>>, a negative value ends after five bytes.
            while ((v & ~0x7F) != 0) {
                write((v & 0x7F) | 0x80);
                v >>>= 7;
            }
            write(v);
        }

        void i(int v) {
            // Big-endian order; write keeps only the low 8 bits of each shifted value.
            write(v >>> 24);
            write(v >>> 16);
            write(v >>> 8);
            write(v);
        }

        void f(float v) {
            i(Float.floatToIntBits(v));
        }

        void by(int v) {
            write(v);
        }

        void bool(boolean v) {
            write(v ? 1 : 0);
        }

        void str(String s) {
            if (s == null) {
                vi(0);
                return;
            }
            byte[] u = s.getBytes(StandardCharsets.UTF_8);
            // Length plus one, so 0 stands for null and 1 for the empty string.
            vi(u.length + 1);
            write(u, 0, u.length);
        }
    }
}
