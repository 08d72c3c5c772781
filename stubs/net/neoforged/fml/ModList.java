// Stand-in for FML's ModList: which mods are loaded and where their files are.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new HashSet<>();
    private final Map<String, Path> files = new HashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public IModFileInfo getModFileById(String modId) {
        Path path = files.get(modId);
        return path == null ? null : () -> () -> path;
    }

    /** Stand-in: called by the loader for each mod id it treats as present. */
    public void standInAdd(String modId, Path file) {
        loaded.add(modId);
        if (file != null) files.put(modId, file);
    }
}
