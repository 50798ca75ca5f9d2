/*
 * Draws a score panel in one of three views chosen by gameState.viewMode. Mode 1 draws the current
 * hole's intro text, mode 5 draws a hole details box, and any other mode draws the full score
 * grid. open fills two lists that the grid reads. bitIndexes holds the holes set in holeMask, and
 * statIndexes holds the players set in playerMask, sorted by their total of strokes minus par.
 * open also sets both scroll positions and the panel height. Images and fonts are loaded lazily by
 * loadResources, which runs computeLayout once. The scroll methods then move scrollTop across hole
 * columns and statScroll across player rows, three of which are visible at a time.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

public final class SelectionPanel {
  /**
   * Read once from the canvas at construction; both fonts are sized to these values when loaded.
   */
  public int screenWidth;
  public int screenHeight;
  /**
   * The x where hole columns start: the widest of four row captions plus two left-arrow widths.
   */
  private int listX;
  private int rightEdge;
  /**
   * The width of "0000" in the main font; every hole column gets this width.
   */
  private int itemWidth;
  private int spanWidth;
  /**
   * The number of whole columns that fit between listX and rightEdge, set by computeLayout.
   */
  private int visibleCount;
  /**
   * The position in bitIndexes of the leftmost shown hole column.
   */
  private int scrollTop;
  /**
   * The position in statIndexes of the first of up to three shown player rows.
   */
  private int statScroll;
  /**
   * Zero-based hole indexes whose holeMask bit is set, in ascending order. Only the first bitCount
   * entries are valid.
   */
  private int[] bitIndexes = new int[18];
  private byte bitCount;
  /**
   * Player indexes whose playerMask bit is set, reordered by collectStats so that the lowest total
   * comes first. Only the first statCount entries are valid.
   */
  private int[] statIndexes = new int[7];
  private byte statCount;
  private Picture lineImage;
  private Picture borderImage;
  private Picture arrowLeft;
  private Picture arrowRight;
  private IglSprite ballSprite;
  private BitmapFont font;
  private BitmapFont fontGrey;
  /**
   * A scratch buffer reused for every number and caption drawn. Each use clears it first with
   * setLength(0).
   */
  private StringBuffer textBuffer = new StringBuffer(26);

  public SelectionPanel() {
    for (int i = 0; i < this.bitIndexes.length; ++i) {
      this.bitIndexes[i] = 0;
    }
    this.scrollTop = 0;
    this.statScroll = 0;
    this.bitCount = 0;
    // Mobile.getInstance() and its canvas must exist before this panel is constructed.
    this.screenWidth = Mobile.getInstance().canvas.getWidth();
    this.screenHeight = Mobile.getInstance().canvas.getHeight();
  }

  /**
   * Every early return draws nothing. A failed load is retried on the next paint, because
   * loadResources only loads what is still null.
   */
  public final void paint(Mobile mobile, Graphics graphics, boolean showIntro) {
    if (mobile.gameState == null) {
      return;
    }
    if (mobile.windowFrame == null) {
      return;
    }
    if (!this.loadResources()) {
      return;
    }
    if (mobile.gameState.viewMode == 1) {
      this.paintHeader(mobile, graphics, 0);
    } else if (mobile.gameState.viewMode == 5) {
      this.paintDetails(mobile, graphics, 0, showIntro);
    } else {
      this.paintRows(mobile, graphics, 51);
    }
  }

  public final void scrollUp() {
    --this.scrollTop;
    if (this.scrollTop < 0) {
      this.scrollTop = 0;
    }
  }

  /**
   * The upper bound is the number of hidden columns; for example, 18 holes with 7 visible allow at
   * most 11. When all holes fit, the bound is negative, so the second clamp pulls it back to 0.
   */
  public final void scrollDown() {
    ++this.scrollTop;
    if (this.scrollTop > this.bitCount - this.visibleCount) {
      this.scrollTop = this.bitCount - this.visibleCount;
    }
    if (this.scrollTop < 0) {
      this.scrollTop = 0;
    }
  }

  public final void statUp() {
    --this.statScroll;
    if (this.statScroll < 0) {
      this.statScroll = 0;
    }
  }

  /**
   * Three player rows are shown, so with 5 players statScroll can reach at most 2. With fewer than
   * 3 players the bound is negative and the clamp keeps it at 0.
   */
  public final void statDown() {
    ++this.statScroll;
    if (this.statScroll > this.statCount - 3) {
      this.statScroll = this.statCount - 3;
    }
    if (this.statScroll < 0) {
      this.statScroll = 0;
    }
  }

  /**
   * Scans bits 0 to 17 in order, so the list comes out ascending; for example, a mask of 0b101
   * gives [0, 2] with a count of 2. computeStat and the grid rely on this order.
   */
  private void collectBits(Mobile mobile) {
    this.bitCount = 0;
    for (int i = 0; i < 18; ++i) {
      if ((mobile.gameState.holeMask & 1 << i) != 0) {
        this.bitIndexes[this.bitCount] = i;
        this.bitCount = (byte) (this.bitCount + 1);
      }
    }
  }

  /**
   * Totals use the hole list from the last collectBits call, because computeStat walks bitIndexes.
   */
  private void collectStats(Mobile mobile) {
    this.statCount = 0;
    for (int i = 0; i < 7; ++i) {
      if ((mobile.gameState.playerMask & 1 << i) != 0) {
        this.statIndexes[this.statCount] = i;
        this.statCount = (byte) (this.statCount + 1);
      }
    }
    // Totals are indexed by player number rather than by list position, so swapping statIndexes
    // never detaches a total from its player.
    int[] totals = new int[7];
    for (int first = 0; first < this.statCount; ++first) {
      totals[this.statIndexes[first]] = this.computeStat(mobile, this.statIndexes[first]);
    }
    // Sort ascending by total; on a tie the current player goes first.
    for (int first = 0; first < this.statCount; ++first) {
      for (int second = first + 1; second < this.statCount; ++second) {
        // Trace with players 0, 1 and 2 totalling 3, -1 and 3, and player 2 current. The first
        // pass swaps players 0 and 1, giving [1, 0, 2]. The second pass finds the tie between 0
        // and 2 with 2 current and swaps, giving [1, 2, 0].
        if (totals[this.statIndexes[first]] > totals[this.statIndexes[second]] ||
            this.statIndexes[second] == mobile.gameState.currentPlayer && totals[this.statIndexes[first]] == totals[this.statIndexes[second]]) {
          int swap = this.statIndexes[first];
          this.statIndexes[first] = this.statIndexes[second];
          this.statIndexes[second] = swap;
        }
      }
    }
  }

  /**
   * Re-sorts the players on every call. rank is 1-based and clamped to the range 1 to statCount,
   * so 0 gives the leader. At least one bit must be set in playerMask.
   */
  public final int getStatIndex(Mobile mobile, int rank) {
    this.collectStats(mobile);
    if (rank < 1) {
      rank = 1;
    }
    if (rank > this.statCount) {
      rank = this.statCount;
    }
    return this.statIndexes[rank - 1];
  }

  /**
   * Returns a bitmask of every player tied with the lowest total. It walks the sorted list and
   * stops at the first total that differs from the previous one. For example, sorted players 3, 0
   * and 5 with totals -2, -2 and 1 give bits 3 and 0, which is 9. With no players it returns 0.
   */
  public final short getMatchingMask(Mobile mobile) {
    this.collectStats(mobile);
    short mask = 0;
    int previous = 0;
    for (int index = 0; index < this.statCount; ++index) {
      int total;
      if (index == 0) {
        mask |= (short) (1 << this.statIndexes[index]);
        total = this.computeStat(mobile, this.statIndexes[index]);
      } else {
        if ((total = this.computeStat(mobile, this.statIndexes[index])) != previous) {
          return mask;
        }
        mask |= (short) (1 << this.statIndexes[index]);
      }
      previous = total;
    }
    return mask;
  }

  /**
   * Loads each missing resource in turn and returns false at the first failure, leaving the later
   * fields null so a later call resumes there. Fonts get state 1 and the screen size only when
   * first loaded.
   */
  private boolean loadResources() {
    Mobile mobile = Mobile.getInstance();
    if (this.lineImage == null) {
      this.lineImage = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "win_select_line.raw");
      if (this.lineImage == null) {
        return false;
      }
    }
    if (this.lineImage == null) {
      this.lineImage = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "win_select_line.raw");
      if (this.lineImage == null) {
        return false;
      }
    }
    if (this.arrowLeft == null) {
      this.arrowLeft = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "arwl.raw");
      if (this.arrowLeft == null) {
        return false;
      }
    }
    if (this.arrowRight == null) {
      this.arrowRight = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "arwr.raw");
      if (this.arrowRight == null) {
        return false;
      }
    }
    if (this.ballSprite == null) {
      this.ballSprite = (IglSprite) ResourceCache.load(ResourceCache.KIND_SCENE, "ball_big.spr");
      if (this.ballSprite == null) {
        return false;
      }
    }
    if (this.font == null) {
      this.font = (BitmapFont) ResourceCache.load(ResourceCache.KIND_FONT, "font.fnt");
      if (this.font == null) {
        return false;
      }
      this.font.setState((byte) 1);
      this.font.setSize(this.screenWidth, this.screenHeight);
    }
    if (this.fontGrey == null) {
      this.fontGrey = (BitmapFont) ResourceCache.load(ResourceCache.KIND_FONT, "fontgrey.fnt");
      if (this.fontGrey == null) {
        return false;
      }
      this.fontGrey.setState((byte) 1);
      this.fontGrey.setSize(this.screenWidth, this.screenHeight);
    }
    if (this.borderImage == null) {
      this.borderImage = (Picture) ResourceCache.load(ResourceCache.KIND_PNG, "win_select_line.raw");
      if (this.borderImage == null) {
        return false;
      }
      // Runs only when borderImage is first loaded, after font and arrowLeft are available,
      // because computeLayout measures text with both. The window frame must exist at this point.
      this.computeLayout(mobile);
    }
    return true;
  }

  /**
   * Returns false without touching any state if resources are not ready. Otherwise it rebuilds
   * both lists and positions the scrolls on the current hole and player.
   */
  public final boolean open(Mobile mobile) {
    if (!this.loadResources()) {
      return false;
    }
    this.collectBits(mobile);
    this.collectStats(mobile);
    for (int index = 0; index < this.bitCount; ++index) {
      // getCurrentHole is 1-based, hence the +1. The scroll aims to put the current hole in the
      // second column. With 18 holes and 7 visible, hole 18 at position 17 gives 16, which is
      // clamped to 11; hole 1 gives -1, which becomes 0. If the hole is not listed, scrollTop
      // keeps its old value.
      if (mobile.gameState.getCurrentHole() == this.bitIndexes[index] + 1) {
        this.scrollTop = index - 1;
        if (this.scrollTop > this.bitCount - this.visibleCount) {
          this.scrollTop = this.bitCount - this.visibleCount;
        }
        if (this.scrollTop >= 0) {
          break;
        }
        this.scrollTop = 0;
        break;
      }
    }
    for (int index = 0; index < this.statCount; ++index) {
      // Puts the current player's row first where possible. For example, with 5 players and the
      // current player at position 4, the value 4 is clamped to 2.
      if (mobile.gameState.currentPlayer == this.statIndexes[index]) {
        this.statScroll = index;
        if (this.statScroll > this.statCount - 3) {
          this.statScroll = this.statCount - 3;
        }
        if (this.statScroll >= 0) {
          break;
        }
        this.statScroll = 0;
        break;
      }
    }
    byte visibleRows;
    if ((visibleRows = this.statCount) > 3) {
      visibleRows = 3;
    }
    // Sets the shared box height that paintRows passes to the frame and arrows. For example, 5
    // players cap visibleRows at 3, giving glyphHeight × 9 plus the line image height plus 17.
    mobile.mainScreen.box.height = this.font.glyphHeight * ((visibleRows << 1) + 3) + this.lineImage.height + 17;
    return true;
  }

  /**
   * Labels 117, 127 and 116 caption the hole, distance and par rows drawn at the left edge, so the
   * columns start past the widest caption. For example, rightEdge 200, listX 60 and itemWidth 24
   * give a span of 140 and 5 visible columns.
   */
  private void computeLayout(Mobile mobile) {
    this.listX = 0;
    int width;
    if ((width = this.font.stringWidth(mobile.labelTable.getLabel(126))) > this.listX) {
      this.listX = width;
    }
    if ((width = this.font.stringWidth(mobile.labelTable.getLabel(117))) > this.listX) {
      this.listX = width;
    }
    if ((width = this.font.stringWidth(mobile.labelTable.getLabel(127))) > this.listX) {
      this.listX = width;
    }
    if ((width = this.font.stringWidth(mobile.labelTable.getLabel(116))) > this.listX) {
      this.listX = width;
    }
    this.listX += this.arrowLeft.width * 2;
    this.rightEdge = mobile.windowFrame.getTrackX() - 4;
    this.textBuffer.setLength(0);
    this.textBuffer.append("0000");
    this.itemWidth = this.font.stringWidth(this.textBuffer);
    this.spanWidth = this.rightEdge - this.listX;
    this.visibleCount = this.spanWidth / this.itemWidth;
  }

  /**
   * Draws a ranking block, a hole grid and a colour legend. The ranking block has a name, rank,
   * holes played and total for up to three players from statScroll. The grid has rows for hole
   * number, distance and par, followed by each shown player's strokes per hole. The caller's
   * colour is restored at the end.
   */
  public final void paintRows(Mobile mobile, Graphics graphics, int y) {
    int left = WindowFrame.getBorderWidth();
    int previousColor = graphics.getColor();
    mobile.windowFrame.paintFrame(graphics, y, mobile.mainScreen.box.height + 10, mobile.labelTable.getLabel(getTitleId(mobile)));
    mobile.windowFrame.paintArrows(graphics, y, mobile.mainScreen.box.height, 3, this.statCount, this.statScroll);
    y += mobile.windowFrame.getTitleHeight() + 5;
    this.lineImage.draw(graphics, left, y);
    y -= 3;
    // The frame interior is split into four equal ranking columns; the last three are shifted 8
    // pixels right, and their values a further 10.
    int columnWidth = (mobile.windowFrame.getTrackX() - WindowFrame.getBorderWidth()) / 4;
    this.font.drawText(graphics, mobile.labelTable.getLabel(289), left, y, 0, 1);
    this.font.drawText(graphics, mobile.labelTable.getLabel(281), left + columnWidth + 8, y, 0, 1);
    this.font.drawText(graphics, mobile.labelTable.getLabel(282), left + columnWidth * 2 + 8, y, 0, 1);
    this.font.drawText(graphics, mobile.labelTable.getLabel(126), left + columnWidth * 3 + 8, y, 0, 1);
    y += this.font.glyphHeight;
    this.lineImage.draw(graphics, left, y + 2);
    byte rowCount = 3;
    if (3 > this.statCount) {
      rowCount = (byte) this.statCount;
    }
    for (int row = 0; row < rowCount; ++row) {
      int player;
      if ((player = this.statIndexes[this.statScroll + row]) >= 0) {
        StringBuffer name = mobile.getGolferSurname(player);
        BitmapFont rowFont;
        (rowFont = mobile.gameState.currentPlayer == player ? this.font : this.fontGrey).drawText(graphics, name, left, y, 0, 0);
        this.textBuffer.setLength(0);
        // The rank shown is the list position plus one, so the lowest total is ranked 1.
        this.textBuffer.append(this.statScroll + row + 1);
        rowFont.drawText(graphics, this.textBuffer, left + columnWidth + 8 + 10, y, 0, 0);
        this.textBuffer.setLength(0);
        this.textBuffer.append(mobile.gameState.holesPlayed[player]);
        rowFont.drawText(graphics, this.textBuffer, left + columnWidth * 2 + 8 + 10, y, 0, 0);
        int total = this.computeStat(mobile, player);
        this.textBuffer.setLength(0);
        this.textBuffer.append(total);
        rowFont.drawText(graphics, this.textBuffer, left + columnWidth * 3 + 8 + 10, y, 0, 1);
      }
      y += this.fontGrey.glyphHeight;
    }
    this.lineImage.draw(graphics, left, y + 2);
    int columnCount;
    // At most as many columns as holes are listed, even when more would fit.
    if ((columnCount = this.visibleCount) > this.bitCount) {
      columnCount = this.bitCount;
    }
    this.fontGrey.drawText(graphics, mobile.labelTable.getLabel(117), left, y, 0, 1);
    int textWidth;
    int centerOffset;
    for (int column = 0; column < columnCount; ++column) {
      this.textBuffer.setLength(0);
      this.textBuffer.append(this.bitIndexes[this.scrollTop + column] + 1);
      textWidth = this.fontGrey.stringWidth(this.textBuffer);
      // Subtraction binds tighter than >>, so this is half the spare width; for example, itemWidth
      // 24 and text width 8 give an offset of 8.
      centerOffset = this.itemWidth - textWidth >> 1;
      this.fontGrey.drawText(graphics, this.textBuffer, this.listX + column * this.itemWidth + centerOffset + 5, y, 0, 1);
    }
    y += this.fontGrey.glyphHeight;

    this.fontGrey.drawText(graphics, mobile.labelTable.getLabel(127), left, y, 0, 1);
    for (int column = 0; column < columnCount; ++column) {
      this.textBuffer.setLength(0);
      this.textBuffer.append(mobile.holes.getDistance(this.bitIndexes[this.scrollTop + column]));
      textWidth = this.fontGrey.stringWidth(this.textBuffer);
      centerOffset = this.itemWidth - textWidth >> 1;
      this.fontGrey.drawText(graphics, this.textBuffer, this.listX + column * this.itemWidth + centerOffset + 5, y, 0, 1);
    }
    // Each arrow appears only when columns are hidden on its side. The right test uses the same
    // bound that scrollDown clamps to.
    if (this.scrollTop > 0) {
      this.arrowLeft.draw(graphics, this.listX - 2, y + 5 + 0);
    }
    if (this.scrollTop < this.bitCount - this.visibleCount) {
      this.arrowRight.draw(graphics, this.rightEdge, y + 5 + 0);
    }
    y += this.fontGrey.glyphHeight;
    this.fontGrey.drawText(graphics, mobile.labelTable.getLabel(116), left, y, 0, 1);
    for (int column = 0; column < columnCount; ++column) {
      this.textBuffer.setLength(0);
      this.textBuffer.append(mobile.holes.getPar(this.bitIndexes[this.scrollTop + column]));
      textWidth = this.fontGrey.stringWidth(this.textBuffer);
      centerOffset = this.itemWidth - textWidth >> 1;
      this.fontGrey.drawText(graphics, this.textBuffer, this.listX + column * this.itemWidth + centerOffset + 5, y, 0, 1);
    }
    y += this.fontGrey.glyphHeight;
    this.lineImage.draw(graphics, left, y + 2);
    for (int row = 0; row < rowCount; ++row) {
      int player;
      if ((player = this.statIndexes[this.statScroll + row]) >= 0) {
        StringBuffer name = mobile.getGolferSurname(player);
        BitmapFont rowFont;
        (rowFont = mobile.gameState.currentPlayer == player ? this.font : this.fontGrey).drawText(graphics, name, left, y, 0, 1);
        for (int column = 0; column < columnCount; ++column) {
          int holeNumber = this.bitIndexes[this.scrollTop + column] + 1;
          byte strokes = mobile.gameState.strokes[player][holeNumber - 1];
          byte par = mobile.holes.getPar(holeNumber - 1);
          // Hole numbers rise along the row because bitIndexes is ascending, so the first hole
          // past holesPlayed ends the row; every later column would also be unplayed.
          if (holeNumber > mobile.gameState.holesPlayed[player]) {
            break;
          }
          this.textBuffer.setLength(0);
          String placeholder;
          // Centring uses the width of placeholder zeros matching the digit count, not the actual
          // digits, so single-digit scores share one position.
          if (strokes > 9) {
            placeholder = "00";
          } else {
            placeholder = "0";
          }
          textWidth = this.fontGrey.stringWidth(this.textBuffer.append(placeholder));
          centerOffset = this.itemWidth - textWidth >> 1;
          // Places the 14 by 10 box toward the right of the column; for example, itemWidth 24 puts
          // it 12 pixels in from the column start.
          int boxX = this.listX + column * this.itemWidth + (this.itemWidth - 18) + 6;
          int boxY = y + 4;
          // A stroke count equal to par gets no outline and no fill.
          if (strokes != par) {
            graphics.setColor(0, 0, 0);
            graphics.drawRect(boxX, boxY, 14, 10);
          }
          // The checks run in order, so a stroke count of 1 takes its own fill even when it is
          // also under par.
          if (strokes == 1) {
            fillBorderRect(graphics, boxX + 1, boxY + 1, 13, 9, 13750528, 13750528, 255);
          } else if (strokes < par) {
            fillBorderRect(graphics, boxX + 1, boxY + 1, 13, 9, 13697024, 13697024, 255);
          } else if (strokes > par) {
            fillBorderRect(graphics, boxX + 1, boxY + 1, 13, 9, 209, 209, 255);
          }

          this.textBuffer.setLength(0);
          this.textBuffer.append((int) strokes);
          rowFont.drawText(graphics, this.textBuffer, this.listX + column * this.itemWidth + centerOffset + 5, y, 0, 1);
        }
      }

      y += this.fontGrey.glyphHeight;
    }
    // Three swatches, each followed by a caption. legendY advances by the value drawText returns,
    // so a caption that wraps pushes the next swatch down.
    int legendY = y + (mobile.windowFrame.getArrowWidth() + 3);
    fillBorderRect(graphics, left + 0, legendY + this.fontGrey.glyphHeight - 2 + 1, 15, 15, 15055110, 6316128, 255);
    legendY += this.fontGrey.drawText(graphics, mobile.labelTable.getLabel(128), left + 0 + 20, legendY + 8, 0, 1);
    fillBorderRect(graphics, left + 0, legendY + this.fontGrey.glyphHeight - 2 + 1, 15, 15, 13697024, 6316128, 255);
    legendY += this.fontGrey.drawText(graphics, mobile.labelTable.getLabel(129), left + 0 + 20, legendY + 8, 0, 1);
    fillBorderRect(graphics, left + 0, legendY + this.fontGrey.glyphHeight - 2 + 1, 15, 15, 210, 6316128, 255);
    this.fontGrey.drawText(graphics, mobile.labelTable.getLabel(130), left + 0 + 20, legendY + 8, 0, 1);
    graphics.setColor(previousColor);

  }

  // Bits 1, 2, 4 and 8 of edges select the top, right, bottom and left border lines.
  public static final void fillBorderRect(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor, int edges) {
    // Border lines lie on the outermost pixels of the filled area, so they draw over the fill
    // without enlarging it. The value 255 used by callers sets all four edge bits.
    graphics.setColor(fillColor);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(borderColor);
    if ((edges & 1) != 0) {
      graphics.drawLine(x, y, x + width - 1, y);
    }
    if ((edges & 2) != 0) {
      graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    }
    if ((edges & 4) != 0) {
      graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }
    if ((edges & 8) != 0) {
      graphics.drawLine(x, y, x, y + height - 1);
    }
  }

  /**
   * Draws nothing when the hole has no intro text (id -1). font.layout gives the wrapped height,
   * and the text is centred in a black band 8 pixels taller. For example, on a 320-pixel screen
   * with a height of 40, the band spans 136 to 184, with border images at both ends.
   */
  private void paintHeader(Mobile mobile, Graphics graphics, int y) {
    short introTextId;
    if ((introTextId = mobile.holes.info[mobile.gameState.hole].introTextId) == -1) {
      return;
    }
    StringBuffer message = mobile.labelTable.getLabel(introTextId);
    int textHeight = 0 + this.font.layout(message);
    int centerY = this.screenHeight >> 1;
    graphics.setColor(0);
    graphics.fillRect(0, centerY - (textHeight >> 1) - 4, this.screenWidth, textHeight + 8);
    this.borderImage.draw(graphics, 0, centerY - (textHeight >> 1) - 4);
    this.borderImage.draw(graphics, 0, centerY + (textHeight >> 1) + 4);
    this.font.drawText(graphics, message, 0, centerY - (textHeight >> 1), 0, 2);
  }

  /**
   * gameType 1 to 5 map to labels 105 to 109, and any other value falls back to 104.
   */
  private static short getTitleId(Mobile mobile) {
    switch (mobile.gameState.gameType) {
      case 1:
        return 105;
      case 2:
        return 106;
      case 3:
        return 107;
      case 4:
        return 108;
      case 5:
        return 109;
      default:
        return 104;
    }
  }

  // Sums the player's strokes minus par over the listed holes the player has reached.
  private int computeStat(Mobile mobile, int player) {
    int total = 0;
    for (int index = 0; index < this.bitCount && this.bitIndexes[index] < mobile.gameState.holesPlayed[player]; ++index) {
      total += mobile.gameState.strokes[player][this.bitIndexes[index]] - mobile.holes.getPar(this.bitIndexes[index]);
    }
    return total;
  }

  /**
   * Five fixed text rows plus the wrapped message set the box height. showIntro selects the hole's
   * intro text; otherwise the hint for the ball position is used. Either falls back to the tip
   * text, and nothing is drawn if that is also -1.
   */
  private void paintDetails(Mobile mobile, Graphics graphics, int y, boolean showIntro) {
    int totalHeight = 0 + this.font.glyphHeight * 5;
    short tipTextId = mobile.holes.info[mobile.gameState.hole].tipTextId;
    short textId = !showIntro
        ? mobile.holes.getHintTextId(mobile.gameState.hole, mobile.gameState.ballX, mobile.gameState.ballY)
        : mobile.holes.info[mobile.gameState.hole].introTextId;
    StringBuffer message;
    if (textId != -1) {
      message = mobile.labelTable.getLabel(textId);
    } else {
      if (tipTextId == -1) {
        return;
      }
      message = mobile.labelTable.getLabel(tipTextId);
    }
    int messageHeight = this.font.layout(message);
    totalHeight += messageHeight;
    int centerY = this.screenHeight >> 1;
    graphics.setColor(0, 0, 0);
    // The fill and the lower border both sit 3 pixels lower than a symmetric band would, keeping
    // the border on the fill's bottom edge.
    graphics.fillRect(0, centerY - (totalHeight >> 1) - 4, this.screenWidth, totalHeight + 8 + 3);
    this.borderImage.draw(graphics, 0, centerY - (totalHeight >> 1) - 4);
    this.borderImage.draw(graphics, 0, centerY + (totalHeight >> 1) + 4 + 3);
    this.font.drawText(graphics, mobile.getGameTypeName((int) mobile.gameState.gameType), 0, centerY - (totalHeight >> 1) + 0, 0, 2);
    int offset = 0 + this.font.glyphHeight;
    this.textBuffer.setLength(0);
    this.textBuffer.append((Object) mobile.labelTable.getLabel(32)).append(" ").append(mobile.gameState.hole + 1);
    this.font.drawText(graphics, this.textBuffer, 0, centerY - (totalHeight >> 1) + offset, 0, 2);
    offset += this.font.glyphHeight;
    // The remaining distance from the ball is formatted with the units option, then substituted
    // into the message through replaceDecimal, followed by replaceString with Mobile.valueText.
    int distance = mobile.formatStat(mobile.holes.getRemaining(mobile.gameState.hole, mobile.gameState.ballX, mobile.gameState.ballY), 4, mobile.gameState.unitsOption);
    mobile.formatBuffer.setText(message).replaceDecimal(distance).replaceString(Mobile.valueText);
    this.font.drawText(graphics, mobile.formatBuffer.buffer, 0, centerY - (totalHeight >> 1) + offset, 0, 2);
    // Adds one glyph row beyond the message height, leaving a blank line before the position line.
    offset += messageHeight + this.font.glyphHeight;
    int position = mobile.holes.getIndex((int) mobile.gameState.ballX, (int) mobile.gameState.ballY, (int) mobile.gameState.hole);
    int count = mobile.holes.getCount((int) mobile.gameState.hole);
    this.textBuffer.setLength(0);
    this.textBuffer.append((Object) mobile.labelTable.getLabel(mobile.holes.info[mobile.gameState.hole].labelTextId)).append(" ").append(position).append(" ")
        .append((Object) mobile.labelTable.getLabel(304)).append(" ").append(count);
    this.font.drawText(graphics, this.textBuffer, 0, centerY - (totalHeight >> 1) + offset, 0, 2);
    offset += this.font.glyphHeight;
    this.textBuffer.setLength(0);
    // Math.min caps the shown shot at totalShots; once every shot is taken it reads totalShots of
    // totalShots.
    this.textBuffer.append((Object) mobile.labelTable.getLabel(131)).append(" ").append(Math.min(mobile.gameState.getShotNumber() + 1, mobile.holes.info[mobile.gameState.hole].totalShots)).append(" ")
        .append((Object) mobile.labelTable.getLabel(304)).append(" ").append(mobile.holes.info[mobile.gameState.hole].totalShots);
    this.font.drawText(graphics, this.textBuffer, 0, centerY - (totalHeight >> 1) + offset, 0, 2);
  }
}
