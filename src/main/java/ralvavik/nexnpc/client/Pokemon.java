package ralvavik.nexnpc.client;

import net.neoforged.fml.ModList;

import ralvavik.nexnpc.dialog.Conversation;
import ralvavik.nexnpc.quest.Quest;

/**
 * Checks whether Cobblemon is loaded and which condition, action and quest types
 * can be offered without it.
 */
final class Pokemon {

    private Pokemon() {}

    static boolean loaded() {
        return ModList.get().isLoaded("cobblemon");
    }

    /** True when Cobblemon is loaded, or when {@code type} is not one of the Cobblemon-only types. */
    static boolean available(Object type) {
        // With Cobblemon loaded every type is offered. type is an Object so one check covers
        // condition, action and quest enums; enum constants compare by identity.
        if (loaded()) return true;
        return type != Conversation.ConditionType.TRAINER_BEATEN
                && type != Conversation.ConditionType.TRAINER_NOT_BEATEN
                && type != Conversation.ActionType.START_BATTLE
                && type != Quest.Type.TRAINER;
    }
}
