package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's client player, not the real game: a name, and the chat lines shown to
 * it, printed and kept in order so a test can read them.
 */
public class ClientPlayer {
    private final class_2561 name;
    public final List<String> chat = new CopyOnWriteArrayList<>();

    public ClientPlayer(String name) {
        this.name = class_2561.method_43470(name);
    }

    public class_2561 method_5477() {
        return name;
    }

    /** Shows a chat line. The mod always passes false for the flag, and it is not used here. */
    public void method_7353(class_2561 text, boolean flag) {
        chat.add(text.getString());
        System.out.println("[CHAT] " + text.getString());
    }
}
