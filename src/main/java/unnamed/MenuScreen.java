/*
 * Runs a paged in-game menu whose pages are the sequences of a sprite model (menuModel). Each page
 * is named by its sequence index, held in menuModel.currentIndex, and each frame of a page is one
 * row. Resources are loaded one per call through loadNextResource, which waitForLoad drives until
 * progress reaches 99 or a timeout passes. A stack of page ids records history: pushMenu and
 * popMenu change the current page, and enterMenu recomputes its layout and scroll state, then
 * refreshMenu rebinds soft key 1. Up and down keys move the selection and left and right keys
 * change values, while soft keys are run later through handleSoftKey and runMenuAction. Dialog
 * outcomes come back through handleResult, keyed by the id each dialog was pushed with, and paint
 * picks one drawer per page id.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * In-game menu screen: loads its resources, draws the current menu page and
 * handles key input and dialog results.
 */
public final class MenuScreen implements InputListener {
    /**
     * Screen size, read once in the constructor; drawers use it to restore font bounds after
     * narrowing them.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Slot picked in dialog 23 or 24, kept so the follow-up confirmation (25 or 26) knows which
     * pak to clear.
     */
    public byte slotIndex;
    /**
     * This field and the next four are working copies of gameState options: page 1 edits only
     * these, action 12 writes them back, and action 13 or any dialog result reloads them from
     * gameState.
     */
    public byte soundMode;
    public byte musicMode;
    public byte vibrationMode;
    public byte unitsMode;
    public byte languageMode;
    /**
     * Pixel height of the current page's frame, set by enterMenu and handleGroupKey; row counts
     * and visible rows are derived from it.
     */
    public int contentHeight;
    /**
     * Largest height a page frame may take, recomputed by computeListHeight on every paint and
     * again when page 0 is entered.
     */
    public int visibleHeight;
    /**
     * Set once the version line has been put in front of the about text; cleared when the language
     * changes so the reloaded text gets it again.
     */
    public boolean versionAppended = false;
    /**
     * Laid-out text of page 12, built lazily by drawMoreGames and set to null when that page is
     * entered.
     */
    public StringBuffer footerText;
    /**
     * Reused lookup key for framesById; its key is set to 1 before each lookup, which fetches the
     * soft key 1 binding of the current page.
     */
    public Bootstrap entryKey = new Bootstrap();
    /**
     * Display name of the golfer or course whose pak startDownload is about to fetch.
     */
    public StringBuffer pendingPakName;
    /**
     * Page model: sequences[n] is page n, and currentIndex is the current page id. It is null
     * until the first load step, and handleCommand swallows every key while it is null.
     */
    private Sprite menuModel;
    private BitmapFont normalFont;
    private BitmapFont greyFont;
    private Picture logoImage;
    private Picture titleLine;
    private Picture selectLine;
    private Picture selectRowBar;
    private Picture leftArrow;
    private Picture rightArrow;
    private Picture leftArrowIdle;
    private Picture rightArrowIdle;
    private IglSprite ballSprite;
    private Picture ballShadow;
    /**
     * Shared window frame taken from Mobile in the last load step; every drawer uses it for the
     * frame, title height, scroll arrows and track x.
     */
    private WindowFrame listWidget;
    /**
     * Integer page ids; the top always equals the page shown. resetToMainMenu and resetToRoot
     * leave it with one entry.
     */
    private Stack navStack;
    /**
     * Frame time summed by update; it grows for the life of the screen.
     */
    private long elapsedTime;
    /**
     * First stat row shown on page 3; navigateKey keeps it between 0 and 20 - visibleRows.
     */
    private int scrollOffset;
    /**
     * Stat rows that fit on page 3, recomputed in each drawValueList as contentHeight /
     * (glyphHeight + 1).
     */
    private int visibleRows;
    /**
     * Help topic 0 to 6, cycled by changeHelpTopic and read by buildHelpText.
     */
    private int helpTopic;
    private StringBuffer titleText;
    private StringBuffer helpText;
    private int helpPageType;
    private StringBuffer headerText;
    private StringBuffer infoText;
    /**
     * Scroll window of pages 0 and 10: firstVisibleItem is the top row drawn, selectedItem the
     * highlighted row, and visibleCount and itemCount are refreshed by the drawers each frame.
     */
    private int firstVisibleItem;
    private int selectedItem;
    private int visibleCount;
    private int itemCount;
    /**
     * Row that was selected when action 11 ran; startDownload treats row 1 as a course and any
     * other row as a golfer.
     */
    private int pendingActionIndex;
    /**
     * Widest label of the laid-out page plus the left arrow width: the x where the left arrow and
     * value column start.
     */
    private int columnWidth;
    /**
     * X of the right arrow, flush with the right end of the list track.
     */
    private int arrowX;
    /**
     * Width between the two arrows; values are centred inside it.
     */
    private int valueWidth;
    /**
     * Trophy shown on page 4, cycled over 0 to 17.
     */
    private byte trophyIndex;
    /**
     * Shared text buffer: several drawers clear and refill it, so its contents last only until the
     * next drawer or stat line runs.
     */
    public StringBuffer scratchText = new StringBuffer(50);

    /**
     * Builds an empty menu: nothing is loaded here, so waitForLoad must reach 100 before paint or
     * the key handlers can work.
     */
    public MenuScreen() {
        new Preloader();
        // Created before any loading so that the first load step can push the root page 0 onto it.
        navStack = new Stack();
        screenWidth = Mobile.getInstance().canvas.getWidth();
        screenHeight = Mobile.getInstance().canvas.getHeight();
    }

    /**
     * Calls loadNextResource until it reports at least 99 or timeout milliseconds have passed, and
     * returns the last progress value. A failed step returns -1, which does not end the loop, so
     * that step is retried until the timeout. For example, with a 40 ms budget it might return 25
     * after loading the ball sprite, and the caller calls again to continue from the shadow image.
     */
    public final int waitForLoad(long timeout) {
        long start = System.currentTimeMillis();
        int progress = 0;
        while (true) {
            progress = loadNextResource();
            if (progress >= 99 || System.currentTimeMillis() - start >= timeout) {
                return progress;
            }
        }
    }

