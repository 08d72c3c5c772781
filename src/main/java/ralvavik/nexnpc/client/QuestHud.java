package ralvavik.nexnpc.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.QuestText;
import ralvavik.nexnpc.quest.Quests;

/**
 * The quest HUD: target compass, tracked-quest panel, lifecycle titles and progress toasts.
 * This class owns only cosmetic queues (titles, toasts) and a text cache. Geometry lives in
 * functions that take the screen size, so config screens can preview the same drawing and
 * hit-test the boxes these functions return.
 */
public final class QuestHud {
    private QuestHud() {
    }

    /// Compass frame sprite and the fallback needle textures, one per compass frame.
    private static final ResourceLocation FRAME = ResourceLocation.withDefaultNamespace("hud/hotbar_offhand_left");
    private static final ResourceLocation[] NEEDLE = new ResourceLocation[32];

    static {
        // 32 textures, matching the 32-frame ring of the needle math.
        for (int i = 0; i < 32; i++)
            NEEDLE[i] = ResourceLocation.withDefaultNamespace(
                    String.format("textures/item/compass_%02d.png", i));
    }

    /// Title and toast durations (ms). Completion titles get an extra second.
    private static final int TITLE_MS = 3500, TOAST_MS = 2600;

    private record Title(int kind, Component head, Component name, Component text, long start) {
    }

    private record Toast(Component title, Component text, long start) {
    }

    private static Title title;
    /**
     * Waiting titles; the one on screen is held in title.
     */
    private static final Deque<Title> TITLES = new ArrayDeque<>();
    private static final List<Toast> TOASTS = new ArrayList<>();

    /// Rebuilt-only-on-change quest text: cache keyed by the inputs that actually change it.
    private static int cacheVersion = -1, cacheTracked = -2;
    private static long cacheSecond = -1;
    private static boolean cachePreview;
    private static Component cacheHead;
    /// First wrapped line of each entry plus its done flag.
    private static final List<FormattedCharSequence> CACHE_LINES = new ArrayList<>();
    /**
     * Parallel to CACHE_LINES: index i holds the done flag of line i.
     */
    private static final List<Boolean> CACHE_DONE = new ArrayList<>();
    private static int cacheW;
    private static int lastDistance = -1;
    private static String lastDistanceText = "";

    // --- notices ---

    /// Queues a progress toast (kinds 1 and 2) or a lifecycle title (other kinds) and plays its sound.
    public static void notice(int kind, String name, Component text) {
        // With notices off, nothing is queued and no sound plays.
        if (!HudConfig.NOTICES.get()) return;
        Component quest = NpcSettings.colored(name);
        long now = Util.getMillis();
        switch (kind) {
            case Quests.PROGRESS_NOTICE, Quests.READY -> {
                TOASTS.add(new Toast(quest, text, now));
                // At most four toasts; the oldest is dropped.
                if (TOASTS.size() > 4) TOASTS.remove(0);
                sound(kind == Quests.READY ? "quest_ready" : "quest_progress");
            }
            default -> {
                String key = switch (kind) {
                    case Quests.START -> "start";
                    case Quests.COMPLETE -> "complete";
                    case Quests.ABANDON -> "abandon";
                    // Kind 4 and any unknown kind show the fail title. Every kind other than 0 and
                    // 3 also plays the fail sound, abandon (5) included.
                    default -> "fail";
                };
                TITLES.add(new Title(kind, Component.translatable(
                        NexNPC.key("quest.notice." + key)), quest, text, 0));
                sound(kind == Quests.START ? "quest_start" : kind == Quests.COMPLETE ? "quest_complete" : "quest_fail");
            }
        }
    }

