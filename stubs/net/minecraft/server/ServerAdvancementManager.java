// Stand-in for Minecraft's ServerAdvancementManager: the server's known advancements, a few vanilla ones.
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    /**
     * Only these three advancements are known here, whereas Minecraft's manager loads every
     * advancement from data packs.
     */
    public ServerAdvancementManager() {
        add("story/root", "Minecraft");
        add("story/mine_stone", "Stone Age");
        add("story/smelt_iron", "Acquire Hardware");
    }

    private void add(String path, String title) {
        String key = "advancements." + path.replace('/', '.');
        DisplayInfo display = new DisplayInfo(ItemStack.EMPTY, Component.translatableWithFallback(key + ".title", title));
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        advancements.put(id, new AdvancementHolder(id, new Advancement(Optional.of(display))));
    }

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return Collections.unmodifiableCollection(advancements.values());
    }
}
