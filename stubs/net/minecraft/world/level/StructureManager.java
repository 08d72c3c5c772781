// Stand-in for Minecraft's StructureManager: the structure starts placed in a level by /place structure.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final List<StructureStart> starts = new ArrayList<>();

    /** A start of the structure whose box holds the position (the stand-in's starts are one piece each). */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        for (StructureStart start : starts) {
            if (start.getStructure() == structure && start.getBoundingBox().isInside(pos)) return start;
        }
        return StructureStart.INVALID_START;
    }

    /** Stand-in: records a start that /place structure placed. */
    public void addStart(StructureStart start) {
        starts.add(start);
    }
}
