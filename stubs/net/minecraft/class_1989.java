// Stand-in for the game's ChatComponentText.
package net.minecraft;

public class class_1989 implements class_1982 {
    private final String text;

    public class_1989(String text) {
        this.text = text;
    }

    @Override
    public String method_7471() {
        return text;
    }
}
