package ralvavik.nexnpc;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInLoader;

/** The mod booted once per test JVM as the start boots it: loader, integrated server, one op player, client. */
final class Game {
    static MinecraftServer server;
    static ServerPlayer player;
    static Minecraft mc;

    private Game() {}

    /**
     * Boots the mod on the first call. Every call (one per test class) then starts from a fresh
     * player "Dev" (its saved data removed), newly joined at op level 4, in a world that other test
     * classes left no entities in.
     */
    static synchronized void boot() {
        if (server == null) {
            start();
        } else {
            mc.leaveWorld();
            // The leaving player runs from any battle it is still in, so the next one starts free.
            while (com.cobblemon.mod.common.battles.BattleRegistry.fleeBattle(player)) {
                continue;
            }
            server.getPlayerList().leave(player);
            try {
                Files.delete(server.getWorldPath(LevelResource.ROOT).resolve("playerdata/" + player.getUUID() + ".dat"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        for (ServerLevel level : server.getAllLevels()) {
            level.getEntitiesOfClass(Entity.class, new AABB(-3e7, -512, -3e7, 3e7, 512, 3e7),
                    e -> true).forEach(Entity::discard);
        }
        player = server.getPlayerList().join("Dev", 4);
        mc.joinWorld(player);
    }

    /** Dev logs out and joins again, as a player re-logging does. */
    static void rejoin() {
        mc.leaveWorld();
        server.getPlayerList().leave(player);
        player = server.getPlayerList().join("Dev", 4);
        mc.joinWorld(player);
    }

    /** The start's end and a new start: the server stops and a new one starts on the same world folder, Dev joins. */
    static void restart() {
        mc.leaveWorld();
        server.stop();
        server = new MinecraftServer(server.getWorldPath(LevelResource.ROOT));
        server.start();
        player = server.getPlayerList().join("Dev", 4);
        mc.joinWorld(player);
    }

    private static void start() {
        try {
            StandInLoader.load(Set.of("geckolib", "cobblemon"));
            server = new MinecraftServer(Files.createTempDirectory("nexnpc-test-world"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        server.start();
        mc = Minecraft.getInstance();
    }

    /** Runs a command as the player, ticks once, and returns the chat lines it added. */
    static List<String> run(String command) {
        int seen = mc.chatLog().size();
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        server.tick();
        mc.tick();
        List<Component> chat = mc.chatLog();
        return chat.subList(seen, chat.size()).stream().map(Component::getString).toList();
    }

    /**
     * Clicks the open screen's widget whose message is {@code text}, as a player's left click, then lets the
     * client tick once, in which the server's replies to what the click sent arrive.
     */
    static void click(String text) {
        for (GuiEventListener child : mc.screen.children()) {
            if (child instanceof AbstractWidget w && w.getMessage().getString().equals(text)) {
                mc.screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0);
                mc.tick();
                return;
            }
        }
        throw new AssertionError("No widget '" + text + "' on " + mc.screen.getClass().getSimpleName()
                + ": " + mc.renderScreen());
    }

    /** Opens the NPC editor as the wand's right-click does (the edit packet), then ticks the client for the reply. */
    static void edit(ralvavik.nexnpc.entity.NexNpc npc) {
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new ralvavik.nexnpc.network.Network.NpcAction(npc.getId(), ralvavik.nexnpc.network.Network.ACTION_EDIT));
        mc.tick();
    }

    /** Creates an NPC with {@code /npcpao create} at the player and returns it. */
    static ralvavik.nexnpc.entity.NexNpc spawn(String name) {
        run("/npcpao create " + name);
        return ralvavik.nexnpc.entity.NexNpc.loaded().stream().filter(n -> n.settings().name().equals(name))
                .findFirst().orElseThrow();
    }

    /** The open screen's {@code n}-th widget of the given type. */
    static <T> T widget(Class<T> type, int n) {
        return mc.screen.children().stream().filter(type::isInstance).map(type::cast).skip(n).findFirst().orElseThrow();
    }

    /** Left-clicks the widget as a player would, then lets the client tick once (see {@link #click}). */
    static void press(AbstractWidget w) {
        mc.screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0);
        mc.tick();
    }

    /** In the open ListPickerScreen, types the query into its search box and picks the first hit. */
    static void pick(String query) {
        net.minecraft.client.gui.components.EditBox search = widget(net.minecraft.client.gui.components.EditBox.class, 0);
        search.setValue(query);
        mc.screen.mouseClicked(search.getX() + 1, search.getY() + 23, 0);
        mc.tick();
    }

    /** In the open ItemChooserScreen, takes the stack from hotbar slot 0 and presses Done. */
    static void chooseItem(net.minecraft.world.item.ItemStack stack) {
        player.getInventory().setItem(0, stack);
        mc.screen.mouseClicked(mc.screen.width / 2 - 90 + 1, Math.max(30, mc.screen.height / 2 - 90) + 87, 0);
        click("Done");
        player.getInventory().setItem(0, net.minecraft.world.item.ItemStack.EMPTY);
    }

    /** How many of the item the player holds. */
    static int count(net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(item)) n += player.getInventory().getItem(i).getCount();
        return n;
    }

    static void clearInventory() {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            player.getInventory().setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
    }

    /** Makes a quest as the quest manager does (create, then a full save) and starts it for Dev with the command. */
    static ralvavik.nexnpc.quest.Quest newQuest(String name,
            java.util.function.Consumer<ralvavik.nexnpc.quest.Quest> setup) {
        net.minecraft.nbt.CompoundTag create = new net.minecraft.nbt.CompoundTag();
        create.putString("create", name);
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new ralvavik.nexnpc.network.QuestNet.Data(create));
        ralvavik.nexnpc.quest.Quest q = ralvavik.nexnpc.quest.Quests.of(server).list().stream()
                .filter(x -> x.name.startsWith(name + " ")).findFirst().orElseThrow().copy();
        setup.accept(q);
        net.minecraft.nbt.CompoundTag save = new net.minecraft.nbt.CompoundTag();
        save.put("quests", ralvavik.nexnpc.network.QuestNet.encode(List.of(q), server.registryAccess()));
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new ralvavik.nexnpc.network.QuestNet.Data(save));
        run("/npcpao quest Dev " + q.id + " start");
        return q;
    }

    /** A quest objective of the given type, target (entity/block/biome id), NPC name and amount. */
    static ralvavik.nexnpc.quest.Quest.Objective objective(ralvavik.nexnpc.quest.Quest.Type type, String target,
            String npc, int amount) {
        ralvavik.nexnpc.quest.Quest.Objective o = new ralvavik.nexnpc.quest.Quest.Objective();
        o.type = type;
        o.target = target;
        o.npc = npc;
        o.amount = amount;
        return o;
    }

    /** Runs n server and client ticks. */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            mc.tick();
        }
    }
}
