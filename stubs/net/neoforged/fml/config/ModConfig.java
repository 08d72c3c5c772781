// Stand-in for FML's ModConfig: one registered config file of a mod.
package net.neoforged.fml.config;

public class ModConfig {
    private final Type type;
    /**
     * Stored only: unlike FML's ModConfig, this stub has no getSpec().
     */
    private final IConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return fileName;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
