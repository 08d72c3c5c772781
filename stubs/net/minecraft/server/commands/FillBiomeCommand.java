// Stand-in for Minecraft's FillBiomeCommand: /fillbiome <from> <to> <biome> sets the box's biome.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class FillBiomeCommand {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_BIOME = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("argument.resource.not_found", "Can't find element '%s' of type '%s'",
                    id, Registries.BIOME.location()));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // There is no replace filter and no volume limit here, whereas Minecraft's /fillbiome also
        // takes replace with a biome filter and rejects boxes over the block limit.
        dispatcher.register(Commands.literal("fillbiome").requires(s -> s.hasPermission(2))
                .then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos())
                                .then(Commands.argument("biome", ResourceLocationArgument.id()).executes(c -> {
                                    BlockPos from = BlockPosArgument.getBlockPos(c, "from");
                                    BlockPos to = BlockPosArgument.getBlockPos(c, "to");
                                    ResourceLocation id = ResourceLocationArgument.getId(c, "biome");
                                    Holder<Biome> biome = c.getSource().getLevel().registryAccess()
                                            .<Biome>registryOrThrow(Registries.BIOME).getHolder(id)
                                            .orElseThrow(() -> ERROR_UNKNOWN_BIOME.create(id));
                                    c.getSource().getLevel().fillBiome(BoundingBox.fromCorners(from, to), biome);
                                    c.getSource().sendSuccess(() -> Component.translatableWithFallback(
                                            "commands.fillbiome.success", "Biomes set between %s, %s, %s and %s, %s, %s",
                                            from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ()), true);
                                    // Returns 1, where Minecraft's returns the number of biome
                                    // entries changed.
                                    return 1;
                                })))));
    }
}
