package com.obvora.movelist;

/**
 * A UI command with a display name and a priority value.
 */
public final class Command {
    private final String name;
    private final int priority;

    /**
     * Constructs a new command.
     *
     * @param name     display label
     * @param priority numeric priority
     */
    public Command(String name, int priority) {
        // Both fields are final and set only here, so a Command never changes.
        this.name = name;
        this.priority = priority;
    }

    /** Returns the priority of this command. */
    public final int getPriority() {
        return priority;
    }

    /** Returns the display name of this command. */
    public final String getName() {
        return name;
    }
}
