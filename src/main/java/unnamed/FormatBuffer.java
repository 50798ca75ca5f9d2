/*
 * Fills a message template held in one reusable StringBuffer: setText replaces the contents, then
 * each replaceDecimal or replaceString call swaps the first remaining %d or %s marker for its
 * value, so markers are filled left to right in call order.
 */
package unnamed;

public final class FormatBuffer
{
    public StringBuffer buffer;
    
    public FormatBuffer(final int capacity) {
        super();
        if (this.buffer == null) {
            this.buffer = new StringBuffer(capacity);
        }
    }
    
    public final FormatBuffer setText(final StringBuffer sb) {
        this.buffer.setLength(0);
        this.buffer.append((Object)sb);
        return this;
    }
    
    public final FormatBuffer replaceDecimal(final int n) {
        for (int i = 0; i < this.buffer.length(); ++i) {
            // Both marker characters are deleted at i and the value is inserted there, e.g. "Hole
            // %d of %d" with 3 gives "Hole 3 of %d"; with no marker the text is unchanged.
            if (this.buffer.charAt(i) == '%' && i + 1 < this.buffer.length() && this.buffer.charAt(i + 1) == 'd') {
                this.buffer.deleteCharAt(i);
                this.buffer.deleteCharAt(i);
                this.buffer.insert(i, n);
                break;
            }
        }
        return this;
    }
    
    public final FormatBuffer replaceString(final StringBuffer sb) {
        for (int i = 0; i < this.buffer.length(); ++i) {
            if (this.buffer.charAt(i) == '%' && i + 1 < this.buffer.length() && this.buffer.charAt(i + 1) == 's') {
                this.buffer.deleteCharAt(i);
                this.buffer.deleteCharAt(i);
                this.buffer.insert(i, (Object)sb);
                break;
            }
        }
        return this;
    }
}
