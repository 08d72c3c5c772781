/*
 * Defines the stored form of a quest: mutable holders for objectives, rewards and rules, each with
 * a deep copy() and a codec. Every field is optional except the quest id, and in the nested
 * holders each default equals the field's initializer. Quests built by the codec, create() and
 * copy() all pass through the same constructor, so the blank-category rule and the copying of the
 * objective list into a mutable ArrayList apply on every path. Objective.goal() turns an
 * objective's type and fields into the progress count needed to finish it, and the Type predicates
 * say which fields each type reads.
 */
package ralvavik.nexnpc.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;

import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.entity.NpcSettings;

/**
 * One quest: its objectives, rewards and rules, plus the codecs used to store it.
 */
public final class Quest {

    /**
     * Upper bound for objectives per quest. Neither the constructor nor the codec in this class
     * checks it, so both accept longer lists.
     */
    public static final int MAX_OBJECTIVES = 6;

    /**
     * Same kind of bound for reward stacks, also left unchecked by Rewards and its codec.
     */
    public static final int MAX_REWARD_ITEMS = 6;

    /**
     * Objective kinds. Each constant is stored by its StringRepresentable serialized name. A type
     * may read several fields: DELIVER reads both an item and an npc, and DEFEND reads an entity
     * target, an npc and a position.
     */
    public enum Type implements NpcSettings.Labeled {
        ITEM, KILL, KILL_AREA, LOCATION, TALK, DIALOG, MANUAL,
        MINE, CRAFT, SMELT, PLACE, FISH, HARVEST, BREED, TAME, EXPLORE, INTERACT,
        ESCORT, DEFEND, CHASE, DELIVER, SURVIVE, BOSS, TRAINER;

        public static final Codec<Type> CODEC =
                StringRepresentable.fromEnum(Type::values);

        @Override
        public String group() {
            return "objective";
        }

        /**
         * Types whose Objective.item is read. Of these, ITEM, CRAFT, SMELT and FISH also take
         * their goal from the stack, while DELIVER finishes in one step.
         */
        public boolean usesItem() {
            return this == ITEM || this == CRAFT || this == SMELT || this == FISH || this == DELIVER;
        }

        /**
         * Types matched against an entity id held in Objective.target.
         */
        public boolean usesEntity() {
            return this == KILL || this == KILL_AREA || this == BREED || this == TAME
                    || this == DEFEND || this == SURVIVE;
        }

        /**
         * Types matched against a block id in target; PLACE and INTERACT also read pos.
         */
        public boolean usesBlock() {
            return this == MINE || this == PLACE || this == HARVEST || this == INTERACT;
        }

        /**
         * Types tied to an NPC named in Objective.npc.
         */
        public boolean usesNpc() {
            return this == TALK || this == ESCORT || this == CHASE || this == DELIVER
                    || this == BOSS || this == DEFEND || this == TRAINER;
        }

        /**
         * Types that read pos, dim and radius. In QuestEvents, PLACE and INTERACT treat an empty
         * pos as any position, while KILL_AREA requires one.
         */
        public boolean usesPos() {
            return this == LOCATION || this == KILL_AREA || this == ESCORT
                    || this == DEFEND || this == SURVIVE || this == PLACE || this == INTERACT;
        }

        /** Types whose goal is taken from the amount; the others complete in one step. */
        public boolean counted() {
            // The counted types are ITEM, KILL, KILL_AREA, MINE, CRAFT, SMELT, PLACE, FISH,
            // HARVEST, BREED, TAME, INTERACT, DEFEND and SURVIVE. goal() handles EXPLORE, the four
            // item types and SURVIVE/DEFEND before it reaches this check, so amount decides the
            // goal only for the remaining types.
            return this != LOCATION && this != TALK && this != DIALOG
                    && this != MANUAL && this != ESCORT && this != CHASE
                    && this != DELIVER && this != BOSS && this != EXPLORE && this != TRAINER;
        }
    }

    public enum Repeat implements NpcSettings.Labeled {
        NEVER, MC_DAILY, MC_WEEKLY, DAILY, WEEKLY, ALWAYS;

        public static final Codec<Repeat> CODEC =
                StringRepresentable.fromEnum(Repeat::values);

        @Override
        public String group() {
            return "repeat";
        }
    }

    public enum Completion implements NpcSettings.Labeled {
        AUTO, NPC;

        public static final Codec<Completion> CODEC =
                StringRepresentable.fromEnum(Completion::values);

        @Override
        public String group() {
            return "completion";
        }
    }

