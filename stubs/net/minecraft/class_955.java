// Stand-in for the game's CommandBase: a command that only the permitted may use.
package net.minecraft;

import net.minecraft.command.CommandException;

public abstract class class_955 {
    public abstract String getCommandName();

    public String getCommandUsage(class_1061 sender) {
        return "/" + getCommandName();
    }

    public boolean method_3278(class_1061 sender) {
        return false;
    }

    public void processCommand(class_1061 sender, String[] args) throws CommandException {
    }
}
