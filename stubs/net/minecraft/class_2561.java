package net.minecraft;

/**
 * Stand-in for the game's chat text, not the real game: plain text that grows as parts are
 * appended. Formats are accepted and not drawn.
 */
public class class_2561 {
    private final StringBuilder text;

    private class_2561(String text) {
        this.text = new StringBuilder(text);
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    public static class_2561 method_43473() {
        return new class_2561("");
    }

    public class_2561 method_27695(class_124... formats) {
        return this;
    }

    public class_2561 method_27692(class_124 format) {
        return this;
    }

    public class_2561 method_10852(class_2561 part) {
        text.append(part.getString());
        return this;
    }

    public String getString() {
        return text.toString();
    }
}
