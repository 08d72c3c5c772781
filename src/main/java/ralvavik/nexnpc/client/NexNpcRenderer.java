package ralvavik.nexnpc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.Boss;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.quest.Marks;

/** Renders NPCs as player models, falling back to geo models or disguises, with
 *  cinematic poses, speech bubbles and quest marks. */
public class NexNpcRenderer extends HumanoidMobRenderer<NexNpc, PlayerModel<NexNpc>> {

    /** True while a GUI preview renders; hides name tags, speech and marks. */
    public static boolean hideNames;

    /** Run a GUI-world render with name tags hidden, clearing the flag after. */
    public static void gui(Runnable render) {
        // The finally clears the flag even if the render throws; otherwise name tags, speech and
        // marks would stay hidden in the world.
        hideNames = true;
        try {
            render.run();
        } finally {
            hideNames = false;
        }
    }

    /**
     * Field initializers run after the super constructor, so this captures the wide model passed
     * to super; render() reassigns model per NPC, so both instances are kept here.
     */
    private final PlayerModel<NexNpc> wide = model;
    private final PlayerModel<NexNpc> slim;

    public NexNpcRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new NpcPlayerModel(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        this.slim = new NpcPlayerModel(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                ctx.getModelManager()));
    }

    @Override
    public void render(NexNpc entity, float yaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // Invisible NPCs are only drawn for spectators, wand holders and GUI previews.
        LocalPlayer viewer = Minecraft.getInstance().player;
        // With no local player (viewer null), invisible NPCs are still drawn.
        if (entity.isInvisible() && !hideNames && viewer != null && !viewer.isSpectator()
                && !viewer.getMainHandItem().is(NexNPC.WAND.get())) {
            return;
        }
        // Boss cinematic animation: eased progress and a transform applied before drawing.
        Boss.Pose anim = Boss.Pose.NONE;
        float progress = 0, k = 0, a = 0;
        if (entity.clientAnimTicks > 0) {
            // Elapsed ticks including the partial tick; progress is their share of the length, e.g. 10 of
            // 40 ticks gives 0.25.
            a = entity.level().getGameTime() - entity.clientAnimStart + partialTicks;
            progress = a / entity.clientAnimTicks;
            if (progress >= 1f) {
                // Clearing clientAnimTicks also ends the roar arm pose in NpcPlayerModel.
                entity.clientAnimTicks = 0; // animation finished — revert to normal rendering
            } else {
                // floorMod maps any synced index, even a negative one, onto a pose; -1 picks the
                // last value.
                anim = Boss.Pose.values()[Math.floorMod(entity.clientAnim, Boss.Pose.values().length)];
                k = Cinematic.env(progress);
            }
        }
        // Popped in the finally at the end, so a throwing draw still leaves the pose stack
        // balanced.
        pose.pushPose();
        switch (anim) {
            case FLOAT -> pose.translate(0, 0.8 * k + Math.sin(a * 0.15) * 0.08 * k, 0);
            // Driven by progress rather than k, so it always completes two full turns.
            case SPIN -> pose.mulPose(Axis.YP.rotationDegrees(720f * Cinematic.smooth(progress)));
            case SHAKE, ROAR ->
                pose.translate(Math.sin(a * 2.1) * 0.05 * k, 0, Math.cos(a * 2.7) * 0.05 * k);
            case SLAM -> {
                // Rises to 2.2 blocks over the first 75% of progress, then drops back
                // quadratically to 0; at progress 0.875 the height is 2.2 * 0.25 = 0.55.
                float y = progress < 0.75f ? 2.2f * Cinematic.smooth(progress / 0.75f)
                        : 2.2f * (1f - (progress - 0.75f) / 0.25f) * (1f - (progress - 0.75f) / 0.25f);
                pose.translate(0, y, 0);
            }
            // Up to 1.35x when k reaches 1.
            case GROW -> { float s = 1f + 0.35f * k; pose.scale(s, s, s); }
            case KNEEL -> pose.translate(0, -0.12 * k, 0); // ease into the kneel (model.crouching set in draw)
            default -> {}
        }
        try {
            // crouching is all or nothing, so the kneel only switches on once k passes 0.3.
            draw(entity, yaw, partialTicks, pose, buffers, light, anim == Boss.Pose.KNEEL && k > 0.3f);
        } finally { pose.popPose(); }
    }

    private void draw(NexNpc entity, float yaw, float partialTicks,
                      PoseStack pose, MultiBufferSource buffers, int light, boolean kneel) {
        // Geo models take precedence over disguises.
        String gm = entity.model();
        // A geo model that fails to render skips the disguise branch below (which excludes geo
        // names) and falls back to the player model.
        if (GeoBridge.is(gm) && GeoBridge.render(entity, partialTicks, pose, buffers, light)) {
            if (shouldShowName(entity)) {
                renderNameTag(entity, entity.getDisplayName(), pose, buffers, light, partialTicks);
            }
            speech(entity, pose, buffers, light);
            mark(entity, partialTicks, pose, buffers, light);
            return;
        }
        // An empty model string always means the plain player model.
        if (!gm.isEmpty() && !GeoBridge.is(gm)) {
            LivingEntity fake = Disguise.of(entity);
            if (fake != null) {
                // Disguised render through the disguise entity's own renderer.
                try {
                    Disguise.sync(entity, fake);
                    entityRenderDispatcher.getRenderer(fake).render(fake, yaw, partialTicks, pose, buffers, light);
                } catch (RuntimeException e) {
                    Disguise.fail(entity, e);
                    fake = null;
                }
            }
            if (fake != null) {
                if (shouldShowName(entity)) {
                    renderNameTag(entity, entity.getDisplayName(), pose, buffers, light, partialTicks);
                }
                speech(entity, pose, buffers, light);
                mark(entity, partialTicks, pose, buffers, light);
                return;
            }
        }
        // model is one shared field, so the variant and crouching must be set for every NPC before
        // drawing, or the last NPC's values leak.
        model = entity.settings().slim() ? slim : wide;
        model.crouching = kneel;
        // Arm poses for held and used items; the main hand follows the NPC's main arm.
        HumanoidModel.ArmPose mainHand = pose(entity, InteractionHand.MAIN_HAND);
        HumanoidModel.ArmPose offHand = pose(entity, InteractionHand.OFF_HAND);
        // For a left-handed NPC the main-hand pose goes on the left arm.
        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        model.rightArmPose = right ? mainHand : offHand;
        model.leftArmPose = right ? offHand : mainHand;
        // super.render draws the name tag itself, unlike the geo and disguise branches. speech
        // must run before mark so expired speech is cleared before mark reserves room for it.
        super.render(entity, yaw, partialTicks, pose, buffers, light);
        speech(entity, pose, buffers, light);
        mark(entity, partialTicks, pose, buffers, light);
    }

    /** The quest mark above a quest-giver, drawn as a camera-facing textured quad
     *  above the name tag and speech bubble. */
    private void mark(NexNpc entity, float partialTicks, PoseStack pose,
                      MultiBufferSource buffers, int light) {
        if (hideNames) return;
        int state = ClientMarks.get(entity.getId());
        // Negative state means no mark; squared distance is compared against 2304, i.e. 48 blocks.
        if (state < 0 || entityRenderDispatcher.distanceToSqr(entity) > 48 * 48) return;
        Marks.Type type = ClientMarks.type(state);
        if (type == Marks.Type.NONE) return; // hidden
        Font font = font();
        boolean named = shouldShowName(entity);
        // Must match the stacking in speech(); e.g. a 1.8-tall named NPC with a title gives 1.8 +
        // 0.5 + 0.54 + 0.15 = 2.99.
        float height = entity.getBbHeight() + 0.5f
                + (named ? (entity.clientTitle != null ? 0.54f : 0.27f) : 0)
                + 0.15f; // one gap clear of the name (+title) tag
        // Each wrapped line is 10 text units at scale 0.025, i.e. 0.25 blocks; three lines add
        // 0.85.
        if (entity.clientSpeech != null) {
            // clear of the speech bubble's full height, not just its first line
            height += font.split(entity.clientSpeech, 160).size() * 0.25f + 0.1f;
        }
        // Bobs by at most 0.05 blocks.
        float bob = (float) Math.sin((entity.tickCount + partialTicks) * 0.1f) * 0.05f;
        float s = 0.35f * ClientMarks.scale();
        pose.pushPose();
        // The quad spans -0.5..0.5 before scaling, so adding s/2 puts its bottom edge at height.
        pose.translate(0, height + bob + s / 2, 0);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        pose.scale(s, s, s);
        Matrix4f m = pose.last().pose();
        // opaque quad at full brightness so it reads in the dark
        int color = 0xFF000000 | ClientMarks.color(state);
        VertexConsumer vc = buffers.getBuffer(RenderType.text(ClientMarks.image(type)));
        // Packed full block and sky light.
        int full = 0xF000F0;
        // Corners go top-left, bottom-left, bottom-right, top-right, with UV (0,0) at top-left so
        // the image is upright.
        vc.addVertex(m, -0.5f, 0.5f, 0).setColor(color).setUv(0, 0).setLight(full);
        vc.addVertex(m, -0.5f, -0.5f, 0).setColor(color).setUv(0, 1).setLight(full);
        vc.addVertex(m, 0.5f, -0.5f, 0).setColor(color).setUv(1, 1).setLight(full);
        vc.addVertex(m, 0.5f, 0.5f, 0).setColor(color).setUv(1, 0).setLight(full);
        pose.popPose();
    }

    private Font font() {
        return getFont();
    }

    /** Chat bubble above the NPC; expires at clientSpeechUntil. */
    private void speech(NexNpc entity, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        if (entity.clientSpeech == null || hideNames) return; // no free-floating text in the GUI preview
        // Expired speech is only cleared here, during a render outside the GUI preview, regardless
        // of distance.
        if (entity.level().getGameTime() > entity.clientSpeechUntil) {
            entity.clientSpeech = null;
            return;
        }
        if (entityRenderDispatcher.distanceToSqr(entity) > 32 * 32) return;
        var font = getFont();
        List<FormattedCharSequence> lines = font.split(entity.clientSpeech, 160);
        Skin skin = Skin.get("speech");
        // Defaults when the skin lacks these keys: translucent black background and white text.
        int bg = skin.color("background", 0xC0000000);
        int txt = skin.color("text", 0xFFFFFFFF);
        boolean named = shouldShowName(entity);
        // Same name-tag offsets as mark(); change both together.
        float height = entity.getBbHeight() + 0.5f
                + (named ? (entity.clientTitle != null ? 0.54f : 0.27f) : 0)
                + 0.1f;
        pose.pushPose();
        pose.translate(0, height, 0);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        float s = 0.025f;
        // Negative y scale turns the font's downward y into upward in the world.
        pose.scale(s, -s, s);
        Matrix4f m = pose.last().pose();
        // Starting at -lines * 10 keeps the bottom line at the anchor; three lines draw at -30,
        // -20 and -10.
        int y = -lines.size() * 10;
        for (FormattedCharSequence line : lines) {
            font.drawInBatch(line, -font.width(line) / 2f, y, txt, false, m,
                    buffers, Font.DisplayMode.NORMAL, bg, light);
            y += 10;
        }
        pose.popPose();
    }

    /** One hand's pose: empty, item use (bow, crossbow, spear, block), an aimed
     *  crossbow while aggressive, or a plain held item. */
    private static HumanoidModel.ArmPose pose(NexNpc entity, InteractionHand hand) {
        ItemStack stack = entity.getItemInHand(hand);
        if (stack.isEmpty()) return HumanoidModel.ArmPose.EMPTY;
        // The use pose applies only to the hand in use; the other hand shows a plain held item.
        if (entity.isUsingItem() && entity.getUsedItemHand() == hand) {
            return switch (stack.getUseAnimation()) {
                case BOW -> HumanoidModel.ArmPose.BOW_AND_ARROW;
                case CROSSBOW -> HumanoidModel.ArmPose.CROSSBOW_CHARGE;
                case SPEAR -> HumanoidModel.ArmPose.THROW_SPEAR;
                case BLOCK -> HumanoidModel.ArmPose.BLOCK;
                default -> HumanoidModel.ArmPose.ITEM;
            };
        }
        // Crossbow held at the ready while aggressive.
        if (stack.getItem() instanceof CrossbowItem && entity.isAggressive()) {
            return HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }
        return HumanoidModel.ArmPose.ITEM;
    }

    @Override
    public ResourceLocation getTextureLocation(NexNpc entity) {
        NpcSettings s = entity.settings();
        // Only re-resolve when the synced settings changed or the skin is still the default.
        if (entity.clientSkinFor != s || entity.clientSkin == SkinCache.DEFAULT) {
            entity.clientSkin = SkinCache.get(s);
            entity.clientSkinFor = s;
            // resolved once here, not per render frame
            entity.clientTitle = s.title().isEmpty() ? null : s.displayTitle();
        }
        return entity.clientSkin;
    }

    @Override
    protected boolean shouldShowName(NexNpc entity) {
        if (hideNames) return false; // GUI-world render
        // HOVER keeps vanilla behavior; ALWAYS and NEVER override it.
        return switch (entity.settings().nameVisibility()) {
            case ALWAYS -> true;
            case NEVER -> false;
            case HOVER -> super.shouldShowName(entity);
        };
    }

    @Override
    protected void renderNameTag(NexNpc entity, Component name, PoseStack pose,
                                 MultiBufferSource buffers, int light, float partialTick) {
        // Name is lifted one line so the title renders beneath it.
        // The title is resolved with the skin for the current settings object; geo and disguised
        // NPCs look up no skin otherwise, so the lookup runs here.
        getTextureLocation(entity);
        Component title = entity.clientTitle;
        if (title != null && entity.clientSkinFor == entity.settings()) {
            pose.pushPose();
            // Same 0.27 line height that speech and mark stack above the tags.
            pose.translate(0, 0.27, 0); // ~ one text line
            super.renderNameTag(entity, name, pose, buffers, light, partialTick);
            pose.popPose();
            // The title takes the default tag position, below the lifted name.
            super.renderNameTag(entity, title, pose, buffers, light, partialTick);
            return;
        }
        super.renderNameTag(entity, name, pose, buffers, light, partialTick);
    }
}
