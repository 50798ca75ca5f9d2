package unnamed;

import FendaRio.EASports.EventListener;
import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Popup text box screen: lays out and draws a message with optional frame lines, ball image and selector; confirm/back keys pop the screen

public final class MenuScreen2 implements EventListener
{
    public EventListener delegate;
    public FormatBuffer textBuffer; //formatted string buffer

    public int lastLineHeight;
    public int textHeight;
    private int actionId;
    private Object actionArg;
    private int screenWidth;
    private int screenHeight;

    private BitmapFont font;
    private Picture selectLine;
    private Picture titleLine;
    private Picture ballImage;
    private Picture arrowLeft;
    private Picture arrowRight;
    private Sprite menuData;

    private int menuState;
    private int pendingCommand;

    private int textIndex;
    private int textId;
    private StringBuffer textArg;

    private int selectionMask;
    private int cursor;

    private int flags;
    private boolean layoutDone;

    public MenuScreen2()
        {
            font = null;
            textBuffer = new FormatBuffer(100);
            pendingCommand = 0;
            lastLineHeight = 0;
            textHeight = 0;
            // Screen size is captured once, at construction.
            screenWidth = Mobile.getInstance().canvas.getWidth();
            screenHeight = Mobile.getInstance().canvas.getHeight();
            reset();
        }

    // event ID -> action routing
    //   0x0101 = key press -> handleSoftKey()
    //   0x7002 = override pending command -> store pendingCommand
    //   0xFFFA = forward to delegate, then paint to screen
    //   0xFFFB = action echo -> store actionId/actionArg, move cursor (for menu 8/9), load resources
    //   0xFFFC = cleanup -> release resources, clear delegate
    //   0xFFFD / 0xFFFE = accept (no-op)
    //   0xFFFF = flush pending commands
    //   Unknown events return false

    public final boolean handleEvent(MIDlet midlet, int event, int arg0, Object data)
        {
            switch(event)
            {
            default:
                break;

            case (2 * 0x80 + 1): // 0x0101
                return handleSoftKey((Mobile)midlet, arg0);

            case 28674:
                // override pending command
                pendingCommand = arg0;
                // Only the latest command is kept; flushPending applies it.
                return true;

            // FFFF - flush pending commands
            case 65535:
                flushPending((Mobile)midlet);
                return true;

            // FFFE - no-op
            case 65534:
                return true;

            // FFFD - no-op
            case 65533:
                return true;

            // FFFA - forward to delegate, then paint to screen
            case 65530:
                if(delegate != null)
                    delegate.handleEvent(midlet, event, arg0, data);
                // The delegate paints first, so this popup draws over the screen beneath it.
                paint((Mobile)midlet, (Graphics)data);
                return true;

            // FFFB - action echo: preserve actionId/actionArg before nav
            case 65531:
                // Kept for handleKey, which passes actionId, and in states 3 and 4 actionArg, when
                // the screen is popped.
                actionId = arg0;
                actionArg = data;
                switch(menuState)
                {
                case 8: // '\b'
                case 9: // '\t'
                    // move cursor backward (left)
                    do{
                        // States 8 and 9 need at least one bit of selectionMask set, or this loop
                        // never ends. From cursor 0 it wraps to 31 and stops on the highest set
                        // bit: mask 0b0110 gives cursor 2.
                        cursor--;
                        if(cursor < 0)
                            cursor = 31;
                    } while((selectionMask & (1 << cursor)) == 0);
                    break;
                }
                // The result is false only when the font can't be loaded.
                return loadResources((Mobile)midlet);

            // FFFC - cleanup: release resources, clear delegate
            case 65532:
                // reset runs first, so text ids, mask, flags and cursor are cleared along with the
                // assets. menuState, layoutDone and pendingCommand keep their values.
                releaseResources();
                delegate = null;
                return true;
            }
            return false;
        }

    // shortcut: setup with no text name
    public final void show(int flags, int textIdx, int textId, int mode)
        {
            setup(flags, textIdx, textId, mode, 0, null);
        }

    // shortcut: setup with flags mask, no text name
    public final void showWithFlags(int flags, int textIdx, int textId, int mode, int flagMask)
        {
            setup(flags, textIdx, textId, mode, flagMask, null);
        }

