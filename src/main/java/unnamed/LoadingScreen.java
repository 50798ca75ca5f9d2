package unnamed;

import FendaRio.EASports.Mobile;
import FendaRio.EASports.EventListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Displays a progress bar while a Loadable is polled.  Above the bar a text label,
 * a tutorial image or the game's preview is shown, depending on how the screen was shown.
 */
public final class LoadingScreen implements EventListener
{
    /**
     * When false, update pops the screen as soon as progress reaches 100. When true, the screen
     * stays up until a key is handled.
     */
    public boolean keyEnabled;
	/**
	 * 0 and 2 show the text label, 1 the selection panel and 3 the tutorial image. 1 and 3 are set
	 * only while mobile.selectionPanel is non-null.
	 */
	public int state;

    public LoadingScreen()
    {
    }

	public final boolean handleEvent(MIDlet midlet, int eventType, int param, Object obj)
	{
	 // Method:  handleEvent (implements EventListener) handles user key/draw/etc events.
	 // midlet  -- reference to game obj
	    Mobile mobile = (Mobile)midlet;

	 // Depending on the message type sent to the dispatcher, call the appropriate methods.
	    boolean isKeyConsumed = false;
	    switch (eventType)
	    {
	    	// Clearing keyEnabled here makes update leave the screen by itself once loading
	    	// completes.
	    	case 28674:
	    		keyEnabled = false;
	    		break;
	        case 257:
	            isKeyConsumed = handleKey(mobile, param);
	            break;
			case 65535:
				update(mobile);
				isKeyConsumed = true;
				break;
			case 65530:
				paint(mobile, (Graphics)obj);
				isKeyConsumed = true;
				break;
			case 65531:
                // With no selection panel the text label is shown, and keyEnabled keeps whatever
                // value it had.
                if ( mobile.selectionPanel == null )
                {
                    state = 0;
                }
                else
                {
                    switch( param )
                    {
                        case 21:
                            state = 2;
                            keyEnabled = false;
                            break;

                        case 19:
                            state = 3;
                            keyEnabled = true;   
                            break;

                        // State 1 makes paint and handleKey call into the panel, so the panel is
                        // opened first.
                        case 18:
                            mobile.selectionPanel.open(mobile);
                            state = 1;
                            keyEnabled = true;
                            break;

                        case 20:
                            state = 0;
                            keyEnabled = false;
                            break;

                        default:
                            break;
                    }
                }
                // This event returns whether every resource loaded. On failure, resources loaded
                // so far are kept for the next attempt.
                isKeyConsumed = loadResources( mobile );
				break;
			case 65532:
				releaseResources();
				isKeyConsumed = true;
				break;
			case 65533:
			case 65534:
				isKeyConsumed = true;
				break;
			default:
				break;
		}

		return isKeyConsumed;
	}


    /**
     * Start loading a resource, display the loading screen, and pop the screen after the resources is ready.
     * 
     * @param loadable Reference to a loadable object.
     * @param continueScreenTitle  Passed on to the canvas together with this screen.
     */
    public final void start( Loadable loadable, int continueScreenTitle )
    {
    	// Get the game instance.
        Mobile mobile = Mobile.getInstance();

        // The given params.
        this.task = loadable;
        // Reset before pushing. A leftover 100 from an earlier run would stop update from polling
        // and pop the screen at once.
        this.progress = 0;

        // Show the loading screen.
        mobile.canvas.pushScreenWith( this, continueScreenTitle );
    }


    // implementation of all event handling messages.

    // handleKey ---------------------------------------------------------------
    // Method:  handleKey handles user key press events.
    // mobile   -- reference to the Mobile instance
    // key      -- key pressed
    private boolean handleKey( Mobile mobile, int key )
    {
        switch ( key )
        {
        case -21:
        case -5:
        case 53:
            // Confirm acts only once loading is complete, and it sets pendingEvent instead of
            // popping here.
            if( progress == 100 )
            {
            	mobile.pendingEvent = -21;
            }
            break;
        case -2:
        case 56:
            // Panel keys act only in state 1, and state 1 is set only after selectionPanel was
            // found non-null and opened.
            if(state ==1 )
            {
             mobile.selectionPanel.statDown();   
            }
            break;

        case -4:
        case 54:
             if(state ==1 )
            {
                mobile.selectionPanel.scrollDown();
            }
             break;

        case -3:
        case 52:
            if(state ==1 )
            {
                mobile.selectionPanel.scrollUp();
            }
            break;

        case -1:
        case 50:
            if(state ==1 )
            {
                mobile.selectionPanel.statUp();
            }
            break;

        case 10000:
            // Cancelling is possible only while loading. After completion this key does nothing.
            if ( progress != 100)
            {// Cancel loading and leave the screen.
                task.cancelLoading();
                mobile.canvas.popScreen();
            }
            // Drop through.
        default:
            break;
        }

        return false;
    }
    
