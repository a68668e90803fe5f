/*
 * Holds constant tables shared across the game: layout boxes, per-index frame durations, radii,
 * point values and speeds, the two fonts, and sound and music resources, plus the mapping from key
 * codes to action masks. The sound arrays are parallel to each other, and so are the music arrays,
 * so one index selects the matching path, format and enable flag. The format entries are resolved
 * through SoundPlayer.typeIndex when the class is initialised.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class Config {

    public static final int[] scoreBox = new int[]{7, 6, 7, 13};
    public static final int[] iconBox = new int[]{37, 3, 78, 20};
    public static final int[] timeBarBox = new int[]{4, 26, 166, 3};
    public static final int[] frameDurations = new int[]{75, 100, 50};
    public static final int[] radii = new int[]{12, 16, 8};
    public static final int[] pointValues = new int[]{6, 7, 5};
    public static final int[] heroSpeeds = new int[]{768, 768, 768};
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font BOLD_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final String[] SOUND_FILES = new String[]{"/media/click.wav", "/media/pick.wav", "/media/scream.wav"};
    public static final int[] SOUND_FORMATS = new int[]{SoundPlayer.typeIndex("wav"), SoundPlayer.typeIndex("wav"), SoundPlayer.typeIndex("wav")};
    public static final boolean[] SOUND_ENABLED = new boolean[]{true, true, true};
    public static final String[] MUSIC_FILES = new String[]{"/media/menu.mid", "/media/win.mid", "/media/loose.mid"};
    public static final int[] MUSIC_FORMATS = new int[]{SoundPlayer.typeIndex("mid"), SoundPlayer.typeIndex("mid"), SoundPlayer.typeIndex("mid")};
    public static final boolean[] MUSIC_ENABLED = new boolean[]{true, true, true};

    // maps device key codes to action bit masks
    public static int keyMask(int keyCode) {
        // Digit keys map to single bits, from 128 for '0' doubling up to 65536 for '9'. Some codes
        // set several bits at once: -6 gives 524289, which is 524288 plus 1. Codes -7 and 65533
        // both include bit 2. Any code not listed returns 0, meaning no action.
        switch (keyCode) {
            case -10:
                return 1048577;
            case -7:
                return 4718594;
            case -6:
                return 524289;
            case -5:
                return 4;
            case -4:
                return 64;
            case -3:
                return 32;
            case -2:
                return 16;
            case -1:
                return 8;
            case '0':
                return 128;
            case '1':
                return 256;
            case '2':
                return 512;
            case '3':
                return 1024;
            case '4':
                return 2048;
            case '5':
                return 4096;
            case '6':
                return 8192;
            case '7':
                return 16384;
            case '8':
                return 32768;
            case '9':
                return 65536;
            case 65533:
                return 6291458;
            default:
                return 0;
        }
    }
}
