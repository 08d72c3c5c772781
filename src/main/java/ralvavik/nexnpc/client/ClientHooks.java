/*
 * Client-side entry points that turn server messages into screen changes, sound playback, chat
 * lines and updates to static client state. Each method reads the Minecraft singleton and then
 * opens a screen, forwards the data to a screen that is already open, or writes into holders such
 * as ClientQuests and ClientMarks. Several handlers return without doing anything when no client
 * level is loaded. One sound preview at a time is kept in two static fields, which previewing,
 * togglePreview and stopPreview share. cloneData and roleData choose their work from an "action"
 * string and ignore values they don't know.
 */
package ralvavik.nexnpc.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import ralvavik.nexnpc.entity.NexNpc;
import ralvavik.nexnpc.entity.NpcSettings;
import ralvavik.nexnpc.entity.NpcStats;

public final class ClientHooks {
    /**
     * The sound instance now previewing, with its id in previewId. togglePreview sets both fields
     * together and stopPreview clears both together, so previewId is non-null only while preview
     * is too.
     */
    private static net.minecraft.client.resources.sounds.SimpleSoundInstance preview;
    private static String previewId;

    private ClientHooks() {
    }

    public static void openEditor(int entityId, CompoundTag settings, CompoundTag stats, CompoundTag factions) {
        Minecraft minecraft = Minecraft.getInstance();
        // The entity must be loaded in the client level and must be a NexNpc. Otherwise the editor
        // is not opened and the payload is dropped.
        if (minecraft.level != null && minecraft.level.getEntity(entityId) instanceof NexNpc npc) {
            Map<Integer, String> dialogs = new LinkedHashMap<>();
            // Type 10 selects compound entries. The LinkedHashMap keeps the server's order. If an
            // id appears twice, the later name wins but the key keeps its first position.
            net.minecraft.nbt.ListTag dialogList = factions.getList("dialogs", 10);
            for (int i = 0; i < dialogList.size(); i++) {
                dialogs.put(dialogList.getCompound(i).getInt("id"), dialogList.getCompound(i).getString("name"));
            }
            // Quest names are refreshed from the same payload before the editor screen is built.
            ClientQuests.names(factions);
            minecraft.setScreen(new NpcEditorScreen(npc, NpcSettings.fromTag(settings), NpcStats.fromTag(stats),
                    ralvavik.nexnpc.network.Network.decode(factions), dialogs));
        }
    }

    // ---- sound preview ----

    public static boolean previewing(String sound) {
        // This is true only for the id that is currently previewing, and only while the sound
        // manager still reports that instance as active. A preview that has finished on its own
        // reads false.
        return sound != null && sound.equals(previewId) && preview != null
                && Minecraft.getInstance().getSoundManager().isActive(preview);
    }

