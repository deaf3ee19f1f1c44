package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font renderer with per-character variable widths, selectable
 * glyph images, and special positioning for combining marks. Characters
 * from U+0E01 upward are mapped into the upper byte range before drawing.
 */
public class BitmapFont {

    /** Identifiers matched by selectPage to choose one of the glyph images */
    private int[] pages;

    /** The images for each page */
    private Image[] pageImages;
    
    /** Character height in pixels */
    private byte height;
    
    /** Width of the space character in pixels */
    private byte spaceWidth;
    
    /** Spacing between characters */
    private byte spacing;
    
    /** Vertical offset for combining accent marks */
    private byte accentOffset;
    
    /** Second header byte; read but not used */
    private byte reserved;
    
    /** Character widths (256 chars) */
    private byte[] glyphWidths = new byte[256];
    
    /** X offsets for drawing each character from the page image */
    private short[] glyphOffsets = new short[256];
    
    /** The index of the currently selected page */
    private int pageIndex = 0;

    public BitmapFont(int[] pageIds) {
        height = 0;
        reserved = 0;
        spaceWidth = 0;
        spacing = 0;
        accentOffset = 0;
        pages = pageIds;
    }
    
    /**
     * Selects the current page to be used for rendering, based on one of the
     * specified page identifiers.
     */
    public final void selectPage(int pageId) {
        int page = 0;
        boolean found = false;
        
        for(int i = 0; i < pages.length; i++) {
            if(pages[i] == pageId) {
                found = true;
                page = i;
                break;
            }
        }
        
        pageIndex = found ? page : 0;
    }
    
    /**
     * Draws a string at the specified position using the currently selected
     * font page.
     */
    public final void drawString(Graphics g, int x, int y, String s) {
        // Chars from U+0E01 upward are moved down by 3424 into the 0xA1 and higher byte range, the
        // same mapping ResourceLoader uses; other chars are cut to their low byte.
        byte[] bytes = new byte[s.length()];
        
        for(int i = 0; i < bytes.length; i++) {
            int c = s.charAt(i);
            if(c >= 0xe01)
                c -= 3424;
            bytes[i] = (byte)c;
        }
        
        drawBytes(g, x, y, bytes);
    }
    
    /**
     * Draws the specified string (as an array of bytes) at the specified
     * position using the current selected font page.
     */
    public final void drawBytes(Graphics g, int x, int y, byte[] bytes) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        
        int penX = x;
        