    private static void sound(String id) {
        if (!HudConfig.SOUND.get()) return;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvent.createVariableRangeEvent(NexNPC.id(id)), 1, 1));
    }

    // --- geometry: pure functions of the screen size ---

    /// Compass top-left. Default: left of the hotbar, moved further left when the offhand
    /// slot is shown on that side.
    public static int[] compassPos(int w, int h) {
        // A negative config X selects the default anchor. Otherwise X and Y are fractions of the
        // screen size.
        if (HudConfig.COMPASS_X.get() >= 0)
            return new int[]{(int) (HudConfig.COMPASS_X.get() * w), (int) (HudConfig.COMPASS_Y.get() * h)};
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        boolean off = p != null && !p.getOffhandItem().isEmpty()
                && p.getMainArm().getOpposite() == HumanoidArm.LEFT;
        // 29 is the frame width: the compass moves one slot left when the offhand slot sits on the
        // left.
        return new int[]{w / 2 - 120 - (off ? 29 : 0), h - 23};
    }

    /// Tracker top-left; (bw, bh) is the scaled box size, used to anchor it right-middle by default.
    public static int[] trackerPos(int w, int h, int bw, int bh) {
        if (HudConfig.TRACKER_X.get() >= 0)
            return new int[]{(int) (HudConfig.TRACKER_X.get() * w), (int) (HudConfig.TRACKER_Y.get() * h)};
        // 4 px from the right edge, vertically centered.
        return new int[]{w - bw - 4, (h - bh) / 2};
    }

    // --- rendering ---

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null || mc.options.hideGui || mc.getDebugOverlay().showDebugScreen())
            return; // hidden with the GUI and while the debug screen is open
        if (HudConfig.COMPASS.get() && ClientQuests.targetQuest >= 0 && ClientQuests.targetPos.isPresent())
            compass(g, delta.getGameTimeDeltaPartialTick(true), false);
        // Hidden while any screen is open; config screens preview it by calling tracker directly.
        if (HudConfig.TRACKER.get() && mc.screen == null)
            tracker(g, false);
        titles(g);
        toasts(g);
    }

    /// One compass path for world and config preview: without a target in this dimension the
    /// preview shows frame 0 and a sample distance, otherwise the needle spins.
    public static void compass(GuiGraphics g, float partial, boolean preview) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        Skin skin = Skin.get("quest_hud");
        int[] p = compassPos(g.guiWidth(), g.guiHeight());
        int frame;
        String text;
        Optional<GlobalPos> pos = ClientQuests.targetPos;
        // A target in another dimension falls through to the spinning needle with "??".
        if (player != null && pos.isPresent() && pos.get().dimension() == mc.level.dimension()) {
            BlockPos b = pos.get().pos();
            Vec3 eye = player.getPosition(partial);
            double dx = b.getX() + 0.5 - eye.x, dy = b.getY() + 0.5 - eye.y, dz = b.getZ() + 0.5 - eye.z;
            double yaw = Mth.positiveModulo(player.getViewYRot(partial) / 360.0, 1.0);
            double angle = Math.atan2(dz, dx) / (Math.PI * 2.0);
            // Yaw and angle are in whole turns. Minecraft yaw 0 faces +Z while atan2(dz, dx)
            // counts from +X, so the 0.25 aligns the two. Facing the target gives yaw - 0.25 -
            // angle = -0.5, so v = 0.
            double v = Mth.positiveModulo(0.5 - (yaw - 0.25 - angle), 1.0);
            // Frames are a 32-step ring; & 31 wraps a rounded 32 back to 0. With the target
            // straight ahead v is 0, so the frame is 16.
            frame = (16 + (int) Math.round(v * 32)) & 31;
            text = distance(Math.sqrt(dx * dx + dy * dy + dz * dz));
        } else {
            // Spins one frame every 40 ms, a full turn in 1280 ms.
            frame = preview ? 0 : (int) ((Util.getMillis() / 40) % 32);
            // Empty text when there is no target at all, so no distance is drawn.
            text = preview ? "42m" : (pos.isPresent() ? "??" : "");
        }
        float s = HudConfig.COMPASS_SCALE.get().floatValue();
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(p[0], p[1], 0);
        pose.scale(s, s, 1);
        // Frame first (29x24), needle inside it at 3,4.
        if (!skin.blit(g, "compass_frame", 0, 0, 29, 24))
            g.blitSprite(FRAME, 0, 0, 29, 24);
        ResourceLocation needle = skin.sprite("needle_" + frame);
        // A skin sprite for this frame wins; otherwise the vanilla compass texture of the same
        // frame is used.
        if (needle != null) g.blitSprite(needle, 3, 4, 16, 16);
        else g.blit(NEEDLE[frame], 3, 4, 0, 0, 16, 16, 16, 16);
        if (HudConfig.DISTANCE.get() && !text.isEmpty()) {
            // Lifts the text in z so it draws over the needle.
            pose.translate(0, 0, 200); // draw the distance above the needle
            g.drawString(mc.font, text, 12 - mc.font.width(text) / 2, 14,
                    ClientQuests.targetReady ? skin.color("distance_ready", 0xFF55FF55) : skin.color("distance", 0xFFFFAA00), true);
        }
        pose.popPose();
    }

    /// Rebuild the cached tracker lines only when an input changes; returns false when there is nothing to show.
    private static boolean rebuild(Font font, boolean preview) {
        ClientQuests.ActiveView v = ClientQuests.active(ClientQuests.tracked);
        // The remaining second is part of the cache key, so a timed quest rebuilds once a second
        // and an untimed one (0) does not.
        long second = v != null && v.ends() > 0 ? ClientQuests.secondsLeft(v) : 0;
        if (cacheVersion == ClientQuests.version && cacheTracked == ClientQuests.tracked
                && cacheSecond == second && cachePreview == preview) return cacheHead != null;
        cacheVersion = ClientQuests.version;
        cacheTracked = ClientQuests.tracked;
        cacheSecond = second;
        cachePreview = preview;
        CACHE_LINES.clear();
        CACHE_DONE.clear();
        List<Component> lines = new ArrayList<>();
        if (v != null) {
            Quest q = v.quest();
            cacheHead = NpcSettings.colored(q.name);
            boolean locked = false;
            for (int i = 0; i < q.objectives.size(); i++) {
                Quest.Objective o = q.objectives.get(i);
                // A progress array shorter than the objective list counts the missing entries as
                // 0.
                int val = i < v.progress().length ? v.progress()[i] : 0;
                boolean ok = QuestText.done(o, val);
                // Ordered quests list objectives up to and including the first unfinished one. For
                // done, open, open, only the first two lines are shown.
                if (q.rules.ordered && locked) break;
                if (q.rules.ordered && !ok) locked = true;
                lines.add(QuestText.line(o, val));
                CACHE_DONE.add(ok);
            }
            if (v.ready()) {
                lines.add(q.rules.turnIn.isBlank()
                        ? Component.translatable(NexNPC.key("quest.ready"))
                        : Component.translatable(NexNPC.key("quest.ready_to"),
                        NpcSettings.colored(q.rules.turnIn)));
                CACHE_DONE.add(true);
            }
            if (v.ends() > 0) {
                lines.add(Component.literal(ClientQuests.timer(v)));
                CACHE_DONE.add(false);
            }
        } else {
            if (!preview) {
                cacheHead = null;
                return false;
            }
            cacheHead = Component.translatable(NexNPC.key("quest.tracker.sample"));
            lines.add(Component.translatable(NexNPC.key("quest.tracker.sample_line")));
            CACHE_DONE.add(false);
        }
        // Width: fit the content, capped at 220px; each line keeps only its first wrapped part.
        int w = font.width(cacheHead);
        // The +10 leaves room for the bullet column. The outer +10 pads the box before the 220
        // cap. A longest line of 150 gives 160, so cacheW is 170.
        for (Component c : lines) w = Math.max(w, font.width(c) + 10);
        cacheW = Math.min(w + 10, 220);
        for (Component c : lines)
            CACHE_LINES.add(font.split(c, cacheW - 16).stream().findFirst().orElse(FormattedCharSequence.EMPTY));
        // The head is a single cached line, truncated when too wide.
        if (font.width(cacheHead) > cacheW - 8)
            cacheHead = Component.literal(font.plainSubstrByWidth(cacheHead.getString(), cacheW - 8));
        return true;
    }

    /// @return the drawn [x,y,w,h] (scaled) so the screen can arm its drag frame, or null.
    public static int[] tracker(GuiGraphics g, boolean preview) {
        Font font = Minecraft.getInstance().font;
        if (!rebuild(font, preview)) return null;
        Skin skin = Skin.get("quest_hud");
        // 16 px header, 10 px per line, 2 px bottom pad. Three lines give 48.
        int w = cacheW, h = 16 + CACHE_LINES.size() * 10 + 2;
        float s = HudConfig.TRACKER_SCALE.get().floatValue();
        // Passes the scaled size so the default anchor keeps the on-screen box inside the right
        // edge.
        int[] p = trackerPos(g.guiWidth(), g.guiHeight(), (int) (w * s), (int) (h * s));
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(p[0], p[1], 0);
        pose.scale(s, s, 1);
        skin.panel(g, "tracker", 0, 0, w, h, 0x90000000, 0);
        if (skin.sprite("tracker") == null) // no skin sprite: draw the default accent bar
            g.fill(0, 0, 2, h, skin.color("tracker_accent", 0xFFFFAA00));
        g.drawString(font, cacheHead, 5, 4, skin.color("tracker_title", 0xFFFFD37F), true);
        int done = skin.color("tracker_done", 0xFF55FF55), y = 16;
        for (int i = 0; i < CACHE_LINES.size(); i++) {
            boolean ok = CACHE_DONE.get(i);
            g.drawString(font, ok ? "✔" : "•", 5, y,
                    ok ? done : skin.color("tracker_bullet", 0xFFAAAAAA), true);
            g.drawString(font, CACHE_LINES.get(i), 13, y,
                    ok ? done : skin.color("tracker_text", 0xFFFFFFFF), true);
            y += 10;
        }
        pose.popPose();
        // The box is in screen coordinates, already scaled.
        return new int[]{p[0], p[1], (int) (w * s), (int) (h * s)};
    }

    private static String distance(double d) {
        // Text is rebuilt only when the whole-meter value changes. 1534.2 m shows as "1.5k".
        int i = (int) d;
        if (i != lastDistance) {
            lastDistance = i;
            lastDistanceText = i < 1000 ? i + "m" : String.format("%.1fk", d / 1000);
        }
        return lastDistanceText;
    }

    /// Lifecycle titles: one at a time, oldest first; completions linger an extra second.
    private static void titles(GuiGraphics g) {
        long now = Util.getMillis();
        if (title == null && !TITLES.isEmpty()) {
            title = TITLES.poll();
            // Restamp with the display time.
            title = new Title(title.kind(), title.head(), title.name(), title.text(), now);
        }
        if (title == null) return;
        long age = now - title.start();
        // Completion titles (kind 3) last 4500 ms.
        int dur = title.kind() == Quests.COMPLETE ? TITLE_MS + 1000 : TITLE_MS;
        if (age > dur) {
            title = null;
            return;
        }
        // Fades in over the first 250 ms and out over the last 500 ms.
        float alpha = age < 250 ? age / 250f : age > dur - 500 ? (dur - age) / 500f : 1f;
        // Alpha stays at least 8 because Font draws a color whose alpha is near zero as fully
        // opaque, which would flash the title at its first and last frames.
        int a = Mth.clamp((int) (alpha * 255), 8, 255) << 24;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        Skin skin = Skin.get("quest_hud");
        int w = g.guiWidth(), y = (int) (g.guiHeight() * skin.number("title_y", 0.22f));
        int headColor = switch (title.kind()) {
            case Quests.START -> skin.color("title_start", 0xFFFFD37F);
            case Quests.COMPLETE -> skin.color("title_complete", 0xFF55FF55);
            default -> skin.color("title_fail", 0xFFFF5555);
        };
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(w / 2f, y, 0);
        // The head is scaled 1.6x around the screen center, then restored before the smaller
        // lines.
        pose.scale(1.6f, 1.6f, 1);
        g.drawCenteredString(font, title.head(), 0, 0, (headColor & 0xFFFFFF) | a);
        pose.popPose();
        g.drawCenteredString(font, title.name(), w / 2, y + 16, (skin.color("title_name", 0xFFFFFFFF) & 0xFFFFFF) | a);
        if (!title.text().getString().isBlank()) {
            // Wraps to at most 300 px, or the screen width less 40, and shows no more than three
            // lines.
            List<FormattedCharSequence> lines = font.split(title.text(), Math.min(300, w - 40));
            for (int i = 0; i < Math.min(3, lines.size()); i++) {
                FormattedCharSequence l = lines.get(i);
                g.drawString(font, l, (w - font.width(l)) / 2, y + 30 + i * 10,
                        (skin.color("title_text", 0xFFCCCCCC) & 0xFFFFFF) | a, true);
            }
        }
    }

    /// Progress toasts: stacked top-center, sliding in and out, one truncated line each.
    private static void toasts(GuiGraphics g) {
        if (TOASTS.isEmpty()) return;
        long now = Util.getMillis();
        // Expired toasts are removed before layout, so the rest of the stack moves up.
        TOASTS.removeIf(t -> now - t.start() > TOAST_MS);
        Font font = Minecraft.getInstance().font;
        Skin skin = Skin.get("quest_hud");
        int y = 6;
        for (Toast t : TOASTS) {
            long age = now - t.start();
            int w = Math.min(220, Math.max(font.width(t.title()), font.width(t.text())) + 14);
            // Slides down from 30 px above over 200 ms and back up over the last 300 ms. At age
            // 100 slide is 0.5, so the toast sits 15 px high.
            float slide = age < 200 ? 1f - age / 200f : age > TOAST_MS - 300 ? (age - TOAST_MS + 300) / 300f : 0f;
            int x = (g.guiWidth() - w) / 2, yy = y - (int) (slide * 30);
            skin.panel(g, "toast", x, yy, w, 24, 0xE01E1F22, 0xFF393B40);
            g.drawString(font, font.plainSubstrByWidth(t.title().getString(), w - 10), x + 6, yy + 3,
                    skin.color("toast_title", 0xFFFFD37F), false);
            g.drawString(font, font.plainSubstrByWidth(t.text().getString(), w - 10), x + 6, yy + 13,
                    skin.color("toast_text", 0xFFFFFFFF), false);
            // 24 px toast plus a 3 px gap.
            y += 27;
        }
    }

    /// Clears the current title and all queued titles and toasts.
    public static void reset() {
        // Drops the title on screen as well as everything queued.
        title = null;
        TITLES.clear();
        TOASTS.clear();
    }
}
