// Stand-in for the game's dedicated-server command "ban-ip".
package net.minecraft;

public class class_755 extends class_955 {
    @Override
    public String getCommandName() {
        return "ban-ip";
    }
}
