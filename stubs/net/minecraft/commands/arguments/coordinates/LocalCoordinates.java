// Stand-in for Minecraft's LocalCoordinates: ^left ^up ^forwards relative to the source's facing.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class LocalCoordinates implements Coordinates {
    private final double left;
    private final double up;
    private final double forwards;

    public LocalCoordinates(double left, double up, double forwards) {
        this.left = left;
        this.up = up;
        this.forwards = forwards;
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec2 rot = source.getRotation();
        // Minecraft measures from the source's anchor, which can be its feet or its eyes, while
        // this stub always starts from the plain position and so ignores an eyes anchor.
        Vec3 pos = source.getPosition();
        double deg = Math.PI / 180.0;
        double yawCos = Math.cos((rot.y + 90.0F) * deg);
        double yawSin = Math.sin((rot.y + 90.0F) * deg);
        double pitchCos = Math.cos(-rot.x * deg);
        double pitchSin = Math.sin(-rot.x * deg);
        double upCos = Math.cos((-rot.x + 90.0F) * deg);
        double upSin = Math.sin((-rot.x + 90.0F) * deg);
        // Forward, up and (by cross product, negated) left unit vectors.
        double fx = yawCos * pitchCos, fy = pitchSin, fz = yawSin * pitchCos;
        double ux = yawCos * upCos, uy = upSin, uz = yawSin * upCos;
        double lx = -(fy * uz - fz * uy), ly = -(fz * ux - fx * uz), lz = -(fx * uy - fy * ux);
        return new Vec3(pos.x + fx * forwards + ux * up + lx * left,
                pos.y + fy * forwards + uy * up + ly * left,
                pos.z + fz * forwards + uz * up + lz * left);
    }

    public static LocalCoordinates parse(StringReader reader) throws CommandSyntaxException {
        double left = readLocal(reader);
        expectSpace(reader);
        double up = readLocal(reader);
        expectSpace(reader);
        double forwards = readLocal(reader);
        return new LocalCoordinates(left, up, forwards);
    }

    private static void expectSpace(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') throw Vec3Argument.ERROR_NOT_COMPLETE.createWithContext(reader);
        reader.skip();
    }

    private static double readLocal(StringReader reader) throws CommandSyntaxException {
        // At the end of the input, Minecraft reports an expected-coordinate error here, while this
        // stub gives the mixed-type error.
        if (!reader.canRead() || reader.peek() != '^') throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        reader.skip();
        return reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
    }
}
