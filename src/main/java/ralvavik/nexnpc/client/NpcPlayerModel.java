/*
 * Poses and sizes the player model used to draw NPCs. After the standard animation, an active roar
 * cinematic blends both arms and the head toward a raised pose by the eased envelope k. Then the
 * part proportions from the NPC's settings are applied. One instance draws many NPCs, so scales
 * are written on every call. Overlay parts copy their base part's pose so the sleeves, pants, hat
 * and jacket follow it.
 */
package ralvavik.nexnpc.client;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import ralvavik.nexnpc.entity.Boss;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;

/** {@link PlayerModel} for NPCs: adds the boss roar pose and per-part scaling
 *  from the NPC's settings. */
public class NpcPlayerModel extends PlayerModel<NexNpc> {

    public NpcPlayerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    @Override
    public void setupAnim(NexNpc entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The synced pose index is compared by ordinal, and elapsed time here counts whole ticks
        // only, with no partial tick.
        if (entity.clientAnimTicks > 0 && entity.clientAnim == Boss.Pose.ROAR.ordinal()) {
            float k = Cinematic.env((float) (entity.level().getGameTime() - entity.clientAnimStart)
                    / entity.clientAnimTicks);
            // roar: both arms raised and spread, head tilted back
            rightArm.xRot = Mth.lerp(k, rightArm.xRot, -2.7f);
            leftArm.xRot = Mth.lerp(k, leftArm.xRot, -2.7f);
            rightArm.zRot = Mth.lerp(k, rightArm.zRot, 0.35f);
            leftArm.zRot = Mth.lerp(k, leftArm.zRot, -0.35f);
            head.xRot = Mth.lerp(k, head.xRot, -0.6f);
            // Overlays copy only after the arms and head move, or the hat and sleeves would keep
            // the standard pose.
            hat.copyFrom(head);
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
        }
        NpcSettings.Parts p = entity.settings().parts();
        if (p.isDefault()) {
            // Resetting to 1 clears scales left by the previous NPC drawn with this shared model.
            scale(1f, head, hat, body, jacket, rightArm, leftArm,
                    rightSleeve, leftSleeve, rightLeg, leftLeg, rightPants, leftPants);
            return;
        }
        // Shift the parts for the scaled body and leg lengths, then scale each
        // base part and copy it onto its overlay, which gets the same scale.
        float lift = (12f * p.body() + 12f * p.legs()) - 24f;
        // Example: body 1.5 and legs 1 give a lift of 6. The head and body shift by -6, the arms
        // by -5, and the legs by 0.
        head.y -= lift;
        body.y -= lift;
        rightArm.y += 2f * p.body() - 2f - lift;
        leftArm.y += 2f * p.body() - 2f - lift;
        rightLeg.y += 12f * p.body() - 12f - lift;
        leftLeg.y += 12f * p.body() - 12f - lift;
        scale(p.head(), head);
        scale(p.body(), body);
        scale(p.arms(), rightArm, leftArm);
        scale(p.legs(), rightLeg, leftLeg);
        hat.copyFrom(head);
        jacket.copyFrom(body);
        rightSleeve.copyFrom(rightArm);
        leftSleeve.copyFrom(leftArm);
        rightPants.copyFrom(rightLeg);
        leftPants.copyFrom(leftLeg);
        scale(p.head(), hat);
        scale(p.body(), jacket);
        scale(p.arms(), rightSleeve, leftSleeve);
        scale(p.legs(), rightPants, leftPants);
    }

    /**
     * Applies the same factor on all three axes of each part.
     */
    private static void scale(float s, ModelPart... parts) {
        for (ModelPart part : parts) {
            part.xScale = s;
            part.yScale = s;
            part.zScale = s;
        }
    }
}
