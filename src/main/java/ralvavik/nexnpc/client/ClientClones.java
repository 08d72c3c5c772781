/*
 * Keeps client-side clones as compressed NBT files, one per name, in a numbered folder per tab
 * under the game directory. Listing, reading, writing and deleting each map a name to its file,
 * and I/O failures are logged or, when reading, returned as null.
 */
package ralvavik.nexnpc.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import ralvavik.nexnpc.NexNPC;

/**
 * Client-side clone library: one compressed .nbt per clone under
 * {@code <game>/nexnpc/clones/<tab>/<name>.nbt}.
 */
public final class ClientClones {
    private ClientClones() {}

    private static final String EXT = ".nbt";

    /**
     * Each tab number is its own folder, so tab 2 resolves to nexnpc/clones/2.
     */
    private static Path dir(int tab) {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("nexnpc").resolve("clones").resolve(String.valueOf(tab));
    }

    public static List<String> names(int tab) {
        List<String> out = new ArrayList<>();
        Path d = dir(tab);
        // A tab never saved to has no folder yet and lists as empty.
        if (!Files.isDirectory(d)) return out;
        try (Stream<Path> files = Files.list(d)) {
            // A file named Guard.nbt lists as Guard; files with other endings are skipped, and
            // letter case does not affect the order.
            files.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(EXT))
                    .map(n -> n.substring(0, n.length() - EXT.length()))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(out::add);
        } catch (IOException e) {
            NexNPC.LOGGER.warn("Cannot list clones: {}", e.getMessage());
        }
        return out;
    }

    public static CompoundTag read(int tab, String name) {
        try {
            // Reads at most 4 MiB of NBT; a missing or unreadable file yields null.
            return NbtIo.readCompressed(dir(tab).resolve(name + EXT), NbtAccounter.create(4 * 1024 * 1024));
        } catch (IOException e) {
            return null;
        }
    }

    public static void write(int tab, String name, CompoundTag data) {
        try {
            Path d = dir(tab);
            // Creates the tab folder on the first save.
            Files.createDirectories(d);
            NbtIo.writeCompressed(data, d.resolve(name + EXT));
        } catch (IOException e) {
            NexNPC.LOGGER.warn("Cannot save clone {}: {}", name, e.getMessage());
        }
    }

    public static void delete(int tab, String name) {
        try { Files.deleteIfExists(dir(tab).resolve(name + EXT)); }
        catch (IOException e) { NexNPC.LOGGER.warn("Cannot delete clone {}: {}", name, e.getMessage()); }
    }
}
