// Stand-in for the game's integrated server: its owner and its task queue.
package net.minecraft.server;

public class MinecraftServer {
    private static MinecraftServer instance;
    private final String owner;

    public MinecraftServer(String owner) {
        this.owner = owner;
        instance = this;
    }

    public static MinecraftServer method_2970() {
        return instance;
    }

    public String method_2974() {
        return owner;
    }

    public boolean method_2983() {
        return false;
    }

    public boolean method_2984() {
        return true;
    }

    public void method_6635(Runnable task) {
        task.run();
    }
}
