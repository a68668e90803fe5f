/*
 * Multi-tap text input driven by the canvas key state on each update. Mode 0 waits for a key and
 * appends its first letter. Mode 1 means the last letter is still pending: the same key cycles it,
 * while another key commits it and starts a new letter. After input handling, each update
 * capitalises the first character, measures the width, and handles deletion. The cursor sits after
 * the text when idle and on the last letter while that letter is pending.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Multi-tap letter entry on the number keys.
 */
public class TextEntry extends CursorLabel {

    private MainCanvas canvas;
    /**
     * 0 means waiting for a new letter, and 1 means the last letter is still being chosen.
     */
    private int mode = 0;
    /**
     * Counts milliseconds in mode 1 since the last key press.
     */
    private int idleTime;
    private int letterIndex;
    /**
     * Row of KEY_LETTERS for the pending letter.
     */
    private int groupIndex;
    private int maxLength;
    /**
     * Each entry is the mask keyMask gives for digit index + 2, so index 0 is key '2' (abc) and
     * index 7 is key '9' (wxyz).
     */
    private static final int[] KEY_CODES = new int[]{512, 1024, 2048, 4096, 8192, 16384, 32768, 65536};
    private static final char[][] KEY_LETTERS = new char[][]{{'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};

    public TextEntry(MainCanvas mainCanvas, String text, Font font, int color, int blinkLength, int maxLength) {
        super(text, font, color, blinkLength);
        this.canvas = mainCanvas;
        this.maxLength = maxLength;
        this.letterIndex = 0;
    }

    public void update(long elapsed) {

        super.update(elapsed);
        int index;
        switch (this.mode) {
            case 0:
                if (this.text.length() < this.maxLength) {
                    for (index = 0; index < KEY_CODES.length; ++index) {
                        if (this.canvas.isPressed(KEY_CODES[index])) {
                            this.letterIndex = 0;
                            this.text = this.text + KEY_LETTERS[index][this.letterIndex];
                            this.cursorOn = false;
                            this.blinkTimer = 0;
                            this.groupIndex = index;
                            // Setting index to the array length ends the loop, so only the first
                            // pressed key in a frame counts.
                            index = KEY_CODES.length;
                            // Every group here has three or four letters, so this always switches
                            // to mode 1.
                            if (KEY_LETTERS[this.groupIndex].length > 1) {
                                this.mode = 1;
                                this.idleTime = 0;
                            }
                        }
                    }
                }

                this.cursorPos = this.text.length();
                break;
            case 1:
                this.cursorOn = false;
                this.blinkTimer = 0;
                this.idleTime = (int) (this.idleTime + elapsed);

                for (index = 0; index < KEY_CODES.length; ++index) {
                    if (this.canvas.isPressed(KEY_CODES[index])) {
                        this.idleTime = 0;
                        if (this.groupIndex == index) {
                            // Letters wrap around: pressing '7' four times gives p, q, r, s, and a
                            // fifth press returns to p.
                            if (this.letterIndex < KEY_LETTERS[index].length - 1) {
                                ++this.letterIndex;
                            } else {
                                this.letterIndex = 0;
                            }

                            if (this.text.length() > 0) {
                                this.text = this.text.substring(0, this.text.length() - 1) + KEY_LETTERS[index][this.letterIndex];
                            } else {
                                this.text = "" + KEY_LETTERS[index][this.letterIndex];
                            }
                        } else {
                            // Another key commits the pending letter by appending the new key's
                            // first letter. At maxLength that press is dropped and the pending
                            // letter is committed.
                            this.letterIndex = 0;
                            if (this.text.length() < this.maxLength) {
                                this.text = this.text + KEY_LETTERS[index][this.letterIndex];
                                this.groupIndex = index;
                                if (KEY_LETTERS[this.groupIndex].length <= 1) {
                                    this.mode = 0;
                                }
                            } else {
                                this.mode = 0;
                            }
                        }

                        index = KEY_CODES.length;
                    }
                }

                // the letter is committed after 750 ms without a key press
                if (this.idleTime >= 750) {
                    this.mode = 0;
                    this.cursorPos = this.text.length();
                } else {
                    // While a letter is pending, the cursor sits on that letter rather than after
                    // it.
                    this.cursorPos = this.text.length() - 1;
                }
                break;
        }

        // Only the first character is upper-cased, on every update, so the letters after it stay
        // lower case.
        if (this.text.length() > 0) {
            if (this.text.length() > 1) {
                this.text = this.text.substring(0, 1).toUpperCase() + this.text.substring(1, this.text.length());
            } else {
                this.text = this.text.toUpperCase();
            }
        }

        // The width is measured before the deletion below, so after a deletion it holds the old
        // text's width until the next update.
        this.width = this.font.stringWidth(this.text);
        // Mask 2 is included by keyMask for codes -7 and 65533. A press removes the last
        // character, commits any pending letter, and shows the cursor at once.
        if (this.canvas.isPressed(2)) {
            // Short or empty text becomes "", which avoids calling substring with a negative end.
            if (this.text.length() > 1) {
                this.text = this.text.substring(0, this.text.length() - 1);
            } else {
                this.text = "";
            }

            this.cursorOn = true;
            this.blinkTimer = 0;
            this.mode = 0;
            this.cursorPos = this.text.length();
        }

    }

}
