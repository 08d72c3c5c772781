package ralvavik.nexnpc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import ralvavik.nexnpc.entity.NexNpc;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Real-GeckoLib rendering for entityModel "geo:<ns>:<name>" NPCs. */
final class GeoNpc implements GeoAnimatable {
    /**
     * One model and one renderer serve every NPC; each call reads the geo, texture and animation
     * locations from the GeoNpc passed in.
     */
    private static final Model MODEL = new Model();
    private static final Renderer RENDERER = new Renderer();

    private static final String DIR = "npc/";
    private final NexNpc npc;
    private final String id;
    private final ResourceLocation geo, texture, anim;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Caches find() results per logical key, storing "" for a miss, so a miss (including one
     * recorded while the animation file wasn't yet baked) stays a miss for the life of this
     * instance.
     */
    private final java.util.Map<String, String> found = new java.util.HashMap<>();
    private String playing;
    private RawAnimation current;
    private long attackUntil;
    private boolean wasSwinging;

    private GeoNpc(NexNpc npc, String id) {
        this.npc = npc;
        this.id = id;
        ResourceLocation[] parts = resources(id);
        geo = parts[0];
        texture = parts[1];
        anim = parts[2];
    }

    /**
     * Example: "geo:foo:bar" gives foo:geo/npc/bar.geo.json, foo:textures/npc/bar.png and
     * foo:animations/npc/bar.animation.json; "geo:bar" uses the nexnpc namespace. The id must
     * start with "geo:", since those four characters are cut without a check.
     */
    private static ResourceLocation[] resources(String id) {
        // id = geo:<namespace>:<name>; without a namespace it defaults to nexnpc.
        String rest = id.substring("geo:".length());
        int c = rest.indexOf(':');
        String ns = c < 0 ? "nexnpc" : rest.substring(0, c);
        String name = c < 0 ? rest : rest.substring(c + 1);
        return new ResourceLocation[]{
                ResourceLocation.fromNamespaceAndPath(ns, "geo/" + DIR + name + ".geo.json"),
                ResourceLocation.fromNamespaceAndPath(ns, "textures/" + DIR + name + ".png"),
                ResourceLocation.fromNamespaceAndPath(ns, "animations/" + DIR + name + ".animation.json")};
    }

    private static GeoNpc of(NexNpc npc) {
        String id = npc.model();
        // The instance stored on the NPC is reused while its model id is unchanged; a new id
        // builds a fresh one, which also resets the animation cache, the find() results and attack
        // timing.
        if (npc.clientGeo instanceof GeoNpc g && g.id.equals(id)) return g;
        GeoNpc created = new GeoNpc(npc, id);
        npc.clientGeo = created;
        return created;
    }

    /** Renders through GeckoLib; returns false if the model isn't baked. */
    static boolean render(NexNpc npc, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        GeoNpc g = of(npc);
        // False lets the caller draw something else until GeckoLib has baked this model.
        if (!software.bernie.geckolib.cache.GeckoLibCache.getBakedModels().containsKey(g.geo)) return false;

        pose.pushPose();
        // Body yaw, mirroring the vanilla renderers (partial-tick lerped): 180 - rotLerp.
        float body = net.minecraft.util.Mth.rotLerp(partialTick, npc.yBodyRotO, npc.yBodyRot);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - body));
        // A model without its own death pose falls over; one with a "death" animation plays that instead.
        if (npc.deathTime > 0 && g.find("death") == null) {
            // Tilt grows with the square root of elapsed death time, capped at 90 degrees: at
            // deathTime 11 it is sqrt(10 / 20 * 1.6) = 0.89, about 80 degrees, and it reaches 90
            // from about tick 13.5.
            float f = Math.min(1.0F, net.minecraft.util.Mth.sqrt((npc.deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            pose.mulPose(Axis.ZP.rotationDegrees(f * 90.0F));
        }
        float s = npc.getScale();
        pose.scale(s, s, s);
        // Offset so the model is centred on the entity.
        pose.translate(-0.5F, -0.51F, -0.5F);
        // Popped in the finally, so a render that throws (the caller then falls back) leaves the
        // pose stack balanced.
        try {
            RENDERER.render(pose, g, buffers, null, null, light, partialTick);
        } finally { pose.popPose(); }
        return true;
    }

    /** Geo-model ids ("geo:<ns>:<name>") the client can see, sorted. */
    static List<String> models() {
        List<String> out = new ArrayList<>();
        for (ResourceLocation rl : software.bernie.geckolib.cache.GeckoLibCache.getBakedModels().keySet()) {
            String p = rl.getPath();
            // Only models under geo/npc/ in any namespace count; foo:geo/npc/bar.geo.json lists as
            // "geo:foo:bar", the inverse of resources().
            if (p.startsWith("geo/" + DIR) && p.endsWith(".geo.json"))
                out.add("geo:" + rl.getNamespace() + ":" + p.substring(("geo/" + DIR).length(), p.length() - ".geo.json".length()));
        }
        out.sort(String::compareTo);
        return out;
    }

    private static software.bernie.geckolib.loading.object.BakedAnimations baked(String model) {
        // Index 2 is the animation file; the model id must start with "geo:".
        return software.bernie.geckolib.cache.GeckoLibCache.getBakedAnimations().get(resources(model)[2]);
    }

    /** Sorted animation names of a geo model; empty when none are baked. */
    static List<String> animations(String model) {
        software.bernie.geckolib.loading.object.BakedAnimations b = baked(model);
        if (b == null) return List.of();
        List<String> out = new ArrayList<>(b.animations().keySet());
        out.sort(String::compareTo);
        return out;
    }

    /** A precached animation's length in whole ticks, or 0 when it can't be read. */
    static int length(String model, String animation) {
        software.bernie.geckolib.loading.object.BakedAnimations b = baked(model);
        software.bernie.geckolib.animation.Animation a = b == null ? null : b.animations().get(animation);
        // Rounded up, so a 12.5-tick clip reports 13.
        return a == null ? 0 : (int) Math.ceil(a.length());
    }

    /** Resolve a logical state ("idle") to the actual animation name in the file ("animation.x.idle"). */
    private String find(String key) {
        // An exact name, or one ending in ".key" or "_key", wins at once; otherwise the first name
        // containing the key in map iteration order. Names are lowercased but the key is not, so
        // keys must be lowercase.
        String v = found.computeIfAbsent(key, k -> {
            software.bernie.geckolib.loading.object.BakedAnimations b =
                    software.bernie.geckolib.cache.GeckoLibCache.getBakedAnimations().get(anim);
            if (b == null) return "";
            String hit = "";
            for (String name : b.animations().keySet()) {
                String n = name.toLowerCase(java.util.Locale.ROOT);
                if (n.equals(k) || n.endsWith("." + k) || n.endsWith("_" + k)) return name;
                if (hit.isEmpty() && n.contains(k)) hit = name;
            }
            return hit;
        });
        return v.isEmpty() ? null : v;
    }

    /** What to play and how: {animation, "play"|"loop"|"hold"}. */
    private String[] pick() {
        software.bernie.geckolib.loading.object.BakedAnimations b =
                software.bernie.geckolib.cache.GeckoLibCache.getBakedAnimations().get(anim);
        if (b == null) return null;

        // Death hard-overrides: a "death" reading "hold" pins its closing frame.
        if (npc.isDeadOrDying()) {
            String d = find("death");
            return d == null ? null : new String[]{d, "hold"};
        }
        // A requested animation wins next while its ticks last and the file has it.
        if (npc.clientAnimTicks > 0 && !npc.clientGeoAnim.isEmpty() && b.animations().containsKey(npc.clientGeoAnim)) {
            return new String[]{npc.clientGeoAnim, "play"};
        }
        // Attack: hold the clip for its whole length (at least 6 ticks) from the swing edge.
        boolean swing = npc.swinging;
        // Only the rising edge of a swing starts the window. Example: tickCount 100 and a 4.2-tick
        // clip gives ceil 5, raised to 6, so attack shows until tick 106. Because this state
        // changes here, pick() should only run from the animation predicate.
        if (swing && !wasSwinging) {
            String a = find("attack");
            if (a != null) attackUntil = npc.tickCount
                    + Math.max(6, (long) Math.ceil(b.animations().get(a).length()));
        }
        wasSwinging = swing;
        if (npc.tickCount < attackUntil) {
            String a = find("attack");
            if (a != null) return new String[]{a, "play"};
        }
        if (npc.hurtTime > 0) {
            String h = find("hurt");
            if (h != null) return new String[]{h, "play"};
        }

        float speed = npc.walkAnimation.speed();
        // Above 0.6 prefer run, above 0.05 walk; a rig lacking a clip falls through to the next
        // one down.
        if (speed > 0.6F) {
            String r = find("run");
            if (r != null) return new String[]{r, "loop"};
        }
        if (speed > 0.05F) {
            String w = find("walk");
            if (w != null) return new String[]{w, "loop"};
        }
        String i = find("idle");
        return i == null ? null : new String[]{i, "loop"};
    }

    private PlayState predicate(AnimationState<GeoNpc> state) {
        String[] p = pick();
        if (p == null) return PlayState.STOP;
        // The mode is part of the key, so the same clip switching between loop and play still
        // restarts.
        String key = p[0] + "|" + p[1];
        if (!key.equals(playing)) {
            playing = key;
            current = switch (p[1]) {
                case "loop" -> RawAnimation.begin().thenLoop(p[0]);
                case "hold" -> RawAnimation.begin().thenPlayAndHold(p[0]);
                default -> RawAnimation.begin().thenPlay(p[0]);
            };
            // Reset only on a change, so a looping clip isn't restarted every frame.
            state.resetCurrentAnimation();
        }
        return state.setAndContinue(current);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transition in 4 ticks so state changes blend instead of snapping the rig.
        controllers.add(new AnimationController<>(this, "nexnpc", 4, this::predicate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object object) {
        // Animation time follows the NPC's own tick count.
        return npc.tickCount;
    }

    private static final class Model extends GeoModel<GeoNpc> {
        @Override
        public ResourceLocation getModelResource(GeoNpc g) {
            return g.geo;
        }

        @Override
        public ResourceLocation getTextureResource(GeoNpc g) {
            return g.texture;
        }

        @Override
        public ResourceLocation getAnimationResource(GeoNpc g) {
            return g.anim;
        }

        // Translucent so texture alpha is drawn.
        @Override
        public RenderType getRenderType(GeoNpc g, ResourceLocation texture) {
            return RenderType.entityTranslucent(texture);
        }

        @Override
        public void setCustomAnimations(GeoNpc g, long instanceId, AnimationState<GeoNpc> state) {
            // Look-at: while nothing is driving the pose (no timeline, alive), the model's
            // head bone follows the NPC's own turn + pitch - relative, so the look survives
            // rotating the body. Bone names differ across rigs; missing bones are ignored.
            if (g.npc.clientAnimTicks > 0 || g.npc.isDeadOrDying()) return;
            float partial = state.getPartialTick();
            // Head yaw relative to the body, wrapped to -180..180: head 350 and body 10 give -20.
            float yaw = net.minecraft.util.Mth.wrapDegrees(
                    net.minecraft.util.Mth.rotLerp(partial, g.npc.yHeadRotO, g.npc.yHeadRot)
                            - net.minecraft.util.Mth.rotLerp(partial, g.npc.yBodyRotO, g.npc.yBodyRot));
            float pitch = net.minecraft.util.Mth.lerp(partial, g.npc.xRotO, g.npc.getXRot());
            getBone("head").or(() -> getBone("Head")).ifPresent(b -> {
                // Degrees to radians, negated to match the bone's rotation direction.
                b.setRotX(-pitch * ((float) Math.PI / 180F));
                b.setRotY(-yaw * ((float) Math.PI / 180F));
            });
        }
    }

    private static final class Renderer extends GeoObjectRenderer<GeoNpc> {
        Renderer() {
            super(MODEL);
        }

        @Override
        public int getPackedOverlay(GeoNpc g, float u, float partialTick) {
            // Red damage tint while hurt or dying.
            return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(g.npc.hurtTime > 0 || g.npc.deathTime > 0));
        }
    }
}
