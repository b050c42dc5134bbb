/*
 * Runs the five-place high-score table and the name entry that follows a qualifying score.
 * insertScore opens a slot in the table. processInput then turns key events into letters picked
 * from the keypad rows, and on confirm it stores the name, writes all five places to storage and
 * returns to the main menu. The paint methods draw the entry screens over the background of the
 * RankingResultScreen held in view, so view must be set before any of them is called. rank, score
 * and nameBuffer link the table, the input handling and the save.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreEntry {
    // letters reachable from the phone keys 2 to 9, one row per key
    public static final char[][] keypad = new char[][]{{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', '?', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
    /**
     * Queue of key events read by processInput; only events whose type is 0 are acted on.
     */
    public KeyBuffer input;
    /**
     * Table place from 0 to 4, chosen by insertScore and filled by processInput.
     */
    public int rank;
    public long startTime;
    public int keyRow;
    public int keyCol;
    public int score;
    public char currentChar;
    public String title;
    public StringBuffer nameBuffer;
    public int[] scores;
    public String[] names;
    public RankingResultScreen view;
    public BaseCanvas owner;

    public HighScoreEntry(BaseCanvas owner) {
        this.view = null;
        this.owner = owner;
        this.input = new KeyBuffer();
        // The five places are kept in descending score order by insertScore; the names start as
        // null.
        this.scores = new int[5];
        this.names = new String[5];
    }

    public final void processInput() {
        // The opened slot gets the score on every call, so the table already shows it while the
        // name is being typed.
        this.scores[this.rank] = this.score;

        while (this.input.hasEvents) {
            char key = this.input.nextKey();
            // Every event is taken off the queue, but events of any type other than 0 are dropped.
            if (this.input.eventType == 0) {
                int next;
                if (key >= '2' && key <= '9') {
                    // a new digit selects its row, the same digit again cycles through the row
                    if ((next = key - 50) != this.keyRow) {
                        this.keyCol = 0;
                        this.keyRow = next;
                    } else {
                        this.keyCol = this.advance(this.keyCol, keypad[this.keyRow].length);
                    }
                } else if (key != 'Z' && key != '\\') {
                    if (key == '[') {
                        // '[' leaves without storing the name or writing the table, though the
                        // score stays in its in-memory slot.
                        this.view = new RankingResultScreen(this, this.score, this.startTime, this.title);
                        this.owner.showMainMenu();
                    } else if (key == '_') {
                        if (this.keyCol > 0) {
                            --this.keyCol;
                        } else {
                            // Moving back from the first letter of a row lands on the last letter
                            // of the row before, wrapping from row 0 to row 7; the loop skips any
                            // row with no letters.
                            do {
                                if (this.keyRow > 0) {
                                    --this.keyRow;
                                } else {
                                    this.keyRow = keypad.length - 1;
                                }
                            } while (keypad[this.keyRow].length == 0);

                            this.keyCol = keypad[this.keyRow].length - 1;
                        }
                    } else if (key == '`') {
                        if (this.keyCol < keypad[this.keyRow].length - 1) {
                            ++this.keyCol;
                        } else {
                            // Moving forward past the last letter of a row goes to the first
                            // letter of the next row, wrapping from row 7 back to row 0.
                            do {
                                if (this.keyRow < keypad.length - 1) {
                                    ++this.keyRow;
                                } else {
                                    this.keyRow = 0;
                                }
                            } while (keypad[this.keyRow].length == 0);

                            this.keyCol = 0;
                        }
                    } else if (key == '^') {
                        // '^' adds the letter under the cursor, but only while the name is shorter
                        // than seven characters.
                        if (this.nameBuffer.length() < 7) {
                            this.nameBuffer.append(this.currentChar);
                        }
                    } else if (key == ']' && this.nameBuffer.length() > 0) {
                        // The cursor is put back on the letter about to be deleted, so adding
                        // again gives the same character; a letter not found in keypad leaves the
                        // cursor unchanged.
                        this.findKey(this.nameBuffer.charAt(this.nameBuffer.length() - 1), keypad);
                        this.nameBuffer.deleteCharAt(this.nameBuffer.length() - 1);
                    }
                } else {
                    // Confirm adds the letter under the cursor as the final one, then stores the
                    // name in the slot and saves all five places.
                    this.nameBuffer.append(this.currentChar);
                    this.names[this.rank] = this.nameBuffer.toString();
                    this.saveScores();
                    this.view = new RankingResultScreen(this, this.score, this.startTime, this.title);
                    this.owner.showMainMenu();
                }

                // Recomputed after each handled event, so currentChar matches the cursor even
                // after a row change has reset the column.
                this.currentChar = keypad[this.keyRow][this.keyCol];
            }
        }
    }

    /**
     * Returns value + 1, wrapped to 0 when it reaches max; for a three-letter row, 0, 1 and 2 go
     * to 1, 2 and 0.
     */
    private final int advance(int value, int max) {
        ++value;
        if (value == max) {
            value = 0;
        }

        return value;
    }

    /**
     * Scans rows, then columns, and stops at the first match.
     */
    private final void findKey(char c, char[][] keys) {
        for (int i = 0; i < keys.length; ++i) {
            for (int j = 0; j < keys[i].length; ++j) {
                if (keys[i][j] == c) {
                    this.keyRow = i;
                    this.keyCol = j;
                    return;
                }
            }
        }

    }

    /**
     * The string is written with writeUTF, which prefixes its length, into a memory buffer handed
     * to Storage under the key highscores. A place whose name is still null is written as the text
     * null, because that is how StringBuffer.append treats null. Any exception ends the save
     * quietly, without telling the caller.
     */
    private final void saveScores() {
        try {
            ByteArrayOutputStream data;
            DataOutputStream output = new DataOutputStream((data = new ByteArrayOutputStream()));
            StringBuffer buf = new StringBuffer();

            // stored as score#name# for each of the five places
            for (int i = 0; i < 5; ++i) {
                buf.append(this.scores[i]);
                buf.append("#");
                buf.append(this.names[i]);
                buf.append("#");
            }

            output.writeUTF(buf.toString());
            Storage.write("highscores", data);
            output.close();
        } catch (Exception e) {
        }

    }

    /**
     * Finds the first place whose score is not higher than the new one, so a tie ranks above the
     * older equal score; a score of 0 or less never qualifies. Example: with a table of 900, 700,
     * 500, 300, 100 and a score of 700, rank is 1 and the shifted table becomes 900, 0, 700, 500,
     * 300, with the old 100 dropped.
     */
    public final boolean insertScore() {
        boolean found = false;

        for (int i = 0; i < 5; ++i) {
            if (this.score > 0 && this.score >= this.scores[i]) {
                found = true;
                this.rank = i;
                break;
            }
        }

        if (found) {
            for (int i = 4; i > this.rank; --i) {
                this.scores[i] = this.scores[i - 1];
                this.names[i] = this.names[i - 1];
            }

            // The new slot is left blank here; processInput fills in its score, and the confirm
            // key fills in its name.
            this.scores[this.rank] = 0;
            this.names[this.rank] = "";
            return true;
        } else {
            return false;
        }
    }

    public final void paint(Graphics g, String label) {
        this.view.drawBackground(g);
        // The screen is treated as 128 by 160 pixels. The overlay is centred on x 64 with anchor
        // 20, which is TOP|LEFT, and its height is recorded in top and subtracted from bottom.
        g.setClip(0, 0, 128, 160);
        int top = 0;
        int bottom = 160;
        Image overlay;
        if ((overlay = this.owner.getOverlay()) != null) {
            g.drawImage(overlay, 64 - overlay.getWidth() / 2, 0, 20);
            top = overlay.getHeight();
            bottom -= overlay.getHeight();
        }

        TextBlock block;
        (block = new TextBlock(label, 124, Layout.lineHeight * 3, 3, Layout.font, true, PinballCanvas.font)).setStyle((byte) 3, 0, 16777215, 0);
        int blockY = 80;
        block.paint(g, 0, blockY);
        // For the notice text, the continue and exit labels share the bottom line, one
        // left-aligned (style 0) and one right-aligned (style 1). Any other label gets the footer
        // instead.
        if (label.equals(PinballCanvas.texts[ResourceIds.noticeLabelId])) {
            TextBlock continueBlock = new TextBlock(PinballCanvas.texts[ResourceIds.continueLabelId], 128, Layout.lineHeight, 10, Layout.font, true, PinballCanvas.font);
            continueBlock.setStyle((byte) 0, 0, 16777215, 0);
            continueBlock.paint(g, 1, 160 - Layout.lineHeight);
            TextBlock exitBlock = new TextBlock(PinballCanvas.texts[ResourceIds.exitLabelId], 127, Layout.lineHeight, 10, Layout.font, true, PinballCanvas.font);
            exitBlock.setStyle((byte) 1, 0, 16777215, 0);
            exitBlock.paint(g, 1, 160 - Layout.lineHeight);
        } else {
            this.drawEmblem(g, 64, top + bottom, 64, top + bottom);
        }

    }

    private final void drawEmblem(Graphics g, int x, int topY, int centerX, int bottomY) {
        PinballCanvas.instance.menu.drawButton(g, PinballCanvas.texts[ResourceIds.footerLabelId], PinballCanvas.texts[ResourceIds.copyrightLabelId], 3, 113, 148);
    }

    public final void paintFullNameEntry(Graphics g, char[] name, int length, long elapsedTime, int position, String instruction) {
        this.view.drawBackground(g);
        TextBlock[] blocks = new TextBlock[11];
        blocks[0] = new TextBlock(instruction, 128, Layout.lineHeight * 3, 3, Layout.font, true, PinballCanvas.font);
        blocks[0].setStyle((byte) 3, 0, 16777215, 0);

        // Builds one single-letter block for each of the first nine characters, so name must hold
        // at least nine.
        for (int i = 0; i < 9; ++i) {
            blocks[i + 1] = new TextBlock("" + name[i], 128, Layout.lineHeight, 1, Layout.font, true, PinballCanvas.font);
            blocks[i + 1].setStyle((byte) 0, 0, 16777215, 0);
        }

        blocks[10] = new TextBlock("-", 128, Layout.lineHeight, 1, Layout.font, true, PinballCanvas.font);
        blocks[10].setStyle((byte) 0, 0, 16777215, 0);
        blocks[0].paint(g, 0, 10);
        // The letters sit 13 pixels apart, from x 12 to x 116.
        blocks[1].paint(g, 12, 80);
        blocks[2].paint(g, 25, 80);
        blocks[3].paint(g, 38, 80);
        blocks[4].paint(g, 51, 80);
        blocks[5].paint(g, 64, 80);
        blocks[6].paint(g, 77, 80);
        blocks[7].paint(g, 90, 80);
        blocks[8].paint(g, 103, 80);
        blocks[9].paint(g, 116, 80);
        // x = 25 + (position - 1) * 13 = 12 + 13 * position, so the dash sits under the letter at
        // index position; position 0 marks the first letter.
        blocks[10].paint(g, 25 + (position - 1) * 13, 90);
        PinballCanvas.instance.menu.drawButton(g, PinballCanvas.texts[ResourceIds.footerLabelId], PinballCanvas.texts[ResourceIds.copyrightLabelId], 3, 113, 148);
    }

    public final void paintNameEntry(Graphics g, char[] name, int length, long elapsedTime, int position, String instruction) {
        this.view.drawBackground(g);
        TextBlock[] blocks = new TextBlock[5];
        blocks[0] = new TextBlock(instruction, 124, Layout.lineHeight * 2, 2, Layout.font, true, PinballCanvas.font);
        blocks[0].setStyle((byte) 3, 0, 16777215, 0);

        // Three letters, so name must hold at least three characters.
        for (int i = 0; i < 3; ++i) {
            blocks[i + 1] = new TextBlock("" + name[i], 128, Layout.lineHeight, 1, Layout.font, true, PinballCanvas.font);
            blocks[i + 1].setStyle((byte) 0, 0, 16777215, 0);
        }

        blocks[4] = new TextBlock("-", 128, Layout.lineHeight, 1, Layout.font, true, PinballCanvas.font);
        blocks[4].setStyle((byte) 0, 0, 16777215, 0);
        blocks[0].paint(g, 0, 10);
        blocks[1].paint(g, 44, 80);
        blocks[2].paint(g, 64, 80);
        blocks[3].paint(g, 84, 80);
        // The letters sit at x 44, 64 and 84, and the dash at 64 + (position - 1) * 20 sits under
        // letter index position; for example, position 2 gives x 84.
        blocks[4].paint(g, 64 + (position - 1) * 20, 90);
        PinballCanvas.instance.menu.drawButton(g, PinballCanvas.texts[ResourceIds.footerLabelId], PinballCanvas.texts[ResourceIds.copyrightLabelId], 3, 113, 148);
    }

}
