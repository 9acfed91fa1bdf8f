// Stand-in for the game's chat (GuiNewChat): records each line and prints it.
package net.minecraft.client.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1982;

public class GuiNewChat {
    public final List<String> lines = new CopyOnWriteArrayList<>();

    public void method_6690(class_1982 message) {
        lines.add(message.method_7471());
        System.out.println("[chat] " + message.method_7471());
    }
}
