package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the game client, not the real game: the running client, its player and world, and
 * the work queued for the client thread. The launcher in net.minecraft.client.main runs it.
 */
public class class_310 {
    private static class_310 instance;

    /** The player, or null while none is in a world. */
    public ClientPlayer field_1724;
    /** The world, or null while none is loaded. The mod only checks that it is set. */
    public Object field_1687;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310() {
        instance = this;
    }

    /** The running client: the one made last. */
    public static class_310 method_1551() {
        return instance;
    }

    /** Queues work for the client thread, which runs it at the start of its next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}
