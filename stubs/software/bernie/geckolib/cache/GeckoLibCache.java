// Stand-in for GeckoLib's GeckoLibCache: bakes the classpath's assets/<ns>/geo/**/*.geo.json and
// assets/<ns>/animations/**/*.animation.json (bone trees and animation names/lengths) on first use.
package software.bernie.geckolib.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.object.BakedAnimations;

public final class GeckoLibCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("GeckoLib");
    private static Map<ResourceLocation, BakedGeoModel> models;
    private static Map<ResourceLocation, BakedAnimations> animations;

    private GeckoLibCache() {
    }

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() {
        load();
        return models;
    }

    public static Map<ResourceLocation, BakedAnimations> getBakedAnimations() {
        load();
        return animations;
    }

    /** Stand-in: forgets the baked files so the next lookup reads the classpath again. */
    public static synchronized void reload() {
        models = null;
        animations = null;
    }

    private static synchronized void load() {
        if (models != null) return;
        Map<ResourceLocation, BakedGeoModel> m = new HashMap<>();
        Map<ResourceLocation, BakedAnimations> a = new HashMap<>();
        for (Path root : roots()) {
            try {
                if (Files.isDirectory(root)) {
                    scan(root.resolve("assets"), m, a);
                } else if (Files.isRegularFile(root)) {
                    try (FileSystem fs = FileSystems.newFileSystem(root, (ClassLoader) null)) {
                        scan(fs.getPath("/assets"), m, a);
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Could not read GeckoLib resources from {}", root, e);
            }
        }
        models = Collections.unmodifiableMap(m);
        animations = Collections.unmodifiableMap(a);
    }

    /** Classpath roots: java.class.path entries plus the roots holding an assets/ folder for the class loader. */
    private static Set<Path> roots() {
        Set<Path> out = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
            if (!entry.isBlank()) out.add(Path.of(entry).toAbsolutePath().normalize());
        try {
            ClassLoader loader = GeckoLibCache.class.getClassLoader();
            Enumeration<URL> urls = loader.getResources("assets");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try {
                    if (url.getProtocol().equals("file")) {
                        out.add(Path.of(url.toURI()).getParent().toAbsolutePath().normalize());
                    } else if (url.getProtocol().equals("jar")) {
                        String s = url.getPath();
                        out.add(Path.of(new URI(s.substring(0, s.indexOf("!/")))).toAbsolutePath().normalize());
                    }
                } catch (Exception ignored) {
                    // not a local file: skipped
                }
            }
        } catch (IOException ignored) {
            // java.class.path alone
        }
        return out;
    }

    private static void scan(Path assets, Map<ResourceLocation, BakedGeoModel> m,
                             Map<ResourceLocation, BakedAnimations> a) throws IOException {
        if (!Files.isDirectory(assets)) return;
        List<Path> namespaces;
        try (Stream<Path> s = Files.list(assets)) {
            namespaces = s.filter(Files::isDirectory).toList();
        }
        for (Path ns : namespaces) {
            String namespace = ns.getFileName().toString().replace("/", "");
            for (Path file : files(ns.resolve("geo"), ".geo.json")) {
                ResourceLocation id = id(namespace, ns, file);
                JsonObject json = read(file);
                // When two roots hold the same id, the root scanned first wins; Minecraft's
                // resource manager lets a later pack override an earlier one.
                if (id != null && json != null) m.putIfAbsent(id, bakeModel(json));
            }
            for (Path file : files(ns.resolve("animations"), ".animation.json")) {
                ResourceLocation id = id(namespace, ns, file);
                JsonObject json = read(file);
                if (id != null && json != null) a.putIfAbsent(id, bakeAnimations(json));
            }
        }
    }

    private static List<Path> files(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(suffix)).sorted().toList();
        }
    }

    private static ResourceLocation id(String namespace, Path nsDir, Path file) {
        List<String> parts = new ArrayList<>();
        for (Path p : nsDir.relativize(file)) parts.add(p.toString().replace("/", ""));
        try {
            return ResourceLocation.fromNamespaceAndPath(namespace, String.join("/", parts));
        } catch (RuntimeException e) {
            LOGGER.warn("Skipping GeckoLib file with an invalid name: {}", file);
            return null;
        }
    }

    private static JsonObject read(Path file) {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not parse GeckoLib file {}", file, e);
            return null;
        }
    }

    private static BakedGeoModel bakeModel(JsonObject json) {
        Map<String, String> parents = new LinkedHashMap<>();
        if (json.get("minecraft:geometry") instanceof JsonArray geometry && !geometry.isEmpty()
                && geometry.get(0) instanceof JsonObject first && first.get("bones") instanceof JsonArray bones) {
            for (JsonElement e : bones) {
                if (!(e instanceof JsonObject bone) || !bone.has("name")) continue;
                parents.put(bone.get("name").getAsString(), bone.has("parent") ? bone.get("parent").getAsString() : null);
            }
        }
        Map<String, GeoBone> made = new LinkedHashMap<>();
        List<GeoBone> top = new ArrayList<>();
        for (String name : parents.keySet()) bone(name, parents, made, top, new LinkedHashSet<>());
        return new BakedGeoModel(top);
    }

    private static GeoBone bone(String name, Map<String, String> parents, Map<String, GeoBone> made,
                                List<GeoBone> top, Set<String> visiting) {
        GeoBone done = made.get(name);
        if (done != null) return done;
        String parentName = parents.get(name);
        GeoBone parent = parentName != null && parents.containsKey(parentName) && visiting.add(name)
                ? bone(parentName, parents, made, top, visiting) : null;
        done = made.get(name);
        if (done != null) return done;
        GeoBone bone = new GeoBone(parent, name);
        made.put(name, bone);
        if (parent == null) top.add(bone);
        else parent.getChildBones().add(bone);
        return bone;
    }

    private static BakedAnimations bakeAnimations(JsonObject json) {
        Map<String, Animation> out = new LinkedHashMap<>();
        if (json.get("animations") instanceof JsonObject all) {
            for (Map.Entry<String, JsonElement> e : all.entrySet()) {
                JsonObject anim = e.getValue() instanceof JsonObject o ? o : new JsonObject();
                double seconds = anim.has("animation_length") ? anim.get("animation_length").getAsDouble() : lastKeyframe(anim);
                out.put(e.getKey(), new Animation(e.getKey(), seconds * 20, loopType(anim.get("loop"))));
            }
        }
        return new BakedAnimations(Collections.unmodifiableMap(out));
    }

    private static Animation.LoopType loopType(JsonElement loop) {
        if (loop == null || !loop.isJsonPrimitive()) return Animation.LoopType.PLAY_ONCE;
        String s = loop.getAsString();
        if (s.equals("true")) return Animation.LoopType.LOOP;
        if (s.equals("hold_on_last_frame")) return Animation.LoopType.HOLD_ON_LAST_FRAME;
        return Animation.LoopType.PLAY_ONCE;
    }

    /** Latest keyframe time in seconds over the bone channels and timelines, 0 when there is none. */
    private static double lastKeyframe(JsonObject anim) {
        double max = 0;
        if (anim.get("bones") instanceof JsonObject bones)
            for (Map.Entry<String, JsonElement> bone : bones.entrySet())
                if (bone.getValue() instanceof JsonObject channels)
                    for (Map.Entry<String, JsonElement> channel : channels.entrySet())
                        max = Math.max(max, lastTime(channel.getValue()));
        for (String key : new String[]{"sound_effects", "particle_effects", "timeline"})
            max = Math.max(max, lastTime(anim.get(key)));
        return max;
    }

    private static double lastTime(JsonElement timeline) {
        double max = 0;
        if (timeline instanceof JsonObject o)
            for (String key : o.keySet()) {
                try {
                    max = Math.max(max, Double.parseDouble(key));
                } catch (NumberFormatException ignored) {
                    // not a time key
                }
            }
        return max;
    }
}
