// Stand-in for Minecraft's EntityRenderDispatcher: renderers by entity type (made from EntityRenderers) and the camera.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import org.joml.Quaternionf;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Font font;

    public EntityRenderDispatcher(Font font) {
        this.font = font;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<?> provider = EntityRenderers.getProvider(type);
            EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, font);
            return provider == null ? new NoopRenderer<>(context) : provider.create(context);
        });
    }

    public double distanceToSqr(Entity entity) {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera == null) {
            return 0;
        }
        double dx = entity.getX() - camera.getX();
        double dy = entity.getY() - camera.getY();
        double dz = entity.getZ() - camera.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Always the identity rotation here, unlike Minecraft, which gives the camera's current
     * orientation.
     */
    public Quaternionf cameraOrientation() {
        return new Quaternionf();
    }
}
