// Stand-in for Minecraft's ServerPlayer: a joined player with an op level, a game mode, menus and a
// stand-in chat log of every message sent to it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Unlike the game's ServerPlayer, which talks to its client through packets, this stub acts
 * directly on the twin client in the same process: messages, sounds and menu screens reach it only
 * when its LocalPlayer has this UUID.
 */
public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    /** The player's own inventory menu (on Player in vanilla; the stand-in Player has no menus). */
    public final InventoryMenu inventoryMenu;
    /** The open menu, the inventory menu when none is open. */
    public AbstractContainerMenu containerMenu;
    private final List<Component> chatLog = new ArrayList<>();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private int permissionLevel;
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
        this.inventoryMenu = new InventoryMenu(getInventory(), true, this);
        this.containerMenu = inventoryMenu;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    // ---- chat ----

    /** Stand-in: every message sent to this player, in order. */
    public List<Component> chatLog() {
        return chatLog;
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Recorded in chatLog and, as the system chat packet would, shown in the twin client's chat. */
    public void sendSystemMessage(Component message, boolean overlay) {
        chatLog.add(message);
        Minecraft mc = Minecraft.getInstance();
        if (isLocalClient(mc) && mc.gui != null) mc.gui.getChat().addMessage(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    // ---- permissions and game mode ----

    /** Stand-in: the op level (0-4) this player's commands run with. */
    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    /**
     * The op level here is only the field set by setPermissionLevel. It is not looked up from the
     * server's op list as in the game.
     */
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(),
                permissionLevel, getGameProfile().getName(), getDisplayName(), server, this);
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /** As the sound packet would, played by the twin client's sound manager. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        // The SoundSource argument is ignored in this stub.
        if (isLocalClient(mc)) mc.getSoundManager().play(new SimpleSoundInstance(sound.getLocation(), volume, pitch));
    }

    // ---- movement ----

    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        ServerLevel from = serverLevel();
        if (level != from) {
            ResourceKey<Level> fromKey = from.dimension();
            from.removePlayerImmediately(this);
            setLevel(level);
            moveTo(x, y, z, yaw, pitch);
            level.addNewPlayer(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, level.dimension()));
        } else {
            moveTo(x, y, z, yaw, pitch);
        }
    }

    // ---- menus ----

    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null && containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        Minecraft mc = Minecraft.getInstance();
        if (isLocalClient(mc)) {
            MenuScreens.create(menu.getType(), mc, containerCounter, provider.getDisplayName());
        }
        return OptionalInt.of(containerCounter);
    }

    /**
     * No close packet is sent to the client here, unlike the game; the menu is only closed on this
     * side.
     */
    public void closeContainer() {
        doCloseContainer();
    }

    public void doCloseContainer() {
        if (containerMenu == null || containerMenu == inventoryMenu) return;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, containerMenu));
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Whether the stand-in client plays as this player (its LocalPlayer has this UUID). */
    private boolean isLocalClient(Minecraft mc) {
        return mc.player != null && mc.player.getUUID().equals(getUUID());
    }
}
