package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Bitmap font renderer with system font fallback

public final class BitmapFont extends Asset
{
  public int glyphHeight;

  // padding inside text area
  private int padding;

  // saved graphics clip rect (x, y, w, h)
  private int savedClipX;
  private int savedClipY;
  private int savedClipWidth;
  private int savedClipHeight;
  private int savedColor;

  // text buffer
  private StringBuffer text;

  private char[] glyphChars;
  private byte[] glyphAdvance;
  private short[] glyphSrcX;
  private short[] glyphSrcY;
  private byte[] glyphTop;

  private Picture glyphSheet;

  public BitmapFont()
  {
    // Field initializers run before this body, so the system font is already set here; these
    // metrics hold until setState picks bitmap or system mode.
    this.glyphHeight = font.getHeight();
    this.lineHeight = font.getHeight();

    // list of line start offsets (max 20 lines)
    this.shortLineBreaks = null;

    // Added to every glyph advance, so bitmap glyphs sit one pixel tighter than their advance: an
    // advance of 6 moves the pen 5.
    this.charSpacing = -1;

    // spacing between lines (pixels)
    this.lineGap = 1;

    // default padding
    this.padding = 2;

    // max line width for wrapping
    this.maxWidth = 50;

    // max text area height
    this.maxHeight = 50;

    this.lineBreaks = null;

    // state flag (1 = bitmap glyphs, otherwise system font; 3 locks the state on a font with no data)
    this.state = 0;

    // tallest glyph height
    this.maxAscent = 0;

    // cached glyph sheet
    this.glyphSheet = null;
  }

  // load
  public final Asset load(byte[] data, String file)
  {
    // Loading builds a fresh font rather than filling this one. The line lists keep at most 150
    // and 20 starts, which allows 149 laid-out lines and 19 wrapped lines.
    BitmapFont font = new BitmapFont();
    font.lineBreaks = new LineList(150);
    font.shortLineBreaks = new LineList(20);
    if(data == null || file == null)
    {
      // State 3 is sticky, so a font made without data stays on the system font for good.
      font.setState((byte)3);
      return font;
    }
    short glyphCount = 0; // number of glyphs in font
    int offset = 0;      // cursor into data
    int scratch = 0; // temporary scratch value

    // validate "IGL" magic header
    if(!new String(data, 0, 3).equals("IGL"))
    {
      System.out.println("not an IGL file");
      return null;
    }

    // skip 3-byte magic + file type id byte (data[3])
    offset += 3;
    offset++;
    // Each failed header check returns null rather than a fallback font.
    if(data[3] != ResourceCache.KIND_FONT.intValue())
    {
      System.out.println("not a font data file");
      return null;
    }

    // skip version byte (data[4])
    offset++;
    if(data[4] != 2)
    {
      System.out.println((new StringBuffer()).append("unknown version #").append(data[4]).toString());
      return null;
    }

    // read glyph count (bytes 5-6)
    glyphCount = PakStore.readShort(data, 5);
    // The header layout is fixed: magic in bytes 0-2, kind in 3, version in 4, count in 5-6, name
    // length in 7, name from byte 8. Glyph records of 8 bytes follow the name, so 3 glyphs with a
    // 4-char name put the records at bytes 12 to 35.
    offset += 2;
    font.glyphAdvance = new byte[glyphCount];
    font.glyphSrcX = new short[glyphCount];
    font.glyphSrcY = new short[glyphCount];
    font.glyphChars = new char[glyphCount];
    font.glyphTop = new byte[glyphCount];

    // sheet name length (byte 7), followed by the name itself
    offset++;
    // Read as a signed byte, so only lengths 0 to 127 yield a name; each byte becomes one char.
    byte name_len = data[7];
    StringBuffer name = new StringBuffer();
    for(int i = 0; i < name_len; i++)
      name.append((char)data[offset++]);

    // load sprite sheet picture referenced by font (prefixed with '/')
    font.glyphSheet = new Picture((new StringBuffer()).append('/').append(name.toString()).toString());

    // parse per-glyph metrics: char (2 bytes), srcX (2), srcY (2), advance (1), top (1)
    for(int i = 0; i < glyphCount; i++)
    {
      char character = (char)PakStore.readShort(data, offset);
      font.glyphChars[i] = character;
      offset += 2;
      font.glyphSrcX[i] = PakStore.readShort(data, offset);
      offset += 2;
      font.glyphSrcY[i] = PakStore.readShort(data, offset);
      offset += 2;
      font.glyphAdvance[i] = data[offset++];
      font.glyphTop[i] = data[offset++];

      // track maximum ascent (glyph top extent)
      if(font.glyphTop[i] > font.maxAscent)
        font.maxAscent = font.glyphTop[i];
    }

    // initialize font state to 1 (bitmap), or lock the system font if the sheet did not load
    font.setState(font.glyphSheet.width > 0 ? (byte)1 : (byte)3);

    return font;
  }

