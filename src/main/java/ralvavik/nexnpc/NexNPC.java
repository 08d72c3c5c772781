/*
 * Sets up the mod when it loads. Deferred registers declare the NPC entity type, items, a menu
 * type and a creative tab, and the constructor attaches each register to the mod event bus so its
 * entries are created when registration runs. The constructor also registers the server config,
 * permission gathering, network setup, the NPC's attributes and the per-player attachment
 * registers. Cobblemon battle support is set up only when that mod is present. Static helpers
 * build namespaced resource ids and translation keys used across the mod, including Debug's chat
 * lines.
 */
package ralvavik.nexnpc;

import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

import ralvavik.nexnpc.compat.CobbleBattles;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.faction.Factions;
import ralvavik.nexnpc.item.ClonerItem;
import ralvavik.nexnpc.item.WandItem;
import ralvavik.nexnpc.menu.NpcEquipmentMenu;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.quest.Quests;

@Mod(NexNPC.MODID)
public class NexNPC {
    public static final String MODID = "nexnpc";
    public static final Logger LOGGER = LogUtils.getLogger();

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, MODID);
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * The supplier runs only when registration fires, so NPC.get() is valid only after that point;
     * this is why the attribute listener below reads it inside the event.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NexNpc>> NPC =
            ENTITIES.register("npc", () -> EntityType.Builder.of(NexNpc::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F) // player-sized
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
                    .build("npc"));

    public static final DeferredItem<WandItem> WAND =
            ITEMS.register("wand", () -> new WandItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<ClonerItem> CLONER =
            ITEMS.register("cloner", () -> new ClonerItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> PACKAGE =
            ITEMS.register("quest_package", () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * The egg takes the NPC holder rather than the finished type, so it can point at an entity
     * that is not registered yet; the two ints are its primary and secondary colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> SPAWN_EGG =
            ITEMS.register("npc_spawn_egg", () -> new DeferredSpawnEggItem(
                    NPC, 0x3A6EA5, 0xF2C14E, new Item.Properties()));

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.nexnpc"))
                    .icon(() -> new ItemStack(WAND.get()))
                    .displayItems((params, out) -> {
                        out.accept(WAND.get());
                        out.accept(CLONER.get());
                        out.accept(SPAWN_EGG.get());
                    })
                    .build());

    /**
     * The factory ignores the buffer, so a client-side menu is built from the window id and the
     * player's inventory alone.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<NpcEquipmentMenu>> EQUIPMENT_MENU =
            MENUS.register("equipment", () -> IMenuTypeExtension.create(
                    (id, inv, buf) -> new NpcEquipmentMenu(id, inv)));

    public NexNPC(IEventBus modBus, ModContainer container) {
        // Server-type config, so its values come from the server's nexnpc-server.toml under the
        // Perms.SPEC schema.
        container.registerConfig(ModConfig.Type.SERVER, Perms.SPEC, "nexnpc-server.toml");
        NeoForge.EVENT_BUS.addListener(Perms::gather);
        // Cobblemon-dependent systems register only when it's loaded.
        if (ModList.get().isLoaded("cobblemon")) {
            CobbleBattles.init();
        }
        // Each DeferredRegister has to be attached to the mod bus, or its holders never resolve
        // and their get() calls fail.
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        MENUS.register(modBus);
        TABS.register(modBus);
        modBus.addListener(Network::register);
        // Origin.announce runs once during common setup, after registries are populated.
        modBus.addListener(FMLCommonSetupEvent.class, e -> Origin.announce());
        modBus.addListener(EntityAttributeCreationEvent.class, e ->
                e.put(NPC.get(), NexNpc.createAttributes().build()));
        // Per-player data attachments.
        Factions.ATTACHMENTS.register(modBus);
        Quests.ATTACHMENTS.register(modBus);
    }

    /**
     * For example, id("npc") gives the location nexnpc:npc.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    /**
     * For example, key("debug.spawn") gives "nexnpc.debug.spawn", which is how Debug.log forms its
     * translatable keys.
     */
    public static String key(String path) {
        return MODID + "." + path;
    }
}