    // full setup: copy all params into fields, keep the current top screen as delegate
    public final void setup(int flags, int textIdx, int textId, int mode, int mask, StringBuffer textName)
        {
            // clear layout-done flag -> force relayout in next paint call
            layoutDone = false;
            Mobile mobile = Mobile.getInstance();
            this.flags = flags;
            textIndex = textIdx;
            this.textId = textId;
            menuState = mode;
            selectionMask = mask;
            textArg = textName;
            // Whatever screen is on top when setup runs becomes the delegate painted underneath.
            delegate = mobile.canvas.getTopScreen();
        }

    // set all fields to initial state (no texts, buttons cursor=0)
    private void reset()
        {
            textIndex = 0;
            textId = 0;
            selectionMask = 0;
            textArg = null;
            flags = 0;
            cursor = 0;
            actionId = 0;
            cursor = 0;
        }

    // cleanup: release ResourceCache entries for all loaded resources
    private void releaseResources()
        {
            reset();
            if(font != null)
            {
                ResourceCache.release(font);
                font = null;
            }
            if(selectLine != null)
            {
                ResourceCache.release(selectLine);
                selectLine = null;
            }
            if(titleLine != null)
            {
                ResourceCache.release(titleLine);
                titleLine = null;
            }
            if(ballImage != null)
            {
                ResourceCache.release(ballImage);
                ballImage = null;
            }
            if(arrowLeft != null)
            {
                ResourceCache.release(arrowLeft);
                arrowLeft = null;
            }
            if(arrowRight != null)
            {
                ResourceCache.release(arrowRight);
                arrowRight = null;
            }
            if(menuData != null)
            {
                ResourceCache.release(menuData);
                menuData = null;
            }
        }

    // load: ensure font loaded (critical: return false if missing). other resources lazy-loaded.
    private boolean loadResources(Mobile mobile)
        {
            // font critical: if missing return false -> fail load
            if(font == null)
            {
                // Layout needs the font, so its failure fails the whole load. The other assets may
                // stay null, and paint checks titleLine, selectLine and ballImage before drawing
                // them.
                font = (BitmapFont)ResourceCache.load(ResourceCache.KIND_FONT, "font.fnt");
                if(font == null)
                    return false;
            }

            // title + select line assets optional
            if(selectLine == null)
                selectLine = (Picture)ResourceCache.load(ResourceCache.KIND_PNG, "win_select_line.raw");
            if(titleLine == null)
                titleLine = (Picture)ResourceCache.load(ResourceCache.KIND_PNG, "win_title_line.raw");
            // misc images (not mandatory)
            if(ballImage == null)
                ballImage = (Picture)ResourceCache.load(ResourceCache.KIND_PNG, "ball_big.raw");
            // arrows (not mandatory)
            if(arrowLeft == null)
                arrowLeft = (Picture)ResourceCache.load(ResourceCache.KIND_PNG, "arwl.raw");
            if(arrowRight == null)
                arrowRight = (Picture)ResourceCache.load(ResourceCache.KIND_PNG, "arwr.raw");
            // menu sprite data
            if(menuData == null)
                menuData = (Sprite)ResourceCache.load(ResourceCache.KIND_SPRITE, "tw.mnu");

            // final step: request redraw
            mobile.canvas.requestRedraw();
            return true;
        }

    // confirm (-21) / back (-22) actions: pop this screen, passing the result for states 3/4 and 8/9
    private boolean handleKey(Mobile mobile, int action)
        {
            switch(action)
            {
            default:
                break;

            // confirm action (set for keys -21, -5, 53)
            case -21:
                switch(menuState)
                {
                // choice states 3 and 4
                case 3: // '\003'
                case 4: // '\004'
                    // actionArg must be an Integer here. A zero value is replaced by 1, so the
                    // passed result is never 0.
                    if(((Integer)actionArg).intValue() != 0)
                        return mobile.canvas.popWithEvent(actionId, actionArg);
                    else
                        return mobile.canvas.popWithEvent(actionId, new Integer(1));
                case 8: // '\b'
                case 9: // '\t'
                    // The result is the cursor, an index of a set bit in selectionMask.
                    return mobile.canvas.popWithEvent(actionId, new Integer(cursor));
                }
                return mobile.canvas.popScreen();

            // back action (set for key -22)
            case -22:
                switch(menuState)
                {
                case 3: // '\003'
                case 4: // '\004'
                    // Back pops only in states 3, 4, 8 and 9; in other states it does nothing and
                    // returns false.
                    return mobile.canvas.popScreen();
                case 8: // '\b'
                case 9: // '\t'
                    return mobile.canvas.popScreen();
                }
                break;
            }
            return false;
        }

