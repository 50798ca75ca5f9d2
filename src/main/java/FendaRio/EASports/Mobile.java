/*
 * Starts the MIDlet by reading application properties for the more-games mode and the online URL.
 * It then builds the shared game objects and loads images, fonts and the locale's label table
 * through ResourceCache. Finally it pushes the controller and splash screens onto the canvas and
 * shows it. The single instance is published in a static field so other code can reach the fonts,
 * labels and game state. The remaining methods turn numeric keys into localized label text, build
 * hole file names, and format measured values with unit labels. They write into shared buffers
 * that each call overwrites.
 */
package FendaRio.EASports;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameState;
import unnamed.HoleTable;
import unnamed.SplashScreen;
import unnamed.Picture;
import unnamed.LoadingScreen;
import unnamed.FormatBuffer;
import unnamed.HoleRenderer;
import unnamed.LabelTable;
import unnamed.GameController;
import unnamed.ShotScene;
import unnamed.SelectionPanel;
import unnamed.WindowFrame;
import unnamed.ResourceCache;
import unnamed.GameCanvas;
import unnamed.OptionsScreen;
import unnamed.Background;
import unnamed.ModelBank;
import unnamed.BitmapFont;
import unnamed.MenuScreen2;
import unnamed.TrigMath;

public class Mobile extends MIDlet {
    /**
     * Nonzero while an event waits. paintHud then draws in the grey font, hands the event to the
     * canvas once and resets this to zero.
     */
    public int pendingEvent = 0;
    public int screenWidth;
    public int screenHeight;
    public GameCanvas canvas;
    public BitmapFont font;
    public BitmapFont fontGrey;
    public int fontHeight;
    /**
     * Holds 0, 1 or 2, as chosen by readMoreGamesMode from the application properties.
     */
    public byte moreGamesMode = 0;
    public String wapUri;
    public String onlineUrl;
    /**
     * True unless the online URL property is missing or blank; readOnlineUrl sets it.
     */
    public boolean onlineEnabled;
    public SplashScreen splashScreen;
    public WindowFrame windowFrame;
    public MenuScreen2 menuScreen;
    public SelectionPanel selectionPanel;
    public GameController gameController;
    public HoleRenderer holeRenderer;
    public GameState gameState;
    public OptionsScreen optionsScreen;
    public LoadingScreen loadingScreen;
    public LabelTable labelTable;
    public ModelBank modelBank;
    public Background background;
    public ShotScene mainScreen;
    public HoleTable holes;
    public Picture selectLineImage;
    public static Mobile instance;

    /**
     * Shared by every call to buildHgoName, which clears it first. Callers read the name from
     * here, since the method returns only success.
     */
    public static StringBuffer fileNameBuffer = new StringBuffer(10);
    /**
     * Holds the unit label that formatStat writes and getTrophyGoal then reads. Each formatStat
     * call clears it first.
     */
    public static StringBuffer valueText = new StringBuffer(10);

    /**
     * Reused by getTrophyGoal, so the buffer it returns is overwritten by the next call.
     */
    public FormatBuffer formatBuffer = new FormatBuffer(100);

    public static Mobile getInstance() {
        return instance;
    }

    public Mobile() {
        // The property reads come first; they use only getAppProperty and none of the objects
        // built below.
        this.readMoreGamesMode();
        this.readOnlineUrl();
        // Published before the other objects are built, so any of them that calls getInstance()
        // while being constructed sees this object rather than null.
        instance = this;

        this.gameState = new GameState();
        // The cache is initialized before any of the load calls below use it.
        ResourceCache.init();

        this.canvas = new GameCanvas(this, 30);
        this.canvas.setFullScreenMode(true);
        this.canvas.enableBuffer(false);

        // The size is read after the switch to full-screen mode, so it covers the area the canvas
        // has in that mode. paintHud positions everything from these values.
        this.screenHeight = this.canvas.getHeight();
        this.screenWidth = this.canvas.getWidth();

        // On a fresh object these fields are null, so each load runs; the checks only skip loading
        // if a value is already set.
        if (this.selectLineImage == null) {
            this.selectLineImage = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "win_select_line.raw");
        }

