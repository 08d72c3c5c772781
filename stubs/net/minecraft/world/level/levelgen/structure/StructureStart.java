// Stand-in for Minecraft's StructureStart: a placed structure (the flat world only has the invalid one).
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null);
    private final Structure structure;

    public StructureStart(Structure structure) {
        this.structure = structure;
    }

    public boolean isValid() {
        return structure != null;
    }
}
