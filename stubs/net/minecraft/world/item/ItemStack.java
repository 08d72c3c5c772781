// Stand-in for Minecraft's ItemStack: an item, a count and components (custom data, custom name),
// with the vanilla NBT/codec shape {id, count, components}.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.ItemAbility;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new LinkedHashMap<>());

    private static final HolderLookup.Provider NO_LOOKUP = new HolderLookup.Provider() {
    };
    /**
     * Only custom data and custom name are read or written under components, so any other
     * component set on a stack is lost through a save and parse; Minecraft's codec carries the
     * stack's whole component patch.
     */
    private static final Codec<Components> COMPONENTS_CODEC = RecordCodecBuilder.create(i -> i.group(
            CustomData.CODEC.optionalFieldOf("minecraft:custom_data").forGetter(Components::customData),
            Codec.STRING.optionalFieldOf("minecraft:custom_name").forGetter(Components::customName)
    ).apply(i, Components::new));
    private static final Components NO_COMPONENTS = new Components(Optional.empty(), Optional.empty());
    private static final Codec<Stored> STORED_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(Stored::id),
            Codec.INT.optionalFieldOf("count", 1).forGetter(Stored::count),
            COMPONENTS_CODEC.optionalFieldOf("components", NO_COMPONENTS).forGetter(Stored::components)
    ).apply(i, Stored::new));

    /**
     * A missing or unknown id, or a count of zero or less, decodes to EMPTY here, and counts above
     * 99 are kept; Minecraft's codec reports an error for such input.
     */
    public static final Codec<ItemStack> OPTIONAL_CODEC = STORED_CODEC.xmap(ItemStack::fromStored, ItemStack::toStored);
    public static final Codec<ItemStack> CODEC = STORED_CODEC.flatXmap(
            s -> {
                ItemStack stack = fromStored(s);
                return stack.isEmpty()
                        ? DataResult.<ItemStack>error(() -> "Item must not be minecraft:air")
                        : DataResult.success(stack);
            },
            stack -> stack.isEmpty()
                    ? DataResult.<Stored>error(() -> "Item must not be minecraft:air")
                    : DataResult.success(toStored(stack)));
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (RegistryFriendlyByteBuf buf, ItemStack stack) -> buf.writeNbt(stack.saveOptional(buf.registryAccess())),
            (RegistryFriendlyByteBuf buf) -> parseOptional(buf.registryAccess(), buf.readNbt()));
    /**
     * STREAM_CODEC here accepts empty stacks and sends them as NBT; Minecraft's stream codec
     * rejects empty stacks and writes the count, item and component patch directly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, new LinkedHashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(components));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        out.setCount(count);
        return out;
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(components);
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public boolean canPerformAction(ItemAbility ability) {
        // Only shield items answer here, so every other item gives false; NeoForge asks each
        // item's own canPerformAction, so tools such as axes or shears can answer too.
        return getItem() instanceof ShieldItem shield && shield.canPerformAction(this, ability);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return EMPTY;
        return OPTIONAL_CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result().orElse(EMPTY);
    }

    private static ItemStack fromStored(Stored s) {
        ResourceLocation id = s.id().map(ResourceLocation::tryParse).orElse(null);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null || item == Items.AIR || s.count() <= 0) return EMPTY;
        ItemStack stack = new ItemStack(item, s.count());
        s.components().customData().ifPresent(d -> stack.set(DataComponents.CUSTOM_DATA, d));
        s.components().customName().map(json -> (Component) Component.Serializer.fromJson(json, NO_LOOKUP))
                .ifPresent(name -> stack.set(DataComponents.CUSTOM_NAME, name));
        return stack;
    }

    private static Stored toStored(ItemStack stack) {
        if (stack.isEmpty()) return new Stored(Optional.empty(), 1, NO_COMPONENTS);
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return new Stored(Optional.of(BuiltInRegistries.ITEM.getKey(stack.item).toString()), stack.count,
                new Components(Optional.ofNullable(stack.get(DataComponents.CUSTOM_DATA)),
                        Optional.ofNullable(name).map(n -> Component.Serializer.toJson(n, NO_LOOKUP))));
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    private record Stored(Optional<String> id, int count, Components components) {
    }

    private record Components(Optional<CustomData> customData, Optional<String> customName) {
    }
}
