// Stand-in for the game client (Minecraft): its session, its in-game GUI and its task queue.
package net.minecraft;

import net.minecraft.client.gui.GuiIngame;
import net.minecraft.util.Session;

public class class_1600 {
    private static class_1600 instance;
    public final GuiIngame field_3820 = new GuiIngame();
    private final Session session;

    public class_1600(Session session) {
        this.session = session;
        instance = this;
    }

    public static class_1600 method_2965() {
        return instance;
    }

    public Session method_5568() {
        return session;
    }

    public void method_6635(Runnable task) {
        task.run();
    }
}
