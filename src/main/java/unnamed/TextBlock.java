/*
 * Lays out text in a fixed-width box. The text is either wrapped into lines and shown one page of
 * linesPerPage lines at a time, or handed to a TextPager when the block is built as a marquee. The
 * font sets how lines are measured and wrapped, and the ascent and descent of the Font2 argument
 * set the pager's height. After construction, setStyle picks the alignment, colours and wave
 * amplitude, handleKey turns key presses into page changes, and paint draws the current page
 * through drawSpacedText and drawShadowedString or passes the work to the pager.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock {
    public int boxWidth;
    /**
     * Vertical step between drawn lines, taken from the height argument rather than from the font.
     */
    public int lineHeight;
    public int linesPerPage;
    /**
     * 1 right-aligns, 3 centres, and any other value left-aligns.
     */
    public byte alignment;
    public Font font;
    public int color = 16777215;
    /**
     * Outline colour; a negative value draws no outline.
     */
    public int shadowColor;
    /**
     * Used by drawSpacedText as an up-and-down amplitude, not as horizontal spacing; 0 draws each
     * line as one string.
     */
    public int letterSpacing;
    public String[] lines;
    /**
     * Page index; the line at currentPage * linesPerPage is the first one painted.
     */
    public int currentPage;
    public int pageCount;
    public int drawX;
    public int drawY;
    public TextPager scroller;
    public boolean scrolling;
    public int frameCounter;

    public TextBlock(String[] textLines, int width, int height, int rows, Font font, boolean isMarquee, Font2 metrics) {
        this.setMetrics(width, height, rows, font);
        this.scrolling = isMarquee;
        if (!isMarquee) {
            Vector wrappedLines = new Vector();

            int j;
            for(int k = 0; k < textLines.length; ++k) {
                // Empty lines are kept as blank lines instead of being passed to wrapText.
                if (textLines[k].length() == 0) {
                    wrappedLines.addElement(textLines[k]);
                } else {
                    String[] parts;
                    int m = (parts = wrapText(textLines[k], width, this.font)).length;

                    for(j = 0; j < m; ++j) {
                        String part = parts[j];
                        wrappedLines.addElement(part);
                    }
                }
            }

            this.lines = new String[wrappedLines.size()];
            wrappedLines.copyInto(this.lines);
            this.computePages();
        } else {
            // In marquee mode the pager does the layout. lines is only sized to the pager's line
            // count, so its entries stay null, and the page count is copied from the pager.
            this.scroller = new TextPager(textLines, width, rows * (metrics.ascent + metrics.descent), metrics);
            this.lines = new String[this.scroller.lines.length];
            this.pageCount = this.scroller.pageCount;
        }
    }

    /**
     * Works like the array constructor, but first splits message at newline characters.
     */
    public TextBlock(String message, int width, int height, int rows, Font font, boolean isMarquee, Font2 metrics) {
        this.setMetrics(width, height, rows, font);
        this.scrolling = isMarquee;
        if (!isMarquee) {
            int length = message.length();
            int b = 0;
            int lineStart = 0;
            Vector tokens = new Vector();

            // split the message at line breaks; a trailing break adds an empty line
            while(b < length) {
                String character;
                // Example: "AB\nC" gives AB and C, and "A\n" gives A and an empty line; an empty
                // message gives no lines and a pageCount of 0.
                if ((character = message.substring(b, b + 1)).equals("\n")) {
                    tokens.addElement(message.substring(lineStart, b));
                    if (b == length - 1) {
                        tokens.addElement("");
                    }

                    ++b;
                    lineStart = b;
                } else if (++b >= length) {
                    tokens.addElement(message.substring(lineStart, b));
                }
            }

            Vector finalLines = new Vector();
            String[] paragraphs = new String[tokens.size()];
            tokens.copyInto(paragraphs);

            int i;
            for(int j = 0; j < paragraphs.length; ++j) {
                if (paragraphs[j].length() == 0) {
                    finalLines.addElement(paragraphs[j]);
                } else {
                    String[] wrappedLines;
                    int index = (wrappedLines = wrapText(paragraphs[j], width, this.font)).length;

                    for(i = 0; i < index; ++i) {
                        String line = wrappedLines[i];
                        finalLines.addElement(line);
                    }
                }
            }

            this.lines = new String[finalLines.size()];
            finalLines.copyInto(this.lines);
            this.computePages();
        } else {
            this.scroller = new TextPager(message, width, rows * (metrics.ascent + metrics.descent), metrics);
            this.lines = new String[this.scroller.lines.length];
            this.pageCount = this.scroller.pageCount;
        }
    }

    private final void setMetrics(int width, int height, int rows, Font font) {
        this.boxWidth = width;
        this.lineHeight = height;
        this.linesPerPage = rows;
        this.font = font;
    }

    private final void computePages() {
        // Rounds lines / linesPerPage up: 7 lines at 3 per page give 2 full pages plus 1, so 3.
        // linesPerPage must not be 0.
        this.pageCount = this.lines.length / this.linesPerPage;
        if (this.lines.length % this.linesPerPage != 0) {
            ++this.pageCount;
        }

        this.currentPage = 0;
    }

    public final void setStyle(byte align, int shadowColor, int textColor, int letterSpacing) {
        this.alignment = align;
        this.color = textColor;
        this.shadowColor = shadowColor;
        this.letterSpacing = letterSpacing;
    }

    /**
     * Returns true when a forward press arrives on the last page, which a caller can treat as the
     * end of the text; a page change or a backward press on the first page returns false. Mode 0
     * only goes forward, on any of three key masks. Mode 1 goes back on mask 1 and forward on mask
     * 2. Other modes do nothing.
     */
    public final boolean handleKey(byte mode) {
        if (!this.scrolling) {
            if (mode == 0) {
                if (!KeyInput.isPressed(1048576) && !KeyInput.isPressed(131072) && !KeyInput.isPressed(65536)) {
                    return false;
                }

                if (this.currentPage >= this.pageCount - 1) {
                    return true;
                }

                ++this.currentPage;
            } else if (mode == 1) {
                if (KeyInput.isPressed(1)) {
                    if (this.currentPage <= 0) {
                        return false;
                    }

                    --this.currentPage;
                } else {
                    if (!KeyInput.isPressed(2)) {
                        return false;
                    }

                    if (this.currentPage >= this.pageCount - 1) {
                        return true;
                    }

                    ++this.currentPage;
                }
            }
        } else if (mode == 0) {
            if (!KeyInput.isPressed(1048576) && !KeyInput.isPressed(131072) && !KeyInput.isPressed(65536)) {
                return false;
            }

            // In marquee mode the pager decides the page and the return value, and currentPage is
            // copied so the two stay in step.
            boolean wrapped = this.scroller.nextPage();
            this.currentPage = this.scroller.currentPage;
            return wrapped;
        } else if (mode == 1) {
            if (KeyInput.isPressed(1)) {
                boolean wrapped = this.scroller.previousPage();
                this.currentPage = this.scroller.currentPage;
                return wrapped;
            }

            if (KeyInput.isPressed(2)) {
                boolean wrapped = this.scroller.nextPage();
                this.currentPage = this.scroller.currentPage;
                return wrapped;
            }
        }

        return false;
    }

    public final void paint(Graphics g, int x, int y) {
        this.drawX = x;
        this.drawY = y;
        if (!this.scrolling) {
            ++this.frameCounter;
            if (this.lines == null) {
                return;
            }

            g.setFont(this.font);

            for(int i = 0; i < this.linesPerPage; ++i) {
                int idx;
                // idx covers the current page only; on a short last page, slots past the end of
                // lines are skipped.
                if ((idx = this.linesPerPage * this.currentPage + i) < this.lines.length) {
                    int startX;
                    switch(this.alignment) {
                        case 1:
                            startX = this.drawX + this.boxWidth - this.font.stringWidth(this.lines[idx]);
                            break;
                        case 3:
                            // Centring halves the spare width: in a 128-pixel box, a 40-pixel line
                            // starts at drawX + 44.
                            startX = this.drawX + (this.boxWidth - this.font.stringWidth(this.lines[idx]) >> 1);
                            break;
                        default:
                            startX = this.drawX;
                    }

                    // Line i of the page sits lineHeight * i below drawY.
                    drawSpacedText(g, this.lines[idx], startX, this.drawY + this.lineHeight * i, this.color, this.shadowColor, this.letterSpacing);
                }
            }
        } else {
            // The alignment maps to Graphics anchors: 24 is TOP|RIGHT, 17 is TOP|HCENTER and 20 is
            // TOP|LEFT.
            int align = 0;
            switch(this.alignment) {
                case 1:
                    align = 24;
                    break;
                case 3:
                    align = 17;
                    break;
                default:
                    align = 20;
            }

            this.scroller.paint(g, this.drawX, this.drawY, align);
        }

    }

    // breaks at the last space that fits, or hyphenates a word wider than the box
    public static final String[] wrapText(String original, int maxWidth, Font font) {
        int totalLength = original.length();
        int start = 0;
        int cut = 0;
        int candidateBreak = 0;
        Vector output = new Vector();

        String[] lines;
        for(int i = 0; i < totalLength; ++i) {
            boolean split = false;
            boolean insertDash = false;
            char ch = original.charAt(i);
            // The last character closes the final line only if everything since start fits
            // strictly inside maxWidth. Example with 6-pixel letters and a maxWidth of 30: HELLO
            // WORLD becomes HELL-, "O ", WORL- and D, because a width of exactly 30 already counts
            // as too wide.
            if (i == totalLength - 1 && font.substringWidth(original, start, i - start + 1) < maxWidth) {
                cut = i + 1;
                split = true;
            } else {
                if (ch == ' ') {
                    // candidateBreak records the latest space, so a later split can fall just
                    // after it.
                    candidateBreak = i;
                }

                if (font.substringWidth(original, start, i - start + 1) >= maxWidth) {
                    // A space that tips the width over stays at the end of the current line.
                    if (ch == ' ') {
                        cut = i + 1;
                    } else if (candidateBreak <= start) {
                        cut = i;
                        insertDash = true;
                    } else {
                        cut = candidateBreak + 1;
                    }

                    split = true;
                }
            }

            if (split) {
                String chunk = original.substring(start, cut);
                if (insertDash) {
                    chunk = chunk + "-";
                }

                output.addElement(chunk);
                // The character at cut becomes the first of the next line and is measured again
                // from there.
                start = cut;
            }
        }
        // Whatever is left after the last split becomes the final line.
        if (start < totalLength) {
            output.addElement(original.substring(start));
        }

        lines = new String[output.size()];
        output.copyInto(lines);
        return lines;
    }

    public static final void drawShadowedString(Graphics g, String text, int x, int y, int fgColor, int bgColor) {
        // The eight one-pixel neighbours are painted first in bgColor to form an outline, then the
        // text is drawn over them in fgColor; anchor 0 is treated as top-left.
        if (bgColor >= 0) {
            g.setColor(bgColor);
            g.drawString(text, x - 1, y - 1, 0);
            g.drawString(text, x, y - 1, 0);
            g.drawString(text, x + 1, y - 1, 0);
            g.drawString(text, x - 1, y, 0);
            g.drawString(text, x + 1, y, 0);
            g.drawString(text, x - 1, y + 1, 0);
            g.drawString(text, x, y + 1, 0);
            g.drawString(text, x + 1, y + 1, 0);
        }

        g.setColor(fgColor);
        g.drawString(text, x, y, 0);
    }

    public static final void drawSpacedText(Graphics g, String text, int x, int y, int fg, int bg, int letterSpacing) {
        if (letterSpacing == 0) {
            drawShadowedString(g, text, x, y, fg, bg);
        } else {
            int offset = 0;
            // letters are drawn one by one, shifted up and down in a wave
            int[] yOffsets = new int[]{-letterSpacing, 0, letterSpacing, 0};

            for(int i = 0; i < text.length(); ++i) {
                // Each letter's x is the width of the text before it, measured with the small
                // system font (size 8). With an amplitude of 2, the letters move by -2, 0, 2, 0,
                // -2 and so on.
                offset = Font.getFont(0, 0, 8).substringWidth(text, 0, i);
                drawShadowedString(g, text.substring(i, i + 1), x + offset, y + yOffsets[i % 4], fg, bg);
            }
        }

    }
}
