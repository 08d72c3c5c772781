// Stand-in for Minecraft's PlaceCommand: /place structure <structure> [<pos>] records a start whose box is
// the position's chunk, 16 blocks up from the position (nothing is built).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class PlaceCommand {
    private static final DynamicCommandExceptionType ERROR_INVALID_STRUCTURE = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("commands.place.structure.invalid",
                    "There is no structure with type \"%s\"", id));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the structure subcommand exists here, whereas Minecraft's /place also has feature,
        // jigsaw and template.
        dispatcher.register(Commands.literal("place").requires(s -> s.hasPermission(2))
                .then(Commands.literal("structure")
                        .then(Commands.argument("structure", ResourceLocationArgument.id())
                                .executes(c -> place(c.getSource(), ResourceLocationArgument.getId(c, "structure"),
                                        BlockPos.containing(c.getSource().getPosition())))
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(c -> place(c.getSource(), ResourceLocationArgument.getId(c, "structure"),
                                                BlockPosArgument.getBlockPos(c, "pos")))))));
    }

    private static int place(CommandSourceStack source, ResourceLocation id, BlockPos pos) throws CommandSyntaxException {
        Structure structure = source.getLevel().registryAccess().<Structure>registryOrThrow(Registries.STRUCTURE).get(id);
        if (structure == null) throw ERROR_INVALID_STRUCTURE.create(id);
        // The start gets a fixed 16-block cube from the chunk corner at the given height, whereas
        // Minecraft generates the structure's pieces and throws an error when the start is not
        // valid.
        int x = pos.getX() >> 4 << 4;
        int z = pos.getZ() >> 4 << 4;
        source.getLevel().structureManager().addStart(new StructureStart(structure,
                new BoundingBox(x, pos.getY(), z, x + 15, pos.getY() + 15, z + 15)));
        source.sendSuccess(() -> Component.translatableWithFallback("commands.place.structure.success",
                "Generated structure \"%s\" at %s, %s, %s", id, pos.getX(), pos.getY(), pos.getZ()), true);
        return 1;
    }
}
