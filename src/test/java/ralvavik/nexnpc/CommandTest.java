/*
 * Runs each /npcpao subcommand and /nexnpc_reply as the booted player. Each test checks both the
 * chat lines that Game.run returns and the state the command changes: NPCs, items, quests, faction
 * points, the journal flag, screens and chat. Tests that lower the player's permission restore
 * level 4 in a finally block, and tests that add quests, clones or dialogs remove them afterward,
 * since all tests share one world. The private helpers find NPCs by name, count inventory slots
 * and read tab completions straight from the server's command dispatcher.
 */
package ralvavik.nexnpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;

import ralvavik.nexnpc.client.ClientQuests;
import ralvavik.nexnpc.client.DialogManagerScreen;
import ralvavik.nexnpc.client.FactionScreen;
import ralvavik.nexnpc.client.GlobalScreen;
import ralvavik.nexnpc.client.QuestEditScreen;
import ralvavik.nexnpc.client.QuestManagerScreen;
import ralvavik.nexnpc.client.ShopScreen;
import ralvavik.nexnpc.clone.Clones;
import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.dialog.Dialogs;
import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.faction.Faction;
import ralvavik.nexnpc.faction.Factions;
import ralvavik.nexnpc.network.Network;
import ralvavik.nexnpc.quest.Quest;
import ralvavik.nexnpc.quest.Quests;
import ralvavik.nexnpc.role.Trainer;

