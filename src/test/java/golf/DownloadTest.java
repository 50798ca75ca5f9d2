package golf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DownloadTest {
    /** The stand-in content server (stubs/ContentServer.java) on a free loopback port. */
    private static Process startServer(int port) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/ContentServer.java", String.valueOf(port), "stubs/paks").inheritIO().start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return server;
            } catch (IOException e) {
                Emu.pause(200);
            }
        }
        server.destroy();
        throw new AssertionError("the content server did not start");
    }

    @Test
    void aCourseDownloadedFromTheServerIsPlayedFromTheRecordStoresAndAStoppedServerEndsInTheErrorPath() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path jad = Files.createTempFile("online", ".jad");
        Files.writeString(jad, Files.readString(Path.of("src/test/resources/test.jad")) + "TW07_ONLINE_URL: http://127.0.0.1:" + port + "/\n");
        Process server = startServer(port);
        try {
            Emu emu = new Emu(jad.toString());
            emu.startToMainMenu();
            emu.key(-21);                       // Setup: the quick play menu
            emu.waitFor("Quick Play", () -> emu.menu() == 7, 5000);
            emu.key(-2);                        // Course
            emu.key(-4);                        // the second course, not installed
            emu.key(-21);                       // Download
            emu.waitFor("the download", () -> emu.topName().equals("OptionsScreen"), 5000);
            emu.waitFor("the download to end", () -> emu.topName().equals("GameController"), 30000);
            assertTrue(((boolean[]) Emu.get(emu.gameState(), "usedB"))[1], "course installed");

            emu.key(-21);                       // Play
            emu.waitToAim();
            assertEquals("bay01.hgo", String.valueOf(Emu.get(emu.mobile, "fileNameBuffer")));
            assertEquals("bay", String.valueOf(Emu.get(emu.gameState(), "pathB")));
            assertEquals(100, (Integer) Emu.get(Emu.get(emu.mobile, "holeRenderer"), "state"));

            server.destroy();
            server.waitFor();
            emu.key(10000);                     // pause, then quit the round
            emu.waitFor("the pause menu", () -> emu.menu() == 8, 5000);
            emu.key(-1);
            emu.key(-5);
            emu.waitFor("the main menu", () -> emu.menu() == 0, 5000);
            emu.key(-2);
            emu.key(-21);                       // Setup
            emu.waitFor("Quick Play", () -> emu.menu() == 7, 5000);
            emu.key(-1);                        // Golfer
            emu.key(-4);                        // the second golfer, not installed
            emu.key(-21);                       // Download
            emu.waitFor("the download screen", () -> emu.topName().equals("OptionsScreen"), 5000);
            emu.waitFor("the error", () -> (Integer) Emu.get(emu.top(), "progress") < 0, 30000);
            emu.key(-22);                       // give up
            emu.waitFor("Quick Play", () -> emu.topName().equals("GameController") && emu.menu() == 7, 10000);
            assertTrue(!((boolean[]) Emu.get(emu.gameState(), "usedA"))[1], "golfer not installed");
        } finally {
            server.destroy();
        }
    }
}