        for(int i = 0; i < bytes.length; i++) {
            // Bytes are signed in Java, so they are lifted to the 0..255 range to index the metric
            // tables.
            int c = bytes[i];
            if(c < 0)
                c += 256;
            
            if(c == 0x20) penX += spaceWidth;
            else if(c > 0x20 && c < 0xd1 || c > 0xdf && c < 0xe7 || c == 0xd2 || c > 0xef) {
                setClipIntersect(g, cx, cy, cw, ch, penX, y, glyphWidths[c], height);
                g.drawImage(pageImages[pageIndex], penX - glyphOffsets[c], y, Graphics.TOP | Graphics.LEFT);
                penX += glyphWidths[c]+spacing;
            } else if(c > 0xd7 && c < 0xdb || c == 0xd1 || c > 0xd3 && c < 0xd8) {
                setClipIntersect(g, cx, cy, cw, ch, penX - glyphWidths[c] - spacing, y, glyphWidths[c], height);
                g.drawImage(pageImages[pageIndex], penX - glyphOffsets[c] - glyphWidths[c] - spacing, y, Graphics.TOP | Graphics.LEFT);
                
            } else if(c == 0xd3) {
                setClipIntersect(g, cx, cy, cw, ch, penX - glyphWidths[0xed] - spacing, y, glyphWidths[0xed], height);
                g.drawImage(pageImages[pageIndex], penX - glyphOffsets[0xed] - glyphWidths[0xed] - spacing, y, Graphics.TOP | Graphics.LEFT);
                
                setClipIntersect(g, cx, cy, cw, ch, penX, y, glyphWidths[0xd2], height);
                g.drawImage(pageImages[pageIndex], penX - glyphOffsets[0xd2], y, Graphics.TOP | Graphics.LEFT);
                
                penX += glyphWidths[0xd2] + spacing;
            } else if(c > 0xe6 && c < 0xed) {
                int prev;
                
                if(i > 0) {
                    prev = bytes[i-1];
                    if(prev < 0)
                        prev += 256;
                } else {
                    prev = 0;
                }
                
                int next;

                if(i + 1 < bytes.length) {
                    next = bytes[i+1];
                    if(next < 0)
                        next += 256;
                } else {
                    next = 0;
                }
                
                // The mark is raised by accentOffset when the previous byte is one of the marks
                // 0xD1 or 0xD3..0xD7, or the next byte is 0xD3, so that it does not collide.
                if(prev == 0xd1 || (prev > 0xd2 && prev < 0xd8) || next == 0xd3) {
                    setClipIntersect(g, cx, cy, cw, ch, penX - glyphWidths[c] - spacing, y - accentOffset, glyphWidths[c], height);
                    g.drawImage(pageImages[pageIndex], penX - glyphOffsets[c] - glyphWidths[c] - spacing, y - accentOffset, Graphics.TOP | Graphics.LEFT);
                } else {
                    setClipIntersect(g, cx, cy, cw, ch, penX - glyphWidths[c] - spacing, y, glyphWidths[c], height);
                    g.drawImage(pageImages[pageIndex], penX - glyphOffsets[c] - glyphWidths[c] - spacing, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
        // Restores the caller's clip, which each glyph had narrowed.
        g.setClip(cx, cy, cw, ch);
    }
    
    /**
     * Returns the height of the font in pixels.
     */
    public final int getHeight() {
        return height;
    }
    
    /**
     * Measures the specified string and returns its total width in pixels when
     * rendered with this font.
     */
    public final int measure(String s) {
        byte[] bytes = new byte[s.length()];
        
        for(int i = 0; i < bytes.length; i++) {
            int c = s.charAt(i);
            if(c >= 0xe01)
                c -= 3424;
            bytes[i] = (byte)c;
        }
        
        return measure(bytes);
    }
    
    /**
     * Measures the specified string (as byte array) and returns its total
     * width in pixels when rendered with this font.
     */
    public final int measure(byte[] bytes) {
        int width = 0;
        
        for(int i = 0; i < bytes.length; i++) {
            int c = bytes[i];
            if(c < 0)
                c += 256;
            
            // This must match drawBytes exactly; combining marks add no width.
            if(c == 0x20) width += spaceWidth;
            else if(c > 0x20 && c < 0xd1 || c > 0xdf && c < 0xe7 || c == 0xd2 || c > 0xef)
                    width += glyphWidths[c]+spacing;
            else if(c > 0xd7 && c < 0xdb || c == 0xd1 || c > 0xd3 && c < 0xd8) {
                // do nothing
            } else if(c == 0xd3) {
                width += glyphWidths[0xd2] + spacing;
            } else if(c > 0xe6 && c < 0xed) {
                // do nothing
            }
        }
        
        return width;
    }
    
    /**
     * Sets the glyph images and loads the header and per-character metrics
     * from the given byte array.
     */
    public final void load(Image[] images, byte[] metrics) {
        // Metrics layout: five header bytes, then 256 signed width bytes. Each glyph's x offset in
        // the strip is the sum of the widths before it, for example widths 3, 4, 5 give offsets 0,
        // 3, 7.
        pageImages = images;
        int pos = 0;
        height = metrics[pos++];
        reserved = metrics[pos++];
        spaceWidth = metrics[pos++];
        spacing = metrics[pos++];
        accentOffset = metrics[pos++];

        int offset = 0;
        
        for(int i = 0; i < 256; i++) {
            int size = metrics[pos++];
            glyphOffsets[i] = (short)offset;
            glyphWidths[i] = (byte)size;
            offset += size;
        }
    }
    
    /**
     * Sets the intersection of two clipping rectangles on the specified
     * Graphics instance. Used to clip each glyph to its own cell within the
     * current clip.
     */
    public final void setClipIntersect(Graphics g, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The rectangles are given as (x, y, w, h). This computes their intersection. If they do
        // not overlap, the width or height comes out zero or negative, and the glyph draws
        // nothing.
        int right = x1 + w1;
        int bottom = y1 + h1;
        int right2 = x2 + w2;
        int bottom2 = y2 + h2;
        
        if(right > right2) right = right2;
        if(x1 < x2) x1 = x2;
        if(bottom > bottom2) bottom = bottom2;
        if(y1 < y2) y1 = y2;
        
        g.setClip(x1, y1, right-x1, bottom-y1);
    }
}
