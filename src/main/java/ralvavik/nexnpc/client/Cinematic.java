package ralvavik.nexnpc.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

import ralvavik.nexnpc.entity.Boss;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;

/**
 * Plays an NPC "show" on the client: particles, camera look-at, shake, zoom
 * and orbit, screen flash, letterbox bars and the title overlay. Broadcast
 * events arrive through {@link #handle}; the editor uses {@link #preview}.
 */
public final class Cinematic {
    private Cinematic() {}

    /** Prefix on an FX particle string naming an image in the nexnpc particle
     *  textures. Anything else is a particle type id. */
    public static final String IMAGE = "image:";

    /** Show driving our current camera, or null. */
    private static Boss.Show data;
    /** NPC the camera is focused on, or -1. */
    private static int source = -1;
    /** now() reading at the start of the current show. */
    private static double start;
    /** Marker entity used as the camera while an orbit runs, or null. */
    private static Entity camera;
    private static double orbitAngle;
    private static Runnable after;
    private static double afterAt;

    /**
     * Each call adds another set of listeners, so this must run once.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        // Camera yaw/pitch/roll: look-at and shake.
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeCameraAngles e) -> angles(e));
        // FOV: zoom during a show.
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFov e) -> fov(e));
        // Move the orbit marker before each frame renders.
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre e) -> orbit());
        // While the orbit camera is active, freeze movement input.
        NeoForge.EVENT_BUS.addListener((MovementInputUpdateEvent e) -> {
            // Only the orbit freezes input; look-at and shake leave the player free to move.
            if (camera == null) return;
            var in = e.getInput();
            in.forwardImpulse = 0;
            in.leftImpulse = 0;
            in.shiftKeyDown = false;
            in.jumping = false;
            in.right = false;
            in.left = false;
            in.down = false;
            in.up = false;
        });
        // First-person hands would still sit over a cinematic, so hide them.
        NeoForge.EVENT_BUS.addListener((RenderHandEvent e) -> {
            if (data != null) e.setCanceled(true);
        });
        // During an orbit or a letterboxed show, hide every GUI layer that is
        // not from this mod.
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre e) -> {
            if (data != null
                    && (camera != null || data.bars)
                    && !e.getName().getNamespace().equals("nexnpc")) {
                e.setCanceled(true);
            }
        });
        // Drop any running show and pending callback when leaving the world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            end();
            // end() does not clear the pending callback, so it is dropped here.
            after = null;
        });
    }

    /** Game time in ticks, including the partial tick. */
    private static double now() {
        Minecraft mc = Minecraft.getInstance();
        // The partial tick makes per-frame effects move smoothly between ticks. With no level the
        // clock reads 0.
        return mc.level == null ? 0 : mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(true);
    }

    /** Smoothstep (easing in and out), so ramps don't start or stop abruptly. */
    public static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /** Duration envelope: ramp up over the first 20%, hold, ramp down over
     *  the last 20%; 0 outside 0..1. */
    public static float env(float t) {
        if (t <= 0 || t >= 1) return 0;
        // Example: t = 0.1 gives min(1, 0.5, 4.5) = 0.5, and smooth(0.5) = 0.5, so the weight is
        // half. Anywhere in 0.2..0.8 the weight is 1.
        return smooth(Math.min(1, Math.min(t / 0.2f, (1 - t) / 0.2f)));
    }

    /** Progress since the show started, relative to a duration in seconds. */
    private static float progress(float seconds) {
        // Seconds become ticks, e.g. 2 s = 40 ticks, so 10 ticks in gives 0.25. The 0.05 s floor
        // (1 tick) keeps a zero or negative duration from dividing by zero.
        return (float) ((now() - start) / (Math.max(0.05f, seconds) * 20));
    }

    // ----- broadcasts ------------------------------------------------------

