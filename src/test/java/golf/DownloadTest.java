/*
 * The tests check downloads by running the content server from stubs/ContentServer.java in its own
 * JVM on a free loopback port and pointing the game at it. The first test goes through the menus,
 * downloading a course, installing it and playing it, then stops the server and checks that a
 * golfer download ends in the error path. The second test calls the static methods of
 * NetworkManager and PakStore through reflection on classes loaded by the game's own class loader.
 * It checks a pak name without a device part, cancelling a download to a server that never
 * answers, and PakStore.store refusing data that does not fit.
 */
package golf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class DownloadTest {
    /** The stand-in content server (stubs/ContentServer.java) on a free loopback port. */
    private static Process startServer(int port, String folder) throws IOException {
        // The server runs on the same Java installation as the tests, launched in single-file
        // source mode, and inheritIO sends its output to the test log.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/ContentServer.java", String.valueOf(port), folder).inheritIO().start();
        long end = System.currentTimeMillis() + 20000;
        // The test polls for up to 20 seconds, trying every 200 ms, and the first connection that
        // succeeds shows the server is listening; try-with-resources closes that probe socket at
        // once.
        while (System.currentTimeMillis() < end) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return server;
            } catch (IOException e) {
                Emu.pause(200);
            }
        }
        // The process is destroyed before failing so that a server which never started listening
        // does not outlive the test.
        server.destroy();
        throw new AssertionError("the content server did not start");
    }

    private static int freePort() throws IOException {
        // Binding port 0 makes the system pick an unused port, which is read and then released
        // when the socket closes so the server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    void aCourseDownloadedFromTheServerIsPlayedFromTheRecordStoresAndAStoppedServerEndsInTheErrorPath() throws Exception {
        int port = freePort();
        Path jad = Files.createTempFile("online", ".jad");
        // The test JAD is copied with one more property line naming the server's URL on the chosen
        // port, and the game is started with that copy.
        Files.writeString(jad, Files.readString(Path.of("src/test/resources/test.jad")) + "TW07_ONLINE_URL: http://127.0.0.1:" + port + "/\n");
        Process server = startServer(port, "stubs/paks");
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
            // Index 1 of usedB is the second course, the one just downloaded.
            assertTrue(((boolean[]) Emu.get(emu.gameState(), "usedB"))[1], "course installed");

            emu.key(-21);                       // Play
            emu.waitToAim();
            assertEquals("bay01.hgo", String.valueOf(Emu.get(emu.mobile, "fileNameBuffer")));
            assertEquals("bay", String.valueOf(Emu.get(emu.gameState(), "pathB")));
            assertEquals(100, (Integer) Emu.get(Emu.get(emu.mobile, "holeRenderer"), "state"));

            server.destroy();
            // The test waits for the process to exit so that the next download cannot reach the
            // server.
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
            // A negative progress on the download screen marks the error path.
            emu.waitFor("the error", () -> (Integer) Emu.get(emu.top(), "progress") < 0, 30000);
            emu.key(-22);                       // give up
            emu.waitFor("Quick Play", () -> emu.topName().equals("GameController") && emu.menu() == 7, 10000);
            assertTrue(!((boolean[]) Emu.get(emu.gameState(), "usedA"))[1], "golfer not installed");
        } finally {
            // This also runs when the server has already been destroyed, where destroy has no
            // further effect.
            server.destroy();
        }
    }

    @Test
    void aPakNamedWithNoDeviceIsFetchedCancelStopsAStalledOneAndAStoreThatFailsLeavesNothing() throws Exception {
        Path folder = Files.createTempDirectory("paks");
        // The pak is served under a name without the device part, to check that startDownload
        // accepts such a name.
        Files.copy(Path.of("stubs/paks/vs_sonyericsson_s710.pak"), folder.resolve("vs.pak"));
        int port = freePort();
        Process server = startServer(port, folder.toString());
        // This socket is bound but never accepts, so the system takes the connection while nothing
        // ever reads the request or replies; it stays open until the end of the try block.
        try (ServerSocket stalled = new ServerSocket(0)) {
            Emu emu = new Emu();
            emu.startToMainMenu();
            Class<?> net = type(emu, "unnamed.NetworkManager");
            Class<?> paks = type(emu, "unnamed.PakStore");
            // The online URL is set directly on the game object, so no JAD property is needed.
            Emu.set(emu.mobile, "onlineUrl", "http://127.0.0.1:" + port + "/");
            assertEquals(true, invoke(net, "startDownload", "vs.pak"), "a file name with no device part");
            emu.waitFor("the download", () -> (Integer) invoke(net, "getProgress") == 100, 20000);
            // Cancelling after the download reached 100 must still leave the fetched pak in the
            // store.
            invoke(net, "cancelDownload");
            assertEquals(true, invoke(paks, "exists", "vs.pak"));

            // a server that takes the request and never answers: cancel stops the download at once
            Emu.set(emu.mobile, "onlineUrl", "http://127.0.0.1:" + stalled.getLocalPort() + "/");
            assertEquals(true, invoke(net, "startDownload", "cm_sonyericsson_s710.pak"));
            emu.waitFor("the request", () -> (Integer) invoke(net, "getProgress") > 0, 5000);
            // The worker is fetched from the download thread before the cancel, so its status can
            // still be read afterwards.
            Object worker = Emu.get(staticField(net, "downloadThread"), "downloader");
            // assertTimeoutPreemptively runs the cancel on another thread and fails if it takes
            // more than 10 seconds, which catches a cancel stuck behind the unanswered request.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> invoke(net, "cancelDownload"));
            assertEquals(-2, (Integer) Emu.get(worker, "status"));

            // more than the record stores have room for, then the same pak once there is room
            assertEquals(false, invoke(paks, "store", "bay.pak", new byte[1100000], 1100000, true));
            byte[] bay = Files.readAllBytes(Path.of("stubs/paks/bay_sonyericsson_s710.pak"));
            // The real pak is stored under the same name right after the failed store, which
            // checks that the failure left nothing behind that blocks it.
            assertEquals(true, invoke(paks, "store", "bay.pak", bay, bay.length, true), "no empty store left in the way");

            // an entry that unpacks to more than a record holds: the pak is not stored
            byte[] big = packedArchive("huge.bin", 8462);
            assertEquals(false, invoke(paks, "store", "big.pak", big, big.length, true));
            assertEquals(false, invoke(paks, "exists", "big.pak"));
        } finally {
            server.destroy();
        }
    }

    /** An archive of one packed entry: a zero byte copied on runs times, 130 bytes a time. */
    private static byte[] packedArchive(String name, int runs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is written field by field: the tag and three fixed bytes, an entry count of
        // 1, then the name's length and bytes.
        out.writeBytes("IGL");
        out.write(new byte[] {1, 1, 0});
        out.writeShort(1);
        out.writeByte(name.length());
        out.writeBytes(name);
        // The three ints written after the name are 0, the packed size and the unpacked size,
        // which must agree with the bytes written below.
        out.writeInt(0);
        out.writeInt(2 + 3 * runs);
        out.writeInt(1 + 130 * runs);
        out.write(new byte[] {0, 0});
        // Each three-byte group after the two leading zero bytes is one run of the entry.
        for (int i = 0; i < runs; i++) {
            out.write(new byte[] {(byte) 0xFF, 0, 1});
        }
        return bytes.toByteArray();
    }

    private static Class<?> type(Emu emu, String name) throws ClassNotFoundException {
        // The game's class loader is used so the Class objects and their static state are the ones
        // the running game uses, not copies loaded by the test's own loader.
        return Class.forName(name, true, emu.mobile.getClass().getClassLoader());
    }

    private static Object invoke(Class<?> type, String name, Object... args) {
        // The first declared method that matches the name and argument count is called as a static
        // method, so overloads with the same arity cannot be told apart.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    // A failed call, including an exception thrown inside the invoked method,
                    // fails the test with the cause attached.
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Object staticField(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        // setAccessible lets the static field be read even when it is private.
        field.setAccessible(true);
        return field.get(null);
    }
}
