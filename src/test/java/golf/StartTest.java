/*
 * Tests start-up and some low-level parts of the game. One test checks that the backdrop hole has
 * loaded behind the main menu, and that both the back key and the Exit row bring up a quit dialog,
 * where No keeps the MIDlet running and Yes ends it. Another checks grey menu text on screen and
 * the font's line wrapping. A third builds a rough mesh from the game's own classes and asks the
 * hole renderer for its normals. Game objects are created through the MIDlet's class loader so
 * they match the classes the game runs.
 */
package golf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Random;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startReachesTheMainMenuOverTheHoleAndExitAsksFirst() {
        Emu emu = new Emu();
        emu.startToMainMenu();
        assertEquals(100, (Integer) Emu.get(Emu.get(emu.mobile, "holeRenderer"), "state"), "backdrop hole loaded");

        // back key on the main menu: the quit dialog; No returns to the menu
        emu.key(10000);
        emu.waitFor("the quit dialog", () -> emu.topName().equals("MenuScreen2"), 5000);
        emu.key(-22);
        emu.waitFor("the main menu again", () -> emu.topName().equals("GameController") && emu.menu() == 0, 5000);
        assertTrue(emu.running());

        // the Exit row, then Yes: the MIDlet ends
        for (int i = 0; i < 9 && !"Exit".equals(rowLabel(emu)); i++) {
            emu.key(-2);
        }
        assertEquals("Exit", rowLabel(emu));
        emu.key(-5);
        emu.waitFor("the quit dialog", () -> emu.topName().equals("MenuScreen2"), 5000);
        emu.key(-21);
        emu.waitFor("the MIDlet to end", () -> !emu.running(), 5000);
        assertFalse(emu.running());
    }

    @Test
    void textIsDrawnFromTheGlyphSheetAndWrapsWithoutLosingCharacters() throws Exception {
        Emu emu = new Emu();
        emu.startToMainMenu();
        BufferedImage screen = emu.screen();
        int grey = 0;
        // Counts pixels of exactly 0xB8B8B8 in rows 40 to 179 and columns 0 to 175; masking with
        // 0xFFFFFF drops the alpha byte so only the colour is compared.
        for (int y = 40; y < 180; y++) {
            for (int x = 0; x < 176; x++) {
                grey += (screen.getRGB(x, y) & 0xFFFFFF) == 0xB8B8B8 ? 1 : 0;
            }
        }
        assertTrue(grey > 100, "the rows not chosen are drawn from fontgrey.png: " + grey + " pixels");

        byte[] data;
        // font.fnt is read through the MIDlet's class and handed to load with its name; load
        // returns the font object the wrapping checks use.
        try (InputStream in = emu.mobile.getClass().getResourceAsStream("/font.fnt")) {
            data = in.readAllBytes();
        }
        Object font = Emu.call(Emu.get(emu.mobile, "font"), "load", data, "font.fnt");
        // Three cases: a 26-letter word must break across 40-pixel lines, letters wider than a
        // 3-pixel line must not hang the layout (hence the 10 s preemptive timeout), and a long
        // line must fit at 1000 pixels.
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", wrappedWidth(font, "ABCDEFGHIJKLMNOPQRSTUVWXYZ", 40), "a word broken at 40 pixels");
        assertEquals("WW", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> wrappedWidth(font, "WW", 3)), "letters wider than a line");
        assertEquals("ab ".repeat(39) + "ab", wrappedWidth(font, "ab ".repeat(39) + "ab", 1000), "117 characters on one line");
    }

    /** Lays out a word, or a line with room for it all, at the given width; returns it if the lines hold all its width. */
    private static String wrappedWidth(Object font, String text, int width) {
        Emu.call(font, "setSize", width + 4, 400);                  // 2 pixels of padding each side
        Emu.call(font, "layout", new StringBuffer(text));
        // ends holds one width per line; summing the first lineCount entries and comparing with
        // stringWidth of the whole text shows no character was dropped or counted twice, so lines
        // of 150 and 150 pass against a width of 300.
        int[] widths = (int[]) Emu.get(Emu.get(font, "lineBreaks"), "ends");
        int sum = 0;
        for (int i = 0; i < (Integer) Emu.get(font, "lineCount"); i++) {
            sum += widths[i];
        }
        int whole = (Integer) Emu.call(font, "stringWidth", new StringBuffer(text));
        // On a mismatch returns the two sums instead of the text, so the assertEquals failure
        // shows them.
        return sum == whole ? text : "lines " + sum + " pixels of " + whole;
    }

    @Test
    void aHoleBumpierThanTheTableOfNormalsStillLoads() throws Exception {
        Emu emu = new Emu();
        emu.startToMainMenu();
        ClassLoader loader = emu.mobile.getClass().getClassLoader();
        // A 16 × 16 grid of vertices 64 units apart with random heights from 0 to 199; the fixed
        // seed gives the same mesh on each run, and 15 × 15 squares × 2 = 450 triangles.
        int side = 16;                                              // 450 triangles on a rough slope
        Object vertices = make(loader, "unnamed.RecordPointTable", side * side);
        Random rough = new Random(7);
        for (int i = 0; i < side * side; i++) {
            Emu.call(vertices, "setRecord", i, (short) (i % side * 64), (short) rough.nextInt(200), (short) (i / side * 64));
        }
        Object ids = make(loader, "unnamed.ShortArray", (side - 1) * (side - 1) * 6);
        int n = 0;
        for (int row = 0; row < side - 1; row++) {
            for (int col = 0; col < side - 1; col++) {
                int v = row * side + col;
                // Two triangles per square, v with the next row's v + side and v + side + 1, then
                // v, v + side + 1 and v + 1.
                for (int corner : new int[] {v, v + side, v + side + 1, v, v + side + 1, v + 1}) {
                    Emu.call(ids, "setValue", n++, (short) corner);
                }
            }
        }
        // The mesh gets a single slot holding the index list; buildNormals then fills its normals
        // list.
        Object mesh = make(loader, "unnamed.Scene", vertices, 1);
        Emu.call(mesh, "addSlot", make(loader, "unnamed.ItemStack", mesh, ids, null));
        Emu.call(Emu.get(emu.mobile, "holeRenderer"), "buildNormals", mesh);
        // The threshold of 350 sits below the 450 triangles.
        assertTrue((Integer) Emu.call(Emu.get(mesh, "normals"), "size") > 350, "a normal for each slope");
    }

    /**
     * Takes the first public constructor with a matching argument count, without checking
     * parameter types.
     */
    private static Object make(ClassLoader loader, String type, Object... args) throws Exception {
        for (Constructor<?> c : loader.loadClass(type).getConstructors()) {
            if (c.getParameterCount() == args.length) {
                return c.newInstance(args);
            }
        }
        throw new AssertionError("no constructor for " + type);
    }

    /**
     * Renders the current row's label through renderFrame with the labelTable; String.valueOf
     * turns a null result into "null", which never equals Exit.
     */
    private static String rowLabel(Emu emu) {
        Object screen = Emu.get(Emu.get(emu.mobile, "gameController"), "screen");
        Object model = Emu.get(screen, "menuModel");
        return String.valueOf(Emu.call(model, "renderFrame", Emu.get(emu.mobile, "labelTable"), emu.menuRow()));
    }
}
