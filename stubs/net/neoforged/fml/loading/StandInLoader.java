// Stand-in for FML's mod loading: reads neoforge.mods.toml, constructs the @Mod classes, registers @EventBusSubscriber classes and posts the setup events in order.
package net.neoforged.fml.loading;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandInLoader");
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private static IEventBus modBus;
    private static boolean loaded;

    private StandInLoader() {
    }

    /** Loads the mod once per JVM; later calls do nothing. */
    public static synchronized void load(Set<String> optionalModsPresent) {
        if (loaded) return;
        loaded = true;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = StandInLoader.class.getClassLoader();

        // 1. Mod files: every classpath root holding a neoforge.mods.toml.
        Map<String, ModContainer> containers = new LinkedHashMap<>();
        List<Path> roots = new ArrayList<>();
        List<String[]> required = new ArrayList<>();
        ModList.get().standInAdd("minecraft", null);
        ModList.get().standInAdd("neoforge", null);
        for (String id : optionalModsPresent) ModList.get().standInAdd(id, null);
        try {
            Enumeration<URL> tomls = loader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                Path root = rootOf(url);
                if (!roots.contains(root)) roots.add(root);
                String text;
                try (InputStream in = url.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                ModsToml toml = ModsToml.parse(text);
                for (String id : toml.modIds) {
                    containers.put(id, new ModContainer(id));
                    ModList.get().standInAdd(id, root);
                }
                required.addAll(toml.required);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (containers.isEmpty()) throw new IllegalStateException("No " + MODS_TOML + " with a modId found on the classpath");
        // Only presence is checked here: version ranges and sides in the dependency list are
        // ignored, where FML checks both.
        for (String[] dep : required) {
            if (!ModList.get().isLoaded(dep[1])) {
                throw new IllegalStateException("Mod " + dep[0] + " requires " + dep[1] + ", which is not present");
            }
        }

        // 2. Scan the mod roots for @Mod and @EventBusSubscriber classes (loaded without initializing);
        // if the mods.toml sits apart from the classes, scan the class path's folders instead.
        List<Class<?>> common = new ArrayList<>();
        List<Class<?>> clientOnly = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        scan(roots, loader, containers, common, clientOnly, subscribers);
        if (common.isEmpty() && clientOnly.isEmpty()) {
            List<Path> folders = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                Path p = Paths.get(entry);
                if (!entry.isEmpty() && Files.isDirectory(p) && !roots.contains(p)) folders.add(p);
            }
            scan(folders, loader, containers, common, clientOnly, subscribers);
        }
        for (Class<?> cls : common) ModList.get().standInAdd(cls.getAnnotation(Mod.class).value(), codeSource(cls));
        for (Class<?> cls : clientOnly) ModList.get().standInAdd(cls.getAnnotation(Mod.class).value(), codeSource(cls));

        // 3. Construct the mods (common first, then client-only) and register the subscribers.
        modBus = BusBuilder.builder().build();
        for (Class<?> cls : common) construct(cls, containers.get(cls.getAnnotation(Mod.class).value()));
        for (Class<?> cls : clientOnly) construct(cls, containers.get(cls.getAnnotation(Mod.class).value()));
        for (Class<?> cls : subscribers) {
            EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(cls);
        }

        // 4. Registration, attributes, payloads, common setup.
        for (var key : DeferredRegister.standInAttachedKeys()) modBus.post(new RegisterEvent(key));
        EntityAttributeCreationEvent attributes = modBus.post(new EntityAttributeCreationEvent());
        attributes.getEntries().forEach(DefaultAttributes::put);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());

        // 5. Client registration events, then one resource reload.
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterGuiLayersEvent());
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterColorHandlersEvent.Item());
        RegisterClientReloadListenersEvent reload = modBus.post(new RegisterClientReloadListenersEvent());
        for (PreparableReloadListener listener : reload.getListeners()) {
            // Only listeners that are ResourceManagerReloadListener run, once and synchronously,
            // with the current resource manager; other reload listeners, which Minecraft also runs
            // on a resource reload, are skipped here.
            if (listener instanceof ResourceManagerReloadListener rm) {
                rm.onResourceManagerReload(Minecraft.getInstance().getResourceManager());
            }
        }
    }

    /** Stand-in: the config folder, config/ under the game directory (system property nexnpc.gameDir, else Minecraft's). */
    public static Path configDir() {
        String dir = System.getProperty("nexnpc.gameDir");
        Path game = dir != null ? Paths.get(dir) : Minecraft.getInstance().gameDirectory.toPath();
        return game.resolve("config");
    }

    private static void scan(List<Path> roots, ClassLoader loader, Map<String, ModContainer> containers,
            List<Class<?>> common, List<Class<?>> clientOnly, List<Class<?>> subscribers) {
        for (Path root : roots) {
            for (String name : classNames(root)) {
                Class<?> cls;
                Mod mod;
                EventBusSubscriber sub;
                try {
                    cls = Class.forName(name, false, loader);
                    mod = cls.getAnnotation(Mod.class);
                    sub = cls.getAnnotation(EventBusSubscriber.class);
                } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
                    continue;
                }
                if (common.contains(cls) || clientOnly.contains(cls) || subscribers.contains(cls)) continue;
                if (mod != null) {
                    if (!containers.containsKey(mod.value())) {
                        throw new IllegalStateException("@Mod(\"" + mod.value() + "\") on " + name + " is not declared in " + MODS_TOML);
                    }
                    List<Dist> dists = Arrays.asList(mod.dist());
                    // A mod marked for the dedicated server alone still lands in the constructed
                    // list here; FML on a client skips such a mod.
                    if (dists.contains(Dist.DEDICATED_SERVER)) common.add(cls);
                    else if (dists.contains(Dist.CLIENT)) clientOnly.add(cls);
                }
                if (sub != null && Arrays.asList(sub.value()).contains(Dist.CLIENT)
                        && (sub.modid().isEmpty() || containers.containsKey(sub.modid()))) {
                    subscribers.add(cls);
                }
            }
        }
    }

    /** The folder or jar a class was loaded from. */
    private static Path codeSource(Class<?> cls) {
        try {
            return Paths.get(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }

    private static void construct(Class<?> cls, ModContainer container) {
        Constructor<?> chosen = null;
        for (Constructor<?> c : cls.getDeclaredConstructors()) {
            boolean ok = true;
            for (Class<?> p : c.getParameterTypes()) {
                ok &= p == IEventBus.class || p == ModContainer.class || p == Dist.class;
            }
            if (ok && (chosen == null || c.getParameterCount() > chosen.getParameterCount())) chosen = c;
        }
        if (chosen == null) throw new IllegalStateException(cls.getName() + " has no (IEventBus, ModContainer) constructor");
        Class<?>[] types = chosen.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Every Dist parameter gets CLIENT, so the mods always run as on a physical client,
            // whatever dist they declare.
            args[i] = types[i] == IEventBus.class ? modBus : types[i] == ModContainer.class ? container : Dist.CLIENT;
        }
        try {
            chosen.setAccessible(true);
            chosen.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to construct mod " + container.getModId() + " (" + cls.getName() + ")", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + container.getModId() + " (" + cls.getName() + ")", e);
        }
        LOGGER.info("Constructed mod {} ({})", container.getModId(), cls.getName());
    }

    /** The folder or jar that holds the given mods.toml URL. */
    private static Path rootOf(URL url) throws IOException {
        try {
            if ("jar".equals(url.getProtocol())) {
                URL jar = ((JarURLConnection) url.openConnection()).getJarFileURL();
                return Paths.get(jar.toURI());
            }
            Path toml = Paths.get(url.toURI());
            return toml.getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException("Bad mods.toml location " + url, e);
        }
    }

    private static List<String> classNames(Path root) {
        List<String> names = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(className(root.relativize(p).toString())));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile(), false)) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String entry = e.nextElement().getName();
                        if (entry.endsWith(".class")) names.add(className(entry));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        names.removeIf(n -> n.endsWith("module-info") || n.endsWith("package-info"));
        return names;
    }

    private static String className(String file) {
        return file.substring(0, file.length() - ".class".length()).replace('\\', '/').replace('/', '.');
    }

    /** The few parts of neoforge.mods.toml the loader needs: mod ids and required dependencies. */
    private static final class ModsToml {
        final List<String> modIds = new ArrayList<>();
        final List<String[]> required = new ArrayList<>();

        /**
         * Reads lines rather than parsing TOML as FML does: each [header] closes the previous
         * dependency block, and the appended [[end]] flushes the last one.
         */
        static ModsToml parse(String text) {
            ModsToml toml = new ModsToml();
            String table = "";
            String depOwner = null;
            String depId = null;
            String depType = null;
            for (String raw : (text + "\n[[end]]").split("\\R")) {
                String line = raw.strip();
                if (line.startsWith("[")) {
                    toml.addDependency(depOwner, depId, depType);
                    table = line.replace("[", "").replace("]", "").strip();
                    depOwner = table.startsWith("dependencies.") ? table.substring("dependencies.".length()) : null;
                    depId = null;
                    depType = null;
                    continue;
                }
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) continue;
                String key = line.substring(0, eq).strip();
                String value = unquote(line.substring(eq + 1).strip());
                if (table.equals("mods") && key.equals("modId")) toml.modIds.add(value);
                if (depOwner != null && key.equals("modId")) depId = value;
                if (depOwner != null && key.equals("type")) depType = value.toLowerCase();
                if (depOwner != null && key.equals("mandatory")) depType = value.equals("true") ? "required" : "optional";
            }
            return toml;
        }

        private void addDependency(String owner, String id, String type) {
            if (owner != null && id != null && (type == null || type.equals("required"))) required.add(new String[]{owner, id});
        }

        /**
         * Quoted values end at the next matching quote with no escape handling, and bare values
         * are cut at the first #, which is simpler than TOML's string rules.
         */
        private static String unquote(String value) {
            if (value.startsWith("\"") || value.startsWith("'")) {
                int end = value.indexOf(value.charAt(0), 1);
                return end < 0 ? value.substring(1) : value.substring(1, end);
            }
            int hash = value.indexOf('#');
            return (hash < 0 ? value : value.substring(0, hash)).strip();
        }
    }
}
