/*
 * Client-only entry point that wires the mod's client side into the game, all from the
 * constructor. It registers the HUD config file, then adds mod-bus listeners for the NPC renderer,
 * the equipment menu screen, item tints, resource reload listeners, key mappings and GUI layers.
 * On the game bus it adds listeners for per-tick key handling, additions to the inventory screen,
 * drag routing, a check at login and a reset of client state at logout.
 */
package ralvavik.nexnpc.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import ralvavik.nexnpc.NexNPC;
import ralvavik.nexnpc.Origin;

@Mod(value = "nexnpc", dist = Dist.CLIENT)
public class NexNPCClient {

    /**
     * Opens the quest log and is bound to J by default; the compass and tracker keys start
     * unbound.
     */
    public static final KeyMapping LOG_KEY = new KeyMapping(
            "key.nexnpc.quest_log", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "key.categories.nexnpc");
    public static final KeyMapping COMPASS_KEY = new KeyMapping(
            "key.nexnpc.compass", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), "key.categories.nexnpc");
    public static final KeyMapping TRACKER_KEY = new KeyMapping(
            "key.nexnpc.tracker", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), "key.categories.nexnpc");

    public NexNPCClient(IEventBus bus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, HudConfig.SPEC, "nexnpc-hud.toml");
        bus.addListener(EntityRenderersEvent.RegisterRenderers.class,
                e -> e.registerEntityRenderer(NexNPC.NPC.get(), NexNpcRenderer::new));
        bus.addListener(RegisterMenuScreensEvent.class, e -> e.register(NexNPC.EQUIPMENT_MENU.get(),
                NpcEquipmentScreen::new));
        bus.addListener(RegisterColorHandlersEvent.Item.class, e -> {
            // Tints only layer 0 of the wand and the cloner with their skin colours, falling back
            // to a fixed ARGB value; -1 leaves every other layer untinted.
            e.register((stack, layer) -> layer == 0 ? Skin.get("tools").color("wand_tint", 0xFFB070FF) : -1,
                    NexNPC.WAND.get());
            e.register((stack, layer) -> layer == 0 ? Skin.get("tools").color("cloner_tint", 0xFFB070FF) : -1,
                    NexNPC.CLONER.get());
        });
        bus.addListener(RegisterClientReloadListenersEvent.class, e -> {
            e.registerReloadListener(DialogTheme.reloader());
            e.registerReloadListener(Skin.reloader());
            // Rescans Geo models on every resource reload.
            e.registerReloadListener((ResourceManagerReloadListener) rm -> GeoBridge.reload());
        });
        bus.addListener(RegisterKeyMappingsEvent.class, e -> {
            e.register(LOG_KEY);
            e.register(COMPASS_KEY);
            e.register(TRACKER_KEY);
        });
        bus.addListener(RegisterGuiLayersEvent.class, e -> {
            // The quest HUD draws just above the hotbar, and the cinematic layer goes above every
            // layer so it covers the rest of the HUD.
            e.registerAbove(VanillaGuiLayers.HOTBAR, NexNPC.id("quests"), QuestHud::render);
            e.registerAboveAll(NexNPC.id("cinematic"), Cinematic::gui);
        });
        Cinematic.register();

        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> {
            Minecraft mc = Minecraft.getInstance();
            RouteView.tick();
            // Each loop drains every click queued since the last tick. The quest log opens only
            // when no screen is open and a player exists, so extra presses in the same tick are
            // discarded.
            while (LOG_KEY.consumeClick()) {
                if (mc.screen == null && mc.player != null) {
                    mc.setScreen(new QuestLogScreen());
                }
            }
            while (COMPASS_KEY.consumeClick()) {
                // Every press flips the option, so two presses landing in one tick cancel out.
                HudToggle.flip(HudConfig.COMPASS, "hud.compass");
            }
            while (TRACKER_KEY.consumeClick()) {
                HudToggle.flip(HudConfig.TRACKER, "hud.tracker");
            }
        });

        // Survival inventory: adds the Quests button and, if enabled, the quest panel.
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Init.Post.class, e -> {
            Screen screen = e.getScreen();
            // The panel option is read each time an inventory screen initialises, so changing it
            // takes effect the next time the inventory opens.
            if (!(screen instanceof InventoryScreen inv)) {
                return;
            }
            e.addListener(new InventoryQuestButton(inv));
            if (HudConfig.PANEL.get()) {
                e.addListener(new InventoryQuestPanel(inv));
            }
        });
        // Drags on the inventory are offered to the quest panel first; when the panel takes one,
        // the event is cancelled so the inventory does not handle the same drag.
        NeoForge.EVENT_BUS.addListener(ScreenEvent.MouseDragged.Pre.class, e -> {
            if (!(e.getScreen() instanceof InventoryScreen)) {
                return;
            }
            for (GuiEventListener c : e.getScreen().children()) {
                if (c instanceof InventoryQuestPanel p && p.dragTo(e.getMouseX(), e.getMouseY())) {
                    e.setCanceled(true);
                }
            }
        });

        // Warns the player in chat when this copy is not the official release.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> {
            // Shown as a red chat line rather than an action-bar message; the fallback text
            // applies when the translation key is missing.
            if (!Origin.official()) {
                e.getPlayer().displayClientMessage(Component.translatableWithFallback(
                        NexNPC.key("origin.unofficial"),
                        "This copy of NexNPC was modified or is not the official release. Download the official NexNPC by Jane Doe / Example Works from CurseForge.")
                        .withStyle(ChatFormatting.RED), false);
            }
        });

        // Logging out clears the client-side quest, rule and mark state mirrored from the server.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> {
            // Clearing these four stores keeps state mirrored from one server from showing up on
            // the next connection.
            ClientQuests.reset();
            DialogRuleScreen.reset();
            ClientMarks.reset();
            QuestHud.reset();
        });
    }
}
