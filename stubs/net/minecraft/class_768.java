// Stand-in for the game's dedicated-server command "whitelist".
package net.minecraft;

public class class_768 extends class_955 {
    @Override
    public String getCommandName() {
        return "whitelist";
    }
}
