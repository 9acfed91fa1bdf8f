/*
 * The /e4mc command: "stop" stops hosting the running world, "start" hosts it again with the
 * arguments remembered from the last start. The world's owner may always use it.
 */
package link.e4mc.command;

import link.e4mc.E4mcClient;

import net.minecraft.class_1061;
import net.minecraft.class_1989;
import net.minecraft.class_955;
import net.minecraft.command.CommandException;
import net.minecraft.command.WrongUsageException;
import net.minecraft.server.MinecraftServer;

public class CommandE4mc extends class_955 {
    @Override
    public String getCommandName() {
        return "e4mc";
    }

    @Override
    public String getCommandUsage(class_1061 sender) {
        return "/e4mc <stop|start>";
    }

    @Override
    public boolean method_3278(class_1061 sender) {
        // The server owner may always use this command
        if (sender.method_2518().equals(MinecraftServer.method_2970().method_2974())) {
            return true;
        }
        return super.method_3278(sender);
    }

    @Override
    public void processCommand(class_1061 sender, String[] args) throws CommandException {
        if (args.length == 1 && args[0].equals("stop")) {
            E4mcClient.stopHostSessionForServer(MinecraftServer.method_2970());
            sender.addChatMessage(new class_1989("§6[e4all]§r Hosting stopped."));
        } else if (args.length == 1 && args[0].equals("start")) {
            E4mcClient.startHostSession();
            sender.addChatMessage(new class_1989("§6[e4all]§r Hosting started."));
        } else {
            throw new WrongUsageException(getCommandUsage(sender));
        }
    }
}