    public enum Compass implements NpcSettings.Labeled {
        OFF, NPC, OBJECTIVE;

        public static final Codec<Compass> CODEC =
                StringRepresentable.fromEnum(Compass::values);

        @Override
        public String group() {
            return "compass";
        }
    }

    /**
     * Kept as a set in Rules.fail, so one quest can combine several of these conditions.
     */
    public enum Fail implements NpcSettings.Labeled {
        DEATH, NPC_DEATH, LEAVE_ZONE;

        public static final Codec<Fail> CODEC =
                StringRepresentable.fromEnum(Fail::values);

        @Override
        public String group() {
            return "fail";
        }
    }

    /**
     * One step of a quest. All types share this one shape; {@link #type} decides which
     * fields are used.
     */
    public static final class Objective {
        public Type type = Type.ITEM;

        /** Entity or block id the event is matched against. */
        public String target = "";

        public String npc = "";

        /**
         * Item to match. For ITEM, CRAFT, SMELT and FISH, a non-empty stack's count replaces
         * amount as the goal.
         */
        public ItemStack item = ItemStack.EMPTY;
        public int amount = 1;
        /**
         * Empty means no fixed position: KILL_AREA then never matches, while PLACE and INTERACT
         * accept any position.
         */
        public Optional<BlockPos> pos = Optional.empty();
        public String dim = "minecraft:overworld";
        /**
         * Compared as a squared block distance: a radius of 5 covers positions with distSqr up to
         * 25.
         */
        public int radius = 5;

        /** Several positions; EXPLORE needs one visit per point. */
        public List<BlockPos> points = new ArrayList<>();

        public String text = "";

        public boolean take = true;

        /** Goal for SURVIVE and DEFEND. */
        public int extra;

        public Objective() {
        }

        /**
         * points is rebuilt as an ArrayList because the codec can pass an immutable list and the
         * public field must stay editable.
         */
        Objective(Type type, String target, String npc, ItemStack item,
                          int amount, Optional<BlockPos> pos, String dim, int radius,
                          List<BlockPos> points, String text, boolean take, int extra) {
            this.type = type;
            this.target = target;
            this.npc = npc;
            this.item = item;
            this.amount = amount;
            this.pos = pos;
            this.dim = dim;
            this.radius = radius;
            this.points = new ArrayList<>(points);
            this.text = text;
            this.take = take;
            this.extra = extra;
        }

        /**
         * The ItemStack is copied and the constructor rebuilds points, so the copy can be edited
         * on its own. pos and the strings are immutable values and are safely shared.
         */
        public Objective copy() {
            return new Objective(type, target, npc, item.copy(), amount, pos, dim,
                    radius, points, text, take, extra);
        }

        /** Progress needed to finish this step; 1 for single-shot types. */
        public int goal() {
            // EXPLORE needs one visit per point: 4 points give a goal of 4, and no points give 1. A
            // biome or structure target is one step, whatever points are left in the data.
            if (type == Type.EXPLORE) return target.startsWith("biome:") || target.startsWith("structure:")
                    ? 1 : Math.max(1, points.size());
            // Worked example: ITEM with a stack of 16 gives 16 whatever amount says. With an empty
            // stack and amount 3 it gives 3, and amount 0 or below gives 1.
            if (type == Type.ITEM || type == Type.CRAFT || type == Type.SMELT || type == Type.FISH)
                return Math.max(1, item.isEmpty() ? amount : item.getCount());
            // SURVIVE/DEFEND take their goal from extra, not amount
            if (type == Type.SURVIVE || type == Type.DEFEND) return Math.max(1, extra);
            // Counted types use amount with a floor of 1, so amount 0 still needs one event. Every
            // other type, DELIVER included, finishes in one step.
            return type.counted() ? Math.max(1, amount) : 1;
        }

        /**
         * Because each default matches its field initializer, an empty object decodes to the same
         * state as new Objective().
         */
        public static final Codec<Objective> CODEC = RecordCodecBuilder.create(i -> i.group(
                Type.CODEC.optionalFieldOf("type", Type.ITEM).forGetter(o -> o.type),
                Codec.STRING.optionalFieldOf("target", "").forGetter(o -> o.target),
                Codec.STRING.optionalFieldOf("npc", "").forGetter(o -> o.npc),
                ItemStack.OPTIONAL_CODEC.optionalFieldOf("item", ItemStack.EMPTY)
                        .forGetter(o -> o.item),
                Codec.INT.optionalFieldOf("amount", 1).forGetter(o -> o.amount),
                BlockPos.CODEC.optionalFieldOf("pos").forGetter(o -> o.pos),
                Codec.STRING.optionalFieldOf("dim", "minecraft:overworld")
                        .forGetter(o -> o.dim),
                Codec.INT.optionalFieldOf("radius", 5).forGetter(o -> o.radius),
                BlockPos.CODEC.listOf().optionalFieldOf("points", List.of())
                        .forGetter(o -> o.points),
                Codec.STRING.optionalFieldOf("text", "").forGetter(o -> o.text),
                Codec.BOOL.optionalFieldOf("take", true).forGetter(o -> o.take),
                Codec.INT.optionalFieldOf("extra", 0).forGetter(o -> o.extra)
        ).apply(i, Objective::new));
    }