    // key press: store back/confirm action in mobile.pendingEvent;
    // keys -4/-3 move the cursor for menuState 8/9
    private boolean handleSoftKey(Mobile mobile, int key)
        {
            switch(key)
            {
            case -4: // next cursor position
                switch(menuState)
                {
                case 8: // '\b'
                case 9: // '\t'
                    do{
                        // This needs the same nonzero mask as the 0xFFFB case; it steps to the
                        // next set bit, wrapping from 31 to 0.
                        cursor++;
                        if(cursor > 31)
                            cursor = 0;
                    } while((selectionMask & (1 << cursor)) == 0);
                    break;
                }
                break;

            case -3: // previous cursor position
                switch(menuState)
                {
                case 8: // '\b'
                case 9: // '\t'
                    do{
                        cursor--;
                        if(cursor < 0)
                            cursor = 31;
                    } while((selectionMask & (1 << cursor)) == 0);
                    break;
                }
                break;

            case -22: // back
                // Back and confirm are not applied here; only mobile.pendingEvent is set, and
                // every key returns false.
                mobile.pendingEvent = -22;
                break;
            case -21: // confirm
            // -5 and 53 also count as confirm.
            case -5:
            case 53:
                mobile.pendingEvent = -21;
                break;
            }
            return false;
        }

