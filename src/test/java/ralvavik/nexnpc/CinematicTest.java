/*
 * Covers boss cinematics. The editor's Test button must play the show on the client and then
 * reopen the editor. A boss fight must send the show's title, pose and camera to the client and
 * stop it on reset. A geo model's animations must be listed, saved and played for their own
 * length. HUD text is read by rendering the mod's cinematic layer, and the field of view by
 * posting a ComputeFov event with a base of 70.
 */
package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Marker;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import ralvavik.nexnpc.client.CineScreen;
import ralvavik.nexnpc.entity.Boss;
import ralvavik.nexnpc.entity.NexNpc;

/** J32: the cinematic editor, its preview, and the Cine packets a boss fight sends. */
class CinematicTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    @AfterEach
    void backToSpawn() {
        Game.mc.setScreen(null);
        Game.player.teleportTo(0.5, 64, 0.5);
        Game.player.setHealth(20);
    }

    /** The text the mod's cinematic HUD layer draws now. */
    static List<String> hud() {
        GuiGraphics g = new GuiGraphics(Game.mc);
        // Renders the layer into a fresh GuiGraphics and returns the strings it drew, so an empty
        // list means nothing is on screen.
        RegisterGuiLayersEvent.layers().get(NexNPC.id("cinematic")).render(g, DeltaTracker.ZERO);
        return g.drawn();
    }

    static double fov() {
        // With a base of 70, a zoom of 30 gives 70 * (1 - 0.30) = 49, the value the preview test
        // expects.
        return NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(new Camera(), 70)).getFOV();
    }

    @Test
    void editorPreviewPlaysShow() {
        NexNpc npc = BossTest.npc("CineEdJ32");
        Game.edit(npc);
        Game.click("Boss");
        Game.click("Boss: OFF");
        Game.click("Phases (0)");
        Game.click("Cinematic");
        assertInstanceOf(CineScreen.class, Game.mc.screen);
        Game.click("Add effect");
        // One click from Burst gives Ring, the shape the saved show holds.
        Game.click("Shape: Burst");
        Game.click("Camera");
        BossTest.box("Title").setValue("Awaken");
        BossTest.box("Zoom").setValue("30");
        BossTest.box("Zoom").setValue("3x"); // refused, 30 stays
        // Answering No to Clear keeps the show as it was.
        Game.click("Clear");
        Game.click("No");
        // Test closes the editor and plays the show in the world.
        Game.click("Test");
        assertNull(Game.mc.screen);
        BossTest.ticks(20);
        assertEquals(List.of("Awaken"), hud());
        assertEquals(49, fov(), 0.01);
        // After 20 + 80 = 100 ticks the title is gone and the cinematic editor is open again.
        BossTest.ticks(80); // 4 s of title, then the editor comes back
        assertEquals(List.of(), hud());
        assertInstanceOf(CineScreen.class, Game.mc.screen);
        Game.click("Done");
        BossTest.press("Done");
        Game.click("General"); // the editor remembers its page
        Game.click("Save");
        Boss.Show show = Boss.read(npc.stats().boss).phases.get(0).show;
        assertEquals("Awaken", show.title);
        assertEquals(30, show.zoom);
        assertEquals(Boss.FxShape.RING, show.fx.get(0).shape);
    }

    @Test
    void fightSendsShowToClients() {
        NexNpc npc = BossTest.npc("CineFightJ32");
        Boss.Phase p1 = new Boss.Phase();
        p1.show.title = "Rise";
        p1.show.subtitle = "of the boss";
        p1.show.orbit = 2;
        p1.show.pause = 10;
        p1.show.pose = Boss.Pose.ROAR;
        BossTest.send(npc, BossTest.stats(npc, BossTest.boss(p1)));
        BossTest.hit(npc, 1);
        // Twenty-two ticks after the engaging hit, the show is running on the client.
        BossTest.ticks(22);
        // The client's copy of the NPC, found by the same network id, holds the client-side
        // animation state.
        NexNpc client = (NexNpc) Game.mc.level.getEntity(npc.getId());
        assertEquals(Boss.Pose.ROAR.ordinal(), client.clientAnim);
        assertEquals(List.of("Rise", "of the boss"), hud());
        // While the show runs, the camera sits on a Marker entity rather than the player.
        assertInstanceOf(Marker.class, Game.mc.getCameraEntity());
        BossTest.hit(npc, 5);
        assertEquals(100, npc.getHealth()); // hits whiff during the cutscene
        // The fight resets mid-cutscene: the server stops the show on the clients.
        Game.player.teleportTo(npc.getX() + 200, 64, 0.5);
        BossTest.ticks(110);
        assertEquals(List.of(), hud());
        assertEquals(Game.mc.player, Game.mc.getCameraEntity());
        assertEquals(0, client.clientAnimTicks);
    }

    @Test
    void geoAnimationPickedAndPlayed() {
        NexNpc npc = BossTest.npc("CineGeoJ32");
        Boss.Phase p1 = new Boss.Phase();
        p1.model = "geo:bosstest:golem"; // assets/bosstest/animations/npc/golem.animation.json (test resources)
        BossTest.send(npc, BossTest.stats(npc, BossTest.boss(p1)));
        Game.edit(npc);
        Game.click("Boss");
        Game.click("Phases (1)");
        Game.click("Cinematic");
        Game.click("Animation");
        Game.click("Animation: None");
        BossTest.pick("roar");
        BossTest.press("Done");
        BossTest.press("Done");
        Game.click("General");
        Game.click("Save");
        // The saved value is the full animation key from the file, not the "roar" search text.
        assertEquals("animation.golem.roar", Boss.read(npc.stats().boss).phases.get(0).show.geoAnim);

        BossTest.hit(npc, 1);
        BossTest.ticks(2);
        NexNpc client = (NexNpc) Game.mc.level.getEntity(npc.getId());
        assertEquals("animation.golem.roar", client.clientGeoAnim);
        // 30 ticks at 20 ticks per second is the clip's 1.5 s.
        assertEquals(30, client.clientAnimTicks); // the clip's own 1.5 s, with no pause set
    }
}
