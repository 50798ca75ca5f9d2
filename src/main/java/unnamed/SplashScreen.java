/*
 * Runs the startup sequence as one event-driven screen: a language menu, a sound on/off prompt,
 * then three timed full-screen logos (company, licensors, title) before the screen pops itself off
 * the canvas. handleEvent routes each event code to initScreen, handleKey, update, paintScreen or
 * releaseImages, and the byte field state decides what each of them does. Key presses move the
 * screen out of the two menu states. From then on, update adds each frame's time to elapsed and
 * calls changeStage, which frees the old logo, loads the next one and resets the timer.
 */
package unnamed;

import FendaRio.EASports.Mobile;
import FendaRio.EASports.EventListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/* SplashScreen ----------------------------------------------------------------
// Purpose: Language menu and sound choice, then the company, licensors and
//          title logos.  Pops itself when the last logo has been shown.
*/
public final class SplashScreen implements EventListener
{

    /**
     * Time in milliseconds each logo stays up; it is compared against elapsed, which sums
     * GameCanvas frame times.
     */
    private static final int SPLASH_MAX_TIME             = 3200;
    private static final int STATE_LANGUAGE_MENU         = 0x00;
    private static final int STATE_SOUND_PROMPT          = 0x01;
    private static final int STATE_COMPANY_LOGO          = 0x02;
    private static final int STATE_TITLE_LOGO            = 0x03;
    private static final int STATE_LICENSORS_LOGO        = 0x04;

    /**
     * Number of rows in the language menu; it is also the wrap bound for selectedIndex.
     */
    private static final int MENU_ITEMS                  = 5;

    private int elapsed = 0;
	private byte state;
	private Picture companyLogo;
	private Picture titleLogo;
	private Picture licensorsLogo;
	private Picture winTitleLine;
	private BitmapFont font;

    public SplashScreen()
    {
        mobile = Mobile.getInstance();
        elapsed = 0;
    }

    /**
     * Every key is reported as consumed, because handleKey always returns true. Codes 65533 and
     * 65534 are consumed with no action, and unknown codes return false.
     */
    public final boolean handleEvent( MIDlet midlet, int eventType, int param, Object obj )
    {
        switch ( eventType )
        {
            case 257:
                return handleKey( (Mobile)midlet, param );
            case 65535:
                update((Mobile)midlet);
                return true;
            case 65530:
                paintScreen((Mobile)midlet, (Graphics)obj);
                return true;
            case 65531:
                return initScreen( (Mobile)midlet );
            case 65532:
                releaseImages();
                return true;
            case 65533:
            case 65534:
                return true;
            default:
                return false;
        }
    }

    private boolean initScreen( Mobile mobile )
    {
        // splashDuration is static, so once the property is present every later SplashScreen also
        // shows each logo for only 1 ms.
        if( mobile.getAppProperty( "SKIP_SPLASH" ) != null )
        {
            splashDuration = 1;
        }

        //Get width and height of screen
        this.screenWidth = mobile.canvas.getWidth();
        this.screenHeight = mobile.canvas.getHeight();

        // Load the image and font
        if( font == null )
        {
            font = (BitmapFont)(ResourceCache.load( ResourceCache.KIND_FONT, "font.fnt" ));
        }
        if( winTitleLine == null )
        {
            winTitleLine = (Picture)(ResourceCache.load( ResourceCache.KIND_PNG, "win_title_line.raw" ));
        }
        font.setSize(screenWidth, screenHeight);
        // Init always starts on the sound prompt and lays out label 30, which the prompt's
        // font.draw paints.
        state = STATE_SOUND_PROMPT;

        font.layout(this.mobile.labelTable.getLabel(30));
        mobile.canvas.requestRedraw();
        return true;
    }