    public static void handle(int entity, CompoundTag d) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Entity e = mc.level.getEntity(entity);
        switch (d.getString("kind")) {
            case "enter" -> play(e, Boss.Show.read(d), null);
            case "beam" -> {
                if (e != null) beam(e, d.getFloat("angle"), d.getFloat("radius"), d.getString("particle"));
            }
            case "aura" -> {
                // This return leaves handle() entirely.
                if (e == null) return;
                Boss.Show s = Boss.Show.read(d);
                for (Boss.Fx f : s.fx) if (f.aura) spawn(e, f);
            }
            case "stop" -> {
                // Clear the client-side pose, then end any camera focus on this NPC.
                if (e instanceof NexNpc n) n.clientAnimTicks = 0;
                if (source == entity) end();
            }
        }
    }

    /** Preview with the editing GUI closed. */
    public static void preview(NexNpc npc, Boss.Show show, Runnable then) {
        // Closing the screen matters: the callback is only run while no screen is open.
        Minecraft.getInstance().setScreen(null);
        play(npc, show, then);
        // play() spawns only non-aura FX. Aura FX are added here, as the "aura" broadcast would.
        for (Boss.Fx f : show.fx) if (f.aura) spawn(npc, f);
    }

    private static void play(Entity e, Boss.Show s, Runnable then) {
        Minecraft mc = Minecraft.getInstance();
        if (e == null || mc.player == null) return;

        for (Boss.Fx f : s.fx) if (!f.aura) spawn(e, f);

        // Start the show's pose or GeckoLib animation on the NPC. Its length
        // is the explicit pause, else the animation's own length, else 40 ticks.
        if (e instanceof NexNpc n && (s.pose != Boss.Pose.NONE || !s.geoAnim.isEmpty())) {
            n.clientAnim = s.pose.ordinal();
            n.clientGeoAnim = s.geoAnim;
            n.clientAnimStart = mc.level.getGameTime();
            int geoLength = s.geoAnim.isEmpty() ? 0 : GeoBridge.length(n.model(), s.geoAnim);
            // pause is in seconds, e.g. 1.5 gives 30 ticks. Otherwise the GeckoLib length is used
            // when positive, else 40 ticks.
            n.clientAnimTicks = s.pause > 0 ? (int) (s.pause * 20) : geoLength > 0 ? geoLength : 40;
        }

        // A show with a camera part only takes the camera within range. end() first releases any
        // earlier marker and focus.
        if (s.camera() && mc.player.distanceTo(e) <= s.range) {
            end();
            data = s;
            source = e.getId();
            start = now();
            // Orbit: view through a marker entity that circles the NPC,
            // starting on the player's side.
            if (s.orbit > 0) {
                Vec3 d = mc.player.position().subtract(e.position());
                // The angle uses the same cos-for-x, sin-for-z convention as orbit(), so the first
                // position is on the player's side.
                orbitAngle = Math.atan2(d.z, d.x);
                camera = EntityType.MARKER.create(mc.level);
                if (camera != null) {
                    orbit(); // place the marker before it becomes the camera
                    mc.setCameraEntity(camera);
                }
            }
        }
        if (then != null) {
            after = then;
            // Fires 10 ticks after the show's own end, e.g. length 3 s gives now + 70 ticks.
            // tick() ends the show at length*20 + 2, so the callback runs after the camera is
            // released.
            afterAt = now() + s.length() * 20 + 10;
        }
    }

    private static void end() {
        Minecraft mc = Minecraft.getInstance();
        // Give the camera back to the player before forgetting the marker.
        if (camera != null && mc.getCameraEntity() == camera && mc.player != null) {
            mc.setCameraEntity(mc.player);
        }
        camera = null;
        data = null;
        source = -1;
    }

    private static void tick() {
        if (data != null && now() - start > data.length() * 20 + 2) end();
        if (after != null && now() >= afterAt) {
            // Clear the pending callback before running it, so the callback can schedule a new one
            // without it being wiped. If a screen is open, the callback is dropped rather than
            // retried.
            Runnable r = after;
            after = null;
            if (Minecraft.getInstance().screen == null) r.run();
        }
    }

    // ----- orbiting camera --------------------------------------------------

    /** Move the marker camera along its circle around the NPC, facing it.
     *  Ends the orbit when the NPC is gone, the time is up or the player is
     *  dead. Setting the old positions too stops it from lerping in. */
    private static void orbit() {
        Minecraft mc = Minecraft.getInstance();
        if (camera == null || data == null || mc.level == null) return;
        Entity b = mc.level.getEntity(source);
        float t = progress(data.orbit);
        if (b == null || t >= 1 || mc.player == null || !mc.player.isAlive()) {
            // Only the orbit stops here. The show data stays, so shake, zoom and bars carry on,
            // and look-at resumes because camera is now null.
            if (mc.getCameraEntity() == camera && mc.player != null) mc.setCameraEntity(mc.player);
            camera = null;
            return;
        }
        // One full circle over the orbit time, eased, starting where the player was.
        double ang = orbitAngle + smooth(t) * Math.PI * 2;
        double x = b.getX() + Math.cos(ang) * data.orbitRadius;
        double y = b.getY() + data.orbitHeight + 1.0;
        double z = b.getZ() + Math.sin(ang) * data.orbitRadius;
        camera.setPos(x, y, z);
        camera.xOld = camera.xo = x;
        camera.yOld = camera.yo = y;
        camera.zOld = camera.zo = z;
        // Face the NPC from this spot.
        double dx = b.getX() - x, dy = b.getEyeY() - y, dz = b.getZ() - z;
        // The degree angle from atan2 is shifted by 90 to match entity yaw, where 0 faces +Z.
        // Pitch is negated because a positive pitch looks down.
        float yaw = (float) (Mth.atan2(dz, dx) * (180f / (float) Math.PI)) - 90;
        float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180f / (float) Math.PI));
        camera.setYRot(yaw);
        camera.yRotO = yaw;
        camera.setXRot(pitch);
        camera.xRotO = pitch;
    }

    /** Aim the view at the NPC (eased) and add shake. The look-at is skipped
     *  while the orbit camera is active. */
    private static void angles(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.getInstance();
        if (data == null || mc.level == null) return;
        if (data.look && camera == null) {
            Entity b = mc.level.getEntity(source);
            float w = env(progress(data.lookTime));
            if (b != null && w > 0) {
                Vec3 c = e.getCamera().getPosition();
                double dx = b.getX() - c.x, dy = b.getEyeY() - c.y, dz = b.getZ() - c.z;
                float yaw = (float) (Mth.atan2(dz, dx) * (180f / (float) Math.PI)) - 90;
                float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180f / (float) Math.PI));
                // wrapDegrees makes the blend take the short way round, e.g. from 170 to -170 it
                // turns 20 degrees, not 340.
                e.setYaw(e.getYaw() + Mth.wrapDegrees(yaw - e.getYaw()) * w);
                e.setPitch(Mth.lerp(w, e.getPitch(), pitch));
            }
        }
        if (data.shake > 0) {
            float t = progress(data.shakeTime);
            if (t < 1) {
                // The amplitude decays linearly to 0 over shakeTime. The three different
                // frequencies keep yaw, pitch and roll from moving in step, and roll gets half the
                // amplitude.
                float amp = data.shake * 0.7f * (1 - t);
                double n = now();
                e.setYaw(e.getYaw() + (float) Math.sin(n * 1.7) * amp);
                e.setPitch(e.getPitch() + (float) Math.cos(n * 2.3) * amp);
                e.setRoll(e.getRoll() + (float) Math.sin(n * 1.1) * amp * 0.5f);
            }
        }
    }

    // ----- zoom: eased FOV ---------------------------------------------------

    /** Narrow the FOV by the zoom percentage, weighted by the envelope. */
    private static void fov(ViewportEvent.ComputeFov e) {
        if (data == null || data.zoom == 0) return;
        float w = env(progress(data.zoomTime));
        if (w <= 0) return;
        // Example: zoom 30 at full weight multiplies the FOV by 0.7. The 0.1 floor caps zooms of
        // 90 or more, and a negative zoom widens the view.
        e.setFOV(e.getFOV() * Math.max(0.1, 1.0 - (double) data.zoom / 100 * w));
    }

    // ----- flash + title -------------------------------------------------------

    public static void gui(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        // With the GUI hidden, flash, bars and title are all skipped.
        if (data == null || mc.options.hideGui) return;
        int w = g.guiWidth(), h = g.guiHeight();

        // Screen flash in the show's color, fading out over the first second.
        if (data.flash >= 0) {
            float t = (float) ((now() - start) / 20);
            if (t < 1) {
                // The fade is quadratic from 220, e.g. alpha 55 at half a second. A negative flash
                // color disables it, and the mask below drops any alpha bits it carries.
                int alpha = (int) ((1 - t) * (1 - t) * 220);
                g.fill(0, 0, w, h, (alpha << 24) | (data.flash & 0xFFFFFF));
            }
        }

        // Letterbox bars: slide in over the first 20%, hold, and slide back
        // out over the last 20% (same envelope as the title).
        float k = env(progress(data.barsTime));
        if (data.bars && k > 0) {
            // At full weight each bar is 12% of the screen height.
            int bh = (int) (h * 0.12f * k);
            g.fill(0, 0, w, bh, 0xFF000000);
            g.fill(0, h - bh, w, h, 0xFF000000);
        }

        // Title and subtitle, faded by the envelope.
        if (k <= 0.05f || (data.title.isBlank() && data.subtitle.isBlank())) return;
        // The floor of 8 keeps alpha above 4; Font draws text with alpha under 4 as fully opaque,
        // so faint text would otherwise pop to full.
        int alpha = Mth.clamp((int) (k * 255), 8, 255) << 24;
        if (!data.title.isBlank()) {
            Component c = NpcSettings.colored(data.title);
            g.pose().pushPose();
            g.pose().translate(w / 2f, h * 0.36f, 0);
            g.pose().scale(2.5f, 2.5f, 1);
            // The pose is scaled 2.5x, so centering uses unscaled font widths around the
            // translated origin.
            g.drawString(mc.font, c, -mc.font.width(c) / 2, 0, alpha | 0xFFFFFF, true);
            g.pose().popPose();
        }
        if (!data.subtitle.isBlank()) {
            Component c = NpcSettings.colored(data.subtitle);
            g.drawString(mc.font, c, w / 2 - mc.font.width(c) / 2, (int) (h * 0.36f) + 30, alpha | 0xFFFFFF, true);
        }
    }

    // ----- particles ------------------------------------------------------------

    /** Particle choices: every simple particle type plus dust and
     *  entity_effect, sorted, followed by the image particles found in the
     *  nexnpc particle textures. */
    public static List<String> particles() {
        List<String> out = new ArrayList<>();
        for (var t : BuiltInRegistries.PARTICLE_TYPE) {
            // Only types whose options can be built from an id and a color are listed; options()
            // must handle each of them.
            if (!(t instanceof SimpleParticleType)
                    && t != ParticleTypes.DUST
                    && t != ParticleTypes.ENTITY_EFFECT) continue;
            ResourceLocation rl = BuiltInRegistries.PARTICLE_TYPE.getKey(t);
            if (rl != null) out.add(rl.toString());
        }
        out.sort(String::compareTo);
        // Image particles: every texture in assets/nexnpc/textures/particle.
        for (var rl : Minecraft.getInstance().getResourceManager()
                .listResources("textures/particle", r -> r.getNamespace().equals("nexnpc") && r.getPath().endsWith(".png"))
                .keySet()) {
            String p = rl.getPath();
            // For example "textures/particle/spark.png" becomes "image:spark". Subfolders stay in
            // the name, and image entries come after the sorted ids without being sorted.
            out.add(IMAGE + p.substring("textures/particle/".length(), p.length() - 4));
        }
        return out;
    }

    // ----- fx -----------------------------------------------------------------------

    /** Whether this particle uses the color setting (dust, entity_effect, or
     *  an image). */
    public static boolean colored(String particle) {
        return particle.startsWith(IMAGE)
                || particle.equals("minecraft:dust")
                || particle.equals("minecraft:entity_effect");
    }

    /** Particle options for an FX: simple types as is, dust and entity_effect
     *  built with the FX color; null for anything else. */
    private static ParticleOptions options(Boss.Fx f) {
        var loc = ResourceLocation.tryParse(f.particle);
        var type = loc == null ? null
                : BuiltInRegistries.PARTICLE_TYPE.get(loc);
        if (type instanceof SimpleParticleType s) return s;
        if (type == ParticleTypes.DUST) {
            int c = f.color;
            return new DustParticleOptions(
                    new Vector3f(((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f),
                    Mth.clamp(f.size, 0.1f, 4f));
        }
        if (type == ParticleTypes.ENTITY_EFFECT) {
            // Fully opaque ARGB.
            return ColorParticleOption
                    .create(ParticleTypes.ENTITY_EFFECT, 0xFF000000 | f.color);
        }
        return null;
    }

    /** The particle atlas sprite for an image particle, or null if it is not
     *  on the atlas. */
    private static TextureAtlasSprite sprite(String name) {
        // tryBuild gives null when the name has characters not allowed in a resource path.
        var rl = ResourceLocation.tryBuild("nexnpc", name);
        if (rl == null) return null;
        var tex = Minecraft.getInstance().getTextureManager()
                .getTexture(TextureAtlas.LOCATION_PARTICLES);
        if (!(tex instanceof TextureAtlas atlas)) return null;
        var s = atlas.getSprite(rl);
        // getSprite returns the missing-texture sprite instead of null for an unknown name, so
        // that case is detected by name.
        return s.contents().name().equals(MissingTextureAtlasSprite.getLocation()) ? null : s;
    }

    /** Simple electric arc: sparks along one direction from the NPC. */
    private static void beam(Entity e, float angle, float radius, String particle) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        Boss.Fx f = new Boss.Fx();
        f.particle = particle.isEmpty() ? "minecraft:electric_spark" : particle;
        f.color = 0xFF3030;
        var opt = options(f);
        // Electric spark is the fallback for an unknown id or an image particle, since options()
        // builds neither. Sparks sit 0.45 apart from 0.6 out, e.g. radius 3 gives 6 sparks, and a
        // radius under 0.6 gives none.
        if (opt == null) opt = ParticleTypes.ELECTRIC_SPARK;
        double rad = Math.toRadians(angle);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        for (double s = 0.6; s <= radius; s += 0.45) {
            level.addParticle(opt, true, e.getX() + cos * s, e.getY() + 0.25, e.getZ() + sin * s, 0, 0, 0);
        }
    }

    public static void spawn(Entity e, Boss.Fx f) {
        Minecraft mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null) return;
        // Try an atlas image first, then a particle type. If neither is found the FX draws
        // nothing.
        var sprite = f.particle.startsWith(IMAGE) ? sprite(f.particle.substring(IMAGE.length())) : null;
        var opt = sprite == null ? options(f) : null;
        if (sprite == null && opt == null) return;

        var r = level.random;
        double cx = e.getX(), cy = e.getY(), cz = e.getZ();
        float radius = f.radius, height = f.height;
        int count = f.count;
        // The rotation offset comes from game time, 0.15 rad per tick, so ORBIT and SPIRAL start
        // at a different angle on each spawn.
        double spin = level.getGameTime() * 0.15;

        // A count of 0 or less skips the loop, so the divisions by count never run.
        for (int i = 0; i < count; i++) {
            double angle = i * Math.PI * 2 / count;
            double x = cx, y = cy, z = cz, vx = 0, vy = 0, vz = 0;
            switch (f.shape) {
                case BURST -> {
                    // Explosion: everything travels outward at once.
                    var dir = new Vec3(
                            r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).normalize();
                    // Example: radius 2 gives a base of 0.15, scaled by 0.5..1, so 0.075..0.15
                    // blocks per tick.
                    double sp = (0.05 + radius * 0.05) * (0.5 + r.nextDouble() * 0.5);
                    y = cy + height * 0.5;
                    vx = dir.x * sp; vy = dir.y * sp; vz = dir.z * sp;
                }
                case RING -> {
                    x = cx + Math.cos(angle) * radius;
                    y = cy + 0.1;
                    z = cz + Math.sin(angle) * radius;
                }
                case WAVE -> {
                    // Expanding shockwave: from near the center outward.
                    x = cx + Math.cos(angle) * 0.5;
                    y = cy + 0.1;
                    z = cz + Math.sin(angle) * 0.5;
                    vx = Math.cos(angle) * radius * 0.06;
                    vz = Math.sin(angle) * radius * 0.06;
                }
                case SPIRAL -> {
                    double k = (double) i / count;
                    // Three turns over all particles, climbing from the feet to height.
                    double ang = k * Math.PI * 6 + spin;
                    x = cx + Math.cos(ang) * radius;
                    y = cy + k * height;
                    z = cz + Math.sin(ang) * radius;
                    vy = 0.02;
                }
                case COLUMN -> {
                    double ang = r.nextDouble() * Math.PI * 2;
                    double rr = r.nextDouble() * radius * 0.3;
                    x = cx + Math.cos(ang) * rr;
                    y = cy + r.nextDouble() * height;
                    z = cz + Math.sin(ang) * rr;
                    vy = 0.08 + r.nextDouble() * 0.1;
                }
                case SPHERE -> {
                    // Heights run evenly from just under +1 to just over -1. ring is the circle
                    // radius at that height, so the points lie on a unit sphere before scaling.
                    double yy = 1.0 - 2.0 * (i + 0.5) / count;
                    double ring = Math.sqrt(1 - yy * yy);
                    double th = i * 2.39996; // golden angle: even shell distribution
                    x = cx + Math.cos(th) * ring * radius;
                    y = cy + height * 0.5 + yy * radius;
                    z = cz + Math.sin(th) * ring * radius;
                }
                case RAIN -> {
                    x = cx + (r.nextDouble() * 2 - 1) * radius;
                    // Drops start 2 to 3 blocks above the top of the height.
                    y = cy + height + 2 + r.nextDouble();
                    z = cz + (r.nextDouble() * 2 - 1) * radius;
                    vy = -0.25;
                }
                case ORBIT -> {
                    double ang = angle + spin;
                    x = cx + Math.cos(ang) * radius;
                    y = cy + height * 0.5;
                    z = cz + Math.sin(ang) * radius;
                }
                case VORTEX -> {
                    // Spawned out at the radius, drifting inward toward the
                    // NPC while rising slowly.
                    x = cx + Math.cos(angle) * radius;
                    y = cy + r.nextDouble() * height;
                    z = cz + Math.sin(angle) * radius;
                    vx = -Math.cos(angle) * radius * 0.05;
                    vy = 0.01;
                    vz = -Math.sin(angle) * radius * 0.05;
                }
            }
            if (sprite != null) {
                // Image particle, tinted with the fx color (white = true colors).
                mc.particleEngine.add(new Image(level, x, y, z, vx, vy, vz, sprite, f.color, f.size));
            } else {
                level.addParticle(opt, true, x, y, z, vx, vy, vz);
            }
        }
    }

    /** A particle that renders a particle atlas sprite, tinted and fading out
     *  over its lifetime. */
    private static final class Image extends TextureSheetParticle {
        Image(ClientLevel level, double x, double y, double z,
              double vx, double vy, double vz,
              TextureAtlasSprite sprite, int color, float size) {
            super(level, x, y, z);
            this.xd = vx; this.yd = vy; this.zd = vz;
            this.setSprite(sprite);
            // Size 1 gives a quad of 0.2.
            this.quadSize = 0.2f * size;
            // Lives 20 to 39 ticks.
            this.lifetime = 20 + random.nextInt(20);
            this.hasPhysics = false;
            this.gravity = 0;
            this.friction = 0.96f;
            this.rCol = ((color >> 16) & 255) / 255f;
            this.gCol = ((color >> 8) & 255) / 255f;
            this.bCol = (color & 255) / 255f;
        }

        @Override
        public void tick() {
            super.tick();
            // Alpha falls linearly from 1 toward 0 over the lifetime; the translucent sheet below
            // is what lets that fade show.
            this.alpha = 1f - (float) age / lifetime;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }
}