    // paint -------------------------------------------------------------------
    // Purpose: Paints the loading screen.
    // g          -- Graphics engine
    private void paint( Mobile mobile, Graphics g )
    {
      // Nothing is drawn until the resources are loaded.
    	if (font == null || this.selectLine == null || this.topLine == null || this.bottomLine == null || this.ballSprite == null || this.tutorialImage == null)
    		return;
    	
        int screenWidth  = mobile.canvas.getWidth();
        int screenHeight = mobile.canvas.getHeight();
        // Multiply before dividing, or integer division would turn every progress below 100 into
        // 0. For example, a 120-pixel topLine at progress 45 gives 120*45/100 = 54 pixels.
        int LOADBARWITDH = this.barWidth * this.progress / 100;
        
        int oldColor = g.getColor();
        g.setColor( 0x000000 );
        g.setClip( 0, 0, screenWidth, screenHeight );
        g.fillRect( 0, 0, screenWidth, screenHeight );
        
        if(state == 3)
        {
        	tutorialImage.draw(g, (screenWidth - tutorialImage.width) >> 1, (screenHeight - tutorialImage.height) >> 1);
        	// The hold image keeps a fixed offset of 10, 45 from the tutorial image's top-left
        	// corner, so the two stay together when centred.
        	holdImage.draw(g,  ((screenWidth - tutorialImage.width) >> 1) + 10, ((screenHeight - tutorialImage.height) >> 1) + 45);
        }
        else if(state == 1)
        {
        	mobile.background.paint(g);
        	mobile.selectionPanel.paint(mobile, g, true);
        }
        else
        {
        	font.setSize(screenWidth, screenHeight);
             font.setState((byte) 1);
             font.layout(mobile.labelTable.getLabel(24));
             font.draw(g, 0, 0, 0, 34);
        }

        // Progress bar
       int  loadpos  = screenHeight-font.glyphHeight-1;
        // Clipping to the bar length shows only the left part of the line image, so the bar grows
        // without scaling.
        topLine.drawClipped( g, 0, loadpos - topLine.height, LOADBARWITDH, topLine.height, 0, 0 );

        // Flag at the right edge
        bottomLine.draw( g, (screenWidth - bottomLine.width), loadpos - bottomLine.height );

        // The ball at the end of the bar
        ballSprite.draw( g, LOADBARWITDH, loadpos - ballSprite.frameHeight, 0 );
        LabelTable label = null;

        if(progress == 100)
        {
        	label = mobile.labelTable;
        	mobile.paintHud(g, label.getLabel(19), null);
        }
        else
        {
        	label = mobile.labelTable;
        	mobile.paintHud(g, label.getLabel(24), null);
        }

       
        
        // Only the colour is restored. The clip set above stays at the full screen.
        g.setColor( oldColor );
    }


    // update ------------------------------------------------------------------
    // Purpose: Polls the loading task and leaves the screen once it is done.
    // mobile   -- reference to the Mobile instance
    private void update( Mobile mobile )
    {
    	// Polling stops once complete, and progress then stays at 100 until start resets it.
    	if (progress != 100)
    	{
    		progress = task.pollProgress(100L);
    	}
    			
		// If done, then pop the screen.
		if ((progress == 100) && (!keyEnabled))
		{
		    // Return here so no redraw is requested for a screen that has just been popped.
		    mobile.canvas.popScreen();
		    return;
		}
		
		mobile.canvas.requestRedraw();
    }

    private boolean loadResources( Mobile mobile )
    {
        // The bar stays zero-width unless every resource below loads. Only then does it take
        // topLine's width.
        barWidth = 0;
        if (font == null)
        {
            font = (BitmapFont)ResourceCache.load( ResourceCache.KIND_FONT, "font.fnt" );
            if (font == null)
                return false;
        }
        if (this.ballSprite == null)
        {
            this.ballSprite = (IglSprite)ResourceCache.load( ResourceCache.KIND_SCENE, "ball.spr" );
            if (this.ballSprite == null)
                return false;
        }
        if (this.topLine == null)
        {
            this.topLine = (Picture)ResourceCache.load( ResourceCache.KIND_PNG, "win_title_line.raw" );
            if (this.topLine == null)
                return false;
        }
        if (this.bottomLine == null)
        {
            this.bottomLine = (Picture)ResourceCache.load( ResourceCache.KIND_PNG, "load_flag.raw" );
            if (this.bottomLine == null)
                return false;
        }
        if (this.selectLine == null)
        {
            this.selectLine = (Picture)ResourceCache.load( ResourceCache.KIND_PNG, "win_select_line.raw" );
            if (this.selectLine == null)
                return false;
        }
        if (this.tutorialImage == null)
        {
        	this.tutorialImage = (Picture)ResourceCache.load( ResourceCache.KIND_PNG, "tut.raw" );
        	if (this.tutorialImage == null)
        	{
        		return false;
        	}
        }
        
          if (this.holdImage == null)
        {
        	// The name depends on mobile.localeCode(), but a non-null holdImage is never reloaded.
        	// A locale change therefore needs a release first.
        	this.holdImage = (Picture)ResourceCache.load( ResourceCache.KIND_PNG, "hold_" + mobile.localeCode() + ".raw" );
        	if (this.holdImage == null)
        	{
        		return false;
        	}
        }
        barWidth = this.topLine.width;
        return true;
    }

    private void releaseResources()
    {
        ResourceCache.release(font);
        ResourceCache.release(this.ballSprite);
        ResourceCache.release(this.topLine);
        ResourceCache.release(this.bottomLine);
        ResourceCache.release(this.selectLine);
        ResourceCache.release(this.tutorialImage);
        ResourceCache.release(this.holdImage);
        // Nulling the fields makes the next load event fetch every resource again.
        font = null;
        this.ballSprite = null;
        this.topLine = null;
        this.bottomLine = null;
        this.selectLine = null;
        this.tutorialImage = null;
        this.holdImage = null;
    }

	
    // variables.
    private Loadable task;
    private int progress;

    // the bar and flag used to indicate progress
    private Picture topLine;
    private Picture bottomLine;
    private Picture tutorialImage;
    private int barWidth;
    private IglSprite ballSprite;
    private BitmapFont font;
    private Picture holdImage;
    private Picture selectLine;

}// class LoadingScreen
