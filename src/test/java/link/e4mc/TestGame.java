package link.e4mc;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1600;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Session;

import standin.Example;

import static org.junit.jupiter.api.Assertions.assertTrue;

// The game as the tests play it: a client and an integrated server owned by "Host", with the mod
// loaded through its entry point on a fresh config file.
final class TestGame {
    static final Path CONFIG_FILE = FabricLoader.getInstance().getConfigDir().resolve("e4all_legacy.properties");
    static final class_1600 CLIENT = new class_1600(new Session(new GameProfile(UUID.randomUUID(), "Host")));
    static final MinecraftServer SERVER = new MinecraftServer("Host");

    static {
        try {
            Files.deleteIfExists(CONFIG_FILE);
            Example.loadMods();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestGame() {}

    static List<String> chat() {
        return CLIENT.field_3820.method_983().lines;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    // A local HTTP service under the given path; the URL to ask it is "http://localhost:PORT" + path.
    static HttpServer http(String path, HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }
}
