/*
 * The example: stands in for the loader and the game, playing the host's part. It loads
 * fabric.mod.json and calls each main entry point, makes the client and the integrated server of
 * the owner named by its argument, registers the mod's commands as the command hook does, starts
 * the stand-in relay and hosts as the LAN hook does, with a stand-in game pipeline that answers
 * each line a player sends. Each "/name args" line of its input runs as the owner's command; chat
 * and feedback print to standard output. At the end of its input it stops the server's hosting as
 * the stop hook does.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.LineBasedFrameDecoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import link.e4mc.Config;
import link.e4mc.E4mcClient;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1061;
import net.minecraft.class_1600;
import net.minecraft.class_1982;
import net.minecraft.class_955;
import net.minecraft.command.CommandHandler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Session;

public final class Example {
    private Example() {}

    public static void main(String[] args) throws Exception {
        String owner = args.length > 0 ? args[0] : "Host";
        new class_1600(new Session(new GameProfile(UUID.randomUUID(), owner)));
        MinecraftServer server = new MinecraftServer(owner);
        loadMods();
        CommandHandler commands = new CommandHandler();
        for (class_955 command : E4mcClient.commands()) {
            commands.registerCommand(command);
        }
        String broker = Config.INSTANCE.quiclimeBroker.value();
        EventLoopGroup group = new NioEventLoopGroup();
        try (Relay relay = new Relay(Integer.parseInt(broker.substring(broker.lastIndexOf(':') + 1)))) {
            E4mcClient.startHostSession(childHandler(), group, server);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            Owner sender = new Owner(owner);
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("/")) {
                    commands.executeCommand(sender, line.substring(1));
                }
            }
            E4mcClient.stopHostSessionForServer(server);
        } finally {
            group.shutdownGracefully().syncUninterruptibly();
        }
    }

    // The loader's part: every main entry point that fabric.mod.json names.
    public static void loadMods() throws Exception {
        try (Reader in = new InputStreamReader(Example.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entry : new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entry.getAsString()).newInstance()).onInitialize();
            }
        }
    }

    // The game's pipeline for a player, here one that answers each line it reads.
    public static ChannelHandler childHandler() {
        return new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                ch.pipeline().addLast(new LineBasedFrameDecoder(1024), new SimpleChannelInboundHandler<ByteBuf>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf line) {
                        ctx.writeAndFlush(Unpooled.copiedBuffer("game: " + line.toString(StandardCharsets.UTF_8) + "\n", StandardCharsets.UTF_8));
                    }
                });
            }
        };
    }

    // The owner as a command sender: feedback is recorded and printed.
    public static final class Owner implements class_1061 {
        public final List<String> messages = new CopyOnWriteArrayList<>();
        private final String name;

        public Owner(String name) {
            this.name = name;
        }

        @Override
        public String method_2518() {
            return name;
        }

        @Override
        public void addChatMessage(class_1982 message) {
            messages.add(message.method_7471());
            System.out.println("[to " + name + "] " + message.method_7471());
        }
    }
}
