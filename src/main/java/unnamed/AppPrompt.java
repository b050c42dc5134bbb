/*
 * Runs a three-card guessing minigame: the constructor picks a hidden winning slot from 0 to 2,
 * and each paint call polls KeyInput to move the cursor or commit a guess, then draws the cards. A
 * right guess adds 1000000 to the score, and either outcome goes to setPromptText.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

// guess which of three hidden cards wins
public final class AppPrompt {
    public PinballCanvas game;
    public int width;
    public int height;
    public int cursor;
    public int winner;
    public boolean success;

    public AppPrompt(PinballCanvas game, int width, int height) {
        this.game = game;
        this.width = width;
        this.height = height;
        // nextInt can be negative, so the remainder lies in -2..2 and abs folds it into 0..2; for
        // example, -7 % 3 is -1, which gives slot 1.
        this.winner = Math.abs(new Random().nextInt() % 3);
    }

    public final void paint(Graphics g) {
        // Input is read inside paint, and the else-if chain handles at most one action per frame
        // while keeping the cursor within 0..2.
        if (KeyInput.isPressed(4) && cursor > 0) {
            cursor--;
        } else if (KeyInput.isPressed(8) && cursor < 2) {
            cursor++;
        } else if (KeyInput.isPressed(1048576)) {
            success = cursor == winner;
            if (success) {
                game.addScore(1000000);
            }
            game.setPromptText(success);
        }
        int w = width / 3;
        for (int i = 0; i < 3; i++) {
            g.setColor(i == cursor ? 16777215 : 0);
            // Each card fills a column w wide; the outer rect's colour marks the cursor, and the
            // grey face drawn 2px further in leaves that colour as a border.
            g.fillRect(i * w + 3, 3, w - 6, height - 6);
            g.setColor(8421504);
            g.fillRect(i * w + 5, 5, w - 10, height - 10);
            PinballCanvas.font.drawChar(g, '?', i * w + (w - PinballCanvas.font.charWidth('?')) / 2, height / 2);
        }
    }
}
