// Stand-in for the game's dedicated-server command "ban".
package net.minecraft;

public class class_748 extends class_955 {
    @Override
    public String getCommandName() {
        return "ban";
    }
}