    /** Starts previewing a sound client-side, or stops it when it was already playing. */
    public static void togglePreview(String sound) {
        // The state must be read before stopPreview clears the fields. Toggling the playing sound
        // just stops it. Asking for a different sound stops the old one and starts the new one.
        boolean was = previewing(sound);
        stopPreview();
        if (was || sound == null || sound.isBlank()) return;
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(sound);
        // tryParse yields null for a malformed id, and then nothing plays. Any earlier preview has
        // already been stopped.
        if (id == null) return;
        // createVariableRangeEvent builds a SoundEvent straight from the id. forUI makes a
        // non-positional instance with pitch and volume of 1.
        preview = net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                net.minecraft.sounds.SoundEvent.createVariableRangeEvent(id), 1f, 1f);
        previewId = sound;
        Minecraft.getInstance().getSoundManager().play(preview);
    }

    public static void stopPreview() {
        if (preview != null) Minecraft.getInstance().getSoundManager().stop(preview);
        preview = null;
        previewId = null;
    }

    /** One-shot playback of a sound by id. */
    public static void playSound(String sound) {
        // No instance is kept, so a sound started here cannot be stopped through stopPreview.
        if (sound == null || sound.isBlank()) return;
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(sound);
        if (id == null) return;
        Minecraft.getInstance().getSoundManager().play(
                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                        net.minecraft.sounds.SoundEvent.createVariableRangeEvent(id), 1f, 1f));
    }

    public static void showNearby(java.util.List<ralvavik.nexnpc.network.Network.NearbyEntry> entries) {
        Minecraft.getInstance().setScreen(new NearbyScreen(entries));
    }

    // ---- dialog ----

    public static void showDialog(int npcId, String npcName, String text, java.util.List<Integer> indexes,
                                  java.util.List<String> options, String startSound, int style,
                                  String theme, int color) {
        Minecraft minecraft = Minecraft.getInstance();
        // A negative npc id is a close signal. Only a DialogScreen is closed, and any other screen
        // stays open.
        if (npcId < 0) {
            if (minecraft.screen instanceof DialogScreen) {
                minecraft.setScreen(null);
            }
            return;
        }
        // npc is null when the entity is not loaded or is not a NexNpc. The dialog screen and the
        // chat path still run and receive null.
        NexNpc npc = minecraft.level != null ? minecraft.level.getEntity(npcId) instanceof NexNpc n ? n : null : null;
        ralvavik.nexnpc.dialog.Conversation.Style[] styles = ralvavik.nexnpc.dialog.Conversation.Style.values();
        ralvavik.nexnpc.dialog.Conversation.Style kind =
                styles[Math.floorMod(style, styles.length)];
        if (kind == ralvavik.nexnpc.dialog.Conversation.Style.CHAT) {
            chat(npc, npcName, text, indexes, options, color);
            // Chat style doesn't use the dialog screen; close one left open.
            if (minecraft.screen instanceof DialogScreen) minecraft.setScreen(null);
        } else {
            minecraft.setScreen(new DialogScreen(npc, npcName, text, indexes, options, kind, theme, color));
        }
        // The start sound plays for both the chat style and the screen styles. playSound skips
        // blank or unparsable ids without playing anything.
        playSound(startSound);
    }

    private static void chat(NexNpc npc, String npcName, String text, java.util.List<Integer> indexes,
                             java.util.List<String> options, int color) {
        Minecraft minecraft = Minecraft.getInstance();
        // The local player's name replaces {player} in the text and in every option.
        String who = minecraft.getUser().getName();
        // Empty text falls back to the translated "choose topic" prompt.
        String line = text.isEmpty()
                ? Component.translatable(ralvavik.nexnpc.NexNPC.key("dialog.choose_topic")).getString()
                : text;
        minecraft.gui.getChat().addMessage(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                .append(color >= 0
                        ? Component.literal(npcName).withColor(color)
                        : NpcSettings.colored(npcName)
                        .copy().withStyle(ChatFormatting.GOLD))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                .append(NpcSettings.colored(line.replace("{player}", who))));
        // Options and indexes are paired by position, so indexes must hold at least options.size()
        // entries.
        for (int i = 0; i < options.size(); i++) {
            minecraft.gui.getChat().addMessage(Component.literal("  ")
                    .append(option(NpcSettings.colored(options.get(i)
                                    .replace("{player}", who)),
                            indexes.get(i))));
        }
        // The close entry is always added last and sends reply -1.
        minecraft.gui.getChat().addMessage(Component.literal("  ")
                .append(option(Component.translatable(ralvavik.nexnpc.NexNPC.key("dialog.close"))
                        .withStyle(ChatFormatting.GRAY), -1)));
    }

    /**
     * Clicking runs "/nexnpc_reply <reply>" as the player, so reply 3 sends "/nexnpc_reply 3".
     * Hovering shows the translated click hint.
     */
    private static Component option(Component label, int reply) {
        return Component.literal("[").append(label).append("]")
                .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/nexnpc_reply " + reply))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable(ralvavik.nexnpc.NexNPC.key("dialog.click")))));
    }

    public static void openDialogs(CompoundTag data) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // Live updates go to the open manager instead of reopening it.
        if (data.contains("dialog_update") || data.contains("assigned") || data.contains("deleted")) {
            // When no manager screen is open, the update is dropped.
            if (DialogManagerScreen.current != null) DialogManagerScreen.current.remote(data);
            return;
        }
        // -1 means the manager has no NPC context.
        int npc = data.contains("npc") ? data.getInt("npc") : -1;
        ClientQuests.names(data);
        DialogManagerScreen manager = new DialogManagerScreen(
                ralvavik.nexnpc.network.Network.decodeConversations(data.get("conversations"),
                        minecraft.level.registryAccess()),
                ralvavik.nexnpc.network.Network.decode(data), npc);
        // Opened straight onto the editor.
        if (data.contains("edit")) {
            // If no decoded conversation has this id, control falls through to the create check
            // and then to the plain manager.
            int id = data.getInt("edit");
            ralvavik.nexnpc.dialog.Conversation conversation = manager.conversations.stream()
                    .filter(c -> c.id == id).findFirst().orElse(null);
            if (conversation != null) {
                // direct is set on the manager before it becomes the editor's parent. An existing
                // conversation is opened with npc -1, while create passes the payload's npc.
                manager.direct = true;
                minecraft.setScreen(new DialogCanvasScreen(manager, conversation.copy(), -1));
                return;
            }
        }
        // create is checked after edit, so a found edit target wins when both keys are present.
        if (data.getBoolean("create")) {
            manager.direct = true;
            minecraft.setScreen(new DialogCanvasScreen(manager, manager.newConversation(), npc));
            return;
        }
        minecraft.setScreen(manager);
    }

    // ---- quests ----

    public static void questState(CompoundTag data) {
        ClientQuests.apply(data);
    }

    /** Updates the quest target marker. */
    public static void questTarget(int quest, java.util.Optional<net.minecraft.core.GlobalPos> pos, boolean ready) {
        // All three marker fields are replaced together, without any validation.
        ClientQuests.targetQuest = quest;
        ClientQuests.targetPos = pos;
        ClientQuests.targetReady = ready;
    }

    /** Shows a quest notice on the HUD. */
    public static void questNotice(int kind, int quest, String name, Component extra) {
        QuestHud.notice(kind, name, extra);
    }

    public static void openQuests(CompoundTag data) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        // Update or delete payloads go only to an open QuestManagerScreen. Any other payload opens
        // a fresh one.
        if (data.contains("update") || data.contains("deleted")) {
            if (QuestManagerScreen.current != null) {
                QuestManagerScreen.current.remote(data);
            }
            return;
        }
        // Names are refreshed before the screen is constructed.
        ClientQuests.names(data);
        minecraft.setScreen(new QuestManagerScreen(data));
    }

    // ---- quest marks ----

    public static void questMarks(java.util.List<Integer> ids, java.util.List<Integer> marks) {
        ClientMarks.set(ids, marks);
    }

    public static void markConfig(CompoundTag config, boolean open) {
        // The config is stored first, so ClientMarks reflects it even when no screen is opened.
        ClientMarks.setConfig(config);
        if (open) {
            Minecraft.getInstance().setScreen(
                    new MarksScreen(
                            Minecraft.getInstance().screen, config));
        }
    }

    // ---- player data ----

    public static void playerData(CompoundTag data) {
        Minecraft minecraft = Minecraft.getInstance();
        // The actions are tested in order. Any other action is delivered only when a
        // PlayerDataScreen is open; otherwise it is dropped.
        if (data.getString("action").equals("hub")) {
            minecraft.setScreen(new GlobalScreen(data.getInt("npc")));
        } else if (data.getString("action").equals("journal_alert")) {
            ClientQuests.alert(data.getBoolean("on"));
        } else if (data.getString("action").equals("advancements")) {
            DialogRuleScreen.advancements(data.getList("list", 10));
        } else if (minecraft.screen instanceof PlayerDataScreen screen) {
            screen.receive(data);
        }
    }

    // ---- cinematic camera ----

    public static void cine(int entity, CompoundTag data) {
        Cinematic.handle(entity, data);
    }

    // ---- NPC speech ----

    public static void npcSay(int entityId, Component text) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null
                && minecraft.level.getEntity(entityId) instanceof NexNpc npc) {
            npc.clientSpeech = text;
            // The display time in ticks is 60 plus 2 per character, capped at 200. For example, 30
            // characters give 120 ticks, and 80 characters give 220, which is capped to 200.
            npc.clientSpeechUntil = minecraft.level.getGameTime()
                    + Math.min(200L, 60L + text.getString().length() * 2L);
        }
    }

    // ---- cloner ----

    public static void openCloner(BlockPos cloner) {
        Minecraft.getInstance().setScreen(new CloneScreen(cloner));
    }

    public static void cloneData(CompoundTag d) {
        Minecraft mc = Minecraft.getInstance();
        // Unknown actions do nothing. The list and backup replies reach their screen only while
        // that screen is open.
        switch (d.getString("action")) {
            case "save_screen" -> mc.setScreen(new CloneScreen(d.getInt("npc"), d.getString("name")));
            case "list" -> {
                if (mc.screen instanceof CloneScreen s) {
                    s.serverList(d.getInt("tab"), d.getList("clones", 10));
                }
            }
            case "store" -> {
                // The clone is written through ClientClones whatever screen is shown, and only
                // afterwards is an open CloneScreen notified.
                ClientClones.write(d.getInt("tab"), d.getString("name"), d.getCompound("data"));
                if (mc.screen instanceof CloneScreen s) s.stored();
            }
            case "backup_list" -> {
                if (mc.screen instanceof BackupScreen s) s.list(d.getList("entries", 10));
            }
            case "backup_files" -> {
                // Type 8 selects a list of string tags.
                if (mc.screen instanceof BackupScreen s) s.files(d.getList("files", 8));
            }
            case "backup_data" -> {
                if (mc.screen instanceof BackupScreen s) s.data(d.getUUID("id"), d.getCompound("data"));
            }
            default -> {
            }
        }
    }

    public static void roleData(CompoundTag d) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        switch (d.getString("action")) {
            case "shop_open" -> {
                // An open shop screen for the same NPC is refreshed in place. Otherwise a new
                // ShopScreen replaces whatever is shown.
                if (mc.screen instanceof ShopScreen s && s.npc == d.getInt("npc")) {
                    s.update(d);
                } else {
                    mc.setScreen(new ShopScreen(d));
                }
            }
            // The screen shown at this moment is passed as the first constructor argument.
            case "shop_edit" -> mc.setScreen(new TradeEditScreen(mc.screen, d));
            case "trainer_edit" -> mc.setScreen(new TrainerScreen(mc.screen, d));
            default -> {
            }
        }
    }

    public static void openFactions(CompoundTag factions) {
        Minecraft.getInstance().setScreen(new FactionScreen(
                ralvavik.nexnpc.network.Network.decode(factions),
                factions.contains("npc") ? factions.getInt("npc") : -1));
    }
}
