package ralvavik.nexnpc;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInLoader;

/** The mod booted once per test JVM as the start boots it: loader, integrated server, one op player, client. */
final class Game {
    static MinecraftServer server;
    static ServerPlayer player;
    static Minecraft mc;

    private Game() {}

    static synchronized void boot() {
        if (server != null) return;
        try {
            StandInLoader.load(Set.of("geckolib", "cobblemon"));
            server = new MinecraftServer(Files.createTempDirectory("nexnpc-test-world"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        server.start();
        player = server.getPlayerList().join("Dev", 4);
        mc = Minecraft.getInstance();
        mc.joinWorld(player);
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

    /** Clicks the open screen's widget whose message is {@code text}, as a player's left click. */
    static void click(String text) {
        for (GuiEventListener child : mc.screen.children()) {
            if (child instanceof AbstractWidget w && w.getMessage().getString().equals(text)) {
                mc.screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0);
                return;
            }
        }
        throw new AssertionError("No widget '" + text + "' on " + mc.screen.getClass().getSimpleName()
                + ": " + mc.renderScreen());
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

    /** Creates an NPC at the player with the command and returns it. */
    static ralvavik.nexnpc.entity.NexNpc createNpc(String name) {
        run("/npcpao create " + name);
        return player.serverLevel().getEntitiesOfClass(ralvavik.nexnpc.entity.NexNpc.class,
                player.getBoundingBox().inflate(8), n -> n.questRole == 0 && n.settings().name().equals(name)).get(0);
    }
}
