// Stand-in for the game's CommandHandler: registers commands and runs a command line for a sender.
package net.minecraft.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1061;
import net.minecraft.class_1989;
import net.minecraft.class_955;

public class CommandHandler {
    private final Map<String, class_955> commands = new HashMap<>();

    public void registerCommand(class_955 command) {
        commands.put(command.getCommandName(), command);
    }

    public Map<String, class_955> getCommands() {
        return commands;
    }

    public void executeCommand(class_1061 sender, String line) {
        String[] words = line.trim().split(" +");
        class_955 command = commands.get(words[0]);
        try {
            if (command == null) throw new CommandException("Unknown command: " + words[0]);
            if (!command.method_3278(sender)) throw new CommandException("You do not have permission to use this command.");
            command.processCommand(sender, Arrays.copyOfRange(words, 1, words.length));
        } catch (CommandException e) {
            sender.addChatMessage(new class_1989(e.getMessage()));
        }
    }
}
