// Stand-in for Minecraft's Camera: placed at the camera entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    public Entity getEntity() {
        return Minecraft.getInstance().getCameraEntity();
    }

    public Vec3 getPosition() {
        Entity e = getEntity();
        return e == null ? Vec3.ZERO : new Vec3(e.getX(), e.getEyeY(), e.getZ());
    }
}
