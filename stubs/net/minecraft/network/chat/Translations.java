// Stand-in helper (no vanilla twin here): the en_us language table read from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class Translations {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Map<String, String> table;

    private Translations() {
    }

    /** The text of {@code key} with its arguments filled; the fallback, else the key, when no lang file has it. */
    static String format(String key, String fallback, Object[] args) {
        String template = table().get(key);
        if (template == null) template = fallback != null ? fallback : key;
        StringBuilder out = new StringBuilder();
        Matcher m = ARG.matcher(template);
        int next = 0;
        int last = 0;
        while (m.find()) {
            out.append(template, last, m.start());
            last = m.end();
            String type = m.group(2);
            if ("%".equals(type) && m.group(1) == null) {
                out.append('%');
                continue;
            }
            if (!"s".equals(type)) return template;
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return template;
            Object arg = args[index];
            out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        out.append(template.substring(last));
        return out.toString();
    }

    private static Map<String, String> table() {
        Map<String, String> t = table;
        if (t == null) {
            synchronized (Translations.class) {
                if (table == null) table = load();
                t = table;
            }
        }
        return t;
    }

    /**
     * Every namespace's en_us.json found in classpath directories and jars is merged into one
     * table, whereas Minecraft's default server language reads only the minecraft namespace's
     * file.
     */
    private static Map<String, String> load() {
        Map<String, String> result = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Translations.class.getClassLoader();
        Set<String> jarsSeen = new HashSet<>();
        try {
            for (String root : new String[] {"assets", "META-INF/MANIFEST.MF"}) {
                Enumeration<URL> urls = loader.getResources(root);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if ("file".equals(url.getProtocol()) && root.equals("assets")) {
                        readDirectory(Paths.get(url.toURI()), result);
                    } else if ("jar".equals(url.getProtocol())) {
                        JarURLConnection connection = (JarURLConnection) url.openConnection();
                        connection.setUseCaches(false);
                        if (!jarsSeen.add(connection.getJarFileURL().toString())) continue;
                        try (JarFile jar = connection.getJarFile()) {
                            readJar(jar, result);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure leaves the table as far as it was read, so missing keys then show their
            // fallback or the key itself, with only this warning logged.
            org.slf4j.LoggerFactory.getLogger(Translations.class).warn("Could not read lang files: {}", e.toString());
        }
        return result;
    }

    private static void readDirectory(Path assets, Map<String, String> out) throws Exception {
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path lang = ns.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(lang)) {
                    try (InputStream in = Files.newInputStream(lang)) {
                        read(in, out);
                    }
                }
            }
        }
    }

    private static void readJar(JarFile jar, Map<String, String> out) throws Exception {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (LANG_ENTRY.matcher(entry.getName()).matches()) {
                try (InputStream in = jar.getInputStream(entry)) {
                    read(in, out);
                }
            }
        }
    }

    private static void read(InputStream in, Map<String, String> out) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) return;
            JsonObject obj = root.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                // On a duplicate key the first file read wins, so which text a key gets follows
                // classpath order.
                if (e.getValue().isJsonPrimitive()) out.putIfAbsent(e.getKey(), e.getValue().getAsString());
            }
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(Translations.class).warn("Bad lang file: {}", e.toString());
        }
    }
}
