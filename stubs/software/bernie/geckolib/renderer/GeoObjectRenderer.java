// Stand-in for GeckoLib's GeoObjectRenderer: render runs the model's animation pass and draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class GeoObjectRenderer<T extends GeoAnimatable> {
    protected final GeoModel<T> model;

    public GeoObjectRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public void render(PoseStack poseStack, T animatable, MultiBufferSource bufferSource, RenderType renderType,
                       VertexConsumer buffer, int packedLight, float partialTick) {
        model.getBakedModel(model.getModelResource(animatable));
        if (renderType == null) model.getRenderType(animatable, model.getTextureResource(animatable));
        long instanceId = getInstanceId(animatable);
        model.handleAnimations(animatable, instanceId, new AnimationState<>(animatable, 0, 0, partialTick, false));
        getPackedOverlay(animatable, 0, partialTick);
    }

    public long getInstanceId(T animatable) {
        return System.identityHashCode(animatable);
    }

    /** Nothing is drawn, so the overlay value is unused. */
    public int getPackedOverlay(T animatable, float u, float partialTick) {
        // GeckoLib's own returns OverlayTexture.NO_OVERLAY, which is not 0.
        return 0;
    }
}
