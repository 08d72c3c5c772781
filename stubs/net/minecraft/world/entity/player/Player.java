// Stand-in for Minecraft's Player: profile, inventory-backed equipment, experience, and item dropping with ItemTossEvent.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collection;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.tags.DamageTypeTags;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !isSpectator() && !isCreative() && super.canBeSeenAsEnemy();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isCreative() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // Minecraft first scales mob damage by difficulty (zero on peaceful, less on easy, more on
        // hard) and refuses zero damage; this stub passes the amount through.
        return super.hurt(source, amount);
    }

    /** Players stay in the level when dead (respawning is the server's business). */
    @Override
    protected void tickDeath() {
        deathTime++;
    }

    @Override
    protected void dropEquipment() {
        // Minecraft skips this under the keepInventory game rule and first destroys items with
        // Curse of Vanishing; this stub always drops everything.
        getInventory().dropAll();
    }

    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        // Minecraft also handles spectators and tries the held item's own interaction with the
        // entity; this stub only forwards to the entity.
        return entity.interact(this, hand);
    }

    // --- experience --------------------------------------------------------------------------

    public void giveExperiencePoints(int amount) {
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Math.max(0, Math.min(Integer.MAX_VALUE, totalExperience + amount));
        while (experienceProgress < 0f) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                experienceLevel--;
                experienceProgress = 1f + f / getXpNeededForNextLevel();
            } else {
                experienceLevel = 0;
                experienceProgress = 0f;
            }
        }
        while (experienceProgress >= 1f) {
            experienceProgress = (experienceProgress - 1f) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    // --- dropping ----------------------------------------------------------------------------

    /** NeoForge: makes the item entity, posts ItemTossEvent and adds the entity unless the event was canceled. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        Collection<ItemEntity> previous = captureDrops(new ArrayList<>());
        ItemEntity item = drop(stack, false, includeThrowerName);
        captureDrops(previous);
        if (item == null) return null;
        ItemTossEvent event = new ItemTossEvent(item, this);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return null;
        if (!level().isClientSide) level().addFreshEntity(event.getEntity());
        return event.getEntity();
    }

    /** Makes the item entity at eye height; it goes into the capture list if one is open, else into the level. */
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        if (dropAround) {
            float f = random.nextFloat() * 0.5f;
            float a = random.nextFloat() * ((float) Math.PI * 2f);
            item.setDeltaMovement(-Math.sin(a) * f, 0.2, Math.cos(a) * f);
        } else {
            // Minecraft aims the throw by pitch and yaw and adds a random spread; this stub uses
            // yaw alone at fixed speeds.
            double yaw = getYRot() * (Math.PI / 180.0);
            item.setDeltaMovement(-Math.sin(yaw) * 0.3, 0.1, Math.cos(yaw) * 0.3);
        }
        if (captureDrops() != null) captureDrops().add(item);
        else if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    // --- equipment ---------------------------------------------------------------------------

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        Inventory inv = getInventory();
        return switch (slot) {
            case MAINHAND -> inv.getSelected();
            case OFFHAND -> inv.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inv.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        Inventory inv = getInventory();
        switch (slot) {
            case MAINHAND -> inv.setItem(inv.selected, stack);
            case OFFHAND -> inv.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inv.armor.set(slot.getIndex(), stack);
            default -> {
            }
        }
    }

    @Override
    public HumanoidArm getMainArm() {
        // Fixed in this stub; Minecraft uses the main arm the player has chosen.
        return HumanoidArm.RIGHT;
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Minecraft also saves the inventory, score and abilities here; this stub writes only the
        // selected slot and experience, so the inventory is not saved.
        tag.putInt("SelectedItemSlot", getInventory().selected);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        getInventory().selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
    }
}
