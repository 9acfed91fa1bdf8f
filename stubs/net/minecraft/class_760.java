// Stand-in for the game's dedicated-server command "pardon".
package net.minecraft;

public class class_760 extends class_955 {
    @Override
    public String getCommandName() {
        return "pardon";
    }
}
