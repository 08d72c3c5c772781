/*
 * Drives the NPC editor end to end inside a booted game. Each test creates an NPC with the create
 * command and opens the editor by right-clicking it with the wand. It then changes widgets by
 * clicking their labels or typing into edit boxes, ends with Save, Cancel or another footer
 * action, and checks the NPC's settings, stats, size or rendering. Widgets are always looked up on
 * whatever screen is current, so each step must leave the page that holds the next label on
 * screen. NPCs made by a test are collected and discarded afterwards, and the open screen and held
 * item are cleared.
 */
package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import ralvavik.nexnpc.client.ModelPickerScreen;
import ralvavik.nexnpc.client.NexNpcRenderer;
import ralvavik.nexnpc.client.NpcEditorScreen;
import ralvavik.nexnpc.client.PartSlider;
import ralvavik.nexnpc.client.RouteScreen;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.entity.NpcStats;

/** J21 the NPC editor (pages, pickers, footer actions), with the route (J22) and appearance (J29) pages. */
class NpcEditorTest {
    /**
     * Runs once before any test in the class; every test relies on Game.mc, Game.player and
     * Game.server being ready.
     */
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    /**
     * JUnit builds a new test instance per test by default, so this list only holds the NPCs of
     * the running test.
     */
    private final List<NexNpc> made = new java.util.ArrayList<>();

    @AfterEach
    void close() {
        // Clearing the screen and the main hand here means the next test's wand click starts from
        // no open screen and an empty hand.
        Game.mc.setScreen(null);
        Game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An NPC the test already deleted through the editor is still in the list and goes through
        // the same two steps.
        for (NexNpc n : made) { n.deleting = true; n.discard(); }
    }

    private NexNpc create(String name) {
        Game.run("/npcpao create " + name);
        // The new NPC is found among the loaded ones by name, and the first match wins, so each
        // test uses a name no other test creates; orElseThrow fails the test if the command made
        // none.
        NexNpc npc = NexNpc.loaded().stream().filter(n -> n.settings().name().equals(name)).findFirst().orElseThrow();
        made.add(npc);
        return npc;
    }

