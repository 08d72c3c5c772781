// Working replacement for Minecraft's Vec2: an immutable float pair (used for rotations: x = pitch, y = yaw).
package net.minecraft.world.phys;

public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
