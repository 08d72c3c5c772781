// Stand-in for Minecraft's EntitySelector: a parsed player name, UUID or @p/@a/@r/@s/@e selector with
// the options name, type, tag, limit, distance and sort.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.invalid",
                    "Invalid name or UUID"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR_TYPE = new DynamicCommandExceptionType(
            type -> Component.translatableWithFallback("argument.entity.selector.unknown",
                    "Unknown selector type '%s'", type));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(
            option -> Component.translatableWithFallback("argument.entity.options.unknown",
                    "Unknown option '%s'", option));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_OPTIONS =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.options.unterminated",
                    "Expected end of options"));
    public static final SimpleCommandExceptionType ERROR_INVALID_OPTION_VALUE =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.options.valueless",
                    "Expected value for option"));

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean currentEntity;
    private final String playerName;
    private final UUID entityUUID;
    private final Predicate<Entity> predicate;
    private final double maxDistance;
    private final String order;

    private EntitySelector(int maxResults, boolean includesEntities, boolean currentEntity, String playerName,
            UUID entityUUID, Predicate<Entity> predicate, double maxDistance, String order) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.currentEntity = currentEntity;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.predicate = predicate;
        this.maxDistance = maxDistance;
        this.order = order;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean includesEntities() {
        return includesEntities;
    }

    public boolean isSelfSelector() {
        return currentEntity;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        if (!includesEntities) return findPlayers(source);
        if (playerName != null) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
            return p == null ? List.of() : List.of(p);
        }
        if (entityUUID != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity e = level.getEntity(entityUUID);
                if (e != null) return List.of(e);
            }
            return List.of();
        }
        if (currentEntity) {
            Entity self = source.getEntity();
            return self != null && predicate.test(self) ? List.of(self) : List.of();
        }
        List<Entity> found = new ArrayList<>();
        // Minecraft searches every level unless the selector is tied to the source's level, as a
        // distance option does, while this stub only ever looks at entities in the source's level.
        for (Entity e : source.getLevel().getAllEntities()) {
            if (matches(source, e)) found.add(e);
        }
        return sortAndLimit(source, found);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        if (playerName != null) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
            return p == null ? List.of() : List.of(p);
        }
        if (entityUUID != null) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayer(entityUUID);
            return p == null ? List.of() : List.of(p);
        }
        if (currentEntity) {
            return source.getEntity() instanceof ServerPlayer p && predicate.test(p) ? List.of(p) : List.of();
        }
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
            if (maxDistance < 0 || p.level() == source.getLevel()) {
                if (matches(source, p)) found.add(p);
            }
        }
        return sortAndLimit(source, found);
    }

    private boolean matches(CommandSourceStack source, Entity e) {
        if (!e.isAlive() && !(e instanceof ServerPlayer)) return false;
        if (maxDistance >= 0 && e.position().distanceToSqr(source.getPosition()) > maxDistance * maxDistance) {
            return false;
        }
        return predicate.test(e);
    }

    private <T extends Entity> List<T> sortAndLimit(CommandSourceStack source, List<T> found) {
        Vec3 from = source.getPosition();
        switch (order) {
            case "nearest" -> found.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(from)));
            case "furthest" -> found.sort(Comparator.comparingDouble((T e) -> e.position().distanceToSqr(from)).reversed());
            case "random" -> Collections.shuffle(found, new Random());
            default -> { }
        }
        return found.size() > maxResults ? new ArrayList<>(found.subList(0, maxResults)) : found;
    }

    /** Reads a selector, a player name or a UUID. */
    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@");
            char type = reader.read();
            int limit;
            boolean entities;
            boolean self = false;
            String order;
            switch (type) {
                case 'p' -> { limit = 1; entities = false; order = "nearest"; }
                case 'a' -> { limit = Integer.MAX_VALUE; entities = false; order = "arbitrary"; }
                case 'r' -> { limit = 1; entities = false; order = "random"; }
                case 's' -> { limit = 1; entities = true; self = true; order = "arbitrary"; }
                case 'e' -> { limit = Integer.MAX_VALUE; entities = true; order = "arbitrary"; }
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@" + type);
                }
            }
            Predicate<Entity> predicate = e -> true;
            double maxDistance = -1.0;
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                reader.skipWhitespace();
                while (reader.canRead() && reader.peek() != ']') {
                    int optionStart = reader.getCursor();
                    String option = reader.readUnquotedString();
                    reader.skipWhitespace();
                    if (!reader.canRead() || reader.peek() != '=') {
                        reader.setCursor(optionStart);
                        throw ERROR_INVALID_OPTION_VALUE.createWithContext(reader);
                    }
                    reader.skip();
                    reader.skipWhitespace();
                    boolean negate = reader.canRead() && reader.peek() == '!';
                    if (negate) reader.skip();
                    // Only name, type, tag, limit, sort and distance are known here, so other
                    // options Minecraft accepts, such as x, level, gamemode, team, scores or nbt,
                    // give the unknown-option error. Minecraft also rejects options that are
                    // repeated or do not apply to the selector, which this stub allows.
                    switch (option) {
                        case "name" -> {
                            String name = reader.readString();
                            Predicate<Entity> p = e -> e.getName().getString().equals(name);
                            predicate = predicate.and(negate ? p.negate() : p);
                        }
                        case "type" -> {
                            // Minecraft rejects an unknown entity type and accepts #tags. Here an
                            // id that does not parse, a #tag included, raises no error; the option
                            // then matches no entity, or every entity when negated.
                            ResourceLocation id = ResourceLocation.tryParse(readToken(reader));
                            Predicate<Entity> p = e -> id != null
                                    && id.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
                            predicate = predicate.and(negate ? p.negate() : p);
                            entities = true;
                        }
                        case "tag" -> {
                            String tag = reader.readUnquotedString();
                            Predicate<Entity> p = tag.isEmpty() ? e -> e.getTags().isEmpty() : e -> e.getTags().contains(tag);
                            predicate = predicate.and(negate ? p.negate() : p);
                        }
                        // Minecraft rejects a limit below 1, while this stub takes any int.
                        case "limit" -> limit = reader.readInt();
                        // Minecraft accepts only nearest, furthest, random and arbitrary and
                        // errors on any other word. Here another word is kept as it is, and
                        // sortAndLimit then leaves the results unsorted.
                        case "sort" -> order = reader.readUnquotedString();
                        case "distance" -> {
                            // Only the upper bound is kept, unlike Minecraft, which filters by
                            // both ends and rejects negative bounds. For example, "2..10" gives
                            // 10, "..5" gives 5 and "3" gives 3, so Minecraft's exact distance
                            // becomes "at most 3". "5.." gives -1, which means no limit.
                            String range = readToken(reader);
                            int dots = range.indexOf("..");
                            String max = dots >= 0 ? range.substring(dots + 2) : range;
                            try {
                                maxDistance = max.isEmpty() ? -1.0 : Double.parseDouble(max);
                            } catch (NumberFormatException ex) {
                                reader.setCursor(optionStart);
                                throw ERROR_INVALID_OPTION_VALUE.createWithContext(reader);
                            }
                        }
                        default -> {
                            reader.setCursor(optionStart);
                            throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                        }
                    }
                    reader.skipWhitespace();
                    if (reader.canRead() && reader.peek() == ',') {
                        reader.skip();
                        reader.skipWhitespace();
                    }
                }
                if (!reader.canRead()) throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
                reader.skip();
            }
            return new EntitySelector(limit, entities, self, null, null, predicate, maxDistance, order);
        }
        String token = readToken(reader);
        if (token.isEmpty() || token.length() > 36) {
            reader.setCursor(start);
            throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
        }
        try {
            UUID id = UUID.fromString(token);
            return new EntitySelector(1, true, false, null, id, e -> true, -1.0, "arbitrary");
        } catch (IllegalArgumentException notUuid) {
            if (token.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            return new EntitySelector(1, false, false, token, null, e -> true, -1.0, "arbitrary");
        }
    }

    private static String readToken(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ' && reader.peek() != ',' && reader.peek() != ']') {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
