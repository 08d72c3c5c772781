// Stand-in for Minecraft's client: one player in the integrated server's world, screens, chat log, sounds and resources; nothing is drawn.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.GuiSpriteManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft implements Executor {
    /**
     * Reach is fixed at 4.5 here, while Minecraft reads the player's block interaction range
     * attribute.
     */
    private static final double BLOCK_REACH = 4.5;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;

    private final List<Component> chatLog = new ArrayList<>();
    private final Window window = new Window();
    private final ResourceManager resourceManager = new MultiPackResourceManager(Minecraft.class.getClassLoader());
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final GuiSpriteManager guiSprites = new GuiSpriteManager(resourceManager);
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(font);
    private User user = new User("Player", new UUID(0L, 0L));
    private Entity cameraEntity;
    private double mouseX = -1;
    private double mouseY = -1;

    private Minecraft() {
        this.gui = new Gui(chatLog);
        this.gameDirectory = gameDir();
    }

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    private static File gameDir() {
        String dir = System.getProperty("nexnpc.gameDir");
        try {
            File f = dir != null ? new File(dir) : Files.createTempDirectory("nexnpc-game").toFile();
            f.mkdirs();
            return f;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Stand-in: the local player joins the server player's level as its client twin.
    public void joinWorld(ServerPlayer serverPlayer) {
        level = new ClientLevel((ServerLevel) serverPlayer.level());
        player = new LocalPlayer(this, level, serverPlayer);
        user = new User(serverPlayer.getGameProfile().getName(), serverPlayer.getUUID());
        cameraEntity = player;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    // Stand-in: leaves the world, closing any screen.
    public void leaveWorld() {
        if (player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        }
        setScreen(null);
        player = null;
        level = null;
        cameraEntity = null;
    }

    // Stand-in: every message shown in the client chat (and on the action bar), in order.
    public List<Component> chatLog() {
        return chatLog;
    }

    // Work handed to the client thread runs at the start of the next tick.
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null) {
            player.syncFromServer();
            pick();
        }
        if (screen != null) {
            screen.tick();
        }
        particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // The block the player looks at within reach (a simple ray march over the level's blocks), else null.
    private void pick() {
        // Unlike Minecraft, entities are never hit, and finding no block leaves null instead of a
        // MISS result. The hit point is the first 0.05 step inside the block, not the exact
        // surface point.
        ServerPlayer twin = player.serverPlayer();
        Vec3 eye = twin.getEyePosition();
        Vec3 look = twin.getViewVector(1.0F);
        BlockPos prev = BlockPos.containing(eye);
        hitResult = null;
        for (double d = 0; d <= BLOCK_REACH; d += 0.05) {
            Vec3 at = eye.add(look.x * d, look.y * d, look.z * d);
            BlockPos pos = BlockPos.containing(at);
            if (!level.getBlockState(pos).isAir()) {
                // If a step crossed diagonally, so that no face of this block borders the previous
                // cell, UP stays as the face. Minecraft computes the exact side.
                Direction face = Direction.UP;
                for (Direction dir : Direction.values()) {
                    if (pos.getX() + dir.getStepX() == prev.getX() && pos.getY() + dir.getStepY() == prev.getY()
                            && pos.getZ() + dir.getStepZ() == prev.getZ()) {
                        face = dir;
                    }
                }
                hitResult = new BlockHitResult(at, face, pos, false);
                return;
            }
            prev = pos;
        }
    }

    // Stand-in: renders the open screen and returns the text it drew.
    public List<String> renderScreen() {
        GuiGraphics graphics = new GuiGraphics(this);
        if (screen != null) {
            screen.renderWithTooltip(graphics, (int) mouseX, (int) mouseY, getTimer().getGameTimeDeltaPartialTick(false));
        }
        return graphics.drawn();
    }

    // Stand-in: a mouse drag as the mouse handler delivers it, posting NeoForge's MouseDragged.Pre first.
    public boolean dragMouse(double x, double y, int button, double dragX, double dragY) {
        mouseX = x;
        mouseY = y;
        if (screen == null) {
            return false;
        }
        Screen target = screen;
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(target, x, y, button, dragX, dragY)).isCanceled()) {
            return true;
        }
        return target.mouseDragged(x, y, button, dragX, dragY);
    }

    /**
     * Unlike NeoForge's client, no ScreenEvent.Opening or Closing is posted here. Clearing the
     * screen outside a world leaves it null instead of opening the title screen.
     */
    public void setScreen(Screen next) {
        if (screen != null && next != screen) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * This reads the open screen on each call. Minecraft returns a flag set once per frame, which
     * also needs an unpublished single-player game.
     */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    /**
     * This is always ZERO here, so every partial tick reads 0.
     */
    public DeltaTracker getTimer() {
        return DeltaTracker.ZERO;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public GuiSpriteManager getGuiSprites() {
        return guiSprites;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }
}