    /**
     * Arrow keys act at once; soft keys are only stored in mobile.pendingEvent.
     * Returns true if the key was consumed.
     */
    public final boolean handleCommand(Mobile mobile, int cmd) {
        // Before the model is loaded, every key is reported as consumed so that nothing else
        // reacts to it.
        if (menuModel == null) return true;

        // Key codes as used here: -1 and -2 step to the previous and next row, -3 and -4 decrease
        // and increase a value (see cycleIndex), 10000 goes back, and -5, 53, -21 and -22 are soft
        // keys.
        switch (cmd) {
            case -4:
            case -3: {
                // Page 9 hands left and right to the selection panel instead of the menu model.
                if (menuModel.currentIndex == 9) {
                    if (cmd == -3) mobile.selectionPanel.scrollUp();
                    else mobile.selectionPanel.scrollDown();
                    return true;
                }
                // After a value changes, refreshMenu runs so that soft key 1 follows a golfer or
                // course slot that has just become used or unused.
                boolean handled = handleGroupKey(mobile, cmd);
                refreshMenu(mobile);
                return handled;
            }
            case -2:
            case -1: {
                if (menuModel.currentIndex == 9) {
                    if (cmd == -1) mobile.selectionPanel.statUp();
                    else mobile.selectionPanel.statDown();
                    return true;
                }
                boolean handled = navigateKey(mobile, cmd);
                refreshMenu(mobile);
                return handled;
            }
            // Back key: page 8 leaves to main screen 9, page 0 asks dialog 212 (answered under id
            // 8), page 1 cancels the option edits through action 13, and any other page pops one
            // level. It returns false once the stack is empty.
            case 10000: {
                if (menuModel.currentIndex == 8) { openScreen(mobile, 9); return true; }
                if (menuModel.currentIndex == 0) {
                    mobile.menuScreen.show(5, 212, 12, 3);
                    mobile.canvas.pushScreenWith(mobile.menuScreen, 8);
                    return true;
                }
                if (menuModel.currentIndex == 1) { runMenuAction(mobile, 13); return true; }
                return popMenu(mobile);
            }
            case -5:
            case 53: {
                // A soft key with neither action nor target is consumed but not queued, so
                // handleSoftKey never sees it.
                if (menuModel.getActionById(1) == -1 && menuModel.getTargetById(1) == -1) return true;
                // Both fire and the '5' key queue -5; handleSoftKey gets the stored code later,
                // not during this call.
                mobile.pendingEvent = -5;
                return true;
            }
            case -22:
                if (menuModel.getActionById(2) == -1 && menuModel.getTargetById(2) == -1) return true;
                mobile.pendingEvent = -22;
                return true;
            case -21:
                if (menuModel.getActionById(1) == -1 && menuModel.getTargetById(1) == -1) return true;
                mobile.pendingEvent = -21;
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs the queued soft key. Fire, '5' and -21 use binding id 1, and -22 uses id 2. Unknown
     * codes return false.
     */
    public final boolean handleSoftKey(Mobile mobile, int keyCode) {
        switch (keyCode) {
            case -5:
            case '5':
                // On page 0 with row 1 selected, fire runs the row's own action and target rather
                // than the soft key binding that toggleSetting changes for that row.
                if (menuModel.currentIndex == 0 && menuModel.getCurrentIndex() == 1) {
                    return confirmSelection(mobile);
                }
                return executeKey(mobile, 1);
            case -22:
                return executeKey(mobile, 2);
            case -21:
                return executeKey(mobile, 1);
            default:
                return false;
        }
    }

    /**
     * Draws the background, a black header band one glyph plus 2 pixels tall with the page title,
     * the logo at the top right and the title line under the band, then the soft key HUD, then the
     * body for the current page.
     */
    public final void paint(Mobile mobile, Graphics g) {
        try {
            // Recomputed every frame so that pages entered with contentHeight = visibleHeight
            // match the current font and images.
            visibleHeight = computeListHeight();

            mobile.background.paint(g);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, normalFont.glyphHeight + 2);

            titleLine.draw(g, 0, normalFont.glyphHeight + 2);
            logoImage.draw(g, screenWidth - logoImage.width, 0);

            if (menuModel.currentIndex == 9 && mobile.gameState.viewMode == 5) {
                normalFont.drawText(g, mobile.labelTable.getLabel(312), 0, 0, 0, 0);
            } else {
                normalFont.drawText(g, menuModel.renderCurrent(mobile.labelTable), 0, 0, 0, 0);
            }

            drawOverlay(mobile, g);

            // Pages 2 and any id not listed use the plain row list.
            switch (menuModel.currentIndex) {
                case 0: drawScrollableList(mobile, g); break;
                case 1: drawTextMenu(mobile, g); break;
                case 3: drawValueList(mobile, g); break;
                case 4: drawTrophies(mobile, g); break;
                case 5: drawGridPanel(mobile, g); break;
                case 6: drawHelpPanel(g); break;
                case 7: drawOptionRows(mobile, g); break;
                case 8: drawSimpleList(mobile, g); break;
                case 9: mobile.selectionPanel.paint(mobile, g, false); break;
                case 10: drawDetailPanel(mobile, g); break;
                case 11: drawSummaryPanel(mobile, g); break;
                case 12: drawMoreGames(mobile, g); break;
                case 13: drawValuePanel(mobile, g); break;
                case 14: drawAbout(mobile, g); break;
                default: drawMenuList(mobile, g); break;
            }
        } catch (Exception e) {
            enterMenu(mobile, menuModel.currentIndex);
        }
    }

    /**
     * Runs each tick: it adds the frame time and asks for a repaint, so the menu redraws
     * continuously.
     */
    public final void update(Mobile mobile) {
        elapsedTime += GameCanvas.getFrameTime();
        mobile.canvas.requestRedraw();
    }

    /**
     * Receives a dialog outcome: msgId is the id the dialog was pushed with, and result is an
     * Integer. It returns false, doing nothing, if the hole renderer or the model is missing, and
     * true otherwise.
     */
    public final boolean handleResult(Mobile mobile, int msgId, Object result) {
        StringBuffer buffer;
        if (mobile.holeRenderer == null || menuModel == null) return false;

        // Re-entering the page first restores its layout, because a dialog may have drawn over it.
        enterMenu(mobile, menuModel.currentIndex);
        // Resets the hole view: a fixed rotation, and an origin at the hole position moved by +10
        // in y and -24 in z, all turned into fixed point. Then the background face is cleared.
        mobile.holeRenderer.transform.setRotation(TrigMath.toFixed2(8), TrigMath.toFixed2(12));
        mobile.holeRenderer.transform.setOrigin(TrigMath.toFixed4(mobile.holeRenderer.holePosition.x), TrigMath.toFixed4(mobile.holeRenderer.holePosition.y + TrigMath.toFixed(10)),
                TrigMath.toFixed4(mobile.holeRenderer.holePosition.z - TrigMath.toFixed(24)));
        mobile.background.setFace(null);
        mobile.background.reset();

        // Result 1 means confirmed. Ids 6, 4, 7 and 5 come from actions 14, 4, 15 and 5 and reset
        // records, statistics, awards and trophies, each followed by applyChanges to persist.
        if (msgId == 6 && ((Integer) result).intValue() == 1) { mobile.gameState.resetRecords(); mobile.gameState.applyChanges(); }
        if (msgId == 4 && ((Integer) result).intValue() == 1) { mobile.gameState.resetStatistics(); mobile.gameState.applyChanges(); }
        if (msgId == 7 && ((Integer) result).intValue() == 1) { mobile.gameState.resetAwards(); mobile.gameState.applyChanges(); }
        if (msgId == 5 && ((Integer) result).intValue() == 1) { mobile.gameState.resetTrophies(); mobile.gameState.applyChanges(); }
        if (msgId == 22 && ((Integer) result).intValue() == 1) startDownload(mobile);

        // Dialog 23 is shown by startDownload when golfer slots are taken. A positive result is
        // the slot chosen, and the golfer's name is shown in confirmation 214, which answers under
        // id 25.
        if (msgId == 23 && ((Integer) result).intValue() > 0) {
            slotIndex = ((Integer) result).byteValue();
            buffer = mobile.getGolferName(((Integer) result).intValue());
            mobile.menuScreen.setup(5, 214, 7, 4, 0, buffer);
            mobile.canvas.pushScreenWith(mobile.menuScreen, 25);
        }
        // Confirmed golfer removal: it rebuilds the slot's pak path, deletes that pak, marks the
        // slot unused, resets the slot selection if the slot was active, and then retries the
        // download that asked for space.
        if (msgId == 25 && ((Integer) result).intValue() == 1) {
            GameState.setGolferPath(slotIndex, (byte) 1);
            PakStore.clearPak(GameState.pathA.toString());
            GameState.usedA[slotIndex] = false;
            if (slotIndex == mobile.gameState.activeSlot) { mobile.gameState.pendingSlot = 0; mobile.gameState.activeSlot = 0; mobile.gameState.resetSlots(); }
            startDownload(mobile);
        }
        // Same flow as id 23 for courses: the slot is chosen here, then confirmation 213 answers
        // under id 26.
        if (msgId == 24 && ((Integer) result).intValue() > 0) {
            slotIndex = ((Integer) result).byteValue();
            buffer = mobile.getCourseName((int) ((Integer) result).byteValue());
            mobile.menuScreen.setup(5, 213, 7, 4, 0, buffer);
            mobile.canvas.pushScreenWith(mobile.menuScreen, 26);
        }
        // Confirmed course removal, checked against pendingSlot rather than activeSlot before
        // resetting the slots.
        if (msgId == 26 && ((Integer) result).intValue() == 1) {
            GameState.setCoursePath(slotIndex, (byte) 1);
            PakStore.clearPak(GameState.pathB.toString());
            GameState.usedB[slotIndex] = false;
            if (slotIndex == mobile.gameState.pendingSlot) { mobile.gameState.pendingSlot = 0; mobile.gameState.activeSlot = 0; mobile.gameState.resetSlots(); }
            startDownload(mobile);
        }
        if (msgId == 1) resetToMainMenu(mobile);
        // Dialog 27 is the confirmation pushed by runMenuAction with the action id as data. A
        // positive result is routed as an action id.
        if (msgId == 27 && ((Integer) result).intValue() > 0) {
            routeAction(mobile, ((Integer) result).intValue());
        }

        // Reloads the option mirrors from gameState, dropping unsaved edits made on page 1.
        if (mobile != null && mobile.gameState != null) {
            soundMode = mobile.gameState.soundOption;
            musicMode = mobile.gameState.musicOption;
            vibrationMode = mobile.gameState.vibrationOption;
            unitsMode = mobile.gameState.unitsOption;
            languageMode = mobile.gameState.languageOption;
        }
        // With rootFlag 1 the main page's first row is not used, so selection moves to frame 1.
        if (menuModel.currentIndex == 0 && mobile.gameState.rootFlag == 1) {
            menuModel.setFrame(1);
        }
        refreshMenu(mobile);
        return true;
    }

    /**
     * Listener callbacks that this screen ignores.
     */
    public final void onCommand(String command) {
    }

    public final void onFrame(short frame) {
    }

    /**
     * Each call loads only the first missing resource, in a fixed order, and returns a rough
     * progress percent. It returns -1 if that load fails, which leaves the field null so that the
     * next call retries it. Once all are present it lays out page 1, takes the window frame and
     * returns 100, and it repeats that layout on every later call.
     */
    private int loadNextResource() {
        if (menuModel == null) {
            menuModel = (Sprite) ResourceCache.load(ResourceCache.KIND_SPRITE, "tw.mnu");
            if (menuModel == null) return -1;
            // At level 0 the menu entry with id 302 is removed
            if (Mobile.getInstance().moreGamesMode == 0) {
                // The search stops after the first match, because removing an element shifts the
                // following indexes down by one.
                for (int index = 0; index < menuModel.sequences[0].frames.size(); index++) {
                    if (((Frame) menuModel.sequences[0].frames.elementAt(index)).id == 302) {
                        menuModel.sequences[0].frames.removeElementAt(index);
                        break;
                    }
                }
            }
            // Seeds the navigation stack with the root page 0.
            navStack.push(new Integer(0));
            return 5;
        } else if (normalFont == null) {
            normalFont = (BitmapFont) ResourceCache.load(ResourceCache.KIND_FONT, "font.fnt");
            if (normalFont == null) return -1;
            // Fonts start sized to the whole screen; drawers narrow them to wrap text and set them
            // back to this size afterwards.
            normalFont.setState((byte) 1);
            normalFont.setSize(screenWidth, screenHeight);
            return 10;
        } else if (greyFont == null) {
            greyFont = (BitmapFont) ResourceCache.load(ResourceCache.KIND_FONT, "fontgrey.fnt");
            if (greyFont == null) return -1;
            greyFont.setState((byte) 1);
            greyFont.setSize(screenWidth, screenHeight);
            return 15;
        } else if (logoImage == null) {
            logoImage = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "earotlogo.raw");
            if (logoImage == null) return -1;
            return 15;
        } else if (ballSprite == null) {
            ballSprite = (IglSprite) ResourceCache.load(ResourceCache.KIND_SCENE, "ball_big.spr");
            if (ballSprite == null) return -1;
            return 25;
        } else if (ballShadow == null) {
            ballShadow = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "ball_big_shadow.raw");
            if (ballShadow == null) return -1;
            return 30;
        } else if (titleLine == null) {
            titleLine = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "win_title_line.raw");
            if (titleLine == null) return -1;
            return 35;
        } else if (selectLine == null) {
            selectLine = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "win_select_line.raw");
            if (selectLine == null) return -1;
            return 45;
        } else if (selectRowBar == null) {
            selectRowBar = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "win_select_line.raw");
            if (selectRowBar == null) return -1;
            return 50;
        } else if (leftArrow == null) {
            leftArrow = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "arwl.raw");
            if (leftArrow == null) return -1;
            return 75;
        } else if (rightArrow == null) {
            rightArrow = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "arwr.raw");
            if (rightArrow == null) return -1;
            return 80;
        } else if (leftArrowIdle == null) {
            leftArrowIdle = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "arwli.raw");
            if (leftArrowIdle == null) return -1;
            return 85;
        } else if (rightArrowIdle == null) {
            rightArrowIdle = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "arwri.raw");
            if (rightArrowIdle == null) return -1;
            return 90;
        } else {
            // Runs last because it needs normalFont, both arrow images and the window frame.
            prepareMenuLayout((short) 1);
            listWidget = Mobile.getInstance().windowFrame;
            return 100;
        }
    }

    /**
     * Sets columnWidth, valueWidth and arrowX for the page at sequenceIndex from its widest
     * rendered label. For example, a widest label of 60, a left arrow 8 wide, a right arrow 8 wide
     * and a track x of 170 give columnWidth 68, valueWidth 94 and arrowX 162.
     */
    private void prepareMenuLayout(short sequenceIndex) {
        columnWidth = 0;
        Mobile mobile = Mobile.getInstance();
        Sequence sequence = menuModel.sequences[sequenceIndex];
        for (int index = 0; index < sequence.getFrameCount(); index++) {
            StringBuffer label = menuModel.renderFrame(mobile.labelTable, index);
            if (normalFont.stringWidth(label) > columnWidth)
                columnWidth = normalFont.stringWidth(label);
        }
        // Adiciona margin
        columnWidth += leftArrow.width;
        // The value column spans from the left arrow's x to the right arrow's x; drawers centre
        // values in it.
        valueWidth = mobile.windowFrame.getTrackX() - columnWidth - rightArrow.width;

        arrowX = mobile.windowFrame.getTrackX() - rightArrow.width;
    }

    /**
     * The HUD with the two soft key labels is drawn only while the game controller is the top
     * screen.
     */
    private void drawOverlay(Mobile mobile, Graphics g) {
        if (mobile.canvas.getTopScreen() == mobile.gameController) {
            mobile.paintHud(g, menuModel.renderById(mobile.labelTable, 1), menuModel.renderById(mobile.labelTable, 2));
        }
    }

    /**
     * Page 0: a scrolling list of visibleCount rows starting at firstVisibleItem. Rows take
     * glyphHeight + 5 each, and the last row needs no gap, hence the +5 before dividing. For
     * example, contentHeight 115 with glyph 10 gives 120 / 15 = 8 rows.
     */
    private void drawScrollableList(Mobile mobile, Graphics g) {
        // O começo do Frame
        int top = logoImage.height + 1;
        // Quantidade de itens
        itemCount = menuModel.getSequenceCount();
        // Quantidade de itens visiveis
        visibleCount = (contentHeight + 5) / (normalFont.glyphHeight + 5);
        // Desenha Frame
        listWidget.paintFrame(g, top, contentHeight, null);
        // Desenha a seta
        if (mobile.gameState.rootFlag == 1)
            listWidget.paintArrows(g, top, contentHeight, visibleCount,
                    itemCount - 1, firstVisibleItem - 1);
        else
            listWidget.paintArrows(g, top, contentHeight, visibleCount, itemCount,
                    firstVisibleItem);
        // Soma altura do titulo
        int y = top + listWidget.getTitleHeight();
        // Desenha as frames visives
        int row = firstVisibleItem;
        // No bound by itemCount: enterMenu caps contentHeight at the row count times the row
        // height, so the count derived from it never goes past the last row. With rootFlag 1 it
        // covers rows 1 to n-1.
        for (; row < firstVisibleItem + visibleCount; row++) {
            // Se for a no index da sequence
            if (menuModel.getCurrentIndex() == row) {
                // Desenha a barra
                selectLine.draw(g, 2, y + normalFont.glyphHeight + 2);
                normalFont.drawText(g, menuModel.renderFrame(mobile.labelTable, row), 0, y, 0, 2);
            } else
                greyFont.drawText(g, menuModel.renderFrame(mobile.labelTable, row), 0, y, 0, 2);

            // Adiciona espaçamento
            y += normalFont.glyphHeight + 5;
        }
    }

    /**
     * Fallback page: every row is drawn with no scrolling, which fits because enterMenu's default
     * sets contentHeight to the row count times glyphHeight + 5.
     */
    private void drawMenuList(Mobile mobile, Graphics g) {
        int top = logoImage.height + 1;
        listWidget.paintFrame(g, top, contentHeight, null);
        int y = top + listWidget.getTitleHeight();
        for (int row = 0; row < menuModel.getSequenceCount(); row++) {
            if (menuModel.getCurrentIndex() == row) {

                selectLine.draw(g, 2, y + normalFont.glyphHeight + 2);
                normalFont.drawText(g, menuModel.renderFrame(mobile.labelTable, row), 0, y, 0, 2);
            } else
                greyFont.drawText(g, menuModel.renderFrame(mobile.labelTable, row), 0, y, 0, 2);

            y += normalFont.glyphHeight + 5;
        }
    }

    /**
     * Page 1: row labels on the left and, on the same rows, the values of sound, music, vibration
     * and units taken from the working copies rather than gameState.
     */
    private void drawTextMenu(Mobile mobile, Graphics g) {
        int top = logoImage.height + 1;
        listWidget.paintFrame(g, top, contentHeight, null);
        // Soma altura do titulo
        int y = top + listWidget.getTitleHeight();
        for (int row = 0; row < menuModel.getSequenceCount(); row++) {
            StringBuffer label = menuModel.renderFrame(mobile.labelTable, row);
            if (menuModel.getCurrentIndex() == row) {
                selectLine.draw(g, 2, y + normalFont.glyphHeight + 2);
                normalFont.drawText(g, label, 1, y, 0, 0);
            } else {
                greyFont.drawText(g, label, 1, y, 0, 0);
            }
            y += normalFont.glyphHeight + 5;
        }
        // Pega altura da surface
        int rowY = logoImage.height + listWidget.getTitleHeight() + 1;
        // Both fonts are narrowed to the value column while values are drawn and set back to full
        // screen size after, because other drawers assume full size.
        greyFont.setSize(valueWidth, screenHeight);
        normalFont.setSize(valueWidth, screenHeight);

        drawToggleRow(g, rowY, soundMode, 0);

        drawToggleRow(g, rowY += normalFont.glyphHeight + 5, musicMode, 1);
        drawToggleRow(g, rowY += normalFont.glyphHeight + 5, vibrationMode, 2);
        // Units shows label 44 when unitsMode is nonzero, otherwise 43.
        drawItemRow(g, rowY += normalFont.glyphHeight + 5,
                unitsMode != 0 ? 44 : 43, 3);

        greyFont.setSize(screenWidth, screenHeight);
        normalFont.setSize(screenWidth, screenHeight);
    }

    /**
     * Draws one value label at columnWidth between two arrows, in the bright font with active
     * arrows when row is the selected row, otherwise grey with idle arrows. The arrows sit 5
     * pixels below the text top.
     */
    private void drawItemRow(Graphics g, int y, int textId, int row) {
        Mobile mobile = Mobile.getInstance();
        boolean selected = menuModel.getCurrentIndex() == row;
        StringBuffer label = mobile.labelTable.getLabel(textId);
        Picture right;
        if (selected) {
            normalFont.drawText(g, label, columnWidth, y, 0, 2);
            leftArrow.draw(g, columnWidth, y + 5 + (0));
            right = rightArrow;
        } else {
            greyFont.drawText(g, label, columnWidth, y, 0, 2);
            leftArrowIdle.draw(g, columnWidth, y + 5 + (0));
            right = rightArrowIdle;
        }
        right.draw(g, arrowX, y + 5 + (0));
    }

    private void drawToggleRow(Graphics g, int y, byte value, int row) {
        // Label 28 for a nonzero value, 29 for zero.
        drawItemRow(g, y, value != 0 ? 28 : 29, row);
    }

    /**
     * Page 3: the 20 stat rows for the difficulty in gameState.currentIndex, with that
     * difficulty's name as the title. Left and right arrows show that left and right change it.
     * For example, contentHeight 110 with glyph 10 gives visibleRows 10, so scrollOffset runs from
     * 0 to 10.
     */
    private void drawValueList(Mobile mobile, Graphics g) {
        int top = logoImage.height + 1;

        visibleRows = contentHeight / (normalFont.glyphHeight + 1);
        listWidget.paintFrame(g, top, contentHeight, mobile.getDifficultyName(mobile.gameState.currentIndex));
        listWidget.paintArrows(g, top, contentHeight, visibleRows, 20,
                scrollOffset);
        top += 1;
        leftArrow.draw(g, 5, top);
        rightArrow.draw(g, arrowX + 5, top);
        int y = top + listWidget.getTitleHeight();
        // The row loop also stops at the page's frame count, so a page with fewer than 20 frames
        // does not render past its end.
        for (int row = scrollOffset; row < Math.min(scrollOffset + visibleRows,
                menuModel.getSequenceCount()); row++) {
            StringBuffer label = menuModel.renderFrame(mobile.labelTable, row);
            normalFont.drawText(g, label, 1, y, 0, 0);
            drawStatLine(mobile, g, row, y);
            y += normalFont.glyphHeight + 1;
        }
    }

    /**
     * Builds the value text for stat id using the difficulty in gameState.currentIndex, then
     * right-aligns it against the track. Each text ends with a space as padding. Ids outside 0 to
     * 19 draw nothing.
     */
    private void drawStatLine(Mobile mobile, Graphics g, int id, int y) {
        scratchText.setLength(0);
        switch (id) {
            case 0: {
                scratchText.append(mobile.gameState.challengesWon(mobile.gameState.currentIndex, false));
                scratchText.append('/');
                int total = GameState.totalChallenges();
                // When online play is disabled the total shown is one sixth, for example 36
                // becomes 6.
                if (!mobile.onlineEnabled)
                    total /= 6;
                scratchText.append(total);
                scratchText.append(" ");
                break;
            }
            case 1:
                scratchText.append(mobile.gameState.trophiesWon((int) mobile.gameState.currentIndex));
                scratchText.append('/');
                scratchText.append(GameState.totalTrophies());
                scratchText.append(" ");
                break;
            case 2:
                scratchText.append(mobile.gameState.valuesC[mobile.gameState.currentIndex] + " ");
                break;
            case 3:
                scratchText.append(mobile.gameState.valuesE[mobile.gameState.currentIndex] + " ");
                break;
            case 4:
                // A stored value of zero or less shows "--"; otherwise it is shown less 72, so 70
                // shows -2.
                if (mobile.gameState.valuesF[mobile.gameState.currentIndex] <= 0)
                    scratchText.append("-- ");
                else
                    scratchText.append((mobile.gameState.valuesF[mobile.gameState.currentIndex] - 72) + " ");
                break;
            case 5: {
                byte damage;
                // Zero shows label 78 in place of a number.
                if ((damage = mobile.gameState.averageScore18(mobile.gameState.currentIndex)) == 0) {
                    scratchText.append((Object) mobile.labelTable.getLabel(78));
                    scratchText.append(" ");
                } else if (damage > 0)
                    scratchText.append(damage + " ");
                else
                    scratchText.append(damage + " ");
                break;
            }
            case 6:
                scratchText.append(mobile.gameState.valuesG[mobile.gameState.currentIndex] + " ");
                break;
            case 7:
                // Same as stat 4, but relative to 36, so 38 shows 2.
                if (mobile.gameState.valuesH[mobile.gameState.currentIndex] <= 0)
                    scratchText.append("-- ");
                else
                    scratchText.append((mobile.gameState.valuesH[mobile.gameState.currentIndex] - 36) + " ");
                break;
            case 8: {
                byte bonus;
                if ((bonus = mobile.gameState.averageScore9(mobile.gameState.currentIndex)) == 0) {
                    scratchText.append((Object) mobile.labelTable.getLabel(78));
                    scratchText.append(" ");
                } else if (bonus > 0)
                    scratchText.append("+" + bonus + " ");
                else
                    scratchText.append(bonus + " ");
                break;
            }
            case 9: {
                // formatStat gets the raw value, a selector (0 here, 1 for stat 12) and the units
                // option; the unit text comes from Mobile.valueText.
                int value = mobile.formatStat(mobile.gameState.valuesJ[mobile.gameState.currentIndex], 0, mobile.gameState.unitsOption);
                scratchText.append(value).append((Object) Mobile.valueText).append(" ");
                break;
            }
            case 10:
                scratchText.append(mobile.gameState.fairwayPercent(mobile.gameState.currentIndex) + " ");
                break;
            case 11:
                scratchText.append(mobile.gameState.greenPercent(mobile.gameState.currentIndex) + " ");
                break;
            case 12: {
                int value = mobile.formatStat(mobile.gameState.valuesM[mobile.gameState.currentIndex], 1, mobile.gameState.unitsOption);
                scratchText.append(value).append((Object) Mobile.valueText).append(" ");
                break;
            }
            case 13:
                scratchText.append(mobile.gameState.minutesPlayed(mobile.gameState.currentIndex) + " ");
                break;
            case 14:
                scratchText.append(mobile.gameState.valuesN[mobile.gameState.currentIndex] + " ");
                break;
            case 15:
                scratchText.append(mobile.gameState.valuesO[mobile.gameState.currentIndex] + " ");
                break;
            case 16:
                scratchText.append(mobile.gameState.valuesP[mobile.gameState.currentIndex] + " ");
                break;
            case 17:
                scratchText.append(mobile.gameState.valuesQ[mobile.gameState.currentIndex] + " ");
                break;
            case 18:
                scratchText.append(mobile.gameState.valuesX[mobile.gameState.currentIndex] + " ");
                break;
            case 19:
                scratchText.append(mobile.gameState.handicap(mobile.gameState.currentIndex) + " ");
                break;
            default:
                return;
        }
        // Right-aligned against the list's track
        normalFont.drawText(g, scratchText, listWidget.getTrackX() - normalFont.stringWidth(scratchText), y, 0, 0);
    }

    /**
     * Page 4: the goal of trophy trophyIndex, wrapped to the track, then three difficulty entries
     * near the bottom. Each entry has a shadow, a ball in frame 1 + index when the stat is above
     * zero, the difficulty name, label 191 and the stat count.
     */
    private void drawTrophies(Mobile mobile, Graphics g) {
        int textX = ballShadow.width + 6;
        int startY = logoImage.height + 1;
        int rows = contentHeight / (normalFont.glyphHeight + 1);
        StringBuffer[] difficultyNames = new StringBuffer[3];
        listWidget.paintFrame(g, startY, contentHeight, mobile.getTrophyName(trophyIndex));
        startY += 1;
        leftArrow.draw(g, 5, startY + (0));
        rightArrow.draw(g, arrowX + 5, startY + (0));
        int textY = startY + listWidget.getTitleHeight();
        StringBuffer playerInfo = mobile.getTrophyGoal(trophyIndex);
        normalFont.setSize(listWidget.getTrackX() - WindowFrame.getBorderWidth(), screenHeight);
        normalFont.drawText(g, playerInfo, 1, textY, 0, 0);
        // Puts the entries rows - 7 line heights below the title. For example, 11 rows puts them 4
        // lines down, which leaves the lower 7 lines for the three two-line entries.
        int rowY = logoImage.height + listWidget.getTitleHeight()
                + (normalFont.glyphHeight + 1) * (rows - 7);
        difficultyNames[0] = mobile.labelTable.getLabel(46);
        difficultyNames[1] = mobile.labelTable.getLabel(47);
        difficultyNames[2] = mobile.labelTable.getLabel(48);
        StringBuffer suffix = mobile.labelTable.getLabel(191);
        for (int index = 0; index < 3; index++) {
            ballShadow.draw(g, 6, rowY + normalFont.glyphHeight * 2 - 4);
            if (mobile.gameState.stats[trophyIndex][index] > 0) {
                ballSprite.draw(g, 6, rowY + normalFont.glyphHeight * 2
                        - ballSprite.frameHeight + (ballShadow.height - 6),
                        1 + index);
            }
            normalFont.drawText(g, difficultyNames[index], textX, rowY, 0, 1);
            int yOff = rowY + normalFont.glyphHeight;
            normalFont.drawText(g, suffix, textX, yOff, 0, 1);
            scratchText.setLength(0);
            scratchText.append(mobile.gameState.stats[trophyIndex][index]);
            // Alignment 4 on x 0, unlike the labels at textX.
            normalFont.drawText(g, scratchText, 0, yOff, 0, 4);
            rowY = yOff + (normalFont.glyphHeight + 6);
        }
        // Restores the full-screen font size that other pages expect.
        normalFont.setSize(screenWidth, screenHeight);
    }

    /**
     * Page 14: a scrolling text with a header. It is built and laid out once after each entry into
     * the page, because enterMenu clears infoText, and it is then scrolled by navigateKey through
     * the font.
     */
    private void drawAbout(Mobile mobile, Graphics g) {
        int startY = logoImage.height + 1;
        normalFont.setSize(listWidget.getTrackX() - WindowFrame.getBorderWidth(), contentHeight);
        if (infoText == null) {
            // Only page type 0 is handled; with any other value infoText is still null when the
            // version is inserted.
            switch (helpPageType) {
                case 0:
                    headerText = mobile.labelTable.getLabel(25);
                    infoText = mobile.labelTable.getLabel(148);
                    break;
            }
            // Versão só uma vez (sem repeats)
            if (!versionAppended) {
                String version = mobile
                        .getAppProperty("MIDlet-Version");
                // Puts label 150, the MIDlet-Version property and '~' in front of the text.
                infoText.insert(0, new StringBuffer()
                        .append(mobile.labelTable.getLabel(150).toString()).append(" ")
                .append(version).append('~').toString());
                versionAppended = true;
            }
            // Layout must come after the version insert so that the inserted line is wrapped and
            // scrolled with the rest.
            normalFont.layout(infoText);
        }
        // Desenha a fonte
        normalFont.draw(g, WindowFrame.getBorderWidth(),
                startY + listWidget.getTitleHeight(), 0, -1);
        normalFont.setSize(screenWidth, screenHeight);
        // The frame is painted after the text, so its border and header are drawn over any text
        // that runs past it.
        listWidget.paintFrame(g, startY, contentHeight, headerText);
        startY += 1;
        if (normalFont.canScrollUp())
            listWidget.paintArrowUp(g, startY);
        if (normalFont.canScrollDown())
            listWidget.paintArrowDown(g, startY, contentHeight);
    }

    /**
     * Page 5: results for the course in gameState.selectionB. A top row of three balls from
     * stats3[3] is followed by three labelled rows from stats3[0] to stats3[2], with balls 60
     * pixels apart from x 48. The side arrows appear only online, the only case where left and
     * right change the course.
     */
    private void drawGridPanel(Mobile mobile, Graphics g) {
        int startX = 48;
        int top = logoImage.height + 1;
        StringBuffer[] rowLabels = new StringBuffer[3];
        listWidget.paintFrame(g, top, contentHeight, mobile.getCourseName((int) mobile.gameState.selectionB));
        if (mobile.onlineEnabled) {
            leftArrow.draw(g, 5, top + (0));
            rightArrow.draw(g, arrowX + 5, top + (0));
        }
        int y = top + listWidget.getTitleHeight();
        // The shift binds after the subtraction, so gap is a quarter of the space below the title
        // top: contentHeight 150 with y 40 gives 27.
        int gap = contentHeight - y >> 2;
        rowLabels[0] = mobile.labelTable.getLabel(290);
        rowLabels[1] = mobile.labelTable.getLabel(291);
        rowLabels[2] = mobile.labelTable.getLabel(292);
        int rowY = y + gap;
        int ballX = startX;
        for (int index = 0; index < 3; index++) {
            ballShadow.draw(g, ballX, rowY);
            if (mobile.gameState.stats3[3][mobile.gameState.selectionB][index] > 0) {
                ballSprite.draw(g, ballX,
                        rowY - ballSprite.frameHeight + (ballShadow.height - 2), 1 + index);
            }
            ballX += 60;
        }
        selectLine.draw(g, 2, rowY + ballShadow.height);
        for (int row = 0; row < 3; row++) {
            int rowBallX = 48;
            normalFont.drawText(g, rowLabels[row], 48, rowY + 5, 0, 1);
            rowY += gap;
            rowY += normalFont.glyphHeight + 2;
            for (int index = 0; index < 3; index++) {
                ballShadow.draw(g, rowBallX, rowY);
                if (mobile.gameState.stats3[row][mobile.gameState.selectionB][index] > 0) {
                    ballSprite.draw(g, rowBallX,
                            rowY - ballSprite.frameHeight + (ballShadow.height - 2),
                            1 + index);
                }
                rowBallX += 60;
            }
        }
        normalFont.setSize(screenWidth, screenHeight);
    }

    /**
     * Page 12: label 301 laid out once per entry, drawn with the font narrowed to the track and
     * the frame painted over it.
     */
    private void drawMoreGames(Mobile mobile, Graphics g) {
        int startY = logoImage.height + 1;
        normalFont.setSize(listWidget.getTrackX() - WindowFrame.getBorderWidth(), contentHeight);
        if (footerText == null) {
            footerText = mobile.labelTable.getLabel(301);
            normalFont.layout(footerText);
        }
        normalFont.draw(g, WindowFrame.getBorderWidth(),
                startY + listWidget.getTitleHeight(), 0, 34);
        normalFont.setSize(screenWidth, screenHeight);
        listWidget.paintFrame(g, startY, contentHeight, null);
    }

    /**
     * Page 6: the help text for helpTopic, rebuilt when changeHelpTopic or enterMenu clears it.
     * The side arrows show that left and right switch topic, and the up and down arrows follow the
     * font's scroll state.
     */
    private void drawHelpPanel(Graphics g) {
        int startY = logoImage.height + 1;
        normalFont.setSize(listWidget.getTrackX() - WindowFrame.getBorderWidth(), contentHeight);
        if (helpText == null) {
            buildHelpText();
        }
        normalFont.draw(g, WindowFrame.getBorderWidth(),
                startY + listWidget.getTitleHeight(), 0, 32);
        normalFont.setSize(screenWidth, screenHeight);
        listWidget.paintFrame(g, startY, contentHeight, titleText);
        startY += 1;
        leftArrow.draw(g, 5, startY + (0));
        rightArrow.draw(g, arrowX + 5, startY + (0));
        if (normalFont.canScrollUp())
            listWidget.paintArrowUp(g, startY);
        if (normalFont.canScrollDown())
            listWidget.paintArrowDown(g, startY, contentHeight);
    }

    /**
     * Picks the title and body labels for helpTopic 0 to 6 and lays the body out in normalFont,
     * which must already be narrowed to the text area. A topic outside 0 to 6 leaves both fields
     * as they were.
     */
    private void buildHelpText() {
        Mobile mobile = Mobile.getInstance();
        switch (helpTopic) {
            case 0:
                titleText = mobile.labelTable.getLabel(59);
                helpText = mobile.labelTable.getLabel(146);
                break;
            case 1:
                titleText = mobile.labelTable.getLabel(57);
                helpText = mobile.labelTable.getLabel(143);
                break;
            case 2:
                titleText = mobile.labelTable.getLabel(324);
                helpText = mobile.labelTable.getLabel(321);
                break;
            case 3:
                titleText = mobile.labelTable.getLabel(325);
                helpText = mobile.labelTable.getLabel(322);
                break;
            case 4:
                titleText = mobile.labelTable.getLabel(326);
                helpText = mobile.labelTable.getLabel(323);
                break;
            case 5:
                titleText = mobile.labelTable.getLabel(141);
                helpText = mobile.labelTable.getLabel(145);
                break;
            case 6:
                titleText = mobile.labelTable.getLabel(142);
                helpText = mobile.labelTable.getLabel(147);
                break;
        }
        normalFont.layout(helpText);
    }

    /**
     * Page 7: golfer, course, difficulty and hole set by matchType, each centred in the value
     * column. For example, columnWidth 68, valueWidth 94 and a text 40 wide give x = 68 + 27 = 95.
     */
    private void drawOptionRows(Mobile mobile, Graphics g) {
        int top = logoImage.height + 1;
        listWidget.paintFrame(g, top, contentHeight, null);
        int y = top + listWidget.getTitleHeight();
        for (int row = 0; row < menuModel.getSequenceCount(); row++) {
            BitmapFont font;
            Picture left;
            Picture right;
            if (menuModel.getCurrentIndex() == row) {
                selectLine.draw(g, 2, y + normalFont.glyphHeight + 2);
                font = normalFont;
                left = leftArrow;
                right = rightArrow;
            } else {
                font = greyFont;
                left = leftArrowIdle;
                right = rightArrowIdle;
            }
            font.drawText(g, menuModel.renderFrame(mobile.labelTable, row), 1, y, 0, 1);
            // The first two rows can only be changed in advanced mode
            if (row != 0 && row != 1 || mobile.onlineEnabled) {
                left.draw(g, columnWidth, y + 5 + 0);
                right.draw(g, arrowX, y + 5 + 0);
            }
            StringBuffer value;
            if (row == 0) {
                value = mobile.getGolferName((int) mobile.gameState.selectionA);
                // A golfer or course slot that is not in use is shown grey even when its row is
                // selected.
                if (!GameState.usedA[mobile.gameState.selectionA]) {
                    font = greyFont;
                }
            } else if (row == 1) {
                value = mobile.getCourseName((int) mobile.gameState.selectionB);
                if (!GameState.usedB[mobile.gameState.selectionB]) {
                    font = greyFont;
                }
            } else {
                value = row == 2 ? mobile.getDifficultyName(mobile.gameState.currentIndex) : mobile.getHoleSetName(mobile.gameState.matchType);
            }
            font.drawText(g, value, columnWidth + (valueWidth - font.stringWidth(value) >> 1), y, 0, 1);
            y += normalFont.glyphHeight + 5;
        }
    }

    /**
     * Page 10: the first four rows are golfer, course, difficulty and mode. In mode 5, 18 flag
     * rows follow, so the page scrolls, and selection is tracked in selectedItem because those
     * extra rows have no frames in the model.
     */
    private void drawDetailPanel(Mobile mobile, Graphics g) {
        int top = logoImage.height + 1;
        itemCount = menuModel.getSequenceCount();
        if (mobile.gameState.mode == 5) {
            itemCount += 18;
        }
        visibleCount = (contentHeight + 5) / (normalFont.glyphHeight + 5);
        listWidget.paintFrame(g, top, contentHeight, null);
        listWidget.paintArrows(g, top, contentHeight, visibleCount, itemCount, firstVisibleItem);
        int y = top + listWidget.getTitleHeight();
        for (int row = firstVisibleItem; row < firstVisibleItem + visibleCount; row++) {
            scratchText.setLength(0);
            BitmapFont font;
            Picture left;
            Picture right;
            if (selectedItem == row) {
                selectLine.draw(g, 2, y + normalFont.glyphHeight + 2);
                font = normalFont;
                left = leftArrow;
                right = rightArrow;
            } else {
                font = greyFont;
                left = leftArrowIdle;
                right = rightArrowIdle;
            }
            StringBuffer label;
            StringBuffer value;
            if (row == 0) {
                label = menuModel.renderFrame(mobile.labelTable, 0);
                value = mobile.getGolferName((int) mobile.gameState.selectionA);
                if (!GameState.usedA[mobile.gameState.selectionA]) {
                    font = greyFont;
                }
            } else if (row == 1) {
                label = menuModel.renderFrame(mobile.labelTable, 1);
                value = mobile.getCourseName((int) mobile.gameState.selectionB);
                if (!GameState.usedB[mobile.gameState.selectionB]) {
                    font = greyFont;
                }
            } else if (row == 2) {
                label = menuModel.renderFrame(mobile.labelTable, 2);
                value = mobile.getDifficultyName(mobile.gameState.currentIndex);
            } else if (row == 3) {
                label = menuModel.renderFrame(mobile.labelTable, 3);
                value = mobile.getHoleSetName(mobile.gameState.mode);
            } else {
                // Rows after the fourth show one bit of flagBits each
                int number = row - 3;
                // The shift binds after the subtraction: row 4 gives number 1 and bit 1, and row
                // 21 gives number 18 and bit 1 << 17.
                int bit = 1 << number - 1;
                scratchText.append((Object) mobile.labelTable.getLabel(117));
                scratchText.append(" ");
                scratchText.append(number);
                label = scratchText;
                value = mobile.labelTable.getLabel((mobile.gameState.flagBits & bit) != 0 ? 28 : 29);
            }
            font.drawText(g, label, 1, y, 0, 1);
            if (row != 0 && row != 1 || mobile.onlineEnabled) {
                left.draw(g, columnWidth, y + 5 + 0);
                right.draw(g, arrowX, y + 5 + 0);
            }
            font.drawText(g, value, columnWidth + (valueWidth - font.stringWidth(value) >> 1), y, 0, 1);
            y += normalFont.glyphHeight + 5;
        }
    }

    /**
     * Page 11: golfer, course, a counter for the item index shown as n/3 and difficulty. Under
     * them come three balls from stats3[itemIndex][selectionB] and, beside the balls, the intro
     * text of the selected model, or label 327 when the course slot is unused.
     */
    private void drawSummaryPanel(Mobile mobile, Graphics g) {
        int top = logoImage.height + 1;
        StringBuffer value = null;
        listWidget.paintFrame(g, top, contentHeight, null);
        int y = top + listWidget.getTitleHeight();
        for (int row = 0; row < menuModel.getSequenceCount(); row++) {
            BitmapFont font;
            Picture left;
            Picture right;
            if (menuModel.getCurrentIndex() == row) {
                selectLine.draw(g, 2, y + normalFont.glyphHeight + 2);
                font = normalFont;
                left = leftArrow;
                right = rightArrow;
            } else {
                font = greyFont;
                left = leftArrowIdle;
                right = rightArrowIdle;
            }
            font.drawText(g, menuModel.renderFrame(mobile.labelTable, row), 1, y, 0, 1);
            if (row != 0 && row != 1 || mobile.onlineEnabled) {
                left.draw(g, columnWidth, y + 5 + 0);
                right.draw(g, arrowX, y + 5 + 0);
            }
            if (row == 0) {
                value = mobile.getGolferName((int) mobile.gameState.selectionA);
                if (!GameState.usedA[mobile.gameState.selectionA]) {
                    font = greyFont;
                }
            } else if (row == 1) {
                value = mobile.getCourseName((int) mobile.gameState.selectionB);
                if (!GameState.usedB[mobile.gameState.selectionB]) {
                    font = greyFont;
                }
            } else if (row == 3) {
                value = mobile.getDifficultyName(mobile.gameState.currentIndex);
            } else {
                scratchText.setLength(0);
                scratchText.append(mobile.gameState.itemIndex + 1);
                scratchText.append('/');
                scratchText.append(3);
            }
            // Value is reset to null after each row, so only rows that set it skip the counter
            // text in scratchText.
            if (value != null) {
                font.drawText(g, value, columnWidth + (valueWidth - font.stringWidth(value) >> 1), y, 0, 1);
                value = null;
            } else {
                font.drawText(g, scratchText, columnWidth + (valueWidth - font.stringWidth(scratchText) >> 1), y, 0, 1);
            }
            y += normalFont.glyphHeight + 5;
        }
        int ballY = y;
        for (int index = 0; index < 3; index++) {
            ballShadow.draw(g, 10, ballY + ballSprite.frameHeight - (ballShadow.height - 2));
            if (mobile.gameState.stats3[mobile.gameState.itemIndex][mobile.gameState.selectionB][index] > 0) {
                ballSprite.draw(g, 10, ballY, index + 1);
            }
            ballY += ballSprite.frameHeight + 5;
        }
        int textX = 10 + (ballSprite.frameWidth + 10);
        // The intro text wraps in the width right of the balls, keeping an 8 pixel right margin.
        normalFont.setSize(screenWidth - textX - 8, contentHeight);
        if (GameState.usedB[mobile.gameState.selectionB]) {
            normalFont.drawText(g, mobile.labelTable.getLabel(mobile.modelBank.models[mobile.gameState.itemIndex].introTextId), textX, y, 0, 0);
        } else {
            int textY = y + (normalFont.glyphHeight + 1);
            normalFont.drawText(g, mobile.labelTable.getLabel(327), textX, textY, 0, 0);
        }
        normalFont.setSize(screenWidth, screenHeight);
    }

    /**
     * Page 13: golfer, course and difficulty in the value column. Any further row draws whatever
     * scratchText holds.
     */
    private void drawValuePanel(Mobile mobile, Graphics g) {
        int top = logoImage.height + 1;
        StringBuffer value = null;
        listWidget.paintFrame(g, top, contentHeight, null);
        int y = top + listWidget.getTitleHeight();
        for (int row = 0; row < menuModel.getSequenceCount(); row++) {
            BitmapFont font;
            Picture left;
            Picture right;
            if (menuModel.getCurrentIndex() == row) {
                selectLine.draw(g, 2, y + normalFont.glyphHeight + 2);
                font = normalFont;
                left = leftArrow;
                right = rightArrow;
            } else {
                font = greyFont;
                left = leftArrowIdle;
                right = rightArrowIdle;
            }
            font.drawText(g, menuModel.renderFrame(mobile.labelTable, row), 1, y, 0, 1);
            if (row != 0 && row != 1 || mobile.onlineEnabled) {
                left.draw(g, columnWidth, y + 5 + 0);
                right.draw(g, arrowX, y + 5 + 0);
            }
            if (row == 0) {
                value = mobile.getGolferName((int) mobile.gameState.selectionA);
                if (!GameState.usedA[mobile.gameState.selectionA]) {
                    font = greyFont;
                }
            } else if (row == 1) {
                value = mobile.getCourseName((int) mobile.gameState.selectionB);
                if (!GameState.usedB[mobile.gameState.selectionB]) {
                    font = greyFont;
                }
            } else if (row == 2) {
                value = mobile.getDifficultyName(mobile.gameState.currentIndex);
            }
            if (value != null) {
                font.drawText(g, value, columnWidth + (valueWidth - font.stringWidth(value) >> 1), y, 0, 1);
                value = null;
            } else {
                font.drawText(g, scratchText, columnWidth + (valueWidth - font.stringWidth(scratchText) >> 1), y, 0, 1);
            }
            y += normalFont.glyphHeight + 5;
        }
    }

    /**
     * Page 8: a plain list where row 3 may be hidden. y advances only for rows drawn, so a hidden
     * row leaves no gap, which is why enterMenu gives this page one row less of height.
     */
    private void drawSimpleList(Mobile mobile, Graphics g) {
        int top = logoImage.height + 1;
        listWidget.paintFrame(g, top, contentHeight, null);
        int y = top + listWidget.getTitleHeight();
        for (int row = 0; row < menuModel.getSequenceCount(); row++) {
            // Row 3 is hidden unless the main screen has extras outside view mode 1
            if (mobile.mainScreen.hasExtras() && mobile.gameState.viewMode != 1 || row != 3) {
                BitmapFont font;
                if (menuModel.getCurrentIndex() == row) {
                    selectLine.draw(g, 2, y + normalFont.glyphHeight + 2);
                    font = normalFont;
                } else {
                    font = greyFont;
                }
                // In view mode 5, row 3 shows label 312 in place of its frame text.
                font.drawText(g, 3 == row && mobile.gameState.viewMode == 5 ? mobile.labelTable.getLabel(312) : menuModel.renderFrame(mobile.labelTable, row), 0, y, 0, 2);
                y += normalFont.glyphHeight + 5;
            }
        }
    }

    /**
     * Screen height minus the logo, list title, arrow size, selection bar, one glyph and 2 pixels.
     * For example, 220 - 20 - 14 - 8 - 4 - 10 - 2 = 162.
     */
    private int computeListHeight() {
        int logoHeight = logoImage.height;
        return screenHeight - logoHeight - listWidget.getTitleHeight()
                - listWidget.getArrowWidth() - selectRowBar.height
                - normalFont.glyphHeight - 2;
    }

    /**
     * Runs the selected row's action and opens its target page only if the action allows
     * navigation. The key counts as consumed either way.
     */
    private boolean confirmSelection(Mobile mobile) {
        int action = menuModel.getCurrentAction();
        int target = menuModel.getCurrentTarget();
        if (runMenuAction(mobile, action)) {
            pushMenu(mobile, target);
        }

        return true;
    }

    /**
     * Same as confirmSelection, but for the soft key binding with this id.
     */
    private boolean executeKey(Mobile mobile, int id) {
        int action = menuModel.getActionById(id);
        int target = menuModel.getTargetById(id);
        if (runMenuAction(mobile, action)) {
            // Action 17 in more-games mode 2 has just shown dialog 330, so the page does not
            // change under it.
            if (action == 17 && mobile.moreGamesMode == 2) {
                return true;
            }
            pushMenu(mobile, target);
        }
        return true;
    }

    /**
     * Turns a confirmed action into a main-screen id opened through openScreen. Ids not listed,
     * and model kinds outside 0 to 4, open nothing.
     */
    private void routeAction(Mobile mobile, int id) {
        switch (id) {
            case 16:
                openScreen(mobile, 14);
                break;
            case 9:
                openScreen(mobile, 12);
                break;
            case 7:
                // Action 7 in mode 5 with no flag set shows dialog 219 (answered under id 2) in
                // place of the screen.
                if (mobile.gameState.flagBits == 0
                        && mobile.gameState.mode == 5) {
                    mobile.menuScreen.show(5, 219, 7, 0);
                    mobile.canvas.pushScreenWith(mobile.menuScreen, 2);
                    break;
                }
                openScreen(mobile, 10);
                break;
            case 8:
                switch ((mobile.modelBank.models[mobile.gameState.itemIndex]).kind) {
                    case 0:
                        openScreen(mobile, 13);
                        break;
                    case 4:
                        openScreen(mobile, 17);
                        break;
                    case 3:
                        openScreen(mobile, 14);
                        break;
                    case 1:
                        openScreen(mobile, 15);
                        break;
                    case 2:
                        openScreen(mobile, 16);
                        break;
                }
                break;
            case 1:
                openScreen(mobile, 11);
                break;
        }
    }

    /**
     * Runs one menu action and returns whether the caller may go on to the row's target page. It
     * returns false when a dialog was pushed in place of navigating, or when a download did not
     * start.
     */
    private boolean runMenuAction(Mobile mobile, int id) {
        switch (id) {
            case 0:
                // When popping empties the stack, the whole screen is left.
                if (!popMenu(mobile))
                    mobile.canvas.popScreen();
                break;
            case 1:
                if (menuModel.currentIndex == 0) {
                    // On the main page, golfer and course selections that point at unused slots
                    // fall back to slot 0 before continuing.
                    if (!GameState.usedA[mobile.gameState.selectionA])
                        mobile.gameState.selectionA = 0;
                    if (!GameState.usedB[mobile.gameState.selectionB])
                        mobile.gameState.selectionB = 0;
                    // Unless rootFlag is 1, a confirmation dialog is pushed under id 27 carrying
                    // the action id; handleResult routes it once confirmed.
                    if (mobile.gameState.rootFlag != 1) {
                        mobile.menuScreen.show(5, 220, 12, 3);
                        mobile.canvas.pushScreenWithData(mobile.menuScreen, 27,
                                new Integer(id));
                        return false;
                    }
                    routeAction(mobile, id);
                    break;
                }
            // Action 1 from any page other than 0 also reaches these checks.
            case 7:
            case 8:
            case 16:
                // A play action needs both the chosen golfer and the chosen course slots in use;
                // otherwise dialog 223 is shown under id 0.
                if (!GameState.usedA[mobile.gameState.selectionA] || !GameState.usedB[mobile.gameState.selectionB]) {
                    mobile.menuScreen.show(5, 223, 12, 0);
                    mobile.canvas.pushScreenWith(mobile.menuScreen, 0);
                    return false;
                }
                if (mobile.gameState.rootFlag != 1) {
                    mobile.menuScreen.show(5, 220, 12, 3);
                    mobile.canvas.pushScreenWithData(mobile.menuScreen, 27,
                            new Integer(id));
                    return false;
                }
                routeAction(mobile, id);
                break;
            case 2:
                mobile.menuScreen.show(5, 212, 12, 3);
                mobile.canvas.pushScreenWith(mobile.menuScreen, 8);
                break;
            case 6:
                openScreen(mobile, 9);
                break;
            case 3:
                confirmSelection(mobile);
                break;
            case 4:
                mobile.menuScreen.show(5, 218, 7, 3);
                mobile.canvas.pushScreenWith(mobile.menuScreen, 4);
                break;
            case 5:
                mobile.menuScreen.show(5, 215, 7, 3);
                mobile.canvas.pushScreenWith(mobile.menuScreen, 5);
                break;
            case 9:
                if (mobile.gameState.rootFlag != 1) {
                    mobile.menuScreen.show(5, 220, 12, 3);
                    mobile.canvas.pushScreenWithData(mobile.menuScreen, 27,
                            new Integer(id));
                    return false;
                }
                routeAction(mobile, id);
                break;
            case 15:
                mobile.menuScreen.show(5, 216, 7, 3);
                mobile.canvas.pushScreenWith(mobile.menuScreen, 7);
                break;
            case 14:
                mobile.menuScreen.show(5, 217, 7, 3);
                mobile.canvas.pushScreenWith(mobile.menuScreen, 6);
                break;
            // Cancels option edits: the working copies are reloaded from gameState and sound is
            // switched to match before leaving the page.
            case 13:
                soundMode = mobile.gameState.soundOption;
                if (soundMode == 0) SoundManager.disableSound();
                else { SoundManager.enableSound(); }
                musicMode = mobile.gameState.musicOption;
                vibrationMode = mobile.gameState.vibrationOption;
                unitsMode = mobile.gameState.unitsOption;
                languageMode = mobile.gameState.languageOption;
                if (!popMenu(mobile))
                    mobile.canvas.popScreen();
                return true;
            case 10:
                resetToMainMenu(mobile);
                break;
            case 17:
                if (mobile.moreGamesMode == 2) {
                    mobile.menuScreen.show(5, 330, 12, 3);
                    mobile.canvas.pushScreenWith(mobile.menuScreen, 29);
                }
                break;
            case 11:
                // Records the selected row so that startDownload can tell a course request (row 1)
                // from a golfer one.
                pendingActionIndex = menuModel.getCurrentIndex();
                return startDownload(mobile);
            // Commits option edits to gameState. A language change reloads the labels and lets the
            // about text get its version line again. The return value is that of applyChanges.
            case 12:
                mobile.gameState.soundOption = soundMode;
                mobile.gameState.musicOption = musicMode;
                mobile.gameState.vibrationOption = vibrationMode;
                mobile.gameState.unitsOption = unitsMode;
                System.out.println(mobile.gameState.languageOption + ":"
                        + languageMode);
                if (mobile.gameState.languageOption != languageMode) {
                    mobile.gameState.languageOption = languageMode;
                    versionAppended = false;
                    mobile.loadLabels();
                }
                if (!popMenu(mobile))
                    mobile.canvas.popScreen();
                return mobile.gameState.applyChanges();
        }
        return true;
    }

    /**
     * Target -1 means the binding has no page, and nothing changes. Otherwise the page is pushed,
     * made current and entered.
     */
    private boolean pushMenu(Mobile mobile, int id) {
        if (id == -1) {
            return false;
        }
        navStack.push(new Integer(id));
        menuModel.setCurrent(id);
        enterMenu(mobile, id);
        return true;
    }

    /**
     * Prepares the page with this id: its column layout, its first selection and contentHeight. It
     * then rebinds soft key 1 through refreshMenu. Always returns true.
     */
    private boolean enterMenu(Mobile mobile, int id) {
        int initVal = 0;
        switch (id) {
            case 8:
                // Row 3 of page 8 is hidden unless the main screen has extras outside view mode 1,
                // so the height drops by one row.
                if (mobile.mainScreen.hasExtras() && mobile.gameState.viewMode != 1)
                    contentHeight = menuModel.getSequenceCount()
                            * (normalFont.glyphHeight + 5);
                else
                    contentHeight = (menuModel.getSequenceCount() - 1)
                            * (normalFont.glyphHeight + 5);
                break;
            case 3:
                prepareMenuLayout((short) 3);
                scrollOffset = 0;
                contentHeight = visibleHeight;
                break;
            case 10:
                prepareMenuLayout((short) 10);
                selectedItem = 0;
                firstVisibleItem = 0;
                // Offline, rows 0 and 1 cannot be selected, so selectedItem moves to the first
                // other row, which is 2 when the page has that many rows.
                if (!mobile.onlineEnabled) {
                    for (selectedItem = 0; selectedItem < menuModel
                            .getSequenceCount(); selectedItem++) {
                        if (selectedItem != 0 && selectedItem != 1) {
                            menuModel.sequences[11].currentIndex = selectedItem;
                            break;
                        }
                    }
                }
                menuModel.sequences[10].currentIndex = selectedItem;
                // Mode 5 adds 18 flag rows, so the frame takes the full visibleHeight and scrolls.
                if (mobile.gameState.mode == 5)
                    contentHeight = visibleHeight;
                else
                    contentHeight = menuModel.getSequenceCount()
                            * (normalFont.glyphHeight + 5);
                break;
            case 11:
                prepareMenuLayout((short) 11);
                if (!mobile.onlineEnabled) {
                    for (int index = 0; index < menuModel.getSequenceCount(); index++) {
                        if (index != 0 && index != 1) {
                            menuModel.sequences[11].currentIndex = index;
                            break;
                        }
                    }
                }

                // Loads the course's model now so that the summary page can show its intro text.
                if (GameState.usedB[mobile.gameState.selectionB])
                    mobile.modelBank.loadModel(mobile.gameState.selectionB);

                contentHeight = visibleHeight;
                break;
            case 13:
                if (!mobile.onlineEnabled) {
                    for (int index = 0; index < menuModel.getSequenceCount(); index++) {
                        if (index != 0 && index != 1) {
                            menuModel.sequences[13].currentIndex = index;
                            break;
                        }
                    }
                }
                contentHeight = menuModel.getSequenceCount()
                        * (normalFont.glyphHeight + 5);
                break;
            // Page 1 lays out its value column and then takes the default height of one row per
            // frame.
            case 1:
                prepareMenuLayout((short) 1);
            default:
                contentHeight = menuModel.getSequenceCount()
                        * (normalFont.glyphHeight + 5);
                break;
            case 7:
                if (!mobile.onlineEnabled) {
                    for (int index = 0; index < menuModel.getSequenceCount(); index++) {
                        if (index != 0 && index != 1) {
                            menuModel.sequences[7].currentIndex = index;
                            break;
                        }
                    }
                }
                contentHeight = menuModel.getSequenceCount()
                        * (normalFont.glyphHeight + 5);
                break;
            case 5:
                contentHeight = visibleHeight;
                break;
            case 4:
                contentHeight = visibleHeight;
                break;
            case 14:
            case 6:
                // Clears cached texts so that the help and about drawers rebuild and lay them out
                // again on the next paint.
                helpText = null;
                titleText = null;
                infoText = null;
                headerText = null;
                contentHeight = visibleHeight;
                break;
            case 12:
                footerText = null;
                contentHeight = visibleHeight;
                break;
            case 9:
                mobile.selectionPanel.open(mobile);
                break;
            // With rootFlag 1, row 0 is skipped: selection and the first visible row start at 1
            // and one row less is counted. visibleHeight is recomputed here because no paint may
            // have run yet. For example, 5 rows with glyph 10 and rootFlag 1 give 4 × 15 = 60
            // pixels, capped at visibleHeight.
            case 0:
                firstVisibleItem = 0;
                selectedItem = 0;
                if (mobile.gameState.rootFlag == 1) {
                    initVal = 1;
                    firstVisibleItem = initVal;
                    selectedItem = initVal;
                }
                menuModel.sequences[0].currentIndex = selectedItem;
                visibleHeight = computeListHeight();
                int count = menuModel.getSequenceCount();
                if (mobile.gameState.rootFlag == 1)
                    count--;
                contentHeight = count * (normalFont.glyphHeight + 5);
                if (contentHeight > visibleHeight)
                    contentHeight = visibleHeight;
                break;
        }
        refreshMenu(mobile);
        return true;
    }

    /**
     * Drops the current page and re-enters the one under it. It returns false, leaving the stack
     * empty, when nothing is left; the caller then leaves the screen. On an already empty stack,
     * java.util.Stack.pop throws EmptyStackException.
     */
    private boolean popMenu(Mobile mobile) {
        navStack.pop();
        if (navStack.empty()) {
            return false;
        }
        menuModel.setCurrent(((Integer) navStack.peek()).intValue());
        enterMenu(mobile, menuModel.currentIndex);
        return true;
    }

    /**
     * Moves the selection up for -1 and down for any other code, in the way each page needs. Pages
     * without a case step through the model's frames, and all paths return true.
     */
    private boolean navigateKey(Mobile mobile, int keyCode) {
        int initVal = 0;
        switch (menuModel.currentIndex) {
            case 10:
                initVal = 0;
                // Offline, the top selectable row is 2, so wrapping upward from 2 goes to the last
                // row.
                if (!mobile.onlineEnabled)
                    initVal = 2;
                if (keyCode == -1) {
                    selectedItem--;
                    if (selectedItem < initVal) {
                        selectedItem = itemCount - 1;
                        // After wrapping to the bottom, the window is set so that its last row is
                        // the last item.
                        firstVisibleItem = itemCount - visibleCount;
                    }
                    // Moving up scrolls one row only while the selection is near the window's top
                    // edge. The check on the last item keeps the window just placed by the wrap.
                    if (selectedItem - visibleCount > -2 && firstVisibleItem > 0
                            && selectedItem != itemCount - 1)
                        firstVisibleItem--;
                } else if (keyCode == -2) {
                    selectedItem++;
                    if (selectedItem > itemCount - 1) {
                        selectedItem = initVal;
                        firstVisibleItem = 0;
                    }
                    // For example, 10 items and 8 visible: moving from 7 to 8 gives 8 ≥ 8 and 0 +
                    // 8 < 10, so the window starts at 1.
                    if (selectedItem >= visibleCount
                            && firstVisibleItem + visibleCount < itemCount)
                        firstVisibleItem++;
                }
                // Only the four model rows are mirrored into the page's frame selection, because
                // the flag rows have no frames.
                if (selectedItem < 4) {
                    menuModel.sequences[10].currentIndex = selectedItem;
                }
                return true;
            case 0:
                initVal = 0;
                if (mobile.gameState.rootFlag == 1)
                    initVal = 1;
                if (keyCode == -1) {
                    selectedItem--;
                    if (selectedItem < initVal) {
                        selectedItem = itemCount - 1;
                        firstVisibleItem = itemCount - visibleCount;
                    }
                    // The window follows the selection up by one row when it moves above the top.
                    if (firstVisibleItem > selectedItem)
                        firstVisibleItem--;
                    menuModel.sequences[0].currentIndex = selectedItem;
                    return true;
                }
                if (keyCode == -2) {
                    selectedItem++;
                    if (selectedItem > itemCount - 1) {
                        selectedItem = initVal;
                        firstVisibleItem = initVal;
                    }
                    if (selectedItem >= visibleCount
                            && firstVisibleItem + visibleCount < itemCount)
                        firstVisibleItem++;
                    menuModel.sequences[0].currentIndex = selectedItem;
                }
                return true;
            case 7:
                if (keyCode == -1) {
                    menuModel.previousFrame();
                    if (!mobile.onlineEnabled) {
                        // Offline, rows 0 and 1 are stepped over. This relies on the page having
                        // another row to stop on.
                        while (menuModel.getCurrentIndex() == 0
                                || menuModel.getCurrentIndex() == 1)
                            menuModel.previousFrame();
                    }
                } else {
                    menuModel.nextFrame();
                    if (!mobile.onlineEnabled) {
                        while (menuModel.getCurrentIndex() == 0
                                || menuModel.getCurrentIndex() == 1)
                            menuModel.nextFrame();
                    }
                }
                return true;
            case 13:
                if (keyCode == -1) {
                    menuModel.previousFrame();
                    if (!mobile.onlineEnabled) {
                        while (menuModel.getCurrentIndex() == 0
                                || menuModel.getCurrentIndex() == 1)
                            menuModel.previousFrame();
                    }
                } else {
                    menuModel.nextFrame();
                    if (!mobile.onlineEnabled) {
                        while (menuModel.getCurrentIndex() == 0
                                || menuModel.getCurrentIndex() == 1)
                            menuModel.nextFrame();
                    }
                }
                return true;
            case 11:
                if (keyCode == -1) {
                    menuModel.previousFrame();
                    if (!mobile.onlineEnabled) {
                        while (menuModel.getCurrentIndex() == 0
                                || menuModel.getCurrentIndex() == 1)
                            menuModel.previousFrame();
                    }
                } else {
                    menuModel.nextFrame();
                    if (!mobile.onlineEnabled) {
                        while (menuModel.getCurrentIndex() == 0
                                || menuModel.getCurrentIndex() == 1)
                            menuModel.nextFrame();
                    }
                }
                return true;
            case 8:
                if (keyCode == -1) {
                    menuModel.previousFrame();
                } else {
                    menuModel.nextFrame();
                }
                // Skip the hidden row 3
                if (menuModel.getCurrentIndex() == 3
                        && (!mobile.mainScreen.hasExtras() || mobile.gameState.viewMode == 1)) {
                    if (keyCode == -1) {
                        menuModel.previousFrame();
                        return true;
                    }
                    break;
                }
                return true;
            case 14:
            case 6:
                // Help and about pages scroll the laid-out font text: 0 scrolls up and 1 scrolls
                // down.
                if (keyCode == -1) {
                    normalFont.scroll((byte) 0);
                    return true;
                }
                normalFont.scroll((byte) 1);
                return true;
            case 3:
                // Bounded to 0 to 20 - visibleRows so the 20 stat rows never scroll past the last.
                if (keyCode == -1 && scrollOffset > 0) {
                    scrollOffset--;
                    return true;
                }
                if (keyCode == -2 && scrollOffset < 20 - visibleRows) {
                    scrollOffset++;
                }
                return true;
            default:
                if (keyCode == -1) {
                    menuModel.previousFrame();
                    return true;
                }
                break;
        }
        menuModel.nextFrame();
        return true;
    }

    /**
     * Left and right: changes the value on the current page and returns whether the key was
     * consumed. Pages without a case, and page 3 after changing the difficulty, return false.
     */
    private boolean handleGroupKey(Mobile mobile, int keyCode) {
        switch (menuModel.currentIndex) {
            case 1:
                return updateSelection();
            case 3:
                mobile.gameState.currentIndex = cycleIndex(keyCode,
                        mobile.gameState.currentIndex, 3);
                break;
            case 4:
                trophyIndex = cycleIndex(keyCode, trophyIndex, 18);
                return true;
            case 5:
                if (mobile.onlineEnabled)
                    mobile.gameState.selectionB = cycleIndex(keyCode, mobile.gameState.selectionB,
                            6);
                return true;
            case 6:
                return changeHelpTopic(keyCode);
            case 7:
                return handleValueKey(mobile, keyCode);
            case 10:
                // A change of mode can add or remove the 18 flag rows, so the frame height is
                // recomputed here.
                adjustOption(mobile, keyCode);
                contentHeight = mobile.gameState.mode == 5 ? visibleHeight
                        : menuModel.getSequenceCount()
                                * (normalFont.glyphHeight + 5);
                return true;
            case 11:
                return handleRowKey(mobile, keyCode);
            case 13:
                return handleListKey(mobile, keyCode);
        }
        return false;
    }

    /**
     * Steps index by one within 0 to maxValue - 1, wrapping at both ends: -4 steps up and -3 steps
     * down, and other codes leave it as is. For example, with maxValue 6, 5 goes to 0 and 0 goes
     * to 5. The result is cast to byte, so maxValue must fit in a byte.
     */
    private static byte cycleIndex(int keyCode, int index, int maxValue) {
        switch (keyCode) {
            case -4:
                if (++index == maxValue)
                    index = 0;
                break;
            case -3:
                if (--index == -1)
                    index = maxValue - 1;
                break;
        }
        return (byte) index;
    }

    /**
     * Page 1: flips the working copy for the selected row; it reaches gameState only through
     * action 12. Sound and music changes are heard at once, and turning sound on plays sound 6 as
     * a sample.
     */
    private boolean updateSelection() {
        switch (menuModel.getCurrentIndex()) {
            case 0:
                soundMode = soundMode == 1 ? (byte)0 : 1;
                if (soundMode == 0) {
                    SoundManager.disableSound();
                } else {
                    SoundManager.enableSound();
                    ResourceCache.getSoundManager().play((byte) 6);
                }
                break;
            case 1:
                musicMode = musicMode == 1 ? (byte)0 : 1;
                if (musicMode == 0) {
                    SoundManager.disableSound();
                } else {
                    SoundManager.enableSound();
                    ResourceCache.getSoundManager().resume();
                }
                break;
            case 2:
                vibrationMode = vibrationMode == 1 ? (byte)0 : 1;
                break;
            case 3:
                unitsMode = unitsMode == 1 ? (byte)0 : 1;
                break;
        }
        return true;
    }

    /**
     * Page 7: golfer and course change only online, and difficulty (0 to 2) and match type (0 to
     * 4) change always. Every key ends in applyChanges, whose result is returned.
     */
    private boolean handleValueKey(Mobile mobile, int keyCode) {
        switch (menuModel.getCurrentIndex()) {
            case 0:
                if (mobile.onlineEnabled)
                    mobile.gameState.selectionA = cycleIndex(keyCode,
                            mobile.gameState.selectionA, 6);
                break;
            case 1:
                if (mobile.onlineEnabled)
                    mobile.gameState.selectionB = cycleIndex(keyCode,
                            mobile.gameState.selectionB, 6);
                break;
            case 2:
                mobile.gameState.currentIndex = cycleIndex(keyCode,
                        mobile.gameState.currentIndex, 3);
                break;
            case 3:
                mobile.gameState.matchType = cycleIndex(keyCode,
                        mobile.gameState.matchType, 5);
                break;
            default:
                break;
        }
        return mobile.gameState.applyChanges();
    }

    /**
     * Clearing both texts makes drawHelpPanel build the new topic on the next paint.
     */
    private boolean changeHelpTopic(int keyCode) {
        helpTopic = cycleIndex(keyCode, helpTopic, 7);
        helpText = null;
        titleText = null;
        return true;
    }

    /**
     * Page 10, by selectedItem: golfer, course, difficulty, mode 0 to 5 and then flag bits. The
     * result of applyChanges is returned.
     */
    private boolean adjustOption(Mobile mobile, int keyCode) {
        switch (selectedItem) {
            case 0:
                if (mobile.onlineEnabled)
                    mobile.gameState.selectionA = cycleIndex(keyCode,
                            mobile.gameState.selectionA, 6);
                break;
            case 2:
                mobile.gameState.currentIndex = cycleIndex(keyCode,
                        mobile.gameState.currentIndex, 3);
                break;
            case 3:
                mobile.gameState.mode = cycleIndex(keyCode,
                        mobile.gameState.mode, 6);
                break;
            case 1:
                if (mobile.onlineEnabled)
                    mobile.gameState.selectionB = cycleIndex(keyCode,
                            mobile.gameState.selectionB, 6);
                break;
            default:
                // Rows after the fourth toggle one bit of flagBits
                int flag = 1 << (byte) (selectedItem - 3) - 1;
                mobile.gameState.flagBits = (mobile.gameState.flagBits & flag) != 0
                        ? mobile.gameState.flagBits & ~flag
                        : mobile.gameState.flagBits | flag;
                break;
        }
        return mobile.gameState.applyChanges();
    }

    /**
     * Page 11: golfer and course change only online, and a newly chosen course that is in use
     * loads its model. The item index and difficulty cycle over 0 to 2.
     */
    private boolean handleRowKey(Mobile mobile, int keyCode) {
        switch (menuModel.getCurrentIndex()) {
            case 0:
                if (mobile.onlineEnabled)
                    mobile.gameState.selectionA = cycleIndex(keyCode,
                            mobile.gameState.selectionA, 6);
                break;
            case 1:
                if (mobile.onlineEnabled) {
                    mobile.gameState.selectionB = cycleIndex(keyCode,
                            mobile.gameState.selectionB, 6);
                    if (GameState.usedB[mobile.gameState.selectionB])
                        mobile.modelBank.loadModel(mobile.gameState.selectionB);
                }
                break;
            case 2:
                mobile.gameState.itemIndex = cycleIndex(keyCode,
                        mobile.gameState.itemIndex, 3);
                break;
            case 3:
                mobile.gameState.currentIndex = cycleIndex(keyCode,
                        mobile.gameState.currentIndex, 3);
                break;
        }
        return mobile.gameState.applyChanges();
    }

    /**
     * Page 13: golfer and course change only online; difficulty cycles over 0 to 2.
     */
    private boolean handleListKey(Mobile mobile, int keyCode) {
        switch (menuModel.getCurrentIndex()) {
            case 0: {
                if (mobile.onlineEnabled)
                    mobile.gameState.selectionA = cycleIndex(keyCode,
                            mobile.gameState.selectionA, 6);
                break;
            }
            case 1: {
                if (mobile.onlineEnabled)
                    mobile.gameState.selectionB = cycleIndex(keyCode,
                            mobile.gameState.selectionB, 6);
                break;
            }
            case 2: {
                mobile.gameState.currentIndex = cycleIndex(keyCode,
                        mobile.gameState.currentIndex, 3);
                break;
            }
        }
        return mobile.gameState.applyChanges();
    }

    /**
     * Rebinds soft key 1 for pages whose binding depends on the selection. Other pages keep the
     * binding from the model.
     */
    public final void refreshMenu(Mobile mobile) {
        switch (menuModel.currentIndex) {
            case 0: {
                toggleSetting();
                return;
            }
            case 7: {
                updateRowState(mobile, 0, 1, 1);
                return;
            }
            case 10: {
                updateRowState(mobile, 0, 1, 7);
                return;
            }
            case 11: {
                updateRowState(mobile, 0, 1, 8);
                return;
            }
            case 13: {
                updateRowState(mobile, 0, 1, 16);
                return;
            }
        }
    }

    /**
     * Page 0: soft key 1 takes the selected row's action and target with id 13. Row 1 is
     * different: the key opens page 7 with no action and id 140, while fire on that row keeps the
     * row's own action through confirmSelection.
     */
    private void toggleSetting() {
        switch (menuModel.getCurrentIndex()) {
            case 1: {
                entryKey.key = 1;
                Frame frame = (Frame) menuModel.sequences[menuModel.currentIndex].framesById.get(entryKey);
                frame.action = -1;
                frame.targetMenu = 7;
                frame.id = 140;
                break;
            }
            default: {
                entryKey.key = 1;
                Frame frame = (Frame) menuModel.sequences[menuModel.currentIndex].framesById.get(entryKey);
                frame.action = menuModel.getCurrentAction();
                frame.targetMenu = menuModel.getCurrentTarget();
                frame.id = 13;
                break;
            }
        }
    }

    // Swaps the soft key between the menu's action and action 11 when the chosen slot is unused
    private void updateRowState(Mobile mobile, int firstRow, int secondRow, int action) {
        int curIndex = menuModel.getCurrentIndex();
        int curAction = menuModel.getActionById(1);
        Frame frame;
        // Golfer slots are checked only on firstRow, and course slots only on secondRow.
        boolean unused = (curIndex == firstRow && !GameState.usedA[mobile.gameState.selectionA])
                || curIndex == secondRow && !GameState.usedB[mobile.gameState.selectionB];
        // Changes happen only from the page's usual action to 11 and back, so calling this again
        // with the same state changes nothing.
        if (unused && curAction == action) {
            entryKey.key = 1;
            (frame = (Frame) menuModel.sequences[menuModel.currentIndex]
                    .framesById.get(entryKey)).action = 11;
            frame.id = 31;
            return;
        }
        if (!unused && curAction == 11) {
            entryKey.key = 1;
            (frame = (Frame) menuModel.sequences[menuModel.currentIndex]
                    .framesById.get(entryKey)).action = action;
            frame.id = 10;
        }
    }

    /**
     * Clears the history so that page 8 is the only entry, with frame 0 selected.
     */
    public final void resetToRoot(Mobile mobile) {
        navStack.removeAllElements();
        navStack.push(new Integer(8));
        menuModel.setCurrent(8);
        menuModel.setFrame(0);
        enterMenu(mobile, 8);
    }

    /**
     * Stops and resets sound before the main screen takes over with screenId.
     */
    private static void openScreen(Mobile mobile, int screenId) {
        ResourceCache.getSoundManager().reset();
        mobile.canvas.pushScreenWithData(mobile.mainScreen, screenId, GameCanvas.NO_ARG);
    }

    /**
     * Clears the history to the main page alone with frame 1 selected. enterMenu then sets the row
     * and height for rootFlag and rebinds soft key 1 once more.
     */
    private void resetToMainMenu(Mobile mobile) {
        navStack.removeAllElements();
        navStack.push(new Integer(0));
        menuModel.setCurrent(0);
        menuModel.setFrame(1);
        refreshMenu(mobile);
        enterMenu(mobile, 0);
    }

    /**
     * Starts fetching the pak of the chosen golfer or course from pages 7, 10, 11 or 13, and
     * returns false on any other page. If slots of that kind are already taken, it asks which to
     * remove (dialog 23 or 24) and returns false; handleResult calls it again after removal.
     * Otherwise it pushes the options screen with the pak path and returns true.
     */
    private boolean startDownload(Mobile mobile) {
        int curMenu = menuModel.currentIndex;
        boolean isGolfer = true;
        switch (curMenu) {
            case 7:
                if (pendingActionIndex == 1) isGolfer = false;
                break;
            case 10:
                if (pendingActionIndex == 1) isGolfer = false;
                break;
            case 11:
                if (pendingActionIndex == 1) isGolfer = false;
                break;
            case 13:
                if (pendingActionIndex == 1) isGolfer = false;
                break;
            default:
                return false;
        }
        if (isGolfer) {
            // The path starts from the base set for the selection and gets a fixed suffix and
            // ".pak" added.
            GameState.setGolferPath(mobile.gameState.selectionA, (byte) 0);
            pendingPakName = mobile.getGolferName((int) mobile.gameState.selectionA);
            GameState.pathA.append('_').append("sonyericsson_s710").append(".pak");
            // At least one taken slot triggers dialog 222 with codeA under id 23, then
            // confirmation 25.
            if (GameState.countA(0) >= 1) {
                int code = GameState.codeA;
                mobile.menuScreen.showWithFlags(5, 222, 19, 8, code);
                mobile.canvas.pushScreenWith(mobile.menuScreen, 23);
                return false;
            }
        } else {
            GameState.setCoursePath(mobile.gameState.selectionB, (byte) 0);
            pendingPakName = mobile.getCourseName((int) mobile.gameState.selectionB);
            GameState.pathB.append('_').append("sonyericsson_s710").append(".pak");
            if (GameState.countB(0) >= 1) {
                int code = GameState.codeB;
                mobile.menuScreen.showWithFlags(5, 221, 19, 9, code);
                mobile.canvas.pushScreenWith(mobile.menuScreen, 24);
                return false;
            }
        }
        if (isGolfer) {
            mobile.canvas.pushScreenWithData(mobile.optionsScreen, 0, GameState.pathA);
        } else {
            mobile.canvas.pushScreenWithData(mobile.optionsScreen, 0, GameState.pathB);
        }
        return true;
    }

}