    private boolean handleKey( Mobile mobile, int key )
    {
        if (state == STATE_SOUND_PROMPT)
        {// Sound choice
            // Only the listed keys make a choice; any other key returns at once, leaving the state
            // and logo untouched.
            switch (key)
            {
                case -22:
                    mobile.gameState.soundOption = 0;
                    ResourceCache.getSoundManager().disableSound();
                    break;
                case -21:
                case -5:
                case 53:
                    mobile.gameState.soundOption = 1;
                    SoundManager.enableSound();
                    break;
                default:
                    return true;
            }

            // The company logo is loaded here, before the first timed state, because paintLogo
            // draws it without a null check.
            companyLogo = (Picture)(ResourceCache.load( ResourceCache.KIND_PNG, "ealogo.raw" ));
            state=STATE_COMPANY_LOGO;
        }
        else if (state == STATE_LANGUAGE_MENU)
        {// Language menu display.

            if ((key == -21)
                || (key == -5)
                || (key == 53))
            {
             // User selected option, so store the language and reload the labels.

                // update the setting
                mobile.gameState.languageOption = (byte)(selectedIndex+1);
                mobile.gameState.applyChanges();


                // reload the labels
                mobile.loadLabels();

                // The labels have just been reloaded, so the prompt text is laid out again to show
                // the new language.
                font.layout(this.mobile.labelTable.getLabel(30));
                state = STATE_SOUND_PROMPT;
            }
            else if (key == -1)
            {
                selectedIndex--;
                // Moving up from the first row wraps to row 4; moving down from row 4 wraps to row
                // 0.
                if (selectedIndex < 0)
                {
                    selectedIndex = MENU_ITEMS-1;
                }
            }
            else if (key == -2)
            {
                selectedIndex++;
                if (selectedIndex > (MENU_ITEMS-1))
                {
                    selectedIndex = 0;
                }
            }
        }

        return true;
    }