    // if textIndex != -1 and layout not done yet -> recalc layout. layout merges text resource + args into textBuffer, calls font.layout to compute height
    private void paint(Mobile mobile, Graphics g)
        {
            // Layout runs once per setup. With textIndex -1, the font keeps whatever layout it
            // last had.
            if(textIndex != -1 && !layoutDone)
            {
                lastLineHeight = 0;
                textHeight = 0;
                StringBuffer buffer = mobile.labelTable.getLabel(textIndex);
                switch(menuState)
                {
                case 1: // mode: format buffer with mask number
                    textBuffer.setText(buffer).replaceDecimal(selectionMask);
                    break;
                case 2: // format with mask num + name arg
                    textBuffer.setText(buffer).replaceDecimal(selectionMask).replaceString(textArg);
                    break;
                case 4: // format with string name only
                    textBuffer.setText(buffer).replaceString(textArg);
                    break;
                case 6: // layout text 226 + add to height
                    // State 6 replaces textArg with label 226 and reserves its height, then falls
                    // through to reserve the ball space. The font's layout of textArg is
                    // overwritten below, which is why paint draws it with drawText.
                    textArg = mobile.labelTable.getLabel(226);
                    textHeight += font.layout(textArg);
                case 7: // add ball image height then +10 padding
                    // Ball height plus 10 pixels is reserved even when no frame flag picks a
                    // frame; with no image only 10 is added.
                    textHeight += (ballImage == null ? 0 : ballImage.height) + 10;
                    textBuffer.setText(buffer);
                    break;
                case 8: // layout mode: + 15 line gap
                case 9:
                    // 15 pixels are reserved for the cursor label drawn below the text.
                    textHeight += 15;
                    // fallthrough to default
                default:
                    textBuffer.setText(buffer);
                    break;
                }
                // lastLineHeight holds the main text's whole laid-out height, not one line's. In
                // state 7, a ball 20 tall and 3 lines of 10 give lastLineHeight 30 and textHeight
                // 60.
                lastLineHeight = font.layout(textBuffer.buffer);
                textHeight += lastLineHeight;
                layoutDone = true;
            }
            int midY = screenHeight >> 1;

            // [flags bit 2] = fill background black
            // [flags bit 0] = draw title lines above/below text
            // [flags bit 1] = draw select lines above/below text
            if((flags & 4) != 0)
            {
                g.setColor(0, 0, 0);
                // The frame reaches 4 pixels past the text at each end: screenHeight 208 and
                // textHeight 60 give a box from y 70, 68 tall.
                g.fillRect(0, (midY - (textHeight >> 1)) - 4, screenWidth, textHeight + 8);
            }
            if((flags & 1) != 0 && titleLine != null)
            {
                titleLine.draw(g, 0, (midY - (textHeight >> 1)) - 4);
                titleLine.draw(g, 0, midY + (textHeight >> 1) + 4);
            }
            if((flags & 2) != 0 && selectLine != null)
            {
                // These are drawn after the title lines on the same rows, so with both flags set
                // they cover them.
                selectLine.draw(g, 0, (midY - (textHeight >> 1)) - 4);
                selectLine.draw(g, 0, midY + (textHeight >> 1) + 4);
            }
            switch(menuState)
            {
            case 6: // string arg at the top, main text at the bottom (menu 6)
                // Alignment 2 centres horizontally, and its vertical nibble 0 puts the text at the
                // top.
                font.drawText(g, textArg, 0, midY - (textHeight >> 1), 0, 2);
                // fallthrough to state 7
            case 7: // main text at the bottom with ball image above it (menu 7)
                // The main text's bottom sits on the bottom of the text area.
                font.draw(g, 0, (midY + (textHeight >> 1)) - lastLineHeight, 0, 2);
                // The ball frame is 18 pixels wide, centred on screen, directly above the main
                // text. Flag 8 wins over 0x10, and 0x10 over 0x20, picking source x 18, 36 or 54.
                if(ballImage == null)
                    break;
                // [flags 0x08/0x10/0x20] = pick ball frame
                if((flags & 8) != 0)
                    ballImage.drawClipped(g, (screenWidth >> 1) - 9, ((midY + (textHeight >> 1)) - lastLineHeight) - ballImage.height, 18, ballImage.height, 18, 0);
                else
                if((flags & 0x10) != 0)
                    ballImage.drawClipped(g, (screenWidth >> 1) - 9, ((midY + (textHeight >> 1)) - lastLineHeight) - ballImage.height, 18, ballImage.height, 36, 0);
                else
                if((flags & 0x20) != 0)
                    ballImage.drawClipped(g, (screenWidth >> 1) - 9, ((midY + (textHeight >> 1)) - lastLineHeight) - ballImage.height, 18, ballImage.height, 54, 0);
                break;

            // [states 8/9] = main text above, label for the current cursor below
            case 8:
            {
                font.draw(g, 0, (midY - (textHeight >> 1)) - 2, 0, 2);
                StringBuffer label = mobile.getGolferName(cursor);
                // The label's top sits one glyph height above the bottom of the text area.
                font.drawText(g, label, 0, (midY + (textHeight >> 1)) - font.glyphHeight, 0, 2);
                break;
            }

            case 9:
            {
                font.draw(g, 0, (midY - (textHeight >> 1)) - 2, 0, 2);
                StringBuffer label = mobile.getCourseName(cursor);
                font.drawText(g, label, 0, (midY + (textHeight >> 1)) - font.glyphHeight, 0, 2);
                break;
            }
            default:
                font.draw(g, 0, (midY - (textHeight >> 1)) - 2, 0, 2);
                break;
            }
            switch(menuState)
            {
            default:
                // default: single soft key from textId
                if(menuState != 8 && menuState != 9)
                {
                    mobile.paintHud(g, mobile.labelTable.getLabel(textId), null);
                    break;
                }
                // menu 8/9: textId soft key + string 12
                mobile.paintHud(g, mobile.labelTable.getLabel(textId), mobile.labelTable.getLabel(12));
                break;

            case 3: // '\003'
            case 4: // '\004'
                // choice soft keys: strings 7 and 8
                mobile.paintHud(g, mobile.labelTable.getLabel(7), mobile.labelTable.getLabel(8));
                break;

            }
        }

    // if pendingCommand != 0 -> execute handleKey(pendingCommand) then pendingCommand=0
    private void flushPending(Mobile mobile)
    {
        // A redraw is requested on every flush, even with nothing pending.
        mobile.canvas.requestRedraw();
        if(pendingCommand != 0)
        {
            // pendingCommand is cleared after the call, so each command runs at most once;
            // handleKey's result is ignored.
            handleKey(mobile, pendingCommand);
            pendingCommand = 0;
        }
    }
}
