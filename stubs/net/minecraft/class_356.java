// Stand-in for the game's GuiButton.
package net.minecraft;

public class class_356 {
    public int field_1054;
    public String field_1053;

    public class_356(int id, int x, int y, int width, int height, String text) {
        this.field_1054 = id;
        this.field_1053 = text;
    }
}
