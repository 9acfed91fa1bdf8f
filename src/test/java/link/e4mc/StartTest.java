package link.e4mc;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {
    @Test
    void entryPointPersistsTheIdentityAndPreparesNatives() throws Exception {
        assertTrue(TestGame.chat().stream().anyMatch(line -> line.contains("P2P native library not found")));
        String saved = Files.readAllLines(TestGame.CONFIG_FILE).stream().filter(line -> line.startsWith("id=")).findFirst().orElse("");
        assertEquals("id=" + Config.INSTANCE.id(), saved);
        assertEquals(Config.INSTANCE.id(), Config.load().id());
    }
}
