// Stand-in for Minecraft's AdvancementCommands: /advancement (grant|revoke) <targets> only <advancement>.
package net.minecraft.server.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class AdvancementCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the "only" mode without a criterion exists here, whereas Minecraft's command also
        // has everything, from, until and through, and an optional criterion.
        dispatcher.register(Commands.literal("advancement").requires(s -> s.hasPermission(2))
                .then(mode("grant", true))
                .then(mode("revoke", false)));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> mode(String name, boolean grant) {
        return Commands.literal(name).then(Commands.argument("targets", EntityArgument.players())
                .then(Commands.literal("only").then(Commands.argument("advancement", ResourceLocationArgument.id())
                        .executes(c -> perform(c.getSource(), EntityArgument.getPlayers(c, "targets"), grant,
                                ResourceLocationArgument.getAdvancement(c, "advancement"))))));
    }

    private static int perform(CommandSourceStack source, Collection<ServerPlayer> targets, boolean grant,
            AdvancementHolder advancement) {
        int changed = 0;
        for (ServerPlayer p : targets) {
            AdvancementProgress progress = p.getAdvancements().getOrStartProgress(advancement);
            if (grant ? progress.grantProgress() : progress.revokeProgress()) changed++;
        }
        Component name = Component.translatableWithFallback("chat.square_brackets", "[%s]", advancement.value().display()
                .map(DisplayInfo::getTitle).orElse(Component.literal(advancement.id().toString())));
        boolean one = targets.size() == 1;
        Object who = one ? targets.iterator().next().getDisplayName() : targets.size();
        String key = "commands.advancement." + (grant ? "grant" : "revoke") + ".one.to." + (one ? "one" : "many");
        String to = (grant ? " to %s" : " from %s") + (one ? "" : " players");
        // When nothing changed, this stub sends the failure and returns 0, while Minecraft's
        // command throws a command error for it.
        if (changed == 0) {
            source.sendFailure(Component.translatableWithFallback(key + ".failure", grant
                    ? "Couldn't grant advancement %s" + to + " as they already have it"
                    : "Couldn't revoke advancement %s" + to + " as they don't have it", name, who));
            return 0;
        }
        source.sendSuccess(() -> Component.translatableWithFallback(key + ".success",
                (grant ? "Granted the advancement %s" : "Revoked the advancement %s") + to, name, who), true);
        return changed;
    }
}
