// Stand-in for Minecraft's MappedRegistry: an insertion-ordered registry of values by id.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Stand-in hook: built-in registries load their vanilla constants before the first lookup. */
    protected void bootstrap() {
    }

    @SuppressWarnings("unchecked")
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        Holder.Reference<T> ref = new Holder.Reference<>(
                ResourceKey.create((ResourceKey<? extends Registry<T>>) key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public ResourceLocation getKey(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    @Override
    public T get(ResourceLocation id) {
        bootstrap();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.value();
    }

    @Override
    public T get(ResourceKey<T> key) {
        return key == null ? null : get(key.location());
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        bootstrap();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? Optional.empty() : Optional.of(ref.value());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        bootstrap();
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return getHolder(key.location());
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        bootstrap();
        return byId.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        bootstrap();
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        bootstrap();
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byId.values()) out.add(Map.entry(ref.key(), ref.value()));
        return out;
    }

    @Override
    public Stream<T> stream() {
        return values().stream();
    }

    @Override
    public int size() {
        bootstrap();
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return values().iterator();
    }

    /**
     * A value registered twice is not rejected here: its byValue entry is replaced, so getKey then
     * gives the later id, whereas Minecraft's MappedRegistry throws on a duplicate value as it
     * does on a duplicate key.
     */
    private List<T> values() {
        bootstrap();
        List<T> out = new ArrayList<>(byId.size());
        for (Holder.Reference<T> ref : byId.values()) out.add(ref.value());
        return out;
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