  public final void setState(byte state)
  {
    // Once the state is 3 it never changes, so a font without data can't be switched to bitmap
    // mode.
    if(this.state == 3)
      return;
    this.state = state;

    // if entering state 1 (bitmap glyphs): use maxAscent + lineGap for metrics;
    // otherwise use system font height
    if(this.state == 1)
    {
      // A bitmap line is as tall as the tallest glyph plus the gap: maxAscent 9 and lineGap 1 give
      // lineHeight 10. The system font gets no gap.
      this.glyphHeight = this.maxAscent;
      this.lineHeight = this.glyphHeight + this.lineGap;
    } else
    {
      this.glyphHeight = this.font.getHeight();
      this.lineHeight = this.font.getHeight();
    }
  }

  // set layout size (accounts for padding)
  public final void setSize(int width, int height)
  {
    // Padding comes off both sides: width 100 with padding 2 leaves 96 for text.
    this.maxWidth = width - (this.padding << 1);
    this.maxHeight = height - (this.padding << 1);
  }

  // performs layout calculations for a multi-line string; returns total height in pixels
  public final int layout(StringBuffer text)
  {
    // draw reads this buffer later, so its contents must not change between layout and draw.
    this.text = text;

    // break text into lines that fit maxWidth
    breakLines(text, maxWidth, this.lineBreaks);

    // last entry in lineBreaks is end-of-text marker
    this.lineCount = this.lineBreaks.count - 1;

    // compute content height
    this.contentHeight = this.lineCount * this.lineHeight;

    // default: show all lines
    this.visibleLines = this.lineCount;
    // A new layout always starts scrolled to the top.
    this.scrollOffset = 0;

    // if content exceeds maxHeight -> limit visible lines
    if(this.contentHeight > this.maxHeight)
    {
      // Only whole lines are shown: maxHeight 50 and lineHeight 10 with 7 lines give 5 visible
      // lines and contentHeight 50, and scroll reaches the rest.
      this.visibleLines = this.maxHeight / this.lineHeight;

      // recalculate content height for visible lines
      this.contentHeight = this.visibleLines * this.lineHeight;
    }

    return this.contentHeight;
  }

  // alignment: low nibble horizontal (1=left, 2=center, 4=right), high nibble vertical (16=top, 32=center, 64=bottom)
  public final void draw(Graphics g, int x, int y, int flags, int alignment)
  {

    int drawColor = 0xFFFFFF; // text color (RGB)
    int drawOffset = 0;

    // extract horizontal alignment nibble
    int hAlign = alignment & 0xF;

    // extract vertical alignment nibble
    int vAlign = alignment & 0xF0;

    // compute starting y using alignment mode (vAlign codes: 16=top,32=center,64=bottom)
    int startY = alignY(y, maxHeight, contentHeight, padding, vAlign);

    // compute last line index to draw (scrollOffset..lastLine)
    int lastLine = visibleLines + scrollOffset;
    int runningWidth = 0;

    // if not state 1 (not bitmap glyph mode), set system font before drawing
    if(this.state != 1)
    {
      g.setFont(font);
    }

    g.setColor(drawColor);
    saveClip(g);

    // main loop: render each visible line
    for(int i = scrollOffset; i < lastLine; i++)
    {

      // lineBreaks.get(i) = start char index of line i
      // end char index = lineBreaks.get(i+1), less the space or '~' the line was broken at
      int lineStart = lineBreaks.get(i);
      int lineEnd = lineEnd(text, lineBreaks, i, this.lineCount);

      // lineBreaks.ends[i] = pixel width of line i
      int lineW = lineBreaks.ends[i];

      // horizontal starting x for this line
      int lineX = alignX(x, maxWidth, lineW, padding, hAlign);

      if(this.state == 1)
      {
        // drawChar returns the pen advance, so lineX walks along the line.
        for(int j = lineStart; j < lineEnd; j++)
          lineX += drawChar(g, text.charAt(j), lineX, startY);
      } else
      {
        copyChars(text, lineStart, lineEnd);
        // In system-font mode the clip keeps glyphs within the line's measured width.
        g.setClip(lineX, startY, lineW, glyphHeight);
        g.drawChars(charBuffer, 0, lineEnd - lineStart, lineX, startY, Graphics.TOP | Graphics.LEFT);
      }
      startY += lineHeight;
    }

    restoreClip(g);
  }