        if (this.font == null) {
            this.font = (BitmapFont) ResourceCache.load(ResourceCache.KIND_FONT, "font.fnt");
            // fontHeight is copied from the normal font only; the grey font's height is never read
            // here.
            this.fontHeight = this.font.glyphHeight;
        }

        if (this.fontGrey == null) {
            this.fontGrey = (BitmapFont) ResourceCache.load(ResourceCache.KIND_FONT, "fontgrey.fnt");
        }

        this.loadingScreen = new LoadingScreen();
        this.gameController = new GameController();
        this.optionsScreen = new OptionsScreen();
        this.menuScreen = new MenuScreen2();

        this.splashScreen = new SplashScreen();

        this.modelBank = null;
        this.selectionPanel = null;

        this.background = new Background();
        this.mainScreen = new ShotScene();
        this.holes = new HoleTable();
        this.gameState.reset();

        // Labels load after every other object is built and before the screens are pushed and the
        // display is shown.
        this.loadLabels();

        // The controller is pushed before the splash screen. The field is then cleared, so this
        // class keeps no reference to the splash screen once the canvas has it.
        this.canvas.pushScreen(this.gameController);
        this.canvas.pushScreen(this.splashScreen);
        this.splashScreen = null;

        Display.getDisplay(this).setCurrent(this.canvas);
    }

    /**
     * Draws the selection line and the two texts along the bottom edge, then delivers any pending
     * event once. Vertical positions use the normal font's glyph height even when the grey font
     * draws the text.
     */
    public final void paintHud(Graphics g, StringBuffer str1, StringBuffer str2) {
        BitmapFont font = this.font;
        if (this.pendingEvent != 0) {
            font = this.fontGrey;
        }

        this.selectLineImage.draw(g, 0, this.screenHeight - this.font.glyphHeight - 1);
        g.setColor(0);
        // Fills black from just below the selection image to the bottom of the screen.
        g.fillRect(0, this.screenHeight - this.font.glyphHeight + this.selectLineImage.height - 1, this.screenWidth, this.screenHeight);

        if (str1 != null) {
            // Both strings are drawn at the same position and differ only in the last drawText
            // argument; a null string is skipped.
            font.drawText(g, str1, 0, this.screenHeight - this.font.glyphHeight - 2, 0, 0);
        }

        if (str2 != null) {
            font.drawText(g, str2, 0, this.screenHeight - this.font.glyphHeight - 2, 0, 4);
        }

        if (this.pendingEvent != 0) {
            // pendingEvent is cleared before handleKey runs, so the event is sent only once. A new
            // event set during handleKey stays for the next paint.
            int event = this.pendingEvent;
            this.pendingEvent = 0;
            this.canvas.handleKey(28674, event);
        }
    }

    /**
     * Resumes sound on every start or restart; pauseApp pauses it.
     */
    public void startApp() {
        ResourceCache.getSoundManager().resume();
    }

    /**
     * Maps the MoreGames_Impl property, compared in lower case, to a mode. A missing or unknown
     * value gives 0 and "static" gives 1. "wap" keeps 2 only with WAP support and a nonblank URI,
     * else 0; "wapstatic" keeps 2 under the same test, else falls back to 1. Example: "WapStatic"
     * on a handset without HandsetSupportsWAP=yes ends as 1.
     */
    public final void readMoreGamesMode() {
        // Starting at 2 lets the wap and wapstatic branches leave the value unchanged when their
        // checks pass.
        this.moreGamesMode = 2;
        String mode = this.getAppProperty("MoreGames_Impl");

        if (mode == null) {
            this.moreGamesMode = 0;
        } else {
            mode = mode.toLowerCase();

            if (!mode.equals("static") && !mode.equals("wap") && !mode.equals("wapstatic")) {
                this.moreGamesMode = 0;
            } else {
                this.wapUri = this.getAppProperty("MoreGames_WAP_URI");

                if (mode.equals("wap")) {
                    if (!this.isWapSupported() || this.wapUri == null || this.wapUri.trim().equals("")) {
                        this.moreGamesMode = 0;
                    }
                } else if (mode.equals("wapstatic")) {
                    if (!this.isWapSupported() || this.wapUri == null || this.wapUri.trim().equals("")) {
                        this.moreGamesMode = 1;
                    }
                } else if (mode.equals("static")) {
                    this.moreGamesMode = 1;
                }
            }
        }
    }

    /**
     * True only when HandsetSupportsWAP equals "yes" ignoring case; a missing property gives
     * false.
     */
    public final boolean isWapSupported() {
        String prop = this.getAppProperty("HandsetSupportsWAP");
        return prop != null && prop.toLowerCase().equals("yes");
    }

    public final void readOnlineUrl() {
        String url = this.getAppProperty("TW07_ONLINE_URL");
        this.onlineUrl = url;
        this.onlineEnabled = true;

        // A URL made only of whitespace counts as missing.
        if (url == null || url.trim().equals("")) {
            this.onlineEnabled = false;
        }
    }

    /**
     * Takes Force-Locale first, else the platform locale. After the dash step, "hk" becomes "cc",
     * "cn" becomes "zh" and anything else becomes "en"; for example "zh-CN" gives "zh", and "fr"
     * with no dash gives "en". If both sources are null, indexOf throws, the catch swallows it and
     * null is returned.
     */
    public final String localeCode() {
        String lang = null;

        try {
            lang = this.getAppProperty("Force-Locale");
            if (lang == null) {
                lang = System.getProperty("microedition.locale");
            }

            // keep only the part after the dash (e.g. the region of "zh-CN")
            int dash = lang.indexOf('-');
            // With no dash, indexOf gives -1, so substring starts at 0 and keeps the whole string.
            lang = lang.substring(dash + 1, lang.length());
            lang = lang.toLowerCase();

            if (lang.equals("hk")) {
                lang = "cc";
            } else if (lang.equals("cn")) {
                lang = "zh";
            } else {
                lang = "en";
            }
        } catch (Exception e) {
        }

        return lang;
    }

    /**
     * Releases any earlier table before loading the one for the current locale code, and falls
     * back to en.loc when that load yields null. A null locale code appends the text "null",
     * giving null.loc.
     */
    public final void loadLabels() {
        if (this.labelTable != null) {
            ResourceCache.release(this.labelTable);
            this.labelTable = null;
        }
        this.labelTable = (LabelTable) ResourceCache.load(ResourceCache.KIND_TEXT, new StringBuffer().append(this.localeCode()).append(".loc").toString());
        if (this.labelTable == null) {
            this.labelTable = (LabelTable) ResourceCache.load(ResourceCache.KIND_TEXT, "en.loc");
        }
    }

    // Builds the hole file name: course prefix, two-digit hole number, ".hgo"
    public static boolean buildHgoName(Mobile act, byte hole) {
        fileNameBuffer.setLength(0);

        // A selectionB outside 0 to 5 returns false and leaves the buffer empty, because it was
        // cleared first.
        switch (act.gameState.selectionB) {
            case 0:
                fileNameBuffer.append("peb");
                break;
            case 1:
                fileNameBuffer.append("bay");
                break;
            case 2:
                fileNameBuffer.append("sco");
                break;
            case 3:
                fileNameBuffer.append("saw");
                break;
            case 4:
                fileNameBuffer.append("tor");
                break;
            case 5:
                fileNameBuffer.append("pin");
                break;
            default:
                return false;
        }

        // Hole 0 is treated as hole 1, and values under 10 get a leading zero. For example,
        // selectionB 1 with hole 7 builds bay07.hgo, and hole 12 builds bay12.hgo.
        if (hole == 0) {
            hole = 1;
        }

        if (hole < 10) {
            fileNameBuffer.append('0');
        }
        fileNameBuffer.append(hole);
        fileNameBuffer.append(".hgo");

        return true;
    }

    /**
     * Maps keys 0 to 6 to label ids. Keys 4 and 5 map to 103 and 102, and key 6 shares label 289
     * with getGolferSurname. Any other key gives null.
     */
    public final StringBuffer getGolferName(int key) {
        StringBuffer text = null;

        switch (key) {
            case 0:
                text = this.labelTable.getLabel(98);
                break;
            case 1:
                text = this.labelTable.getLabel(99);
                break;
            case 2:
                text = this.labelTable.getLabel(100);
                break;
            case 3:
                text = this.labelTable.getLabel(101);
                break;
            case 4:
                text = this.labelTable.getLabel(103);
                break;
            case 5:
                text = this.labelTable.getLabel(102);
                break;
            case 6:
                text = this.labelTable.getLabel(289);
                break;
            default:
                return null;
        }

        return text;
    }

    /**
     * Keys 0 to 5 map to labels 104 to 109 in order; any other key gives null.
     */
    public final StringBuffer getGameTypeName(int key) {
        StringBuffer text = null;

        switch (key) {
            case 0:
                text = this.labelTable.getLabel(104);
                break;
            case 1:
                text = this.labelTable.getLabel(105);
                break;
            case 2:
                text = this.labelTable.getLabel(106);
                break;
            case 3:
                text = this.labelTable.getLabel(107);
                break;
            case 4:
                text = this.labelTable.getLabel(108);
                break;
            case 5:
                text = this.labelTable.getLabel(109);
                break;
            default:
                return null;
        }

        return text;
    }

    /**
     * Keys 0 to 5 map to labels 110 to 115 in order; any other key gives null.
     */
    public final StringBuffer getCourseName(int key) {
        StringBuffer text = null;

        switch (key) {
            case 0:
                text = this.labelTable.getLabel(110);
                break;
            case 1:
                text = this.labelTable.getLabel(111);
                break;
            case 2:
                text = this.labelTable.getLabel(112);
                break;
            case 3:
                text = this.labelTable.getLabel(113);
                break;
            case 4:
                text = this.labelTable.getLabel(114);
                break;
            case 5:
                text = this.labelTable.getLabel(115);
                break;
            default:
                return null;
        }

        return text;
    }

    /**
     * Keys 0 to 6 map to labels 283 to 289, with keys 4 and 5 taking 288 and 287; any other key
     * gives null.
     */
    public final StringBuffer getGolferSurname(int key) {
        StringBuffer title = null;

        switch (key) {
            case 0:
                title = this.labelTable.getLabel(283);
                break;
            case 1:
                title = this.labelTable.getLabel(284);
                break;
            case 2:
                title = this.labelTable.getLabel(285);
                break;
            case 3:
                title = this.labelTable.getLabel(286);
                break;
            case 4:
                title = this.labelTable.getLabel(288);
                break;
            case 5:
                title = this.labelTable.getLabel(287);
                break;
            case 6:
                title = this.labelTable.getLabel(289);
                break;
            default:
                return null;
        }

        return title;
    }

    /**
     * Keys 0 to 9 map to scattered label ids. Unlike the other lookups, any other key returns
     * label 35 instead of null.
     */
    public final StringBuffer getScoreName(int key) {
        StringBuffer text = null;

        switch (key) {
            case 0:
                text = this.labelTable.getLabel(116);
                break;
            case 1:
                text = this.labelTable.getLabel(192);
                break;
            case 2:
                text = this.labelTable.getLabel(193);
                break;
            case 3:
                text = this.labelTable.getLabel(166);
                break;
            case 4:
                text = this.labelTable.getLabel(195);
                break;
            case 5:
                text = this.labelTable.getLabel(196);
                break;
            case 6:
                text = this.labelTable.getLabel(197);
                break;
            case 7:
                text = this.labelTable.getLabel(130);
                break;
            case 8:
                text = this.labelTable.getLabel(81);
                break;
            case 9:
                text = this.labelTable.getLabel(194);
                break;
            default:
                return this.labelTable.getLabel(35);
        }
        return text;
    }

    /**
     * Keys 0 to 2 map to labels 46 to 48; any other key gives null.
     */
    public final StringBuffer getDifficultyName(int key) {
        StringBuffer text = null;

        switch (key) {
            case 0:
                text = this.labelTable.getLabel(46);
                break;
            case 1:
                text = this.labelTable.getLabel(47);
                break;
            case 2:
                text = this.labelTable.getLabel(48);
                break;
            default:
                return null;
        }

        return text;
    }

    /**
     * Keys 0 to 4 map to labels 135 to 139 and key 5 maps to 154; any other key gives null.
     */
    public final StringBuffer getHoleSetName(byte key) {
        StringBuffer text = null;

        switch (key) {
            case 0:
                text = this.labelTable.getLabel(135);
                break;
            case 1:
                text = this.labelTable.getLabel(136);
                break;
            case 2:
                text = this.labelTable.getLabel(137);
                break;
            case 3:
                text = this.labelTable.getLabel(138);
                break;
            case 4:
                text = this.labelTable.getLabel(139);
                break;
            case 5:
                text = this.labelTable.getLabel(154);
                break;
            default:
                return null;
        }

        return text;
    }

    /**
     * Returns the number to show for value and writes its unit label into valueText. type picks
     * one of two conversion families (getTrophyGoal passes gameState.unitsOption), and unit picks
     * the quantity. A type other than 0 or 1, or an unmatched unit, returns 0 with valueText
     * empty.
     */
    public final int formatStat(int value, int unit, int type) {
        int result = 0;

        valueText.setLength(0);

        switch (type) {
            case 0:
                // Type 0 converts through ShotScene and truncates with TrigMath.toInt. Unit 2
                // instead shifts the converted height right by 8.
                switch (unit) {
                    case 0:
                        valueText.append(this.labelTable.getLabel(124));
                        result = TrigMath.toInt(ShotScene.convertDistance(value));
                        break;
                    case 1:
                        valueText.append(this.labelTable.getLabel(123));
                        result = TrigMath.toInt(ShotScene.convertSpeed(value));
                        break;
                    case 2:
                        valueText.append(this.labelTable.getLabel(121));
                        result = ShotScene.convertHeight(value) >> 8;
                        break;
                    case 3:
                        valueText.append(this.labelTable.getLabel(118));
                        result = TrigMath.toInt(ShotScene.convertLength(value));
                        break;
                    case 4:
                        valueText.append(this.labelTable.getLabel(43));
                        result = TrigMath.toInt(ShotScene.convertDistance(value));
                        break;
                    case 5:
                        valueText.append(this.labelTable.getLabel(45));
                        result = TrigMath.toInt(ShotScene.convertSpeed(value));
                        break;
                }
                break;
            case 1:
                int value2 = 0;
                // Type 1 scales the raw value before ShotScene.toDisplayValue. Unit 1 multiplies
                // by 100, and unit 2 drops four low bits then multiplies by 100 (48 gives 3, then
                // 300). Unit 3 divides by 1000 with truncation (2500 gives 2), and units 0, 4 and
                // 5 pass the value through.
                switch (unit) {
                    case 0:
                        valueText.append(this.labelTable.getLabel(125));
                        value2 = value;
                        break;
                    case 1:
                        valueText.append(this.labelTable.getLabel(122));
                        value2 = value * 100;
                        break;
                    case 2:
                        valueText.append(this.labelTable.getLabel(122));
                        value2 = (value >> 4) * 100;
                        break;
                    case 3:
                        valueText.append(this.labelTable.getLabel(119));
                        value2 = value/1000;
                        break;
                    case 4:
                    case 5:
                        valueText.append(this.labelTable.getLabel(44));
                        value2 = value;
                        break;
                    default:
                        return result;
                }
                result = ShotScene.toDisplayValue(value2);
                break;
        }
        return result;
    }

    /**
     * Trophy indexes are offsets from label 155; no range check is made here.
     */
    public final StringBuffer getTrophyName(byte index) {
        return this.labelTable.getLabel(155 + index);
    }

    /**
     * Goal text comes from label 173 + index. Only indexes 2, 3 and 5 (ids 175, 176, 178) get a
     * number, and every other index returns the label unchanged. formatStat runs first, so
     * valueText already holds the unit label when replaceDecimal and replaceString fill the
     * template.
     */
    public final StringBuffer getTrophyGoal(byte index) {
        int id = 173 + index;
        StringBuffer src = this.labelTable.getLabel(id);
        int number = 0;

        switch (id) {
            case 175:
                number = this.formatStat(TrigMath.sqrt256(48161) >> 4, 5, this.gameState.unitsOption);
                break;
            case 176:
                number = this.formatStat(TrigMath.sqrt256(18001487) >> 4, 4, this.gameState.unitsOption);
                break;
            case 178:
                number = this.formatStat(TrigMath.sqrt256(85619) >> 4, 5, this.gameState.unitsOption);
                break;
            default:
                return src;
        }

        FormatBuffer fb = this.formatBuffer;
        fb.setText(src).replaceDecimal(number).replaceString(valueText);

        return fb.buffer;
    }

    public void pauseApp() {
        ResourceCache.getSoundManager().pause();
    }

    /**
     * Ends the MIDlet whatever the flag says.
     */
    public void destroyApp(boolean flag) {
        this.notifyDestroyed();
    }
}