    private void update(Mobile mobile)
    {
        // A redraw is requested on every tick, so the menu states repaint even though no timer
        // runs for them.
        mobile.canvas.requestRedraw();

        if (state != STATE_SOUND_PROMPT && state != STATE_LANGUAGE_MENU){
            int timestep = GameCanvas.getFrameTime();

            elapsed += timestep;

            switch (state) {
                case STATE_COMPANY_LOGO:
                    // The check uses strictly greater. With 3200 ms and a 100 ms frame time,
                    // elapsed reaches 3300 on the 33rd tick and only then moves on.
                    if(elapsed > splashDuration)
                    {
                        changeStage( STATE_LICENSORS_LOGO );
                    }
                    break;
                case STATE_LICENSORS_LOGO:
                    if(elapsed > splashDuration)
                    {
                        changeStage( STATE_TITLE_LOGO );
                    }
                    break;
                case STATE_TITLE_LOGO:
                    if(elapsed > splashDuration)
                    {
                        // The title logo is the last stage. The order runs company, licensors,
                        // title, even though the constants number title 3 and licensors 4.
                        mobile.canvas.popScreen();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Frees the logo of the stage being left, loads the next one and restarts the timer at zero.
     * Any other state value is ignored.
     */
    private void changeStage( int newstate )
    {
        switch (newstate) {
            case STATE_TITLE_LOGO: {
                ResourceCache.release(licensorsLogo);
                licensorsLogo = null;

                // The new logo may be null if loading fails; paintScreen checks for null before
                // drawing it.
                titleLogo = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "twlogo.raw");


                state = STATE_TITLE_LOGO;
                elapsed = 0;
                break;
            }
            case STATE_LICENSORS_LOGO: {
                ResourceCache.release(companyLogo);
                companyLogo = null;
                
                licensorsLogo = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "licensors.raw");
                
                state = STATE_LICENSORS_LOGO;
                elapsed = 0;
                break;
            }
            default:
                break;
        }
    }

    private void paintScreen( Mobile mobile, Graphics g )
    {
        switch ( state )
        {
            case STATE_COMPANY_LOGO:
              // Paint the company logo onto the canvas.
             // g          -- points to the graphics engine
                 fillBackground( g, 0xFFFFFF );
                 paintLogo(g);
                 break;
            case STATE_SOUND_PROMPT:
                 fillBackground( g, 0x000000 );
                 font.draw(g, 0, 0, 0, 34);
                 // The two hints share the bottom baseline and differ only in the last argument
                 // passed to drawText.
                 font.drawText(g, this.mobile.labelTable.getLabel(28), 0, this.screenHeight - font.glyphHeight - 2, 0, 1);
                 font.drawText(g, this.mobile.labelTable.getLabel(29), 0, this.screenHeight - font.glyphHeight - 2, 0, 4);
                 break;
            case STATE_LANGUAGE_MENU:
             // Draw the dialog menu directly to the screen.
            {
                // Each of the 5 rows is two glyph heights tall, and the block is centred
                // vertically. With glyphHeight 10 and a 200-pixel screen, the block is 100 high
                // and starts at y=50.
                int langmenuheight = 5*(font.glyphHeight << 1);
                int langmenuposy = (this.screenHeight - langmenuheight) >> 1;

/*
 *             Paint the select lines around the currently selected menu item.
*/
                int LINEY = langmenuposy + selectedIndex*(font.glyphHeight << 1) + font.glyphHeight + 2;
                fillBackground( g, 0x000000 );

                // Rows show labels 2, 3, 6, 4, 5 in that order; the chosen row's index, plus one,
                // becomes the language option.
                font.drawText(g, this.mobile.labelTable.getLabel(2), 0, langmenuposy, 0, 2);
                langmenuposy += font.glyphHeight << 1;
                font.drawText(g, this.mobile.labelTable.getLabel(3), 0, langmenuposy, 0, 2);
                langmenuposy += font.glyphHeight << 1;
                font.drawText(g, this.mobile.labelTable.getLabel(6), 0, langmenuposy, 0, 2);
                langmenuposy += font.glyphHeight << 1;
                font.drawText(g, this.mobile.labelTable.getLabel(4), 0, langmenuposy, 0, 2);
                langmenuposy += font.glyphHeight << 1;
                font.drawText(g, this.mobile.labelTable.getLabel(5), 0, langmenuposy, 0, 2);
                font.drawText(g, this.mobile.labelTable.getLabel(9), 0, this.screenHeight - font.glyphHeight - 2, 0, 1);

                winTitleLine.draw( g, 0, LINEY );
                break;
            }
            case STATE_TITLE_LOGO:
              // Paint the title logo onto the canvas.
             // g          -- points to the graphics engine
             {
                 fillBackground( g, 0xFFFFFF );
                 if( titleLogo != null )
                 {
                     titleLogo.draw( g, (screenWidth - titleLogo.width) >> 1, (this.screenHeight - titleLogo.height) >> 1 );
                 }
                 break;
             }
            case STATE_LICENSORS_LOGO:
              // Paint the licensors logo onto the canvas.
             // g          -- points to the graphics engine
             {
                 fillBackground( g, 0xFFFFFF );
                 if( licensorsLogo != null )
                 {
                     licensorsLogo.draw( g, (screenWidth - licensorsLogo.width) >> 1, (this.screenHeight - licensorsLogo.height) >> 1 );
                 }
                 break;
             }
        }
    }
    private void paintLogo( Graphics g )
    {
        // Centres the logo with a halving shift: a 100-wide logo on a 240-wide screen gives x =
        // 70.
        int x = (this.screenWidth - companyLogo.width) >> 1;
        int y = (this.screenHeight - companyLogo.height) >> 1;
        companyLogo.draw( g, x, y );
    }

    private void fillBackground( Graphics g, int color )
    {
        // The caller's drawing colour is restored, so filling leaves no colour change behind for
        // later drawing.
        int oldColor = g.getColor();
        g.setColor( color );
        g.fillRect( 0, 0, screenWidth, screenHeight );
        g.setColor( oldColor );
    }
    

    /**
     * Only the three logos are freed here; the font and title line stay held for reuse by a later
     * initScreen.
     */
    private void releaseImages()
    {
        // unload any loaded resources
        if (companyLogo != null) { ResourceCache.release(companyLogo); companyLogo = null; }
        if (titleLogo != null) { ResourceCache.release(titleLogo); titleLogo = null; }
        if (licensorsLogo != null) { ResourceCache.release(licensorsLogo); licensorsLogo = null; }
    }

    /**
     * Set from Mobile.getInstance() in the constructor; the label lookups use this field, while
     * other calls use the Mobile passed with each event.
     */
    public Mobile mobile;           // the game instance

    private int screenWidth;
    private int screenHeight;

    private int selectedIndex = 0;
    static private int splashDuration = SPLASH_MAX_TIME;        // how long each logo is shown
}// class SplashScreen