  public final boolean canScrollUp()
  {
    if(scrollOffset == 0)
    {
      return false;
    } else
    {
      return true;
    }
  }

  // True if more lines exist below current view
  public final boolean canScrollDown()
  {
    // Relies on scroll keeping scrollOffset + visibleLines no greater than lineCount.
    if(scrollOffset + visibleLines != lineCount)
    {
      return true;
    } else
    {
      return false;
    }
  }

  // pixel width of entire string; uses bitmap glyph advances or system font charWidth
  public final int stringWidth(StringBuffer s)
  {
    int width = 0;
    if(this.state == 1)
    {
      // A character without a glyph is measured as glyph 0, matching the box drawChar puts in its
      // place.
      for(int i = 0; i < s.length(); i++)
        width += glyphAdvance[findGlyphOrDefault(s.charAt(i))] + charSpacing;

      return width;
    }
    for(int i = 0; i < s.length(); i++)
      width += font.charWidth(s.charAt(i));

    return width;
  }

  // width of char array substring
  private int charsWidth(char[] chars, int len)
  {
    if(this.state == 1)
    {
      int width = 0;
      for(int i = 0; i < len; i++)
        width += glyphAdvance[findGlyphOrDefault(chars[i])] + charSpacing;

      return width;
    }
    return font.charsWidth(chars, 0, len);
  }

  // draws a single character using bitmap glyph; returns total advance
  private int drawChar(Graphics g, char c, int x, int y)
  {
    int glyphIdx = findGlyph(c);
    if(glyphIdx < 0)
    {
      // A '~' with no glyph takes glyph 0's width but draws nothing. It reaches here from
      // drawText's single-line path, which doesn't strip markers.
      if('~' != c)
      {
        g.setColor(0xFF5050);
        g.fillRect(x, y + (maxAscent - glyphTop[0]), glyphAdvance[0], glyphTop[0]);
      }
      return glyphAdvance[0] + charSpacing;
    }
    int advance = glyphAdvance[glyphIdx];
    // Spaces advance without drawing.
    if(' ' == c)
    {
      return advance + charSpacing;
    } else
    {
      // Offsetting by maxAscent - glyphTop lines glyph bottoms up: with maxAscent 9, a glyph 6
      // tall is drawn 3 pixels lower.
      glyphSheet.drawClipped(g, x, y + (maxAscent - glyphTop[glyphIdx]), advance, glyphTop[glyphIdx], glyphSrcX[glyphIdx], glyphSrcY[glyphIdx]);
      return advance + charSpacing;
    }
  }

  private int findGlyph(char c)
  {
    for(int i = 0; i < glyphChars.length; i++)
    {
      if(c == glyphChars[i])
        return i;
    }

    return -1;
  }

  /**
   * Unlike findGlyph, an unknown char maps to glyph 0 instead of -1, so widths can index the
   * arrays directly.
   */
  private int findGlyphOrDefault(char c)
  {
    for(int i = 0; i < glyphChars.length; i++)
    {
      if(c == glyphChars[i])
        return i;
    }

    return 0;
  }

  public final int charWidth(char c)
  {
    if(this.state == 1)
      return glyphAdvance[findGlyphOrDefault(c)] + charSpacing;
    else
      return font.charWidth(c);
  }