    /** Right-clicks the NPC with the wand, as an editor does. */
    private static NpcEditorScreen wand(NexNpc npc) {
        Game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NexNPC.WAND.get()));
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        // The tick lets the client act on the interaction, so the editor is the current screen
        // before the assertion checks its type.
        Game.mc.tick();
        NpcEditorScreen editor = assertInstanceOf(NpcEditorScreen.class, Game.mc.screen);
        Game.click("General");                            // the editor reopens on the last page viewed
        return editor;
    }

    private static <T extends AbstractWidget> T widget(Class<T> type, String message) {
        // Keeps only widgets of the given type, then takes the first whose text starts with the
        // prefix. "Name" therefore matches a label that merely begins with it. On failure the
        // rendered screen text goes into the message.
        return Game.mc.screen.children().stream().filter(type::isInstance).map(type::cast)
                .filter(w -> w.getMessage().getString().startsWith(message)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + message + ": " + Game.mc.renderScreen()));
    }

    @Test
    void saveAppliesSettingsAndStatsOnTheServer() {
        NexNpc npc = create("EdSave");
        // Moving the NPC two blocks first makes "Set home here" record a block other than where it
        // spawned, so the home check below sees the new spot.
        npc.teleportTo(npc.getX() + 2, npc.getY(), npc.getZ());
        wand(npc);
        Game.click("Set home here");
        widget(EditBox.class, "Name").setValue("EdSaved");
        Game.click("Movement: Standing");                 // -> Wander
        widget(EditBox.class, "Radius").setValue("5");
        Game.click("Defense");
        widget(EditBox.class, "Health").setValue("40");
        widget(EditBox.class, "Melee resist").setValue("oops");   // unparsable: keeps the old value
        Game.click("Save");
        assertNull(Game.mc.screen);
        assertEquals("EdSaved", npc.settings().name());
        assertEquals(NpcSettings.Movement.WANDER, npc.settings().movement());
        assertEquals(5, npc.settings().motion().radius());
        // Home equals the block the NPC stands on after the move.
        assertEquals(npc.blockPosition(), npc.settings().home().orElseThrow());
        assertEquals(40.0, npc.stats().get(NpcStats.Stat.HEALTH));
        // The bad text was ignored, so the stat still holds its previous value, 0.0.
        assertEquals(0.0, npc.stats().get(NpcStats.Stat.MELEE_RESIST));
        // The new maximum also reaches the live entity: its current health is 40, not only the
        // stored stat.
        assertEquals(40f, npc.getHealth());
    }

    @Test
    void routeButtonsAreReachableAndSaveThePoints() {
        NexNpc npc = create("EdRoute");
        wand(npc);
        // Each click advances the movement mode, so Standing goes to Wander and the second click
        // goes to Route.
        Game.click("Movement: Standing");
        Game.click("Movement: Wander");                   // -> Route
        // The count in the label rises with each add, so the second click targets "(1)". Clear
        // route brings it back to "(0)", as the next lookup checks.
        Game.click("Add route point (0)");
        Game.click("Add route point (1)");
        Game.click("Clear route");                        // lay on the Invulnerable toggle before the mend
        widget(AbstractWidget.class, "Add route point (0)");
        assertEquals("Invulnerable: ON", widget(AbstractWidget.class, "Invulnerable").getMessage().getString());
        // One click leaves "In order", and the final check expects random order.
        Game.click("Route order: In order");
        Game.click("Add route point (0)");
        // The route screen opens with the single point added just before.
        Game.click("Edit route (1)");
        assertInstanceOf(RouteScreen.class, Game.mc.screen);
        BlockPos first = Game.player.blockPosition();
        // The player moves to the centre of the block three steps along x. For example, from block
        // (10, 64, -4) the player goes to (13.5, 64, -3.5), whose block is (13, 64, -4), which is
        // what second computes.
        Game.player.teleportTo(first.getX() + 3.5, first.getY(), first.getZ() + 0.5);
        Game.mc.tick();                                   // the client sees the move
        Game.click("Add route point (1/32)");             // appends where the player stands
        Game.click("▼");                                  // first row down: the new point leads
        BlockPos second = first.offset(3, 0, 0);
        // Coordinate rows are the rendered lines made of three comma-separated integers, in
        // display order.
        List<String> rows = Game.mc.renderScreen().stream().filter(t -> t.matches("-?\\d+, -?\\d+, -?\\d+")).toList();
        assertEquals(List.of(second.getX() + ", " + second.getY() + ", " + second.getZ(),
                first.getX() + ", " + first.getY() + ", " + first.getZ()), rows);
        // After the swap the first row is the new point, so removing it leaves only the original
        // point, as the saved list shows.
        Game.click("✖");                                  // first row removed
        Game.click("Done");                               // back to the editor
        Game.player.teleportTo(first.getX() + 0.5, first.getY(), first.getZ() + 0.5);
        Game.mc.tick();
        Game.click("Save");
        assertEquals(NpcSettings.Movement.ROUTE, npc.settings().movement());
        assertEquals(List.of(first), npc.settings().motion().points());
        assertTrue(npc.settings().motion().randomOrder());
        assertTrue(npc.settings().invulnerable());
    }

    @Test
    void cancelRestoreDeleteAndGlobal() {
        NexNpc npc = create("EdFoot");
        wand(npc);
        widget(EditBox.class, "Name").setValue("EdChanged");
        // Cancel closes the editor without applying the typed name.
        Game.click("Cancel");
        assertNull(Game.mc.screen);
        assertEquals("EdFoot", npc.settings().name());          // nothing sent

        npc.setHealth(5);
        // Low health and a three-block move away from home make both effects of Restore visible:
        // full health and a return to home.
        npc.teleportTo(npc.getX() + 3, npc.getY(), npc.getZ());
        wand(npc);
        Game.click("Restore");
        assertEquals(npc.getMaxHealth(), npc.getHealth());
        assertEquals(npc.settings().home().orElseThrow(), npc.blockPosition());

        Game.click("Delete");
        // Answering No keeps the editor open and the NPC alive; only Yes removes it.
        Game.click("No");
        assertInstanceOf(NpcEditorScreen.class, Game.mc.screen);
        assertFalse(npc.isRemoved());
        Game.click("Delete");
        Game.click("Yes");
        assertNull(Game.mc.screen);
        assertTrue(npc.isRemoved());

        NexNpc other = create("EdGlobal");
        wand(other);
        widget(EditBox.class, "Name").setValue("EdGlobal2");
        Game.click("NexNPC");
        // Compared by simple name, so the test needs no import of that screen class.
        assertEquals("GlobalScreen", Game.mc.screen.getClass().getSimpleName());
        assertEquals("EdGlobal2", other.settings().name());     // saved on the way out
    }

    /** Clicks the widget whose message starts with {@code prefix}. */
    private static void press(String prefix) {
        AbstractWidget w = widget(AbstractWidget.class, prefix);
        // Left-clicks one pixel inside the widget's top-left corner through the screen, then
        // ticks. It serves labels whose tail varies, such as the current model name.
        Game.mc.screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0);
        Game.mc.tick();
    }

    /** Draws the NPC the way the world renderer does and returns its renderer. */
    private static NexNpcRenderer render(NexNpc npc) {
        NexNpcRenderer r = (NexNpcRenderer) Game.mc.getEntityRenderDispatcher().getRenderer(npc);
        // No partial tick, no yaw and a fresh pose stack. Every render type gets a no-op vertex
        // consumer, so nothing is drawn, but the renderer still runs its per-frame work.
        r.render(npc, 0f, 0f, new PoseStack(), type -> VertexConsumer.NOOP, 0xF000F0);
        return r;
    }

    private static void pickModel(String search, String row) {
        Game.click("Appearance");
        // The model button's text continues with the current model, so it is pressed by prefix.
        press("Model: ");
        assertInstanceOf(ModelPickerScreen.class, Game.mc.screen);
        widget(EditBox.class, "Search").setValue(search);
        // The search text filters the picker rows before the row is pressed by its label prefix.
        press(row);
    }

    @Test
    void appearanceModelSkinScaleAndParts() {
        NexNpc plain = create("EdPlain");
        NexNpc npc = create("EdLook");
        wand(npc);
        pickModel("zombie", "entity.minecraft.zombie  minecraft");
        Game.click("Skin source: Player name");
        // Skin source cycles from Player name to URL to Resource.
        Game.click("Skin source: URL");                       // -> Resource: the skin is picked from textures
        // "..." opens the texture list, and choosing npc/guard stores the skin as the full texture
        // path asserted below.
        Game.click("...");
        Game.click("npc/guard");
        Game.click("Slim arms: OFF");
        widget(EditBox.class, "Scale").setValue("2");
        PartSlider head = widget(PartSlider.class, "Head: 100%");
        // A click one pixel short of the slider's right end drives the head to its top value,
        // checked below as 2f, that is 200%.
        Game.mc.screen.mouseClicked(head.getX() + head.getWidth() - 1, head.getY() + 1, 0);
        Game.mc.tick();
        Game.click("Save");
        Game.server.tick();                                   // the size follows the scale once a tick

        NpcSettings s = npc.settings();
        assertEquals("minecraft:zombie", npc.model());
        assertEquals(NpcSettings.SkinMode.RESOURCE, s.skinMode());
        assertEquals("npctest:textures/npc/guard.png", s.skin());
        assertTrue(s.slim());
        assertEquals(2f, s.parts().head());
        assertEquals(2f, npc.getScale());
        // With scale 2 the bounding box is twice the zombie's base height.
        assertEquals(EntityType.ZOMBIE.getDimensions().height() * 2, npc.getBbHeight(), 1e-4);
        render(npc);                                          // drawn as its disguise
        assertInstanceOf(Zombie.class, npc.clientDisguise);
        // The disguise follows the NPC's position and carries its scale through the scale
        // attribute.
        assertEquals(npc.getX(), npc.clientDisguise.getX());
        assertEquals(2.0, npc.clientDisguise.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.SCALE));

        wand(npc);
        pickModel("knight", "GeckoLib · knight  npctest");   // a GeckoLib model from resources
        Game.click("Save");
        assertEquals("geo:npctest:knight", npc.model());
        // The geo model keeps scale 2, so its height is twice that of the unscaled plain NPC.
        assertEquals(plain.getBbHeight() * 2, npc.getBbHeight(), 1e-4);
        render(npc);
        assertTrue(npc.clientGeo != null);
        wand(npc);
        widget(EditBox.class, "Title").setValue("Sir");
        Game.click("Save");
        render(npc);
        assertEquals("Sir", npc.clientTitle.getString());    // the geo model's name tag has its title too

        wand(npc);
        // An empty search with the "Player" row clears the model to the empty string, the default
        // player look.
        pickModel("", "Player");
        Game.click("Save");
        assertEquals("", npc.model());
        assertEquals(ResourceLocation.parse("npctest:textures/npc/guard.png"), render(npc).getTextureLocation(npc));
        var slimModel = render(npc).getModel();
        assertEquals(2f, slimModel.head.xScale);              // the head slider at 200%
        assertEquals(1f, slimModel.body.xScale);
        // Slim arms give a different model instance from the plain NPC's wide-armed one.
        assertTrue(slimModel != render(plain).getModel());    // slim arms vs wide
        // The plain NPC has no skin set and shows the default texture.
        assertEquals(ralvavik.nexnpc.client.SkinCache.DEFAULT, render(plain).getTextureLocation(plain));

        // A URL skin loads in the background through SkinCache; the default stands in meanwhile.
        wand(plain);
        Game.click("Appearance");
        Game.click("Skin source: Player name");
        String url = NpcEditorTest.class.getResource("/assets/npctest/textures/npc/guard.png").toString();
        widget(EditBox.class, "Skin").setValue(url);
        widget(EditBox.class, "Scale").setValue("abc");         // not a number: the scale stays
        Game.click("Save");
        // Scale stays at 1f because "abc" does not parse.
        assertEquals(1f, plain.settings().scale());
        ResourceLocation loaded = null;
        // Polls up to 200 ticks, sleeping 10 ms each, until the renderer reports a texture other
        // than the default. The loop ends as soon as one appears.
        for (int i = 0; i < 200 && (loaded == null || loaded.equals(ralvavik.nexnpc.client.SkinCache.DEFAULT)); i++) {
            Game.mc.tick();
            loaded = render(plain).getTextureLocation(plain);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // A loaded URL skin is registered under the nexnpc namespace, unlike the default.
        assertEquals("nexnpc", loaded.getNamespace());
        // The renderer's id names the downloaded image, registered as a texture.
        assertInstanceOf(DynamicTexture.class, Game.mc.getTextureManager().getTexture(loaded));
    }

    @Test
    void statPagesColorAndItemPickers() {
        NexNpc npc = create("EdPages");
        wand(npc);
        // Opens the name colour picker; the hex box accepts the value and Done returns to the
        // editor.
        press("Color");                                      // name colour
        widget(EditBox.class, "hex").setValue("#FF8800");
        Game.click("Done");
        Game.click("Combat");
        // One click moves the mode from Fight back to the next value, asserted as FLEE; the
        // faction click likewise yields 2.
        Game.click("When attacked: Fight back");
        Game.click("Faction: Neutral");
        widget(EditBox.class, "Aggro range").setValue("99");   // clamped to 64
        Game.click("Defense");
        Game.click("Fire immune: OFF");
        Game.click("Respawn");
        // One click past Always gives DAY, as asserted below.
        Game.click("Respawn: Always");
        widget(EditBox.class, "Respawn time").setValue("5");
        Game.click("Loot");
        Game.click("Add item");
        widget(EditBox.class, "Search").setValue("minecraft:bow");
        // Clicks the horizontal centre at height 53, where the filtered item list places its first
        // row.
        Game.mc.screen.mouseClicked(Game.mc.screen.width / 2.0, 53, 0);   // the first row
        Game.mc.tick();
        Game.click("Save");

        NpcStats st = npc.stats();
        assertEquals(0xFF8800, npc.settings().colors().name());
        assertEquals(NpcStats.OnAttacked.FLEE, st.onAttacked);
        assertEquals(2, st.faction);
        assertEquals(64.0, st.get(NpcStats.Stat.AGGRO_RANGE));
        // The clamped aggro range of 64 also sets the follow range attribute.
        assertEquals(64.0, npc.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE));
        assertTrue(st.has(NpcStats.Flag.FIRE_IMMUNE) && npc.fireImmune());
        assertEquals(NpcStats.RespawnMode.DAY, st.respawn);
        assertEquals(5.0, st.get(NpcStats.Stat.RESPAWN_SECONDS));
        assertEquals(1, st.drops.size());
        assertEquals("minecraft:bow", st.drops.getCompound(0).getCompound("item").getString("id"));
        // An item added this way starts with a chance of 100.
        assertEquals(100, st.drops.getCompound(0).getInt("chance"));
    }

    @Test
    void interactionPageAddsOrdersAndRemovesDialogs() {
        var dialogs = ralvavik.nexnpc.dialog.Dialogs.of(Game.server);
        // Two conversations with fixed ids are put in the server's store before the editor opens,
        // so the search can list them. They are removed at the end of the test.
        dialogs.put(ralvavik.nexnpc.dialog.Conversation.create(9201, "EdDlgFirst", "General"));
        dialogs.put(ralvavik.nexnpc.dialog.Conversation.create(9202, "EdDlgSecond", "General"));
        NexNpc npc = create("EdTalk");
        wand(npc);
        Game.click("Interaction");
        for (String name : new String[] {"EdDlgFirst", "EdDlgSecond"}) {
            Game.click("Add existing");
            widget(EditBox.class, "Search").setValue(name);
            Game.mc.screen.mouseClicked(Game.mc.screen.width / 2.0, 53, 0);   // the first row
            Game.mc.tick();
        }
        // Rows are numbered from 1 in the order added, so row 2 is the second dialog.
        assertEquals("2. EdDlgSecond  ✎", widget(AbstractWidget.class, "2. ").getMessage().getString());
        // All "▲" buttons in child order; index 1 belongs to the second row, and pressing it swaps
        // the two rows.
        List<AbstractWidget> ups = Game.mc.screen.children().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).filter(w -> w.getMessage().getString().equals("▲")).toList();
        Game.mc.screen.mouseClicked(ups.get(1).getX() + 1, ups.get(1).getY() + 1, 0);   // second row up
        Game.mc.tick();
        Game.click("Save");
        // The saved order follows the swapped rows: 9202 before 9201.
        assertEquals(List.of(9202, 9201), npc.settings().dialogs());

        wand(npc);
        Game.click("Interaction");
        // The first row is now 9202, so removing it leaves only 9201.
        Game.click("✖");                                    // first row removed
        Game.click("Save");
        assertEquals(List.of(9201), npc.settings().dialogs());
        dialogs.remove(9201);
        dialogs.remove(9202);
    }
}
