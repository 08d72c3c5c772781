// Stand-in for NeoForge's DeferredRegister: collects entries and registers them when the registry's RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private static final List<ResourceKey<? extends Registry<?>>> ATTACHED_KEYS = new ArrayList<>();
    private static final Map<ResourceKey<?>, Registry<?>> CREATED = new HashMap<>();

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Registry<T> fixedRegistry;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this(registryKey, namespace, null);
    }

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace, Registry<T> registry) {
        this.registryKey = registryKey;
        this.namespace = namespace;
        this.fixedRegistry = registry;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace, registry);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> sup) {
        if (registered) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = createHolder(registryKey, id);
        if (entries.putIfAbsent(holder, sup) != null) throw new IllegalArgumentException("Duplicate registration " + name);
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> key, ResourceLocation id) {
        return DeferredHolder.create(key, id);
    }

    /**
     * Calling this a second time just adds another listener here; NeoForge throws
     * IllegalStateException when one DeferredRegister is registered to more than one bus.
     */
    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::addEntries);
        synchronized (ATTACHED_KEYS) {
            if (!ATTACHED_KEYS.contains(registryKey)) ATTACHED_KEYS.add(registryKey);
        }
    }

    private void addEntries(RegisterEvent event) {
        if (registered || !event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        Registry<T> registry = registry();
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            // Entries are written straight into the registry; NeoForge's DeferredRegister
            // registers them through the event's register method instead.
            Registry.register(registry, e.getKey().getId(), value);
            e.getKey().bind(value);
        }
    }

    /** The vanilla registry with this key, else NeoForge's, else one made here on first use. */
    @SuppressWarnings("unchecked")
    private Registry<T> registry() {
        if (fixedRegistry != null) return fixedRegistry;
        Registry<?> found = BuiltInRegistries.REGISTRY.get(registryKey.location());
        if (found == null && registryKey.equals(NeoForgeRegistries.Keys.ATTACHMENT_TYPES)) {
            found = NeoForgeRegistries.ATTACHMENT_TYPES;
        }
        if (found == null) {
            synchronized (CREATED) {
                found = CREATED.computeIfAbsent(registryKey, k -> new MappedRegistry<>(registryKey));
            }
        }
        return (Registry<T>) found;
    }

    /** Stand-in: the registry keys of every DeferredRegister attached to a bus, in attach order. */
    public static List<ResourceKey<? extends Registry<?>>> standInAttachedKeys() {
        synchronized (ATTACHED_KEYS) {
            return new ArrayList<>(ATTACHED_KEYS);
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> sup) {
            return (DeferredItem<I>) super.register(name, sup);
        }

        @Override
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<? extends Registry<Item>> key,
                ResourceLocation id) {
            return DeferredItem.createItem(id);
        }
    }
}
