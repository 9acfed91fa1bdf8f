/*
 * The mod's settings, kept as properties in one file in the config directory. Each option reads
 * its value from the file's properties, falling back to its default, and a set is saved at once.
 * id() makes the persisted peer identity the first time it is asked for.
 */
package link.e4mc;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.function.Function;

import link.e4mc.platform.Services;

/**
 * INSTANCE is the shared copy, but load() builds a new Config with its own Properties each time it
 * is called, so a second Config rereads the file and never sees unsaved changes held in INSTANCE.
 */
public final class Config {
    public static final Config INSTANCE = load();

    private final Path file;
    /**
     * Every Option reads this in-memory table on each value() call, so a set is seen by all
     * readers at once, whether or not the save that follows it succeeds.
     */
    private final Properties properties = new Properties();

    /**
     * Boolean::valueOf gives true only for "true" in any letter case, so a stored "yes" or "1"
     * reads as false even where the default is true.
     */
    public final Option<Boolean> hostEnabled = new Option<>("hostEnabled", true, Boolean::valueOf);
    public final Option<Boolean> restoreDedicatedCommands = new Option<>("restoreDedicatedCommands", true, Boolean::valueOf);
    public final Option<Boolean> offlineMode = new Option<>("offlineMode", false, Boolean::valueOf);
    public final Option<Boolean> uuidFixer = new Option<>("uuidFixer", true, Boolean::valueOf);
    public final Option<Boolean> dialtonePlayerEnabled = new Option<>("dialtonePlayerEnabled", true, Boolean::valueOf);
    /**
     * The String options use the stored text as it is, after value() trims it.
     */
    public final Option<String> dialtoneRelayMap = new Option<>("dialtoneRelayMap", "http://localhost:8650/relay-map", Function.identity());
    public final Option<String> inviteCodeServiceUrl = new Option<>("inviteCodeServiceUrl", "http://localhost:8651/invite/", Function.identity());
    /**
     * QuiclimeSession splits this at the last colon into host and port, so "localhost:4433" gives
     * host "localhost" and port 4433.
     */
    public final Option<String> quiclimeBroker = new Option<>("quiclimeBroker", "localhost:4433", Function.identity());

    private Config(Path file) {
        this.file = file;
    }

    static Config load() {
        Config config = new Config(Services.PLATFORM.configDir().resolve(E4mcClient.MOD_ID + ".properties"));
        // Reading through a UTF-8 Reader means Properties parses the file as UTF-8 text.
        try (Reader in = Files.newBufferedReader(config.file, StandardCharsets.UTF_8)) {
            config.properties.load(in);
        } catch (NoSuchFileException ignored) {
        } catch (IOException e) {
            // Any other read failure is logged and the mod goes on with whatever entries were
            // read, and defaults for the rest.
            E4mcClient.LOGGER.warn(e, "e4all: could not read {}", config.file);
        }
        return config;
    }

    // The peer identity: 32 random bytes in hex, made once and kept in the file.
    public synchronized String id() {
        // The method is synchronized so that two threads asking at once cannot each make a
        // different id.
        String id = properties.getProperty("id");
        if (id == null) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            // BigInteger(1, key) reads the bytes as a positive number, and %064x pads with zeros,
            // so bytes that begin with 0x00 still give exactly 64 hex digits.
            id = String.format("%064x", new BigInteger(1, key));
            properties.setProperty("id", id);
            save();
        }
        return id;
    }

    public static void cycleOnlineModeState() {
        INSTANCE.offlineMode.set(!INSTANCE.offlineMode.value());
    }

    public static String onlineModeButtonLabel() {
        // The label is the inverse of offlineMode: false shows "Online Mode: ON".
        return "Online Mode: " + (INSTANCE.offlineMode.value() ? "OFF" : "ON");
    }

    private synchronized void save() {
        try {
            // The config directory is created first if it is missing, so the first save can
            // succeed.
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                properties.store(out, "e4all");
            }
        } catch (IOException e) {
            // On failure the value stays in memory for this run but is lost on restart.
            E4mcClient.LOGGER.warn(e, "e4all: could not save {}", file);
        }
    }

    public final class Option<T> {
        private final String key;
        private final T defaultValue;
        private final Function<String, T> parse;

        private Option(String key, T defaultValue, Function<String, T> parse) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.parse = parse;
        }

        public T value() {
            String raw = properties.getProperty(key);
            // Trimming drops trailing spaces as well, so "hostEnabled=true " still parses as true.
            return raw == null ? defaultValue : parse.apply(raw.trim());
        }

        public void set(T value) {
            // String.valueOf writes false as "false", which Boolean::valueOf reads back as false.
            properties.setProperty(key, String.valueOf(value));
            save();
        }
    }
}
