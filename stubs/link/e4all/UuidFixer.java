/*
 * Small working replacement for the maker's UuidFixer: player names to UUIDs through a profile
 * lookup over HTTP (by default Mojang's public one), with a cache kept in the config directory.
 */
package link.e4all;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class UuidFixer {
    private static final String MOJANG_LOOKUP = "https://api.mojang.com/users/profiles/minecraft/";
    private static final Properties CACHE = new Properties();
    private static volatile Path cacheFile;
    private static volatile String lookupUrl = MOJANG_LOOKUP;

    private UuidFixer() {}

    public static void configure(Path configDir, String lookup) {
        cacheFile = configDir.resolve("uuid-fixer-cache.properties");
        lookupUrl = lookup != null ? lookup : MOJANG_LOOKUP;
        if (Files.isRegularFile(cacheFile)) {
            try (Reader in = Files.newBufferedReader(cacheFile, StandardCharsets.UTF_8)) {
                CACHE.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static UUID getCachedSync(String name) {
        String id = CACHE.getProperty(name.toLowerCase(Locale.ROOT));
        return id == null ? null : UUID.fromString(id);
    }

    public static CompletableFuture<UUID> resolveAsync(String name) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(lookupUrl + URLEncoder.encode(name, "UTF-8")).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                String hex;
                try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                    hex = new JsonParser().parse(in).getAsJsonObject().get("id").getAsString();
                }
                UUID uuid = UUID.fromString(hex.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
                CACHE.setProperty(name.toLowerCase(Locale.ROOT), uuid.toString());
                save();
                return uuid;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized void save() throws IOException {
        try (Writer out = Files.newBufferedWriter(cacheFile, StandardCharsets.UTF_8)) {
            CACHE.store(out, "UUID Fixer cache");
        }
    }
}
