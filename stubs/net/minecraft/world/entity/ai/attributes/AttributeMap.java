// Stand-in for Minecraft's AttributeMap: an entity's attribute instances, made on demand from its supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Set<AttributeInstance> dirty = new LinkedHashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    private void onAttributeModified(AttributeInstance instance) {
        dirty.add(instance);
    }

    /** Instances changed since the last call (stand-in for getAttributesToUpdate + clear). */
    public Set<AttributeInstance> getAttributesToUpdate() {
        Set<AttributeInstance> out = new LinkedHashSet<>(dirty);
        dirty.clear();
        return out;
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null && supplier != null) {
            instance = supplier.createInstance(this::onAttributeModified, attribute);
            if (instance != null) {
                attributes.put(attribute, instance);
                dirty.remove(instance);
            }
        }
        return instance;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier != null && supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null && instance.hasModifier(id);
    }

    /**
     * Unlike the game, which reads the supplier without creating an instance and throws for an
     * attribute the type lacks, this and getBaseValue create the instance on first read, so save
     * then includes it, and fall back to the attribute's default.
     */
    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        return instance != null ? instance.getValue() : attribute.value().getDefaultValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        return instance != null ? instance.getBaseValue() : attribute.value().getDefaultValue();
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : attributes.values()) list.add(instance.save());
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            var tag = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
            Holder<Attribute> attribute = id == null ? null
                    : BuiltInRegistries.ATTRIBUTE.getHolder(id).<Holder<Attribute>>map(h -> h).orElse(null);
            AttributeInstance instance = attribute == null ? null : getInstance(attribute);
            if (instance != null) instance.load(tag);
        }
    }
}
