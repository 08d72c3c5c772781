// Stand-in for Minecraft's BlockPosArgument: "x y z" with absolute, ~relative or ^local values, as a block.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    /** The block holding the position the coordinates give for the command's source. */
    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return BlockPos.containing(context.getArgument(name, Coordinates.class).getPosition(context.getSource()));
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return Vec3Argument.vec3(false).parse(reader);
    }
}
