// Stand-in for Minecraft's BuiltInRegistries: the game's registries, filled with the vanilla
// constants the mod names (each constants class is loaded on the registry's first lookup).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));

    public static final Registry<Item> ITEM = add(new Builtin<>(Registries.ITEM,
            "net.minecraft.world.item.Items") {
        @Override
        public Item get(ResourceLocation id) {
            Item item = super.get(id);
            return item != null ? item : super.get(ResourceLocation.withDefaultNamespace("air"));
        }
    });
    public static final Registry<Block> BLOCK = add(new Builtin<>(Registries.BLOCK,
            "net.minecraft.world.level.block.Blocks") {
        @Override
        public Block get(ResourceLocation id) {
            Block block = super.get(id);
            return block != null ? block : super.get(ResourceLocation.withDefaultNamespace("air"));
        }
    });
    /**
     * An unknown id gives null here, whereas Minecraft's entity-type registry is defaulted and
     * gives the pig type.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(new Builtin<>(Registries.ENTITY_TYPE,
            "net.minecraft.world.entity.EntityType"));
    public static final Registry<MobEffect> MOB_EFFECT = add(new Builtin<>(Registries.MOB_EFFECT,
            "net.minecraft.world.effect.MobEffects"));
    public static final Registry<Attribute> ATTRIBUTE = add(new Builtin<>(Registries.ATTRIBUTE,
            "net.minecraft.world.entity.ai.attributes.Attributes"));
    public static final Registry<SoundEvent> SOUND_EVENT = add(new Builtin<>(Registries.SOUND_EVENT,
            "net.minecraft.sounds.SoundEvents"));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(new Builtin<>(Registries.PARTICLE_TYPE,
            "net.minecraft.core.particles.ParticleTypes"));
    /**
     * No constants class is named, so these two start empty, unlike Minecraft, where they hold the
     * vanilla menus and creative tabs.
     */
    public static final Registry<MenuType<?>> MENU = add(new Builtin<>(Registries.MENU));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new Builtin<>(Registries.CREATIVE_MODE_TAB));

    static {
        // Stand-in: the data-driven registries the mod reads through registryAccess().
        Registry<Biome> biomes = add(new Builtin<>(Registries.BIOME));
        // Only these three entries exist here, while Minecraft fills biomes and structures from
        // data packs with every vanilla entry.
        Registry.register(biomes, ResourceLocation.withDefaultNamespace("plains"), new Biome());
        Registry.register(biomes, ResourceLocation.withDefaultNamespace("desert"), new Biome());
        Registry<Structure> structures = add(new Builtin<>(Registries.STRUCTURE));
        Registry.register(structures, ResourceLocation.withDefaultNamespace("village_plains"), new Structure() {});
    }

    private BuiltInRegistries() {}

    private static <T> Registry<T> add(Registry<T> registry) {
        Registry.register(REGISTRY, registry.key().location(), registry);
        return registry;
    }

    /** A registry that initializes the class holding its vanilla constants before the first lookup. */
    private static class Builtin<T> extends MappedRegistry<T> {
        private final String[] bootstrapClasses;
        private boolean bootstrapped;

        Builtin(ResourceKey<? extends Registry<T>> key, String... bootstrapClasses) {
            super(key);
            this.bootstrapClasses = bootstrapClasses;
        }

        @Override
        protected void bootstrap() {
            // Minecraft fills and freezes its built-in registries once, through its bootstrap,
            // before use; here each registry fills lazily on its first lookup by loading its
            // constants class, and stays open to registration afterwards.
            if (bootstrapped) return;
            bootstrapped = true;
            for (String name : bootstrapClasses) {
                try {
                    Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    // No constants class in this stand-in: the registry holds only what was registered.
                }
            }
        }
    }
}