  // draw a text string, wrapping it into lines when wider than maxWidth; returns height used
  public final int drawText(Graphics g, StringBuffer s, int x, int y, int len, int alignment)
  {
    int drawColor = 0xFFFFFF; // text color (RGB)
    int hAlign = alignment & 0xF; // horizontal alignment nibble
    int vAlign = alignment & 0xF0; // vertical alignment nibble
    int i;

    // The width counts any '~', and a string that fits maxWidth is drawn on one line without
    // honouring its '~' breaks.
    int textWidth = stringWidth(s);
    int length = s.length();

    // if not bitmap glyph mode, set system font
    if(this.state != 1)
    {
      g.setFont(font);
    }

    // If string fits within maxWidth, draw single line
    if(textWidth <= maxWidth)
    {

      int lineX = alignX(x, maxWidth, textWidth, padding, hAlign);
      // The single line is aligned as if lineHeight tall, and that height is returned.
      int textY = alignY(y, maxHeight, lineHeight, padding, vAlign);

      saveClip(g);

      if(this.state == 1)
      {
        for(i = 0; i < length; i++)
        {
          lineX += drawChar(g, s.charAt(i), lineX, textY);
        }
      } else
      {
        g.setFont(font);
        saveColor(g);
        g.setColor(drawColor);
        g.setClip(lineX, textY, textWidth, glyphHeight);
        copyChars(s, 0, length);
        g.drawChars(charBuffer, 0, length, lineX, textY, Graphics.TOP | Graphics.LEFT);
        restoreColor(g);
      }

      restoreClip(g);

      return lineHeight;
    } else
    {
      // string too long for single line, use wrapping renderer
      breakLines(s, maxWidth, this.shortLineBreaks);
      // Wrapping uses shortLineBreaks, so drawText leaves the lines from layout() intact for a
      // later draw().
      int wrappedLines = shortLineBreaks.count - 1;
      int totalHeight = wrappedLines * lineHeight;

      // compute vertical alignment start
      int startY = alignY(y, maxHeight, totalHeight, padding, vAlign);

      saveColor(g);
      g.setColor(drawColor);

      // draw each wrapped line
      for(i = 0; i < wrappedLines; i++)
      {
        int startIdx = shortLineBreaks.get(i);
        int endIdx = lineEnd(s, shortLineBreaks, i, wrappedLines);
        int lineX = alignX(x, maxWidth, shortLineBreaks.ends[i], padding, hAlign);

        saveClip(g);

        if(this.state == 1)
        {
          for(int j = startIdx; j < endIdx; j++)
          {
            lineX += drawChar(g, s.charAt(j), lineX, startY);
          }
        } else
        {
          copyChars(s, startIdx, endIdx);
          g.setClip(lineX, startY, textWidth, glyphHeight);
          g.drawChars(charBuffer, 0, endIdx - startIdx, lineX, startY, Graphics.TOP | Graphics.LEFT);
        }

        startY += lineHeight;

        restoreClip(g);
      }

      restoreColor(g);

      return totalHeight;
    }
  }

  private void breakLines(StringBuffer text, int maxWidth, LineList breaks)
  {
    breaks.clear();
    // The first start is 0 and an end marker is always appended, so n lines take n + 1 entries.
    // Empty text gives [0, 0]: one line of width 0.
    breaks.add(0);

    int pos = 0; // current scan position in text
    int lastBreakPos = 0; // position of last space
    int lineWidth = 0; // accumulated width of current line

    // iterate through all text characters
    while(pos < text.length())
    {
      char c = text.charAt(pos);

      // special case: '~' is line break marker (like \n)
      if(c == '~')
      {
        // finalize current line and start new one
        lineWidth = 0;
        // A '~' ending the text leaves an empty last line.
        pos++; // skip '~' character
        breaks.add(pos); // mark start of next line
        lastBreakPos = -1; // reset space tracking
        continue;
      }

      lineWidth += charWidth(c);

      // if we hit a space: record it as potential break point
      if(c == ' ')
        lastBreakPos = pos;

      // check if line exceeds maxWidth
      if(lineWidth > maxWidth)
      {
        // a character wider than a whole line stands alone on its line
        if(lineWidth == charWidth(c))
          pos++;
        // Without the step above, a character wider than maxWidth would overflow again at the same
        // position and the loop would never end.
        lineWidth = 0;

        // if we have a previous space: break there
        if(lastBreakPos > 0)
        {
          // The break lands after the last space, so the overflowing word moves down whole. With
          // maxWidth 20 and chars 5 wide, "ab cd" overflows on 'd' at 25 and restarts at 3. Breaks
          // become [0, 3, 5]: lines "ab" and "cd". A space at text index 0 is not used.
          pos = lastBreakPos + 1;
          breaks.add(pos);
          lastBreakPos = -1;
        } else
        {
          // no space found: break at current position
          breaks.add(pos);
        }
      } else
      {
        // line width OK, continue scanning
        pos++;
      }
    }
    breaks.add(pos);
    for(int i = 0; i < breaks.count - 1; i++)
    {
      int start = breaks.get(i);
      int end = lineEnd(text, breaks, i, breaks.count - 1);
      copyChars(text, start, end);
      // Widths leave out the space or '~' the line broke at, so alignment centres only the visible
      // characters.
      breaks.ends[i] = charsWidth(charBuffer, end - start);
    }
  }

  // end of line i: a line broken at a space or '~' leaves that character out; the last line and a
  // line broken inside a word keep all of theirs
  private static int lineEnd(StringBuffer text, LineList breaks, int i, int lines)
  {
    int end = breaks.get(i + 1);
    return i == lines - 1 || text.charAt(end - 1) != ' ' && text.charAt(end - 1) != '~' ? end : end - 1;
  }

  // copies chars [start, end) of s into charBuffer, growing it for a longer line
  private static void copyChars(StringBuffer s, int start, int end)
  {
    // charBuffer is static and shared by every font, so its contents hold only until the next
    // copyChars; it grows but never shrinks.
    if(end - start > charBuffer.length)
      charBuffer = new char[end - start];
    s.getChars(start, end, charBuffer, 0);
  }