/** J05-J16: the /npcpao commands and /nexnpc_reply, typed as the player "Dev". */
class CommandTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    private static NexNpc npc(String name) {
        // Takes the first loaded NPC with this exact name, removed ones included; orElseThrow
        // fails the test when none exists.
        return NexNpc.loaded().stream().filter(n -> n.settings().name().equals(name)).findFirst().orElseThrow();
    }

    private static int count(Item item) {
        // Counts the slots that hold the item, not the items in them, so a stack of any size
        // counts once.
        int n = 0;
        for (int i = 0; i < Game.player.getInventory().getContainerSize(); i++)
            if (Game.player.getInventory().getItem(i).is(item)) n++;
        return n;
    }

    private static List<String> suggest(String line) {
        var d = Game.server.getCommands().getDispatcher();
        // The partial line, with no leading slash, is parsed as the player; join waits for the
        // suggestion future, and only each suggestion's text is kept.
        return d.getCompletionSuggestions(d.parse(line, Game.player.createCommandSourceStack())).join()
                .getList().stream().map(s -> s.getText()).toList();
    }

    @Test
    void hubOpensOnlyWithPermission() { // J05
        // Starting with no screen makes sure the hub seen next was opened by this command.
        Game.mc.setScreen(null);
        Game.run("/npcpao");
        assertInstanceOf(GlobalScreen.class, Game.mc.screen);
        Game.mc.setScreen(null);
        Game.player.setPermissionLevel(0);
        try {
            // At level 0 the command answers with some feedback text and opens no screen.
            assertFalse(Game.run("/npcpao").isEmpty());
            assertNull(Game.mc.screen);
        } finally {
            Game.player.setPermissionLevel(4);
        }
    }

    @Test
    void wandAndClonerAreGiven() { // J06
        // The counts before the commands let the checks below expect exactly one more of each.
        int wands = count(NexNPC.WAND.get()), cloners = count(NexNPC.CLONER.get());
        assertEquals(List.of("You received the NPC Wand."), Game.run("/npcpao wand"));
        assertEquals(List.of("You received the NPC Cloner."), Game.run("/npcpao cloner"));
        assertEquals(wands + 1, count(NexNPC.WAND.get()));
        assertEquals(cloners + 1, count(NexNPC.CLONER.get()));
    }

    @Test
    void createAndSpawnPlaceNamedNpcs() { // J07
        // Every word after create forms the name, spaces included; the NPC stands on the player's
        // block and takes it as home.
        assertEquals(List.of("NPC Cmd Made Two created."), Game.run("/npcpao create Cmd Made Two"));
        NexNpc made = npc("Cmd Made Two");
        assertEquals(Game.player.blockPosition(), made.blockPosition());
        assertEquals(Game.player.blockPosition(), made.settings().home().orElseThrow());
        // spawn takes a dimension id and block coordinates before the name.
        assertEquals(List.of("NPC Cmd Nether created."), Game.run("/npcpao spawn minecraft:the_nether 5 70 -3 Cmd Nether"));
        NexNpc nether = npc("Cmd Nether");
        assertEquals(Level.NETHER, nether.level().dimension());
        assertEquals(new BlockPos(5, 70, -3), nether.blockPosition());
        // An unknown dimension gives an error line and creates nothing.
        assertEquals(List.of("Unknown dimension 'minecraft:nowhere'"), Game.run("/npcpao spawn minecraft:nowhere 5 70 5 Cmd Lost"));
        assertTrue(NexNpc.loaded().stream().noneMatch(n -> n.settings().name().equals("Cmd Lost")));
    }

    @Test
    void npcActionsByNameAndSelector() { // J08
        Game.run("/npcpao create Cmd Act");
        Game.run("/npcpao create CmdAct_2");
        NexNpc a = npc("Cmd Act"), b = npc("CmdAct_2");
        // Quotes select a name with spaces, and matching ignores case, since "cmd act" finds the
        // same NPC.
        assertEquals(List.of("1 NPC hidden"), Game.run("/npcpao npc \"Cmd Act\" hide"));
        assertTrue(a.hidden());
        assertEquals(List.of("1 NPC visible"), Game.run("/npcpao npc \"cmd act\" show"));
        assertFalse(a.hidden());
        assertEquals(List.of("1 NPC friendly"), Game.run("/npcpao npc CmdAct_2 friendly"));
        assertTrue(b.peaceful());
        // hostile clears the peaceful flag and reports it as "normal".
        assertEquals(List.of("1 NPC normal"), Game.run("/npcpao npc CmdAct_2 hostile"));
        assertFalse(b.peaceful());
        a.addTag("cmdact");
        b.addTag("cmdact");
        // npcs takes an entity selector; both tagged NPCs are counted.
        assertEquals(List.of("2 NPC still"), Game.run("/npcpao npcs @e[tag=cmdact] freeze"));
        assertTrue(a.still() && b.still());
        assertEquals(List.of("2 NPC active"), Game.run("/npcpao npcs @e[tag=cmdact] unfreeze"));
        assertFalse(a.still() || b.still());
        // The NPC is moved and hurt so that restore has something to undo: it returns to home and
        // full health.
        a.teleportTo(a.getX() + 6, a.getY(), a.getZ());
        a.setHealth(5);
        assertEquals(List.of("1 NPC restored"), Game.run("/npcpao npc \"Cmd Act\" restore"));
        assertEquals(a.settings().home().orElseThrow(), a.blockPosition());
        assertEquals(a.getMaxHealth(), a.getHealth());
        b.questRole = 1; // quest-role NPCs are skipped
        assertEquals(List.of("0 NPC removed (restorable from Global > Backup)"), Game.run("/npcpao npc CmdAct_2 remove"));
        b.questRole = 0;
        assertEquals(List.of("1 NPC removed (restorable from Global > Backup)"), Game.run("/npcpao npc CmdAct_2 remove"));
        assertTrue(b.isRemoved());
        // An unmatched name gives a hint line, with the name shown in lower case, and then still a
        // zero-count result line.
        assertEquals(List.of("No loaded NPC named \"cmd nobody\" (a player must be nearby).", "0 NPC hidden"),
                Game.run("/npcpao npc \"Cmd Nobody\" hide"));
        List<String> names = suggest("npcpao npc cmd");
        // Completions put quotes around names that contain spaces and leave the others bare; the
        // typed prefix matches regardless of case.
        assertTrue(names.contains("\"Cmd Act\"") && names.contains("CmdAct_2"), names.toString());
        // A quoted partial prefix completes to the quoted name.
        assertEquals(List.of("\"Cmd Act\""), suggest("npcpao npc \"cmd ac"));
        Game.run("/npcpao npc \"Cmd Act\" remove");
    }

    @Test
    void cloneSpawnsServerClone() { // J09
        Game.run("/npcpao create Cmd Template");
        NexNpc template = npc("Cmd Template");
        // A server clone of the template is stored in tab 7 as "Cmd Copy"; the spawned NPC keeps
        // the template's own name.
        Clones.of(Game.server).put(7, "Cmd Copy", Clones.snapshot(template));
        assertTrue(suggest("npcpao clone ").contains("7"));
        assertTrue(suggest("npcpao clone 7 minecraft:overworld 0 64 0 Cmd").contains("Cmd Copy"));
        int before = NexNpc.loaded().size();
        // The clone name matches regardless of case, and decimal coordinates are floored to the
        // block: 20.7 gives 20 and -4.2 gives -5, so home is (20, 64, -5).
        assertEquals(List.of("Cmd Template spawned."), Game.run("/npcpao clone 7 minecraft:overworld 20.7 64 -4.2 cmd copy"));
        assertEquals(before + 1, NexNpc.loaded().size());
        NexNpc copy = NexNpc.loaded().stream().filter(n -> n.settings().name().equals("Cmd Template") && n != template)
                .findFirst().orElseThrow();
        assertEquals(new BlockPos(20, 64, -5), copy.settings().home().orElseThrow());
        assertEquals(List.of("No server clone named \"Cmd Gone\" in tab 7"),
                Game.run("/npcpao clone 7 minecraft:overworld 0 64 0 Cmd Gone"));
        // Removing the clone leaves tab 7 for other tests without it.
        Clones.of(Game.server).remove(7, "Cmd Copy");
    }

    @Test
    void questStartCompleteReset() { // J10
        Quests quests = Quests.of(Game.server);
        // Highest existing id plus one (0 in an empty store), so the new quest does not replace
        // another.
        int id = quests.list().stream().mapToInt(q -> q.id).max().orElse(-1) + 1;
        Quest.Objective step = new Quest.Objective();
        // The MANUAL step keeps the quest ACTIVE after start until complete is run.
        step.type = Quest.Type.MANUAL;
        Quest q = Quest.create(id, "Cmd Quest", "General", 0, 0);
        q.objectives.add(step);
        quests.put(q);
        // start answers with the quest name; the target may be a player name or a selector such as
        // @p.
        assertEquals(List.of("Cmd Quest"), Game.run("/npcpao quest Dev " + id + " start"));
        assertEquals(Quests.Status.ACTIVE, Quests.status(Game.player, id));
        Game.run("/npcpao quest @p " + id + " complete");
        assertEquals(Quests.Status.DONE, Quests.status(Game.player, id));
        Game.run("/npcpao quest Dev " + id + " reset");
        assertEquals(Quests.Status.NOT_STARTED, Quests.status(Game.player, id));
        // An id 50 past the new one matches no quest and gives no feedback lines.
        assertEquals(List.of(), Game.run("/npcpao quest Dev " + (id + 50) + " start"));
        quests.remove(id);
    }

    @Test
    void pointsGetSetAdd() { // J11
        Faction f = Factions.of(Game.server).get(0);
        // The player's points are saved here and written back in finally.
        int old = Factions.points(Game.player, f);
        try {
            assertEquals(List.of("Dev, faction " + f.name() + ": " + old + " points"), Game.run("/npcpao points Dev 0 get"));
            Game.run("/npcpao points Dev 0 set 40");
            assertEquals(40, Factions.points(Game.player, f));
            assertEquals(List.of("Dev, faction " + f.name() + ": 45 points"), Game.run("/npcpao points @s 0 add 5"));
            // 45 plus -2,000,000 would be -1,999,955, but the result shows -1000000, so points do
            // not go below that floor.
            assertEquals(List.of("Dev, faction " + f.name() + ": -1000000 points"), Game.run("/npcpao points Dev 0 add -2000000"));
            // A non-integer amount fails with the parser's own message.
            assertEquals(List.of("Expected integer"), Game.run("/npcpao points Dev 0 add lots"));
        } finally {
            Factions.setPoints(Game.player, f, old);
        }
    }

    @Test
    void journalAlertAndClear() { // J12
        // The seen mark is set first, so the flag checked next can only have come from the alert.
        ClientQuests.markSeen();
        assertEquals(List.of("Journal alert shown to 1 players"), Game.run("/npcpao journal Dev alert"));
        assertTrue(ClientQuests.hasNew());
        // @a works as a target; the count is the number of players reached.
        assertEquals(List.of("Journal alert removed for 1 players"), Game.run("/npcpao journal @a clear"));
        assertFalse(ClientQuests.hasNew());
    }

    @Test
    void debugFeedShowsNpcClicks() { // J13
        Game.run("/npcpao create Cmd Debugged");
        NexNpc npc = npc("Cmd Debugged");
        assertEquals(List.of("Debug feed on."), Game.run("/npcpao debug"));
        try {
            // The chat size is recorded so that only lines added by this click are read.
            int seen = Game.mc.chatLog().size();
            Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
            Game.mc.tick();
            String line = Game.mc.chatLog().get(seen).getString();
            // The feed line begins with a prefix, the player, the NPC's name and its entity id.
            assertTrue(line.startsWith("[NexNPC] Dev » NPC Cmd Debugged (#" + npc.getId() + ")"), line);
        } finally {
            // The second toggle turns the feed off in finally, even when the check failed.
            assertEquals(List.of("Debug feed off."), Game.run("/npcpao debug"));
        }
        int seen = Game.mc.chatLog().size();
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        // With the feed off, the click adds no chat line.
        assertEquals(seen, Game.mc.chatLog().size());
    }

    @Test
    void factionQuestAndDialogManagersOpen() { // J14
        Game.run("/npcpao factions");
        assertInstanceOf(FactionScreen.class, Game.mc.screen);
        Game.run("/npcpao dialogs");
        assertInstanceOf(DialogManagerScreen.class, Game.mc.screen);
        Game.run("/npcpao quests");
        assertInstanceOf(QuestManagerScreen.class, Game.mc.screen);
        // The quest count before pressing New quest, to check that exactly one was added.
        int before = Quests.of(Game.server).list().size();
        // At the 427-wide GUI the search box covers the button's left end: press its right end.
        for (var w : Game.mc.screen.children())
            if (w instanceof net.minecraft.client.gui.components.AbstractWidget b && b.getMessage().getString().equals("New quest"))
                Game.mc.screen.mouseClicked(b.getX() + b.getWidth() - 2, b.getY() + 1, 0);
                // This tick is outside the loop and runs once, after the press.
                Game.mc.tick();
        assertEquals(before + 1, Quests.of(Game.server).list().size());
        // The manager opened by the command is a live viewer: the new quest opens in the editor.
        assertInstanceOf(QuestEditScreen.class, Game.mc.screen);
        Game.mc.setScreen(null);
    }

    @Test
    void dialogManagerFromCommandGetsOthersEdits() { // J14, live updates
        ServerPlayer ed = Game.server.getPlayerList().getPlayerByName("CmdEd");
        // An already joined CmdEd is reused; otherwise one joins at level 4 to act as a second
        // editor.
        if (ed == null) ed = Game.server.getPlayerList().join("CmdEd", 4);
        Game.run("/npcpao dialogs");
        assertInstanceOf(DialogManagerScreen.class, Game.mc.screen);
        Dialogs dialogs = Dialogs.of(Game.server);
        // Highest existing dialog id plus one, so the new dialog replaces none.
        int id = dialogs.list().stream().mapToInt(c -> c.id).max().orElse(-1) + 1;
        var tag = new net.minecraft.nbt.CompoundTag();
        tag.put("conversations", Network.encodeConversations(
                List.of(Conversation.create(id, "Cmd Ed Dialog", "General")), Game.server.registryAccess()));
        ServerPlayer author = ed;
        // The serverbound DialogData handler is called directly with a context whose player is the
        // second editor, as if that editor's client had saved the dialog.
        NetworkRegistry.get(Network.DialogData.TYPE).handler(PacketFlow.SERVERBOUND).handle(new Network.DialogData(tag),
                new IPayloadContext() {
                    public ServerPlayer player() { return author; }
                    public PacketFlow flow() { return PacketFlow.SERVERBOUND; }
                });
        Game.mc.tick();
        try {
            // The manager that is already open lists the new dialog without being reopened.
            assertTrue(Game.mc.renderScreen().stream().anyMatch(t -> t.endsWith("Cmd Ed Dialog")));
        } finally {
            Game.mc.setScreen(null);
            dialogs.remove(id);
            // The second player leaves and the dialog is removed so later tests do not see them.
            Game.server.getPlayerList().leave(ed);
        }
    }

    @Test
    void shopAndBattleFromCommand() { // J15
        Game.run("/npcpao create Cmd Trader");
        NexNpc npc = npc("Cmd Trader");
        Game.mc.setScreen(null);
        // shop takes the NPC, then the player who sees the shop.
        Game.run("/npcpao shop \"Cmd Trader\" Dev");
        assertInstanceOf(ShopScreen.class, Game.mc.screen);
        assertTrue(Game.mc.renderScreen().contains("Cmd Trader"), Game.mc.renderScreen().toString());
        Game.mc.setScreen(null);
        Trainer.Mon mon = new Trainer.Mon();
        mon.species = "pikachu";
        // The NPC needs its trainer role on and a team member, and the player needs a party
        // member, before the battle command runs.
        npc.trainer.enabled = true;
        npc.trainer.teams.get(0).add(mon);
        PlayerExtensionsKt.party(Game.player).add(PokemonProperties.Companion.parse("bulbasaur level=5").create());
        Game.run("/npcpao battle \"Cmd Trader\" Dev");
        // A true result from fleeBattle is taken as proof that the command started a battle.
        assertTrue(BattleRegistry.fleeBattle(Game.player));
    }

    @Test
    void replyAnswersChatDialog() { // J16
        Dialogs dialogs = Dialogs.of(Game.server);
        int id = dialogs.list().stream().mapToInt(c -> c.id).max().orElse(-1) + 1;
        Conversation c = Conversation.create(id, "Cmd Chat", "General");
        // CHAT style sends the dialog into the chat log, where it can be read line by line.
        c.style = Conversation.Style.CHAT;
        Conversation.Node second = new Conversation.Node(1, 0, 0);
        second.text = "Second line";
        c.nodes.add(second);
        c.nodes.get(0).text = "First line";
        Conversation.Option go = new Conversation.Option();
        go.text = "Go on";
        // The option leads from the start node to node 1.
        go.target = 1;
        c.nodes.get(0).options.add(go);
        dialogs.put(c);
        Game.run("/npcpao create Cmd Talker");
        NexNpc npc = npc("Cmd Talker");
        // Assigning the dialog to the NPC makes a right-click start it.
        npc.apply(npc.settings().withDialogs(List.of(id)));
        int seen = Game.mc.chatLog().size();
        Game.player.interactOn(npc, InteractionHand.MAIN_HAND);
        Game.mc.tick();
        List<Component> lines = Game.mc.chatLog().subList(seen, Game.mc.chatLog().size());
        assertEquals("[Cmd Talker] First line", lines.get(0).getString());
        // The second line is the option; its click event runs /nexnpc_reply with the option's
        // index.
        assertEquals("/nexnpc_reply 0", click(lines.get(1)));
        // Replies are run at permission 0, which shows that answering needs no operator level.
        Game.player.setPermissionLevel(0);
        try {
            assertEquals("[Cmd Talker] Second line", Game.run(click(lines.get(1))).get(0));
            Game.run("/nexnpc_reply 9"); // no such option: the dialog closes
            // With the dialog closed, a further reply yields no lines.
            assertEquals(List.of(), Game.run("/nexnpc_reply 0"));
        } finally {
            Game.player.setPermissionLevel(4);
        }
        dialogs.remove(id);
    }

    private static String click(Component line) {
        // A depth-first search for the first click event value among the component and its
        // siblings; null when none has one.
        if (line.getStyle().getClickEvent() != null) return line.getStyle().getClickEvent().getValue();
        for (Component s : line.getSiblings()) {
            String v = click(s);
            if (v != null) return v;
        }
        return null;
    }
}
