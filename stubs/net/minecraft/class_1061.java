// Stand-in for the game's ICommandSender.
package net.minecraft;

public interface class_1061 {
    String method_2518();

    void addChatMessage(class_1982 message);
}
