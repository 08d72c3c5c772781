// Working replacement for NeoForge's ModConfigSpec: typed values with defaults and ranges, stored in a simple TOML file.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * The spec reads and writes its own file: load parses it with the small reader below, fills each
 * value and then save rewrites the whole file. NeoForge's spec instead leaves file handling to its
 * config tracker and a full TOML library.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<String, String[]> sectionComments;
    private Path file;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<String, String[]> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    @Override
    public void load(Path file) {
        this.file = file;
        Map<String, String> raw = new HashMap<>();
        if (Files.isRegularFile(file)) {
            try {
                raw = parse(Files.readAllLines(file, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (ConfigValue<?> v : values) v.load(raw.get(v.path));
        loaded = true;
        save();
    }

    /** Writes every value to the file the config was loaded from. */
    public void save() {
        if (!loaded) throw new IllegalStateException("Cannot save config value before config is loaded.");
        StringBuilder out = new StringBuilder();
        String section = "";
        List<ConfigValue<?>> ordered = new ArrayList<>(values);
        // TOML needs the keys outside any table first.
        ordered.sort(Comparator.comparing(v -> v.path.indexOf('.') >= 0));
        for (ConfigValue<?> v : ordered) {
            int dot = v.path.lastIndexOf('.');
            String sec = dot < 0 ? "" : v.path.substring(0, dot);
            if (!sec.equals(section)) {
                section = sec;
                out.append('\n');
                String[] comment = sectionComments.get(sec);
                if (comment != null) for (String c : comment) out.append("# ").append(c).append('\n');
                out.append('[').append(sec).append("]\n");
            }
            String indent = sec.isEmpty() ? "" : "\t";
            if (v.comment != null) for (String c : v.comment) out.append(indent).append("# ").append(c).append('\n');
            if (v.range != null) out.append(indent).append("# Range: ").append(v.range).append('\n');
            out.append(indent).append(v.path.substring(dot + 1)).append(" = ").append(v.value).append('\n');
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString().stripLeading(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads only single-line key = value pairs under [section] headers. A quoted value ends at the
     * next quote, with no escape handling, and arrays or multi-line values are not understood,
     * unlike the full TOML reading in NeoForge.
     */
    private static Map<String, String> parse(List<String> lines) {
        Map<String, String> raw = new HashMap<>();
        String section = "";
        for (String line : lines) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            if (l.startsWith("[") && l.endsWith("]")) {
                section = l.substring(1, l.length() - 1).trim();
                continue;
            }
            int eq = l.indexOf('=');
            if (eq < 0) continue;
            String key = l.substring(0, eq).trim();
            String value = l.substring(eq + 1).trim();
            if (value.startsWith("\"")) {
                int end = value.indexOf('"', 1);
                value = end < 0 ? value.substring(1) : value.substring(1, end);
            } else {
                int hash = value.indexOf('#');
                if (hash >= 0) value = value.substring(0, hash).trim();
            }
            raw.put(section.isEmpty() ? key : section + "." + key, value);
        }
        return raw;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String[]> sectionComments = new LinkedHashMap<>();
        private String[] comment;

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(String.join(".", path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalArgumentException("Attempted to pop past the root of the config");
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new ArrayList<>(values), new LinkedHashMap<>(sectionComments));
        }

        private String key(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        private final T defaultValue;
        private final Function<String, T> parser;
        final String range;
        String[] comment;
        ModConfigSpec spec;
        T value;

        ConfigValue(String path, T defaultValue, Function<String, T> parser, String range) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.range = range;
        }

        @Override
        public T get() {
            check();
            return value;
        }

        public void set(T value) {
            check();
            this.value = value;
        }

        public void save() {
            check();
            spec.save();
        }

        /** Bad or missing text gives the default; a number out of range is clamped. */
        void load(String raw) {
            T parsed = null;
            if (raw != null) {
                try {
                    parsed = parser.apply(raw);
                } catch (RuntimeException e) {
                    parsed = null;
                }
            }
            value = parsed == null ? defaultValue : parsed;
        }

        private void check() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, s -> s.equals("true") ? Boolean.TRUE
                    : s.equals("false") ? Boolean.FALSE : null, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, s -> Math.max(min, Math.min(max, Integer.parseInt(s))), min + " ~ " + max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, s -> {
                double d = Double.parseDouble(s);
                return Double.isNaN(d) ? null : Math.max(min, Math.min(max, d));
            }, min + " ~ " + max);
        }
    }
}