    /** Everything a quest hands over. */
    public static final class Rewards {
        public List<ItemStack> items = new ArrayList<>();
        public int xp;

        /** Faction to credit, or -1 for none. */
        public int faction = -1;

        public int points;

        public String command = "";

        public Rewards() {
        }

        /**
         * Rewraps items in an ArrayList, because both the decode path and copy() pass immutable
         * toList() results.
         */
        Rewards(List<ItemStack> items, int xp, int faction, int points, String command) {
            this.items = new ArrayList<>(items);
            this.xp = xp;
            this.faction = faction;
            this.points = points;
            this.command = command;
        }

        /**
         * Each stack is copied, so editing the copy's items leaves this one untouched.
         */
        public Rewards copy() {
            return new Rewards(items.stream().map(ItemStack::copy).toList(),
                    xp, faction, points, command);
        }

        /**
         * Decoding filters out empty stacks before the constructor runs, but encoding writes the
         * list unchanged. An empty stack added in memory is therefore saved and then dropped on
         * the next load.
         */
        public static final Codec<Rewards> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemStack.OPTIONAL_CODEC.listOf().optionalFieldOf("items", List.of())
                        .forGetter(r -> r.items),
                Codec.INT.optionalFieldOf("xp", 0).forGetter(r -> r.xp),
                Codec.INT.optionalFieldOf("faction", -1).forGetter(r -> r.faction),
                Codec.INT.optionalFieldOf("points", 0).forGetter(r -> r.points),
                Codec.STRING.optionalFieldOf("command", "").forGetter(r -> r.command)
        ).apply(i, (items, xp, faction, points, command) -> new Rewards(items.stream()
                .filter(s -> !s.isEmpty()).toList(), xp, faction, points, command)));
    }

    /** Everything that is a rule rather than a thing to do. */
    public static final class Rules {
        public int next = -1;
        public Repeat repeat = Repeat.NEVER;
        public Completion completion = Completion.AUTO;
        public String turnIn = "";
        public Compass compass = Compass.OBJECTIVE;
        public int timeLimit;

        public boolean party;

        /**
         * An EnumSet collapses duplicates and iterates in declaration order.
         */
        public Set<Fail> fail = EnumSet.noneOf(Fail.class);

        public boolean ordered;

        public boolean abandon = true;

        public List<Conversation.Rule<Conversation.ConditionType>> requires = new ArrayList<>();

        public int markGroup;

        public Rules() {
        }

        Rules(int next, Repeat repeat, Completion completion, String turnIn,
                Compass compass, int timeLimit, boolean party, List<Fail> fail,
                boolean ordered, boolean abandon,
                List<Conversation.Rule<Conversation.ConditionType>> requires, int markGroup) {
            this.next = next;
            this.repeat = repeat;
            this.completion = completion;
            this.turnIn = turnIn;
            this.compass = compass;
            this.timeLimit = timeLimit;
            this.party = party;
            // EnumSet.copyOf throws IllegalArgumentException on an empty plain collection, because
            // it cannot find the enum type, so the empty case uses noneOf instead. Example: stored
            // fail [DEATH, DEATH] becomes the one-element set {DEATH}.
            this.fail = fail.isEmpty() ? EnumSet.noneOf(Fail.class) : EnumSet.copyOf(fail);
            this.ordered = ordered;
            this.abandon = abandon;
            this.requires = new ArrayList<>(requires);
            this.markGroup = markGroup;
        }

        /**
         * fail is passed as a list to fit the constructor, and each requires rule is copied
         * through Conversation.Rule.copy.
         */
        public Rules copy() {
            return new Rules(next, repeat, completion, turnIn, compass, timeLimit, party,
                    List.copyOf(fail), ordered, abandon,
                    requires.stream().map(Conversation.Rule::copy).toList(), markGroup);
        }

        /**
         * fail is written as a list built from the set, so it is saved in declaration order. Keys
         * such as turn_in, time_limit and mark_group are snake_case and differ from the field
         * names.
         */
        public static final Codec<Rules> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("next", -1).forGetter(r -> r.next),
                Repeat.CODEC.optionalFieldOf("repeat", Repeat.NEVER).forGetter(r -> r.repeat),
                Completion.CODEC.optionalFieldOf("completion", Completion.AUTO)
                        .forGetter(r -> r.completion),
                Codec.STRING.optionalFieldOf("turn_in", "").forGetter(r -> r.turnIn),
                Compass.CODEC.optionalFieldOf("compass", Compass.OBJECTIVE)
                        .forGetter(r -> r.compass),
                Codec.INT.optionalFieldOf("time_limit", 0).forGetter(r -> r.timeLimit),
                Codec.BOOL.optionalFieldOf("party", false).forGetter(r -> r.party),
                Fail.CODEC.listOf().optionalFieldOf("fail", List.of())
                        .forGetter(r -> List.copyOf(r.fail)),
                Codec.BOOL.optionalFieldOf("ordered", false).forGetter(r -> r.ordered),
                Codec.BOOL.optionalFieldOf("abandon", true).forGetter(r -> r.abandon),
                Conversation.Rule.codec(Conversation.ConditionType.CODEC).listOf()
                        .optionalFieldOf("requires", List.of()).forGetter(r -> r.requires),
                Codec.INT.optionalFieldOf("mark_group", 0).forGetter(r -> r.markGroup)
        ).apply(i, Rules::new));
    }

    public int id;
    public String name;

    /** Free text; blank or missing becomes "General". */
    public String category;

    public int x;
    public int y;

    public String description;

    public String completeText;

    public List<Objective> objectives;

    public Rewards rewards;

    public Rules rules;

    public Quest(int id, String name, String category, int x, int y, String description,
                 String completeText, List<Objective> objectives, Rewards rewards, Rules rules) {
        this.id = id;
        this.name = name;
        // Null or blank, for example "  ", becomes General here, so a decoded or created quest
        // always has a non-blank category.
        this.category = category == null || category.isBlank() ? "General" : category;
        this.x = x;
        this.y = y;
        this.description = description;
        this.completeText = completeText;
        // Only the list is copied; the Objective instances, rewards and rules are kept by
        // reference, so independent state needs copy().
        this.objectives = new ArrayList<>(objectives);
        this.rewards = rewards;
        this.rules = rules;
    }

    /**
     * Starts a quest with empty texts, no objectives and fresh default Rewards and Rules, so new
     * quests share no mutable state.
     */
    public static Quest create(int id, String name, String category, int x, int y) {
        return new Quest(id, name, category, x, y, "", "", List.of(), new Rewards(), new Rules());
    }

    /**
     * Deep copy: each objective, the rewards and the rules are copied, and the constructor rewraps
     * the objective list.
     */
    public Quest copy() {
        return new Quest(id, name, category, x, y, description, completeText,
                objectives.stream().map(Objective::copy).toList(),
                rewards.copy(), rules.copy());
    }

    /**
     * Only id is required, so a record without it fails to decode. The default Rewards and Rules
     * are single instances built once with the codec. Decoding therefore copies them, or every
     * quest missing those keys would share one mutable object.
     */
    public static final Codec<Quest> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(q -> q.id),
            Codec.STRING.optionalFieldOf("name", "Quest").forGetter(q -> q.name),
            Codec.STRING.optionalFieldOf("category", "General").forGetter(q -> q.category),
            Codec.INT.optionalFieldOf("x", 0).forGetter(q -> q.x),
            Codec.INT.optionalFieldOf("y", 0).forGetter(q -> q.y),
            Codec.STRING.optionalFieldOf("description", "").forGetter(q -> q.description),
            Codec.STRING.optionalFieldOf("complete_text", "").forGetter(q -> q.completeText),
            Objective.CODEC.listOf().optionalFieldOf("objectives", List.of())
                    .forGetter(q -> q.objectives),
            Rewards.CODEC.optionalFieldOf("rewards", new Rewards()).forGetter(q -> q.rewards),
            Rules.CODEC.optionalFieldOf("rules", new Rules()).forGetter(q -> q.rules)
    ).apply(i, (id, name, category, x, y, description, completeText, objectives, rewards,
                rules) -> new Quest(id, name, category, x, y, description, completeText,
            objectives, rewards.copy(), rules.copy())));

    public static final Codec<List<Quest>> LIST_CODEC = Quest.CODEC.listOf();
}
