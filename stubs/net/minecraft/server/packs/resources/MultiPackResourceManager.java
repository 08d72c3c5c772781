// Stand-in for Minecraft's MultiPackResourceManager: every classpath root's assets/ folder is one pack.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game's manager, which layers resource packs in a set order, this stub reads classpath
 * roots with an assets folder. getResource takes the class loader's first match, and listResources
 * keeps the first file seen for each id.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final ClassLoader loader;

    public MultiPackResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        URL url = loader.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(id.getNamespace(), url));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        String prefix = path.endsWith("/") ? path : path + "/";
        scan((ns, file, url) -> {
            if (!file.startsWith(prefix)) {
                return;
            }
            ResourceLocation id = ResourceLocation.tryBuild(ns, file);
            if (id != null && !out.containsKey(id) && filter.test(id)) {
                out.put(id, new Resource(ns, url));
            }
        });
        return out;
    }

    private interface Visitor {
        void visit(String namespace, String path, URL url);
    }

    // Walks every assets/<namespace>/<path> file in every classpath folder and jar.
    private void scan(Visitor visitor) {
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    scanFolder(Paths.get(root.toURI()), visitor);
                } else if ("jar".equals(root.getProtocol())) {
                    scanJar(((JarURLConnection) root.openConnection()).getJarFileURL(), visitor);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list resources", e);
        }
    }

    private static void scanFolder(Path assets, Visitor visitor) throws IOException {
        try (Stream<Path> files = Files.walk(assets)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String rel = assets.relativize(p).toString().replace(File.separatorChar, '/');
                int slash = rel.indexOf('/');
                if (slash > 0) {
                    visitor.visit(rel.substring(0, slash), rel.substring(slash + 1), p.toUri().toURL());
                }
            }
        }
    }

    private static void scanJar(URL jarUrl, Visitor visitor) throws IOException, URISyntaxException {
        try (JarFile jar = new JarFile(new File(jarUrl.toURI()))) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                String name = e.getName();
                if (e.isDirectory() || !name.startsWith("assets/")) {
                    continue;
                }
                String rel = name.substring("assets/".length());
                int slash = rel.indexOf('/');
                if (slash > 0) {
                    visitor.visit(rel.substring(0, slash), rel.substring(slash + 1),
                            new URL("jar:" + jarUrl + "!/" + name));
                }
            }
        }
    }
}