  // 0 scrolls up one line, 1 scrolls down one line
  public final void scroll(byte lines)
  {
    // Any other value leaves the offset unchanged.
    if(lines == 0)
    {
      scrollOffset--;
      if(scrollOffset < 0)
      {
        scrollOffset = 0;
        return;
      }
    } else
    if(lines == 1)
    {
      scrollOffset++;
      if(scrollOffset + visibleLines > lineCount)
      {
        // The clamp keeps scrollOffset + visibleLines at most lineCount, so draw stays within
        // lineBreaks.
        scrollOffset = lineCount - visibleLines;
        return;
      }
    }
  }

  public static StringBuffer readString(byte[] data, int offset, int len)
  {
    StringBuffer sb = new StringBuffer();

    // loop through bytes: process 2 bytes at a time
    int end = offset + len;
    for(int i = offset; i < end; i += 2)
    {
      // Characters are UTF-16 little-endian: bytes 0x41 0x00 give 0x0041. Every 0xFEFF is dropped,
      // not only a leading one.
      int high = data[i + 1] & 0xFF;
      high <<= 8;
      int low = data[i] & 0xFF;
      int ch = high | low;

      // skip BOM character (0xFEFF)
      if(ch != 0xFEFF)
        sb.append((char)ch);
    }

    return sb;
  }

  /**
   * There is one saved clip per font, so a second saveClip before restoreClip overwrites the
   * first.
   */
  private void saveClip(Graphics g)
  {
    this.savedClipX = g.getClipX();
    this.savedClipY = g.getClipY();
    this.savedClipWidth = g.getClipWidth();
    this.savedClipHeight = g.getClipHeight();
  }

  private void restoreClip(Graphics g)
  {
    g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
  }

  private void saveColor(Graphics g)
  {
    savedColor = g.getColor();
  }

  private void restoreColor(Graphics g)
  {
    g.setColor(savedColor);
  }

  private static class LineList
  {
    final void add(int offset)
    {
      // Offsets past capacity are dropped without notice.
      if(this.count < this.capacity)
      {
        this.starts[this.count] = offset;
        this.count++;
      }
    }

    final int get(int index)
    {
      return this.starts[index];
    }

    final void clear()
    {
      this.count = 0;
    }

    LineList(int maxLines)
    {
      this.starts = new int[maxLines];
      // ends has one slot fewer than starts, since n starts delimit n - 1 lines.
      this.ends = new int[maxLines - 1];
      this.count = 0;
      this.capacity = maxLines;
    }

    int[] starts;
    int[] ends;
    int count;
    int capacity;
  }

  private static int alignX(int x, int width, int contentWidth, int padding, int alignment)
  {
    switch(alignment)
    {
        case 1: // left
            return x + padding;
        case 2: // center
            // Shift binds looser than minus, so this halves the free space: width 96 and content
            // 40 give x + 28 + 2.
            return x + (width - contentWidth >> 1) + padding;
        case 4: // right
            return x + (width - contentWidth) + padding;
    }
    // Any other horizontal code, including 0, aligns left.
    return x+padding;
  }

  private static int alignY(int y, int height, int contentHeight, int padding, int alignment)
  {
    switch(alignment)
    {
        case 16: // top
            // Top always yields y + padding. When the content doesn't fit, it falls into the
            // bottom case, which fails the same test. Bottom content that doesn't fit is likewise
            // placed at the top.
            if (contentHeight < height) {
                return y + padding;
            }
        case 64: // bottom
            if (contentHeight < height) {
                return y + (height - contentHeight) + padding;
            }
            break;
        case 32: // center
            // Centring applies even when the content is taller, giving a negative offset so it
            // overhangs both edges.
            return y + ((height - contentHeight) >> 1) + padding;
    }
    // A vertical nibble of 0, as in alignment 2, also means top.
    return y+padding;
  }
  private static char[] charBuffer = new char[64];

  // constructing the hook runs its side effects when this class is loaded
  static
  {
    new InitHook();
  }

  private int lineHeight;
  private int contentHeight;
  private int maxWidth;
  private int scrollOffset;
  private int visibleLines;
  private int lineCount;
  private int maxHeight;
  private int maxAscent;
  private byte state;
  private LineList lineBreaks;
  private LineList shortLineBreaks;
  private int charSpacing;
  private int lineGap;
  private Font font = Font.getFont(Font.FACE_MONOSPACE
, Font.STYLE_PLAIN
, Font.SIZE_SMALL
);
}
