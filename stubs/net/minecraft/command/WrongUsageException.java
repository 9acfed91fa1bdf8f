// Stand-in for the game's WrongUsageException: tells the command's usage.
package net.minecraft.command;

public class WrongUsageException extends CommandException {
    public WrongUsageException(String usage) {
        super("Usage: " + usage);
    }
}
