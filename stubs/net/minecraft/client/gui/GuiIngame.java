// Stand-in for the game's GuiIngame: holds the chat.
package net.minecraft.client.gui;

public class GuiIngame {
    private final GuiNewChat chat = new GuiNewChat();

    public GuiNewChat method_983() {
        return chat;
    }
}
