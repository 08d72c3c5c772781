// Stand-in for NeoForge's AttachmentHolder: per-object data attachments (Entity extends it).
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class AttachmentHolder {

    private Map<AttachmentType<?>, Object> attachments;

    protected AttachmentHolder() {
    }

    private Map<AttachmentType<?>, Object> map() {
        if (attachments == null) attachments = new IdentityHashMap<>();
        return attachments;
    }

    public boolean hasData(AttachmentType<?> type) {
        return attachments != null && attachments.containsKey(type);
    }

    public boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return hasData(type.get());
    }

    /** Returns the stored value, creating and storing the default on first access. */
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        Map<AttachmentType<?>, Object> map = map();
        T value = (T) map.get(type);
        if (value == null) {
            value = type.createDefault(this);
            map.put(type, value);
        }
        return value;
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        if (data == null) throw new NullPointerException("Attachment data may not be null");
        return (T) map().put(type, data);
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.remove(type);
    }

    public <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }

    /** Each attachment with a serializer, encoded by its codec under its registry id; null when there is none. */
    public CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        if (attachments == null) return null;
        CompoundTag tag = new CompoundTag();
        DynamicOps<Tag> ops = ops(provider);
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(e.getKey());
            Tag encoded = encode(e.getKey(), e.getValue(), ops);
            if (id != null && encoded != null) tag.put(id.toString(), encoded);
        }
        return tag.isEmpty() ? null : tag;
    }

    /** Decodes each known attachment of the tag with its codec; unknown or unreadable ones are skipped. */
    public void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        DynamicOps<Tag> ops = ops(provider);
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            // An id that is not a registered attachment type is skipped silently here, while
            // NeoForge's holder logs an error for it.
            if (type != null && type.codec != null) type.codec.parse(ops, tag.get(key)).result().ifPresent(v -> map().put(type, v));
        }
    }

    private static DynamicOps<Tag> ops(HolderLookup.Provider provider) {
        return provider == null ? NbtOps.INSTANCE : RegistryOps.create(NbtOps.INSTANCE, provider);
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(AttachmentType<T> type, Object value, DynamicOps<Tag> ops) {
        if (type.codec == null) return null;
        return type.codec.encodeStart(ops, (T) value).result().orElse(null);
    }
}
