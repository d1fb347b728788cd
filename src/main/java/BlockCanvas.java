/*
 * Runs a block-matching puzzle game on one 128 by 116 pixel canvas, covering the sound prompt,
 * splash and image loader, menus, settings, help, high scores, name entry and play itself. Control
 * turns on the screenState field: key callbacks change the state and input flags, paint draws
 * whatever the state calls for, and run is a frame step that re-queues itself through callSerially
 * about every 40 milliseconds while the canvas is current. During play each frame runs updateGame
 * for input and matching, then advanceRows for the row timer and level end, then updateParticles;
 * the 12 by 8 board, held cells, cell lists and score live in static fields that all of these
 * share. Settings, one saved game and the high score table persist in three record stores, and the
 * score table can be sent over HTTP from a background thread. The loader must fill the images
 * array before initBoard builds the tile strip and sprites that drawGame uses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Extends GameCanvas but is driven through the keyPressed and keyReleased callbacks and paint, not
 * a game thread; the Runnable run method is the per-frame step, queued on the UI thread with
 * Display.callSerially.
 */
public final class BlockCanvas extends GameCanvas implements Runnable {

    // screen states
    private static final int NO_SCREEN = 0,
            SPLASH = 1,
            GAME_MENU = 3,
            GAME_PLAY = 5,
            GAME_WIN = 6,
            CONFIG = 8,
            GAME_SCORES = 9,
            GAME_NEW_HS = 10,
            HELP_SCREEN = 11,
            GAME_RESTART = 12,
            GAME_BEGIN = 13,
            GAME_OVER2 = 14,
            GAME_OVER3 = 15,
            LOADER = 16,
            GAME_PAUSE = 17,
            CONFIG_PAUSE = 18,
            SOUND_PROMPT = 19,
            IMAGE_VIEW = 20;
    // main menu items
    private static final int MMENU_RESUME_GAME = 0,
            MMENU_NEW_GAME = 1,
            MMENU_HELP = 2,
            MMENU_CONFIG = 3,
            MMENU_HI_SCORES = 4,
            MMENU_QUIT = 5;
    // pause menu items
    private static final int PMENU_UNPAUSE = 0,
            PMENU_NEW_GAME = 1,
            PMENU_CONFIG = 2,
            PMENU_QUIT_GAME = 3;
    /**
     * Soft keys are matched on Math.abs of the key code, so both 21 and -21 count. NO_ACTION is
     * stored in gameAction when no game action applies, and it matches none of the digit or game
     * action tests.
     */
    private static final int KEY_SOFT_LEFT = 21,
            KEY_SOFT_RIGHT = 22,
            NO_ACTION = 9999;
    // marks an empty slot in cell and list arrays
    private static final int NONE = -1979;
    // tile index of the bonus cell
    private static final int BONUS_CELL = 10;
    /**
     * Pixel box for help text: words wrap at 102 pixels, and 111 pixels of height set the lines
     * per page. Example: with fontHeight 10, 111 / 11 - 1 gives 9 lines per page.
     */
    private static final int HELP_TEXT_WIDTH = 102,
            HELP_TEXT_HEIGHT = 111;
    /**
     * Record store names for settings, high scores and the saved game. Each method that uses a
     * store opens it, works and closes it again, so no store stays open between calls.
     */
    private static final String SETTINGS_RECORDSTORE = "A",
            HIGH_SCORES_RECORDSTORE = "B",
            GAME_RECORDSTORE = "C",
            GAME_TITLE = "MoveIt";

    /**
     * The loader fills slots 0 to 7 and 9 to 11 from /<index>.png, and slot 8 stays null. Slot 0
     * is the digit strip, 3 the arm image, 4 and 5 the background and cursor column tiles, 6 the
     * bonus icon, 9 and 10 the panel icons, and 1, 2, 7 and 11 are cut into sprites by initBoard.
     */
    private Image[] images = new Image[12];
    /**
     * Loader progress: imageCount is how many images are to load and imageIndex the one in
     * progress; paint reads both to size the progress bar.
     */
    private int imageCount = 0,
            imageIndex = 0;
    private static Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    /**
     * Line height for rows, buttons and bars, four pixels less than the small font's own height,
     * so rows pack tighter than the font's normal spacing.
     */
    private static int fontHeight = font.getHeight() - 4;
    /**
     * delayCounter counts down by 40 each frame in the splash and loader states, so 3000 lasts 75
     * frames; fire sets it to 0 to skip ahead.
     */
    private static int screenState, delayCounter = 3000;
    /**
     * Time the last frame step finished; run uses it to keep frames at least 40 ms apart.
     */
    private static long lastFrameTime = 0;
    /**
     * Input flags rebuilt by updateKeyStates from the latest key code and gameAction; each is true
     * only while keyDown is set.
     */
    private static boolean softLeft,
            softRight,
            fire,
            left,
            right,
            up,
            down;
    /**
     * boardLeft and boardInset are set by drawBackground to 16 and 32, so panels start 16 pixels
     * in and are 128 - 32 = 96 wide. nameCursor is the selected name position, 0 to 5.
     */
    private int boardLeft = 0,
            boardInset = 0,
            nameCursor = 0;
    /**
     * The six characters of the name being entered; up and down move each through the cycle of
     * letters, digits and space.
     */
    private char[] nameChars = new char[6];
    /**
     * Persisted by saveSettings; the options screen keeps volume between 0 and 100 in steps of 5,
     * the range VolumeControl.setLevel takes.
     */
    private static boolean soundOn, vibrateOn;
    private static byte volume;
    /**
     * Store handles are reassigned on every open and are not kept open between calls.
     */
    private static RecordStore settingsStore = null;
    private static RecordStore scoreStore = null;
    /**
     * Parallel vectors: entry i of highNames names the Integer at entry i of highScores.
     * sortHighScores swaps both together, so every change must touch both.
     */
    private Vector highNames = new Vector();
    private Vector highScores = new Vector();
    private static String playerName = "";
    /**
     * Particle pool of 200 slots held in parallel arrays; a slot is free when particleX holds
     * NONE. Velocities are in tenths of a pixel per frame and particleLife counts the frames left.
     */
    private int[] particleX = new int[200];
    private int[] particleY = new int[200];
    private int[] particleVelX = new int[200];
    private int[] particleVelY = new int[200];
    private int[] particleAccelX = new int[200];
    private int[] particleAccelY = new int[200];
    private int[] particleColor = new int[200];
    private int[] particleSize = new int[200];
    private int[] particleLife = new int[200];
    /**
     * Current MIDI player, or null once stopMusic has released it; startMusic creates a fresh one.
     */
    private Player musicPlayer = null;
    /**
     * True while submitScore is running; it blocks a new send and makes the scores screen show a
     * status bar instead of its soft key buttons.
     */
    private boolean sending = false;
    /**
     * Sprites built by initBoard, which fills slots 1, 2, 7 and 11; releaseSprites sets the array
     * to null, and drawGame reads slots 2, 7 and 11, so initBoard must run before the board is
     * painted.
     */
    private Sprite[] sprites = null;
    /**
     * Static, so the loader loads the images only once while the class stays loaded.
     */
    private static boolean imagesLoaded = false;
    /**
     * Cached result of hasSavedGame(), refreshed by startPlaying; it decides whether the resume
     * item is shown and reachable in the main menu.
     */
    private static boolean hasSavedGame;

    // ===========================================================================================================
    private String lookupString(String key) {
        // Looks up a UI string by key in the /s.b resource, laid out as an int entry count
        // followed by that many UTF key and value pairs. The file is reopened and scanned from the
        // start on every call; the first matching key wins and its value is trimmed. A missing
        // key, a missing resource or any read error gives null, since every Throwable is caught.
        InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream("/s.b");
            DataInputStream din = new DataInputStream(in);
            int count = din.readInt();
            // count-- > 0 runs the body exactly count times: for 3 the tests see 3, 2 and 1.
            while (count-- > 0) {
                String k = din.readUTF();
                String v = din.readUTF();
                if (k.equals(key)) {
                    return v.trim();
                }
            }
        } catch (Throwable t) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t2) {
                }
            }
        }
        return null;
    }
    // ===========================================================================================================
    private static int levelCount;
    // ===========================================================================================================
    private void startMusic() {
        // Builds a player only when there is none or the current one is not started, so repeated
        // calls while music plays do nothing. For a started player the AND returns STARTED and the
        // whole block is skipped.
        if (musicPlayer == null || (musicPlayer.getState() & Player.STARTED) != Player.STARTED) {
            if(soundOn) {
                    // Any old player is stopped and released first, so at most one player exists
                    // at a time.
                    stopMusic();
                    try{
                        // The player is realized and prefetched before setVolume, because
                        // getControl needs a realized player; a loop count of -1 repeats the MIDI
                        // until it is stopped.
                        musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/mm.mid"), "audio/midi");
                        musicPlayer.realize();
                        musicPlayer.prefetch();
                        setVolume(volume);
                        musicPlayer.setLoopCount(-1);
                        musicPlayer.start();
                    }catch(Exception ex){System.out.println(ex);}
            }
        }
    }
    // ===========================================================================================================
    private static void drawCentered(String text, int y, Graphics g) {
        // Centres text in the current clip rectangle, not the screen, so callers set the clip
        // first. Example: clip x 74, width 54 and text 30 wide gives x = 74 + 12 = 86.
        g.drawString(text,
                g.getClipX() + (g.getClipWidth() - font.stringWidth(text)) / 2,
                y,
                Graphics.LEFT | Graphics.TOP);
    }
    // ===========================================================================================================
    private static void drawCenteredInCanvas(String text, int y, Graphics g, Canvas c) {
        // Centres across the whole canvas width, averaging in the clip x. Example: clip x 0, a
        // 128-wide canvas and 40-pixel text give (0 + 128 - 40) / 2 = 44. Both callers leave the
        // clip x at 0.
        g.drawString(text,
                (g.getClipX() + c.getWidth() - font.stringWidth(text)) / 2,
                y,
                Graphics.LEFT | Graphics.TOP);
    }
    // ===========================================================================================================
    private static void drawLeftText(String text, int y, Graphics g) {
        // Left-aligns text 3 pixels in from the clip's left edge.
        g.drawString(text, g.getClipX() + 3, y, Graphics.LEFT | Graphics.TOP);
    }
    // ===========================================================================================================
    private static void drawRightText(String text, int y, Graphics g) {
        // Right-aligns text so it ends 3 pixels inside the clip's right edge.
        g.drawString(text,
                g.getClipX() + (g.getClipWidth() - font.stringWidth(text) - 3),
                y,
                Graphics.LEFT | Graphics.TOP);
    }
    // ===========================================================================================================
    private void drawDigits(String dString, int startX, int startY, Graphics g) {
        // Draws a number from the digit strip in images[0], which holds 0 to 9 side by side in
        // equal cells. For each digit the clip is cut to one cell at startX, and the strip is
        // shifted left by digitPos cells so only that digit shows. Example: a 50-pixel strip has
        // 5-pixel cells, and '3' draws the strip at startX - 15. The clip stays narrowed on
        // return, so callers reset it.
        Image digitImg = images[0];
        String digits = "0123456789";
        int spriteWidth = digitImg.getWidth() / 10;
        int spriteHeight = digitImg.getHeight();
        for (int i = 0; i < dString.length(); i++) {
            int digitPos = digits.indexOf(dString.charAt(i));
            if (digitPos >= 0) {
                g.setClip(startX, startY, spriteWidth, spriteHeight);
                g.drawImage(digitImg,
                        startX - spriteWidth * digitPos,
                        startY,
                        Graphics.LEFT | Graphics.TOP);
                // Digits advance by a cell plus one pixel of spacing; any other character only
                // leaves a 3-pixel gap and draws nothing.
                startX += spriteWidth + 1;
            } else {
                startX += 3;
            }
        }
    }
    // ===========================================================================================================
    private static String decodeUtf8(byte[] utf8bytes) {
        // Decodes one-, two- and three-byte UTF-8 sequences, choosing the length by the lead byte:
        // below 128 one byte, below 224 two, otherwise three. The output never has more chars than
        // the input has bytes, so a char array of the byte length is enough, and count trims it.
        int l = utf8bytes.length;
        char[] chars = new char[l];
        int cp, count;
        count = 0;
        for (int i = 0; i < l; i++) {
            cp = utf8bytes[i] & 0xFF;
            if (cp < 128) {
                chars[count++] = (char) cp;
            } else if ((cp < 224)) {
                // Two-byte form: five bits from the lead byte and six from the next. Example: 0xC3
                // 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                cp = ((cp & 0x1F) << 6) | (utf8bytes[++i] & 0x3F);
                chars[count++] = (char) cp;
            } else {
                // Three-byte form: four bits from the lead byte, then six from each of the next
                // two. Example: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                cp = ((cp & 0xF) << 12) | (utf8bytes[++i] & 0x3F) << 6;
                cp |= (utf8bytes[++i] & 0x3F);
                // skip the byte order mark
                if (cp == 0xFEFF) {
                    continue;
                }
                chars[count++] = (char) cp;
            }
        }
        return new String(chars, 0, count);
    }
    // ===========================================================================================================
    public static Image splashImage;
    /**
     * Frame step, run on the UI thread through callSerially. If under 40 ms have passed since
     * lastFrameTime it only re-queues itself, a polling wait that holds the rate near 25 frames a
     * second; if another displayable is current it stops, and showNotify starts it again. States
     * with no case here, such as the menus, help and scores, are not re-queued; their screens are
     * static and key handling repaints them.
     */
    public final void run() {
        if ((System.currentTimeMillis() - lastFrameTime) < 40) {
            Display.getDisplay(MainMidlet.midlet).callSerially(this);
            return;
        } else if (Display.getDisplay(MainMidlet.midlet).getCurrent() != this) {
            return;
        }
        switch (screenState) {
            case SPLASH:
                // Counts the 3000 ms splash down by 40 a frame. The splash image is then dropped,
                // collected and loaded from /s.png for the loader screen, and the counter restarts
                // so the loader holds for another 3000 ms.
                if (delayCounter>0) {
                    delayCounter -= 40;
                } else {
                    splashImage=null;
                    System.gc();
                    splashImage =loadImage("/s.png");
                    screenState = LOADER;
                    delayCounter = 3000;
                    repaint();
                }
                Display.getDisplay(MainMidlet.midlet).callSerially(this);
                break;
            // Keeps repainting the board under the start banner until fire switches to GAME_PLAY.
            case GAME_BEGIN:
                repaint();
                Display.getDisplay(MainMidlet.midlet).callSerially(this);
                break;
            // Input and matching run before the row timer, and particles move after both, so
            // particles spawned by a clear this frame move before the repaint.
            case GAME_PLAY:
                updateGame();
                advanceRows();
                updateParticles();
                repaint();
                Display.getDisplay(MainMidlet.midlet).callSerially(this);
                break;
            case LOADER:
                // Loads the images once, synchronously on the UI thread. Before each image the
                // progress bar is repainted and flushed with serviceRepaints so it visibly
                // advances. Index 8 is not in the list; a failing image leaves its slot null and
                // the loop goes on.
                if (!imagesLoaded) {
                    startMusic();
                    startMusic();
                    byte[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11};
                    int total = ids.length;
                    int i = 0;
                    imageCount = total;
                    while (i < total) {
                        imageIndex = i;
                        repaint();
                        serviceRepaints();
                        System.gc();
                        try {
                            images[ids[i]] = Image.createImage(new StringBuffer().append("/").append(ids[i]).append(".png").toString());
                        } catch (Exception e) {
                        }
                        ++i;
                    }
                    imagesLoaded = true;
                }
                // After loading, the rest of the 3000 ms wait counts down before startPlaying
                // opens the main menu; return skips the frame time update, and startPlaying queues
                // the next step itself.
                if (delayCounter > 0) {
                    delayCounter -= 40;
                    Display.getDisplay(MainMidlet.midlet).callSerially(this);
                    break;
                } else {
                    startPlaying();
                    return;
                }
        }
        // Only paths that break out of the switch record the frame time; paths that return early
        // leave it unchanged.
        lastFrameTime = System.currentTimeMillis();
    }
    // ===========================================================================================================
    private void updateKeyStates(int keyCode) {
        // Rebuilds every flag from one key code and the current gameAction, so a call for a new
        // key clears flags left by the old one. With keyDown false, as after keyReleased, all
        // flags end false. Digit keys 2, 4, 5, 6 and 8 work alongside the game actions.
        softLeft = keyDown && Math.abs(keyCode) == KEY_SOFT_LEFT;
        softRight = keyDown && Math.abs(keyCode) == KEY_SOFT_RIGHT;
        fire = keyDown && (keyCode == '5' || gameAction == FIRE);
        left = keyDown && (keyCode == '4' || gameAction == LEFT);
        right = keyDown && (keyCode == '6' || gameAction == RIGHT);
        up = keyDown && (keyCode == '2' || gameAction == UP);
        down = keyDown && (keyCode == '8' || gameAction == DOWN);
    }
    // ===========================================================================================================
    private void requestRedraw() {
        // Clears gameAction and all flags before repainting, so code later in keyPressed does not
        // act on the same press again, then queues a frame step.
        gameAction = NO_ACTION;
        updateKeyStates(gameAction);
        repaint();
        Display.getDisplay(MainMidlet.midlet).callSerially(this);
    }
    // ===========================================================================================================
    private int gameAction = NO_ACTION;
    /**
     * Direction and fire bits set by keyPressed during play and cleared by keyReleased; updateGame
     * reads and zeroes them once per frame.
     */
    private int keyBits = 0x0;
    /**
     * True from keyPressed until keyReleased; updateKeyStates gates every flag on it.
     */
    private boolean keyDown = false;
    // ===========================================================================================================
    public final void keyPressed(final int keyCode) {
        // select game item action for the current screen
        keyDown = true;
        // keyPressed works in three passes: the first handles the splash, loader and sound prompt;
        // the second handles menus and panel screens; the third, reached only when the second left
        // screenState unchanged, handles play and the end-of-round screens. getGameAction is not
        // called for soft keys, which are matched on the raw code instead.
        gameAction = NO_ACTION;
        if (Math.abs(keyCode) != KEY_SOFT_LEFT
                && Math.abs(keyCode) != KEY_SOFT_RIGHT) {
            gameAction = getGameAction(keyCode);
        }
        switch (screenState) {
            case SPLASH:
            case LOADER:
                // update the keystate
                updateKeyStates(keyCode);
                // fire skips the splash
                if (fire) {
                    // Setting the counter to 0 ends the splash or loader wait on the next frame
                    // step.
                    delayCounter = 0;
                }
                break;
            // The left soft key turns sound off and the right turns it on; either saves the choice
            // and starts a fresh 3000 ms splash. requestRedraw queues the frame loop, which does
            // not run while this prompt is shown.
            case SOUND_PROMPT:
                if (Math.abs(keyCode) == KEY_SOFT_LEFT) {
                    soundOn = false;
                    saveSettings();
                    screenState = SPLASH;
                    delayCounter = 3000;
                }
                if (Math.abs(keyCode) == KEY_SOFT_RIGHT) {
                    soundOn = true;
                    saveSettings();
                    screenState = SPLASH;
                    delayCounter = 3000;
                }
                requestRedraw();
                break;
        }
        // Flags are rebuilt here because requestRedraw in the first pass may have cleared them.
        updateKeyStates(keyCode);
        final int handledState = screenState;
        switch (screenState) {
            case GAME_MENU:
                if (up) {
                    // Moves up, wrapping from the first visible item to the last; the first
                    // visible item is resume when a save exists, otherwise new game. Example with
                    // no save: selection 1 is not above 1, so it becomes 6 - 1 = 5.
                    menuSelection = (menuSelection > (hasSavedGame ? MMENU_RESUME_GAME : MMENU_NEW_GAME)
                            ? menuSelection
                            : mainMenuItems.size()) - 1;
                    requestRedraw();
                } else if (down) {
                    // Moves down, wrapping from the last item, 5, back to the first visible one.
                    menuSelection = (menuSelection
                            < (mainMenuItems.size() - 1))
                            ? (menuSelection + 1)
                            : (hasSavedGame ? MMENU_RESUME_GAME : MMENU_NEW_GAME);
                    requestRedraw();
                } else if (fire) {
                    // main menu
                    if (menuSelection == MMENU_RESUME_GAME) {
                        // Resume stops the music and loadGame rebuilds the board and then restores
                        // the saved state over it; selection 0 matches none of the branches below,
                        // so only the final redraw follows.
                        stopMusic();
                        loadGame();
                    }
                    if (menuSelection == MMENU_NEW_GAME) {
                        stopMusic();
                        resetGame();
                    } else if (menuSelection == MMENU_HELP) {
                        // Opens help: reads /ins.d into textBuffer, word-wraps it to
                        // HELP_TEXT_WIDTH, then splits the lines into pages.
                        helpLines = null;
                        System.gc();
                        loadText("/ins.d");
                        // Lines per page from the help height, one line less than fits. Example:
                        // fontHeight 10 gives 111 / 11 - 1 = 9.
                        linesPerPage = (HELP_TEXT_HEIGHT / (fontHeight + 1)) - 1;
                        Vector lines = new Vector();
                        // A trailing space makes the last word end at a space too, so the loop
                        // below reaches it.
                        String text = textBuffer.toString().concat(" ");
                        int width = 0;
                        int wordStart = 0;
                        int lineStart = 0;
                        int index = 0;
                        // word wrap the help text
                        while ((index = text.indexOf(" ", wordStart))
                                != -1) {
                            // Each pass measures the word from wordStart to the next space. If
                            // adding it would pass the width, or the word is a lone newline, the
                            // text from lineStart to this word becomes a line unless blank, and a
                            // new line starts at the word; a newline word starts the new line at
                            // its space so the newline is not shown. A newline only breaks when it
                            // stands between spaces as its own word.
                            int tw = font.stringWidth(text.substring(wordStart,
                                    index));
                            if ((width + tw) > HELP_TEXT_WIDTH
                                    || text.substring(wordStart,
                                    index).equals("\n")) {
                                if (!text.substring(lineStart,
                                        wordStart).trim().equals("")) {
                                    lines.addElement(text.substring(lineStart,
                                            wordStart));
                                }
                                lineStart = text.substring(wordStart,
                                        index).equals("\n")
                                        ? index : wordStart;
                                width = 0;
                            }
                            wordStart = index + 1;
                            // Width grows by the word plus 7 pixels allowed for the space that
                            // follows it.
                            width += (tw + 7);
                        }
                        // Flushes the text left after the last break.
                        if (!text.substring(lineStart,
                                wordStart).trim().equals("")) {
                            lines.addElement(text.substring(lineStart, wordStart));
                        }
                        helpLines = lines;
                        // Ceiling division: 20 lines at 9 per page gives 2 + 1 = 3 pages.
                        pageCount = (helpLines.size() / linesPerPage)
                                + ((helpLines.size() % linesPerPage) > 0 ? 1 : 0);
                        pageIndex = 0;
                        screenState = HELP_SCREEN;
                    } else if (menuSelection == MMENU_CONFIG) {
                        screenState = CONFIG;
                    } else if (menuSelection == MMENU_HI_SCORES) {
                        screenState = GAME_SCORES;
                    } else if (menuSelection == MMENU_QUIT) {
                        // Quit skips the requestRedraw below, so no further frame is queued from
                        // here.
                        screenState = NO_SCREEN;
                        MainMidlet.stopAllSound();
                    }
                    if (screenState != NO_SCREEN) {
                        requestRedraw();
                    }
                }
                break;
            // Three rows: 0 vibrate, 1 sound, 2 volume, with up and down wrapping among them.
            // Changes apply at once but are stored only by the right soft key; the left soft key
            // reloads the stored values.
            case CONFIG:
            case CONFIG_PAUSE: {
                if (up) {
                    optionIndex = (optionIndex > 0) ? (optionIndex - 1) : 2;
                    requestRedraw();
                }
                if (down) {
                    optionIndex = (optionIndex < 2) ? (optionIndex + 1) : 0;
                    requestRedraw();
                }
                // Right toggles vibrate or sound, or raises volume by 5 up to 100, and setVolume
                // applies it to any current player. Music restarts on sound-on only in CONFIG, not
                // over a paused game.
                if (right) {
                    if (optionIndex == 1) {
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopMusic();
                        } else if (screenState == CONFIG) {
                            startMusic();
                        }
                    }
                    if (optionIndex == 2) {
                        if (volume < 100) {
                            volume += 5;
                        }
                        setVolume(volume);
                    }
                    if (optionIndex == 0) {
                        vibrateOn = !vibrateOn;
                        if (vibrateOn) {
                            // A 200 ms pulse confirms vibration was turned on; vibrate does
                            // nothing while vibrateOn is false.
                            vibrate(200);
                        }
                    }

                    requestRedraw();
                }
                // Left mirrors right but lowers volume by 5 down to 0, and gives no pulse when
                // vibrate turns on.
                if (left) {
                    if (optionIndex == 1) {
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopMusic();
                        } else if (screenState == CONFIG) {
                            startMusic();
                        }
                    }
                    if (optionIndex == 2) {
                        if (volume > 0) {
                            volume -= 5;
                        }
                        setVolume(volume);
                    }
                    if (optionIndex == 0) {
                        vibrateOn = !vibrateOn;
                    }
                    requestRedraw();
                }
                // Fire toggles vibrate or sound; on the volume row it changes nothing.
                if (fire) {
                    if (optionIndex == 0) {
                        vibrateOn = !vibrateOn;
                        if (vibrateOn) {
                            vibrate(200);
                        }
                    }
                    if (optionIndex == 1) {
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopMusic();
                        } else if (screenState == CONFIG) {
                            startMusic();
                        }
                    }

                    requestRedraw();
                }
                if (softLeft) {
                    // discard changes by reloading the stored settings
                    stopMusic();
                    loadSettings();
                    // From the main menu settings return to the menu with the options item
                    // selected; over a paused game they return to the pause menu.
                    if (screenState == CONFIG) {
                        menuSelection = MMENU_CONFIG;
                        startPlaying();
                    }
                    if (screenState == CONFIG_PAUSE) {
                        showMenu();
                    }
                    requestRedraw();
                }
                // Saves the current values, then leaves the same way as the left soft key;
                // startPlaying and showMenu repaint and queue a frame themselves, so no
                // requestRedraw follows.
                if (softRight) {
                    saveSettings();
                    if (screenState == CONFIG) {
                        menuSelection = MMENU_CONFIG;
                        startPlaying();
                    }
                    if (screenState == CONFIG_PAUSE) {
                        showMenu();
                    }
                }
                break;
            }
            case GAME_SCORES:
                // Fire or the left soft key returns to the main menu with the high scores item
                // selected.
                if (fire || softLeft) {
                    menuSelection = MMENU_HI_SCORES;
                    startPlaying();
                    requestRedraw();
                }
                // Posts every listed score to the server off the event thread, one send at a time.
                if (softRight && !sending) {
                    // submitScore sets and clears sending itself, and the status bar appears once
                    // it has set it.
                    new Thread() {
                        public void run() {
                            submitScore();
                        }
                    }.start();
                    requestRedraw();
                }
                break;
            // Left and right move the cursor over the six positions, wrapping between 0 and 5.
            case GAME_NEW_HS:
                if (left) {
                    nameCursor = nameCursor > 0 ? nameCursor - 1 : 5;
                    requestRedraw();
                }
                if (right) {
                    nameCursor = nameCursor < 5 ? nameCursor + 1 : 0;
                    requestRedraw();
                }
                // Up steps backwards through the cycle: a letter goes to the previous letter and
                // 'a' to space, space goes to '9', a digit above '0' goes down one, and '0' wraps
                // to 'z'.
                if (up) {
                    if (nameChars[nameCursor] >= 'a'
                            && nameChars[nameCursor] <= 'z') {
                        nameChars[nameCursor] =
                                nameChars[nameCursor] > 'a'
                                ? (char) (nameChars[nameCursor] - 1)
                                : ' ';
                    } else if (nameChars[nameCursor] == ' ') {
                        nameChars[nameCursor] = '9';
                    } else if (nameChars[nameCursor] > '0') {
                        --nameChars[nameCursor];
                    } else {
                        nameChars[nameCursor] = 'z';
                    }
                    requestRedraw();
                }
                // Down is the reverse: letters go forward with 'z' to '0', digits below '9' go up
                // one, space goes to 'a', and '9' goes to space.
                if (down) {
                    if (nameChars[nameCursor] >= 'a'
                            && nameChars[nameCursor] <= 'z') {
                        nameChars[nameCursor] =
                                (nameChars[nameCursor] < 'z')
                                ? (char) (nameChars[nameCursor] + 1)
                                : '0';
                    } else if (nameChars[nameCursor] < '9'
                            && nameChars[nameCursor] != ' ') {
                        ++nameChars[nameCursor];
                    } else if (nameChars[nameCursor] == ' ') {
                        nameChars[nameCursor] = 'a';
                    } else {
                        nameChars[nameCursor] = ' ';
                    }
                    requestRedraw();
                }
                // Joins the six characters, spaces included, into the name, adds it in lower case
                // with the score, sorts and trims the table to five, saves it and shows it.
                // textBuffer is shared scratch, so it is cleared first.
                if (fire || softRight) {
                    playerName = "";
                    textBuffer.setLength(0);
                    int i = 0;
                    while (i < 6) {
                        textBuffer.append(nameChars[i]);
                        ++i;
                    }
                    playerName = textBuffer.toString();
                    addHighScore(playerName.toLowerCase(), score);
                    sortHighScores(highScores, highNames);
                    saveHighScores();
                    screenState = GAME_SCORES;
                    requestRedraw();
                }
                // The left soft key goes to the table without adding the score.
                if (softLeft) {
                    screenState = GAME_SCORES;
                    requestRedraw();
                }
                break;
            case HELP_SCREEN:
                // Down and up page through the help within 0 to pageCount - 1, breaking at once so
                // the same press does not also close the screen.
                if (down) {
                    if (pageIndex < (pageCount - 1)) {
                        ++pageIndex;
                        requestRedraw();
                    }
                    break;
                }
                if (up) {
                    if (pageIndex > 0) {
                        --pageIndex;
                        requestRedraw();
                    }
                    break;
                }
                // Fire or the left soft key returns to the main menu with help selected.
                if (fire || softLeft) {
                    menuSelection = MMENU_HELP;
                    startPlaying();
                    requestRedraw();
                }
                break;
            case GAME_PAUSE:
                // Up and down move through the four pause items, wrapping at both ends.
                if (up) {
                    menuSelection =
                            (menuSelection > 0 ? menuSelection
                            : pauseMenuItems.size()) - 1;
                    requestRedraw();
                }
                if (down) {
                    menuSelection =
                            (menuSelection < (pauseMenuItems.size() - 1))
                            ? (menuSelection + 1) : 0;
                    requestRedraw();
                }
                // Unpause resumes the same board; new game frees the sprites and clears the level
                // before resetGame rebuilds them; settings open over the paused board; quit saves
                // the game, frees sprites and music and opens the main menu, with resume selected
                // when the save was found.
                if (fire) {
                    // pause menu
                    if (menuSelection == PMENU_UNPAUSE) {
                        screenState = GAME_PLAY;
                        repaint();
                        Display.getDisplay(MainMidlet.midlet).callSerially(this);
                    }
                    if (menuSelection == PMENU_NEW_GAME) {
                        releaseSprites();
                        level = 0;
                        resetGame();
                        repaint();
                        Display.getDisplay(MainMidlet.midlet).callSerially(this);
                    }
                    if (menuSelection == PMENU_CONFIG) {
                        screenState = CONFIG_PAUSE;
                        repaint();
                        Display.getDisplay(MainMidlet.midlet).callSerially(this);
                    }
                    if (menuSelection == PMENU_QUIT_GAME) {
                        saveGame();
                        releaseSprites();
                        stopMusic();
                        startPlaying();
                        menuSelection = hasSavedGame ? MMENU_RESUME_GAME : MMENU_NEW_GAME;
                    }
                    requestRedraw();
                }
                break;
        }
        // A screen opened above waits for the next key, so this press is not handled again.
        if (screenState != handledState) {
            return;
        }
        // receive keypresses for the current screen
        updateKeyStates(keyCode);
        // requestRedraw above may have cleared gameAction.
        switch (screenState) {
            // Keys 1, 3, 7 and 9 set a diagonal pair of bits and clear the opposite pair; the
            // other keys add their own bit. The bits wait in keyBits until updateGame reads them
            // on the next frame.
            case GAME_PLAY:
                if (keyCode == '9') {
                    keyBits |= (KEY_DOWN_BIT | KEY_RIGHT_BIT);
                    keyBits &= ~(KEY_UP_BIT | KEY_LEFT_BIT);
                } else if (keyCode == '3') {
                    keyBits |= (KEY_UP_BIT | KEY_RIGHT_BIT);
                    keyBits &= ~(KEY_LEFT_BIT | KEY_DOWN_BIT);
                } else if (keyCode == '7') {
                    keyBits |= (KEY_DOWN_BIT | KEY_LEFT_BIT);
                    keyBits &= ~(KEY_UP_BIT | KEY_RIGHT_BIT);
                } else if (keyCode == '1') {
                    keyBits |= (KEY_UP_BIT | KEY_LEFT_BIT);
                    keyBits &= ~(KEY_RIGHT_BIT | KEY_DOWN_BIT);
                } else if (keyCode == '8'
                        || gameAction == DOWN) {
                    keyBits |= KEY_DOWN_BIT;
                } else if (keyCode == '2'
                        || gameAction == UP) {
                    keyBits |= KEY_UP_BIT;
                } else if (keyCode == '4' || gameAction
                        == LEFT) {
                    keyBits |= KEY_LEFT_BIT;
                    // only one horizontal direction at a time
                    keyBits &= ~KEY_RIGHT_BIT;
                } else if (keyCode == '6' || gameAction
                        == RIGHT) {
                    keyBits |= KEY_RIGHT_BIT;
                    // only one horizontal direction at a time
                    keyBits &= ~KEY_LEFT_BIT;
                } else if (keyCode == '5'
                        || gameAction == FIRE) {
                    // Fire adds FIRE_PRESSED, the bit updateGame reads as drop.
                    keyBits += FIRE_PRESSED;
                }
                // Either soft key pauses play; returning skips the rest of the handler.
                if (softLeft || softRight) {
                    showMenu();
                    return;
                }
                break;
            case GAME_WIN:
                // advanceRows has already raised the level before GAME_WIN, so startGame builds
                // the next level.
                if (softRight || fire) {
                    startGame();
                    repaint();
                    Display.getDisplay(MainMidlet.midlet).callSerially(this);
                    return;
                }
                break;
            case GAME_RESTART:
                // Rebuilds the board at the same level and goes straight to play, skipping the
                // start banner.
                if (fire) {
                    initBoard();
                    screenState = GAME_PLAY;
                    requestRedraw();
                    return;
                }
                break;
            case GAME_BEGIN:
                // Fire leaves the start banner and starts play.
                if (fire) {
                    screenState = GAME_PLAY;
                    requestRedraw();
                    return;
                }
                break;
            case GAME_OVER2:
                // The right soft key or fire frees the sprites and rebuilds them with a new board
                // at the current level.
                if (softRight || fire) {
                    releaseSprites();
                    startGame();
                    repaint();
                    Display.getDisplay(MainMidlet.midlet).callSerially(this);
                    return;
                }
                break;
            case GAME_OVER3:
                // Compares with the last, lowest entry of the sorted table, which the constructor
                // seeds: a score equal to or above it opens name entry, otherwise the main menu
                // opens. Example: lowest 1000 and score 1000 qualifies.
                if (softRight) {
                    releaseSprites();
                    final int lowScore =
                            ((Integer) highScores.elementAt(highNames.size() - 1)).intValue();
                    if (lowScore <= score) {
                        screenState = GAME_NEW_HS;
                        repaint();
                        Display.getDisplay(MainMidlet.midlet).callSerially(this);
                        return;
                    } else {
                        startPlaying();
                        menuSelection = hasSavedGame ? MMENU_RESUME_GAME : MMENU_NEW_GAME;
                    }
                }
                break;
        }
    }

    // ===========================================================================================================
    public final void keyReleased(final int keyCode) {
        // Clears only the bits of the released key, using the same mapping as keyPressed, so
        // releasing one direction leaves another held direction's bit set. keyDown is cleared
        // before updateKeyStates so every flag ends false.
        gameAction = NO_ACTION;
        if (Math.abs(keyCode) != KEY_SOFT_LEFT
                && Math.abs(keyCode) != KEY_SOFT_RIGHT) {
            gameAction = getGameAction(keyCode);
        }
        if (keyCode == '9') {
            keyBits = keyBits & ~(KEY_DOWN_BIT | KEY_RIGHT_BIT);
        } else if (keyCode == '3') {
            keyBits = keyBits & ~(KEY_UP_BIT | KEY_RIGHT_BIT);
        } else if (keyCode == '7') {
            keyBits = keyBits & ~(KEY_DOWN_BIT | KEY_LEFT_BIT);
        } else if (keyCode == '1') {
            keyBits = keyBits & ~(KEY_UP_BIT | KEY_LEFT_BIT);
        } else if (keyCode == '8'
                || gameAction == DOWN) {
            keyBits = keyBits & ~KEY_DOWN_BIT;
        } else if (keyCode == '2'
                || gameAction == UP) {
            keyBits = keyBits & ~KEY_UP_BIT;
        } else if (keyCode == '4' || gameAction
                == LEFT) {
            keyBits = keyBits & ~KEY_LEFT_BIT;
        } else if (keyCode == '6' || gameAction
                == RIGHT) {
            keyBits = keyBits & ~KEY_RIGHT_BIT;
        } else if (keyCode == '5'
                || gameAction == FIRE) {
            keyBits = keyBits & ~FIRE_PRESSED;
        }
        keyDown = false;
        updateKeyStates(keyCode);
    }
    // ===========================================================================================================
    private static void drawSideButton(Graphics g, String text, boolean leftButton) {
        // compute button height
        final int height = fontHeight + 2;
        // Soft key buttons are 54 pixels wide along the bottom of the 128 by 116 area: the left at
        // x 0, the right at 128 - 54 = 74.
        final int offset = leftButton ? 0 : (128 - 54);
        // draw button
        g.setClip(0, 0, 128, 116);
        // face
        g.setColor(0x4D5A81);
        g.fillRect(offset, 116 - height, 54, height);
        // text
        g.setClip(offset, 116 - height, 54, height);
        g.setColor(0xffffff);
        // The clip was narrowed to the button, so drawCentered centres the label inside it.
        drawCentered(text.toLowerCase(),
                116 - height + 1, g);
        // border
        g.setColor(0x000000);
        // The outline is one pixel narrower and shorter than the fill so it stays on the face.
        g.drawRect(offset, 116 - height, 53, height - 1);
    }
    // ===========================================================================================================
    private void drawSideLabel(Graphics g) {
        // Left soft key button shared by the scores, options, name entry, help and image view
        // screens.
        drawSideButton(g, lookupString("17"), true);
    }
    // ===========================================================================================================
    private static void drawTitleBar(Graphics g, String title) {

        // Draws a full-width band at (116 - fontHeight) / 2, the vertical centre, with the title
        // in it; the clip is the full screen, so the title is centred across 128 pixels.
        g.setClip(0, 0, 128,116);
        g.setColor(0x4D5A81);
        g.fillRect(0, ((116 - fontHeight) / 2) - 1, 128,
                fontHeight + 2);
        g.setColor(0xffffff);
        drawCentered(title.toLowerCase(),
                ((116 - fontHeight) / 2), g);
        g.setColor(0x000000);
        g.drawRect(0, ((116 - fontHeight) / 2) - 1, 128 - 1,fontHeight + 2);
    }
    // ===========================================================================================================
    private void drawBackground(Graphics g) {

        // Besides the fill, this sets boardLeft to 16 and boardInset to 32, which the panel
        // drawing reads, so screens draw it before their panels.
        boardLeft = ((128 - 96) / 2);
        boardInset = (boardLeft << 1);

        g.setClip(0, 0, 128, 116);
        g.setColor(0x2B2F3B);
        g.fillRect(0, 0, 128, 116);

        // The splash image is centred on (64, 58), the middle of the 128 by 116 area.
        if(splashImage != null)
            g.drawImage(splashImage, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
    }
    // ===========================================================================================================
    private void drawPanelTitle(Graphics g, String title, final int y) {
        // Writes the title in capitals between colons and pads it with 48 more colons; the clip to
        // the panel width cuts the padding off at the panel edge, so the line fills the panel.
        g.setClip(boardLeft, 0, 128 - boardInset, 116);
        textBuffer.setLength(0);
        textBuffer.append(':');
        textBuffer.append(title.toUpperCase());
        for (int i = 0; i < 48; ++i) {
            textBuffer.append(':');
        }
        g.setColor(0x8699D0);
        drawLeftText(textBuffer.toString(), y + 1, g);
    }
    // ===========================================================================================================
    private void drawRow(Graphics g, String text, final int y, boolean selected) {
        // Fills a row from one pixel above y, fontHeight + 1 tall, darker when selected, centres
        // the lower-case text within the caller's clip and outlines the row.
        g.setColor((selected ? 0x4D5A81 : 0x8699D0));
        g.fillRect(boardLeft, y - 1, 128 - boardInset, fontHeight + 1);
        g.setColor(0xffffff);
        drawCentered(text.toLowerCase(), y, g);
        g.setColor(0x2B2F3B);
        g.drawRect(boardLeft, y - 1, 128 - boardInset, fontHeight + 1);
    }
    // ===========================================================================================================
    private void drawLabeledRow(Graphics g, String label, String value, final int y, boolean selected) {
        // The clip is set to the panel so drawLeftText and drawRightText align the label and value
        // to its edges; colour is left white for the caller.
        g.setClip(boardLeft, 0, 128 - boardInset, 116);
        g.setColor(0xffffff);
        if (selected) {
            g.setColor(0x4D5A81);
            g.fillRect(boardLeft, y - 1, 128 - boardInset, fontHeight + 1);
            g.setColor(0xffffff);
        }
        drawLeftText(label.toLowerCase(), y, g);
        g.setClip(boardLeft, 0, 128 - boardInset, 116);
        drawRightText(value.toLowerCase(), y, g);
        g.setColor(0x2B2F3B);
        g.drawRect(boardLeft, y - 1, 128 - boardInset, fontHeight + 1);
        g.setColor(0xffffff);
    }
    // ===========================================================================================================
    private void drawHighScores(Graphics g) {
        // The panel is sized to the entry count and centred with room for one extra line below.
        // Example: 5 entries with lineSpacing 11 gives height 55 and top (116 - 11 - 55) / 2 = 25.
        // A black rect 4 pixels larger sits behind it as a shadow.
        final int count = highNames.size();
        final int lineSpacing = fontHeight + 1;
        final int height = count * lineSpacing;
        final int y1 = (116 - lineSpacing - height) / 2;
        int y = y1;
        g.setClip(0, 0, 128, 116);
        g.setColor(0x000000);
        g.fillRect(boardLeft, y, 128 - boardInset + 4, height + 4);
        g.setColor(0x8699D0);
        g.fillRect(boardLeft, y, 128 - boardInset, height);

        int i = 0;
        while (i < count) {
            drawLabeledRow(g,
                    getHighScoreName(i),
                    String.valueOf(getHighScoreValue(i)),
                    y + 1,
                    false);
            y += lineSpacing;
            ++i;
        }
        // border
        g.setClip(0, 0, 128, 116);
        g.setColor(0x000000);
        g.drawRect(boardLeft, y1, 128 - boardInset + 4, height + 4);
        if (sending) {
            drawTitleBar(g, lookupString("22"));
        } else {
            drawSideLabel(g);
            drawSideButton(g, lookupString("21"), false);
        }
    }
    // ===========================================================================================================
    private void drawOptions(Graphics g) {
        // The panel holds a title line and three rows, so its height is 4 * lineSpacing, centred
        // vertically.
        final int lineSpacing = fontHeight + 1;
        drawSideLabel(g);
        drawSideButton(g, lookupString("16"), false);
        g.setClip(boardLeft, 0, 128 - boardLeft, 116);
        final int height = lineSpacing + (3 * lineSpacing);
        final int y1 = (116 - height) / 2;
        int y = y1;
        g.setColor(0x000000);
        g.fillRect(boardLeft, y, 128 - boardInset + 4, height + 4);
        g.setColor(0x8699D0);
        g.fillRect(boardLeft, y, 128 - boardInset, height);

        g.setColor(0x2B2F3B);
        g.fillRect(boardLeft, y, 128 - boardInset, lineSpacing);
        drawPanelTitle(g, lookupString("4"), y);
        y += lineSpacing;

        g.setColor(0xf000);
        // A row is highlighted when its y falls between selY1 and selY2. Rows are lineSpacing
        // apart and the band starts one pixel above row optionIndex and is lineSpacing tall, so
        // only row optionIndex falls inside it.
        final int selY1 = (y + (optionIndex * lineSpacing)) - 1;
        final int selY2 = selY1 + lineSpacing;

        g.setColor(0xffffff);

        // draw vibrate item
        int y2 = y + lineSpacing;
        drawLabeledRow(g,
                lookupString("11"),
                vibrateOn ? lookupString("18") : lookupString("19"),
                y,
                y >= selY1 && y <= selY2);
        // draw sound item
        y = y2;
        y2 = y + lineSpacing;
        drawLabeledRow(g,
                lookupString("12"),
                soundOn ? lookupString("18") : lookupString("19"),
                y,
                y >= selY1 && y <= selY2);
        // draw volume item
        y = y2;
        // The volume value is shown as the number followed by '%'.
        drawLabeledRow(g,
                lookupString("13"),
                new StringBuffer().append(volume).append('%').toString(),
                y,
                y >= selY1 && y <= selY2);

        // border
        g.setClip(0, 0, 128, 116);
        g.setColor(0x000000);
        g.drawRect(boardLeft, y1, 128 - boardInset + 4, height + 4);
    }
    // ===========================================================================================================
    private void drawNameEntry(Graphics g) {
        // Name entry: six character cells centred in the panel with the cursor cell highlighted.
        // Cell width comes from the small font's 'A' plus 4 pixels, while the characters are drawn
        // in the large font.
        drawBackground(g);
        drawSideLabel(g);
        textBuffer.setLength(0);
        textBuffer.append(lookupString("16"));
        drawSideButton(g, textBuffer.toString(), false);

        final int lineSpacing = fontHeight;
        Font largeFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_LARGE);
        final int textHeight = largeFont.getHeight();
        // Example: an 'A' 6 pixels wide gives 10-pixel cells, so the row is 60 wide and starts at
        // (128 - 60) / 2 = 34.
        final int charWidth = font.stringWidth("A") + 4;
        int textWidth = 0;
        final int numChars = 6;
        int i = 0;
        while (i < numChars) {
            textWidth += charWidth;
            ++i;
        }
        g.setClip(0, 0, 128, 116);
        final int height = lineSpacing + textHeight + 2 + 2;
        final int y1 = (116 - height) / 2;
        int y = y1;
        final int x = (g.getClipWidth() - textWidth) / 2;
        g.setClip(0, 0, 128, 116);
        g.setColor(0x000000);
        g.fillRect(boardLeft, y, 128 - boardInset + 4, height + 4);
        g.setColor(0x8699D0);
        g.fillRect(boardLeft, y, 128 - boardInset, height);

        g.setColor(0x2B2F3B);
        g.fillRect(boardLeft, y, 128 - boardInset, lineSpacing + 1);
        drawPanelTitle(g,
                lookupString("20"),
                y);
        y += (lineSpacing + 1) + 1;

        // The large font is set only for the characters and restored below, so later text in this
        // paint uses the small font.
        g.setFont(largeFont);
        i = 0;
        while (i < numChars) {
            g.setClip(0, 0, 128, 116);
            if (i == nameCursor) {
                g.setColor(0x4D5A81);
                g.fillRect(x + (i * charWidth) - 2, y, charWidth + 1, textHeight);

            }
            g.setColor(0xffffff);
            g.drawString(String.valueOf(nameChars[i]).toUpperCase(),
                    x + (i * charWidth),
                    y,
                    Graphics.LEFT | Graphics.TOP);
            ++i;
        }

        g.setFont(font);

        // border
        g.setClip(0, 0, 128, 116);
        g.setColor(0x000000);
        g.drawRect(boardLeft, y1, 128 - boardInset + 4, height + 4);
    }
    // ===========================================================================================================
    private void drawGame(Graphics g) {
        // Draws the play screen in layers: the info panel when flagged, background tiles, the
        // cursor column, the drop line and wing sprites, board cells, arms and held cells, the
        // lightning between the arms, particles, score popups and the combo banner. It reads
        // sprites and tileSprite, so initBoard must have run.
        g.setClip(0, 0, 128, 116);
        final int panelHeight = playTop;
        // Centres the digits vertically in the top panel.
        final int digitY = ((panelHeight - imageHeight) / 2);
        // draw game info
        if (needsRedraw) {
            // The top panel is repainted only while needsRedraw is set, by addScore, initBoard or
            // hideNotify, and the flag is cleared at the end.
            g.setClip(0, 0, 128, panelHeight);
            g.setColor(0x424A62);
            g.fillRect(0, 0, 128, panelHeight);
            // draw border
            g.setColor(0x2B2E35);
            g.fillRect(0, 0, 128, 1);
            g.fillRect(0, panelHeight - 1, 128, 1);
            g.setColor(0x6E86CA);
            g.fillRect(0, 1, 128, 1);
            g.drawImage(images[9], 10, panelHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            int digitsWidth = 0;
            textBuffer.setLength(0);
            // A local copy of budget is clamped at 0 for display, since combos can take the field
            // below zero.
            int budget = BlockCanvas.budget;
            if (budget < 0) {
                budget = 0;
            }
            textBuffer.append(budget);
            drawDigits(textBuffer.toString(),
                    20,
                    digitY,
                    g);
            g.setClip(0, 0, 128, 116);
            // draw level
            g.drawImage(images[10], 60, (panelHeight / 2) + 1, Graphics.HCENTER | Graphics.VCENTER);
            textBuffer.setLength(0);
            textBuffer.append(level + 1);
            drawDigits(textBuffer.toString(),
                    70,
                    digitY,
                    g);
            textBuffer.setLength(0);
            textBuffer.append(score);
            // The score is right-aligned by reserving one cell more than it has digits. Example:
            // "150" with 5-pixel cells starts at 128 - 20 = 108.
            digitsWidth = (textBuffer.length() + 1) * charWidth;
            drawDigits(textBuffer.toString(),
                    128 - digitsWidth,
                    digitY,
                    g);

            needsRedraw = false;
        }
        // draw background
        g.setClip(0, playTop, 128, 116);
        // Tiles images[4] over the play area, stepping by its width on both axes, so the tile is
        // treated as square.
        int x = 0;
        while (x < 128) {
            int y = playTop;
            while (y < 116) {
                g.drawImage(images[4], x, y, Graphics.TOP | Graphics.LEFT);
                y += tileWidth;
            }
            x += tileWidth;

        }
        // draw cursor column
        int columnX = boardX + (cursorColumn * cellWidth);
        // Overlays images[5] down the cursor's column, clipped to one cell width.
        g.setClip(columnX, playTop, cellWidth, 116);
        x = playTop;
        while (x < 116) {
            g.drawImage(images[5], columnX, x, Graphics.TOP | Graphics.LEFT);
            x += tileWidth;
        }
        // render game grid
        g.setClip(0, playTop, 128, 116);
        int rowY = playTop;
        // The drop line sits 12 cell heights below playTop, at the bottom of row 11; the wing
        // sprites, frames 0 and 1, are centred on it at the two screen edges.
        int rowY1 = rowY + (12 * cellHeight);
        // draw drop rail
        g.setColor(0xff0000);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(0, rowY1, 128, rowY1);
        g.setStrokeStyle(Graphics.SOLID);
        // draw platforms
        sprites[7].setFrame(0);
        sprites[7].setPosition(0, rowY1 - (wingHeight / 2));
        sprites[7].paint(g);
        sprites[7].setFrame(1);
        sprites[7].setPosition(128 - wingWidth, rowY1 - (wingHeight / 2));
        sprites[7].paint(g);
        // draw current board
        int i = 0;
        // Rows are drawn from row 0 at playTop downward; each non-empty cell shows the tileSprite
        // frame equal to its tile index, 0 to 10.
        while (i < 12) {
            int colX = 0;
            int j = 0;
            while (j < 8) {
                x = board[i][j];
                if (x != NONE) {
                    tileSprite.setFrame(x);
                    tileSprite.setPosition(boardX + colX, rowY);
                    tileSprite.paint(g);
                }
                colX += cellWidth;
                ++j;
            }
            rowY += cellHeight;
            ++i;
        }
        final int count = countNonEmpty(pendingCells);
        // draw pointy thing
        int pointyX = boardX + (cursorColumn * cellWidth);
        // The cursor sits one cell above the bottom edge, and held cells stack upward from the
        // cell above it.
        final int pointyY = 116 - cellHeight;
        // draw arms
        g.setClip(pointyX, 0, cellWidth, 116);
        g.drawImage(images[3], pointyX, (pointyY + (sideHeight / 2)) - sideImageHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, playTop, 128, 116);
        sprites[2].setFrame(0);
        // With cells held, the arms sit just outside the column and move by half the bounce; with
        // nothing held they move half a cell, 8 pixels, inward over the column.
        x = (pointyX - sideWidth) + ((count > 0 ? bounceOffset : cellWidth) / 2);
        sprites[2].setPosition(x, pointyY - (sideHeight / 2));
        sprites[2].paint(g);
        sprites[2].setFrame(1);
        x = (pointyX + cellWidth) - ((count > 0 ? bounceOffset : cellWidth) / 2);
        sprites[2].setPosition(x, pointyY - (sideHeight / 2));
        sprites[2].paint(g);
        int cellBaseY = (pointyY - cellHeight);
        int cellY = cellBaseY;
        int lightningY = cellBaseY;
        // The lightning height depends on the arm sprite height: 2 pixels lower for 16, 4 lower
        // for 21, otherwise level with the held-cell base.
        switch (sideHeight) {
            case 16:
                lightningY += 2;
                break;
            case 21:
                lightningY += 4;
                break;
        }
        // draw the held cells
        i = 0;
        // Held cells are drawn upward one cell height apart, shifted by the bounce offset.
        while (i < count) {
            x = pendingCells[i];
            if (x != NONE) {
                tileSprite.setFrame(x);
                tileSprite.setPosition(pointyX,
                        cellY - bounceOffset);
                tileSprite.paint(g);
            }
            cellY -= cellHeight;
            ++i;
        }
        // draw lightning bolt
        if (count > 0) {
            // Drawn only while holding cells and with arms taller than 9 pixels. The path across
            // the column is walked in 8.8 fixed point, one pixel a step along the longer axis, and
            // every 1 to 3 steps, at random, a segment is drawn to the current point jittered by
            // up to 3 pixels.
            if (sideHeight > 9) {
                g.setColor(0x00ffff);
                int toX = pointyX + cellWidth;
                int toY = lightningY;
                int fromX = pointyX;
                int fromY = lightningY;
                int vecX = toX - fromX;
                int vecY = toY - fromY;
                int zigSize = Math.abs(Math.abs(vecX) > Math.abs(vecY) ? vecX : vecY);
                int rndInt = randomInt(3);
                // Per-step increments in 8.8 fixed point. Example: a 16-pixel horizontal run has
                // zigSize 16 and increaseX = (16 << 16) / (16 << 8) = 256, one pixel a step, with
                // increaseY 0.
                int increaseX = ((vecX << 8) << 8) / (zigSize << 8);
                int increaseY = ((vecY << 8) << 8) / (zigSize << 8);
                int zigX = fromX << 8;
                int zigY = fromY << 8;
                g.drawLine(fromX, fromY, fromX, fromY);
                int step = 1;
                while (step <= zigSize) {
                    zigX += increaseX;
                    zigY += increaseY;
                    if (rndInt > 0) {
                        --rndInt;
                    } else {
                        rndInt = randomInt(3);
                        int nextX1 = (zigX >> 8) + randomOffset(4);
                        int nextY1 = (zigY >> 8) + randomOffset(4);
                        g.drawLine(fromX, fromY, nextX1, nextY1);
                        fromX = nextX1;
                        fromY = nextY1;
                    }
                    ++step;
                }
            }
        }

        i = 0;
        // Each live particle is a filled square of its size centred on its position.
        while (i < particleX.length) {
            if (particleX[i] != NONE) {
                g.setColor(particleColor[i]);
                x = particleSize[i] / 2;
                g.fillRect(particleX[i] - x, particleY[i] - x, particleSize[i], particleSize[i]);
            }
            ++i;
        }

        // Each popup shows "count x multiplier" at its spot and moves 2 pixels down a paint; when
        // popupLife, 15 from clearMarkedCells, runs out the slot is freed. This state advances in
        // paint, not in the frame update.
        final int cnt = popupX.length;
        g.setColor(0xffffff);
        i = 0;
        while (i < cnt) {
            if (popupX[i] != NONE) {
                int px = popupX[i];
                int py = popupY[i];
                textBuffer.setLength(0);
                textBuffer.append(popupCount[i]);
                textBuffer.append(" x ");
                textBuffer.append(popupMultiplier[i]);
                g.drawString(textBuffer.toString(), px, py, (Graphics.LEFT | Graphics.TOP));
                popupY[i] += 2;
                popupLife[i]--;
                if (popupLife[i] <= 0) {
                    popupX[i] = NONE;
                }
            }
            ++i;
        }

        // draw combo
        if (comboTimer > 0) {
            // The banner slides 15 pixels a paint while its centre is left of 64, then snaps to
            // 64. Example from 0: 15, 30, 45, 60, 75, then 64. Below a timer of 10 it keeps
            // sliding by 15.
            if (comboTimer < 10) {
                comboX += 15;
            } else if (comboX < 64) {
                comboX += 15;
            } else {
                comboX = 64;
            }

            Sprite comboSprite = sprites[11];

            comboSprite.setPosition(comboX - (comboWidth / 2), comboY - (comboSprite.getHeight() / 2));
            comboSprite.paint(g);
        }
    }
    // ===========================================================================================================
    public final void paint(Graphics g) {
        // by default paint all text in small font size
        g.setFont(font);
        // paint runs three switches in turn: board states, then menu and panel screens, then the
        // splash, loader and sound prompt. GAME_PAUSE and CONFIG_PAUSE match in the first two, so
        // their panels draw over the frozen board.
        switch (screenState) {
            case GAME_PLAY:
            case GAME_PAUSE:
            case CONFIG_PAUSE:
                drawGame(g);
                break;
            // Win banner over the finished board.
            case GAME_WIN: {
                drawGame(g);
                g.setColor(0xffffff);
                drawTitleBar(g, lookupString("27"));
                break;
            }
            case GAME_BEGIN: {
                drawGame(g);
                drawTitleBar(g, lookupString("26"));
                break;
            }
            // This end screen draws over the plain background, not the board.
            case GAME_OVER2: {
                drawBackground(g);
                g.setClip(0, 0, 128, 116);
                drawTitleBar(g, lookupString("29"));
                textBuffer.setLength(0);
                textBuffer.append(lookupString("3"));
                String text = textBuffer.toString().toLowerCase();
                drawSideButton(g, text, false);
                break;
            }
            // Game over banner over the final board, with the right soft key button that leads on
            // to the score check.
            case GAME_OVER3: {
                drawGame(g);
                g.setClip(0, 0, 128, 116);
                drawTitleBar(g, lookupString("28"));
                textBuffer.setLength(0);
                textBuffer.append(lookupString("3"));
                String text = textBuffer.toString().toLowerCase();
                drawSideButton(g, text, false);
                break;
            }
        }
        switch (screenState) {
            case GAME_MENU: {
                drawBackground(g);
                // construct menu items
                int count = mainMenuItems.size();
                final int lineSpacing = fontHeight + 1;
                // Height starts at count + 1 lines. Without a save the hidden resume line is taken
                // off and a title line is drawn; with a save the title is left out; both come to
                // six lines. Example with lineSpacing 11: 66 pixels, top at (116 - 66) / 2 = 25.
                int height = count * lineSpacing;
                height += lineSpacing;
                height -= (hasSavedGame ? 0 : lineSpacing);
                height -= (hasSavedGame ? lineSpacing : 0);
                final int y1 = (116 - height) / 2;
                int y = y1;
                g.setColor(0x000000);
                g.fillRect(boardLeft, y, 128 - boardInset + 4, height + 4);
                g.setColor(0x8699D0);
                g.fillRect(boardLeft, y, 128 - boardInset, height);

                if (!hasSavedGame) {
                    g.setColor(0x2B2F3B);
                    g.fillRect(boardLeft, y, 128 - boardInset, lineSpacing);
                    drawPanelTitle(g,
                            lookupString("0"),
                            y);
                    y += lineSpacing;
                }
                int i = 0;
                g.setClip(0, 0, 128, 116);
                while (i < count) {
                    // the resume item is only shown with a saved game
                    if (i >= (hasSavedGame ? MMENU_RESUME_GAME : MMENU_NEW_GAME)) {
                        drawRow(g, mainMenuItems.elementAt(i).toString(),
                                y + 1,
                                i == menuSelection);
                        y += lineSpacing;
                    }
                    ++i;
                }
                // border
                g.setClip(0, 0, 128, 116);
                g.setColor(0x000000);
                g.drawRect(boardLeft, y1, 128 - boardInset + 4, height + 4);

                break;
            }
            case CONFIG:
                drawBackground(g);
                drawOptions(g);
                break;
            case GAME_SCORES:
                drawBackground(g);
                drawHighScores(g);
                break;
            case GAME_NEW_HS:
                drawBackground(g);
                drawNameEntry(g);
                break;
            // Shows up to linesPerPage lines starting at pageIndex * linesPerPage.
            case HELP_SCREEN: {
                drawBackground(g);
                // determine which text lines to display
                final int firstLine = (pageIndex * linesPerPage);
                final int lastLine = helpLines.size();
                final int lineSpacing = fontHeight + 1;
                int height = (linesPerPage * lineSpacing) + 2;
                // A short last page shrinks the panel to its lines. Example: 20 lines at 9 per
                // page, page 3 holds 2 lines, so height is 2 * 11 = 22.
                if ((lastLine - firstLine) < linesPerPage) {
                    height = (lastLine - firstLine) * lineSpacing;
                }
                g.setClip(0, 0, 128, 116);
                g.setColor(0x000000);
                g.fillRect(10, 2, 112, height + 4);
                g.setColor(0x8699D0);
                g.fillRect(10, 2, 108, height);
                g.setClip(0, 0, 128, 116);
                g.setColor(0xffffff);

                // draw help text
                int i = firstLine;
                while (i < lastLine && i < (firstLine + linesPerPage)) {
                    g.drawString((String) helpLines.elementAt(i),
                            13, 3 + ((i - firstLine) * lineSpacing),
                            Graphics.LEFT | Graphics.TOP);
                    ++i;
                }
                // border
                g.setClip(0, 0, 128, 116);
                g.setColor(0x000000);
                g.drawRect(10, 2, 112, height + 4);
                drawSideLabel(g);
                // add page menu
                if (pageCount > 1) {
                    // The page indicator, "page/pages", appears on the right soft key only when
                    // there is more than one page.
                    textBuffer.setLength(0);
                    textBuffer.append(pageIndex + 1).append('/').append(pageCount);
                    drawSideButton(g, textBuffer.toString(),
                            false);
                }
                break;
            }
            case GAME_PAUSE: {
                // The count includes the title line, so the panel holds the title plus the four
                // pause items.
                final int count = pauseMenuItems.size() + 1;
                final int lineSpacing = fontHeight + 1;
                final int height = count * lineSpacing;
                final int y1 = (116 - height) / 2;
                int y = y1;
                g.setClip(0, 0, 128, 116);
                g.setColor(0x000000);
                g.fillRect(boardLeft, y, 128 - boardInset + 4, height + 4);
                g.setColor(0x8699D0);
                g.fillRect(boardLeft, y, 128 - boardInset, height);


                g.setColor(0x2B2F3B);
                g.fillRect(boardLeft, y, 128 - boardInset, lineSpacing);
                drawPanelTitle(g, lookupString("1"),
                        y);
                int i = 0;
                y += lineSpacing;
                while (i < (count - 1)) {
                    drawRow(g,
                            pauseMenuItems.elementAt(i).toString(),
                            y,
                            i == menuSelection);
                    y += lineSpacing;
                    ++i;
                }
                // border
                g.setClip(0, 0, 128, 116);
                g.setColor(0x000000);
                g.drawRect(boardLeft, y1, 128 - boardInset + 4, height + 4);
                break;
            }
            case CONFIG_PAUSE:
                drawOptions(g);
                break;
            case IMAGE_VIEW: {
                g.setClip(0, 0, 128, 116);
                g.setColor(0x8699D0);
                g.fillRect(0, 0, 128, 116);
                // When levelCount is positive, /b0.png is loaded on first paint and cached in
                // viewImage, with a "1/levelCount" label; otherwise a status bar is shown.
                if (levelCount > 0) {
                    if (viewImage == null) {
                        try {
                            viewImage = Image.createImage(new StringBuffer().append("/b").append(0).append(".png").toString());
                        } catch (Exception e) {
                        }
                    }
                    g.drawImage(viewImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    textBuffer.setLength(0);
                    textBuffer.append(1);
                    textBuffer.append("/");
                    textBuffer.append(levelCount);
                    g.setColor(0x555555);
                    g.fillRect(0, 116 - fontHeight - 2, font.stringWidth(textBuffer.toString()) + 4, fontHeight + 2);
                    g.setColor(0xffffff);
                    drawSideButton(g, textBuffer.toString(), false);
                } else {
                    drawTitleBar(g, lookupString("24"));
                }
                drawSideLabel(g);
                break;
            }
        }
        switch (screenState) {
            case SPLASH:
                g.setColor(0x2B2F3B);
                g.fillRect(0, 0, 128, 116);
                if(splashImage != null)
                    g.drawImage(splashImage, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case LOADER:
                g.setColor(0x2B2F3B);
                g.fillRect(0, 0, 128, 116);
                if(splashImage != null)
                    g.drawImage(splashImage, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
                // The bar shows until imageIndex reaches imageCount - 1, the last image.
                if (imageCount > 0) {
                    if (imageIndex < (imageCount - 1)) {
                        g.setColor(0x2B2F3B);
                        g.fillRect(0, 116 - fontHeight - 2,
                                128,
                                fontHeight + 2);
                        int width = 0;
                        // Fixed-point fraction: (imageIndex << 16) / ((imageCount - 1) << 8) is
                        // the share done in 8.8 form, << 15 >> 8 scales it by 128 and the last >>
                        // 8 drops the fraction. Example: index 5 of 11 gives (5 << 16) / (10 << 8)
                        // = 128, then 16384, then 64 pixels, half the width.
                        width = ((((imageIndex << 8) << 8)
                                / ((imageCount - 1) << 8)) << 15) >> 8;
                        width = width >> 8;
                        g.setColor(0x4D5A81);
                        g.fillRect(0, 116 - fontHeight - 2, width, fontHeight + 2);
                        // draw loading text
                        g.setColor(0xffffff);
                        // The label is drawn once over the whole bar and again clipped to the
                        // filled part.
                        drawCenteredInCanvas(lookupString("25"),
                                116 - fontHeight - 1,
                                g,
                                this);
                        g.setClip(0, 0, width, 116);
                        g.setColor(0xffffff);
                        drawCenteredInCanvas(lookupString("25"),
                                116 - fontHeight - 1,
                                g,
                                this);
                        g.setColor(0x000000);
                        g.drawRect(0, 116 - fontHeight - 2,
                                128,
                                fontHeight + 2);
                    }
                }
                break;
            case SOUND_PROMPT:
                g.setColor(0x2B2F3B);
                g.fillRect(0, 0, 128, 116);
                g.setColor(0xffffff);
                // The question is centred on screen, with string 32 over the left soft key, which
                // turns sound off, and string 31 over the right, which turns it on.
                drawCentered(lookupString("30"),
                        (116 - fontHeight) / 2,
                        g);
                textBuffer.setLength(0);
                textBuffer.append(lookupString("32"));
                drawLeftText(textBuffer.toString(), 116 - fontHeight - 1, g);
                textBuffer.setLength(0);
                textBuffer.append(lookupString("31"));
                drawRightText(textBuffer.toString(), 116 - fontHeight - 1, g);
                break;
        }
    }
    // ===========================================================================================================
    private static void initDefaults() {
        // Defaults: sound on, volume 50, vibrate on; applied before the first load and again
        // whenever the stored settings cannot be read.
        soundOn = true;
        volume = 50;
        vibrateOn = true;
    }
    // ===========================================================================================================
    private static void loadSettings() {
        // Reads the first record of store "A" as int levelCount, boolean sound, byte volume and
        // boolean vibrate, the order saveSettings writes. Any failure, including a missing store,
        // applies the defaults and creates the store.
        boolean ok = false;
        try {
            settingsStore = RecordStore.openRecordStore(SETTINGS_RECORDSTORE, false);
            // Only the first record in enumeration order is read; saveSettings writes record ID 1.
            RecordEnumeration recEnum = settingsStore.enumerateRecords(null, null, false);
            int nId = recEnum.nextRecordId();
            byte[] record = settingsStore.getRecord(nId);
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(record));
            levelCount = din.readInt();
            soundOn = din.readBoolean();
            volume = din.readByte();
            vibrateOn = din.readBoolean();
            settingsStore.closeRecordStore();
            ok = true;
        } catch (Exception ex) {
            ok = false;
            // A record that fails to parse leaves the store open: close it.
            try {
                settingsStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
        if (!ok) {
            // default settings
            initDefaults();
            // write default settings
            try {
                settingsStore = RecordStore.openRecordStore(SETTINGS_RECORDSTORE, true);
                // The default record is written only into an empty store, so an existing record is
                // not duplicated.
                if (settingsStore.getNumRecords() == 0) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    DataOutputStream dout = new DataOutputStream(out);
                    dout.writeBoolean(soundOn);
                    dout.writeByte(volume);
                    dout.writeBoolean(vibrateOn);
                    settingsStore.addRecord(out.toByteArray(), 0, out.toByteArray().length);
                }
                settingsStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }
    // ===========================================================================================================
    private static void saveSettings() {
        // Overwrites record ID 1 in place. The store is opened without create, so loadSettings
        // must have created it; if the store or record is missing the exception is swallowed and
        // nothing is stored.
        try {
            settingsStore = RecordStore.openRecordStore(SETTINGS_RECORDSTORE, false);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream bout = new DataOutputStream(out);
            bout.writeInt(levelCount);
            bout.writeBoolean(soundOn);
            bout.writeByte(volume);
            bout.writeBoolean(vibrateOn);
            settingsStore.setRecord(1, out.toByteArray(), 0, out.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // ===========================================================================================================
    private static void writeGameState(DataOutputStream dout) throws IOException {
        // Writes the game in a fixed order that readGameState reads back field for field: level,
        // score, column, drop timer, piece count, budget, the 12 held cells, the 96 board cells,
        // then combo position, count and timer. Level, column, combo count and combo timer are
        // written as single bytes.
        dout.writeByte(level);
        dout.writeInt(score);
        dout.writeByte(cursorColumn);
        dout.writeInt(dropTimer);
        dout.writeInt(pieceCount);
        dout.writeInt(budget);
        int i = 0;
        while (i < 12) {
            dout.writeInt(pendingCells[i]);
            ++i;
        }
        // r and c walk the 12 by 8 board row by row: after column 7, c wraps to 0 and r moves on.
        int r = 0;
        int c = 0;
        i = 0;
        while (i < 96) {
            dout.writeInt(board[r][c]);
            ++i;
            ++c;
            if (c >= 8) {
                c = 0;
                r++;
            }
        }
        dout.writeInt(comboX);
        dout.writeInt(comboY);
        dout.writeByte(comboCount);
        dout.writeByte(comboTimer);
    }
    // ===========================================================================================================
    private static void saveGame() {
        // Deletes the whole store first so it holds exactly one record, then adds the state as a
        // new record; on failure the store is deleted again so no partial save stays. The close in
        // finally may repeat the close in try, and the exception that follows is caught.
        deleteSavedGame();
        try {
            scoreStore = RecordStore.openRecordStore(GAME_RECORDSTORE, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream bout = new DataOutputStream(out);
            writeGameState(bout);
            scoreStore.addRecord(out.toByteArray(), 0, out.toByteArray().length);
            scoreStore.closeRecordStore();
        } catch (Exception ex) {
            deleteSavedGame();
        } finally {
            try {
                if (scoreStore != null) {
                    scoreStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }
    // ===========================================================================================================
    private static void deleteSavedGame() {
        // Deleting the whole store removes the save; with no store the exception is ignored.
        try {
            RecordStore.deleteRecordStore(GAME_RECORDSTORE);
        } catch (Exception ex) {
        }
    }
    // ===========================================================================================================
    private static void readGameState(DataInputStream din) throws IOException {
        // Must mirror writeGameState exactly, since every read depends on the fields before it.
        level = din.readByte();
        score = din.readInt();
        cursorColumn = din.readByte();
        dropTimer = din.readInt();
        pieceCount = din.readInt();
        budget = din.readInt();
        int i = 0;
        while (i < 12) {
            pendingCells[i] = din.readInt();
            ++i;
        }
        int r = 0;
        int c = 0;
        i = 0;
        while (i < 96) {
            board[r][c] = din.readInt();
            ++i;
            ++c;
            if (c >= 8) {
                c = 0;
                r++;
            }
        }
        comboX = din.readInt();
        comboY = din.readInt();
        comboCount = din.readByte();
        comboTimer = din.readByte();
    }
    // ===========================================================================================================
    private void loadGame() {
        // Frees the sprites and resets to a fresh level-0 board through resetGame, which also
        // rebuilds the sprites and opens GAME_BEGIN, then reads the saved state over it. If
        // reading fails partway, fields read before the failure keep their saved values and the
        // rest keep the fresh ones.
        releaseSprites();
        resetGame();
        try {
            scoreStore = RecordStore.openRecordStore(GAME_RECORDSTORE, false);
            RecordEnumeration enumItem = scoreStore.enumerateRecords(null, null, false);
            int i = enumItem.nextRecordId();
            byte[] record = scoreStore.getRecord(i);
            DataInputStream din = new DataInputStream(
                    new ByteArrayInputStream(record));
            readGameState(din);
            scoreStore.closeRecordStore();
        } catch (Exception ex) {
        } finally {
            try {
                if (scoreStore != null) {
                    scoreStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }
    // ===========================================================================================================
    private static boolean hasSavedGame() {
        // True when store "C" opens and holds at least one record; a missing store throws and
        // gives false. The shared scoreStore field is closed and cleared on both paths.
        boolean rs = false;
        try {
            scoreStore = RecordStore.openRecordStore(GAME_RECORDSTORE, false);
            RecordEnumeration enumItem = scoreStore.enumerateRecords(null, null, false);
            rs = enumItem.numRecords() > 0;
            scoreStore.closeRecordStore();
            scoreStore = null;
            System.gc();
        } catch (Exception ex) {
            rs = false;
        }
        if (scoreStore != null) {
            try {
                scoreStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
        scoreStore = null;
        System.gc();
        return rs;
    }

    private void clearHighScores() {
        highNames.removeAllElements();
        highScores.removeAllElements();
    }
    // ===========================================================================================================
    private void addHighScore(String name, int score) {
        // Appends to both vectors together; nothing is sorted or trimmed here.
        highNames.addElement(name);
        highScores.addElement(new Integer(score));
    }
    // ===========================================================================================================
    private String getHighScoreName(int index) {
        return (String) highNames.elementAt(index);
    }
    // ===========================================================================================================
    private int getHighScoreValue(int index) {
        return ((Integer) highScores.elementAt(index)).intValue();
    }
    // ===========================================================================================================
    private static void sortHighScores(Vector scores, Vector names) {
        // Sorts into descending order: for each i, every later j with a higher score is swapped
        // into place, moving its name with it, and equal scores stay in place. Example: 5, 9, 7
        // becomes 9, 5, 7 at i = 0, then 9, 7, 5 at i = 1. Entries past the fifth are then
        // removed.
        for (int i = 0; i < scores.size() - 1; ++i) {
            for (int j = i + 1; j < scores.size(); ++j) {
                final int score = ((Integer) scores.elementAt(i)).intValue();
                final int testScore =
                        ((Integer) scores.elementAt(j)).intValue();
                // swap if necessary
                if (testScore > score) {
                    final Integer tempScore = ((Integer) scores.elementAt(i)),
                            tempScore2 = ((Integer) scores.elementAt(j));
                    final String tempName = ((String) names.elementAt(i)),
                            tempName2 = ((String) names.elementAt(j));

                    scores.setElementAt(tempScore2, i);
                    names.setElementAt(tempName2, i);
                    scores.setElementAt(tempScore, j);
                    names.setElementAt(tempName, j);

                    System.gc();
                }
            }
        }
        // keep the best five
        if (scores.size() > 5) {
            do {
                scores.removeElementAt(5);
                names.removeElementAt(5);
            } while (scores.size() > 5);
        }
    }
    // ===========================================================================================================
    private void loadHighScores() {
        // Replaces the seeded table with store "B", one UTF name and one int per record, only when
        // the store has records; otherwise the constructor's defaults stay. The loaded table is
        // then sorted and trimmed to five.
        RecordStore store = null;
        int nId = 0;
        ByteArrayInputStream in = null;
        DataInputStream din = null;
        byte[] record;
        try {
            store = RecordStore.openRecordStore(HIGH_SCORES_RECORDSTORE, false);
            // The defaults are cleared only once records are known to exist.
            if (store.getNumRecords() > 0) {
                clearHighScores();
                try {
                    RecordEnumeration enumItem = store.enumerateRecords(null, null, false);
                    do {
                        nId = enumItem.nextRecordId();
                        record = store.getRecord(nId);
                        in = new ByteArrayInputStream(record);
                        din = new DataInputStream(in);
                        din.reset();
                        addHighScore(din.readUTF(), din.readInt());
                        in = null;
                        din = null;
                    } while (enumItem.hasNextElement());
                    System.gc();
                    sortHighScores(highScores, highNames);
                } catch (RecordStoreNotOpenException ignore) {
                }
            }
        } catch (IOException e) {
        } catch (RecordStoreException re) {
        } finally {
            try {
                if (din != null) {
                    din.close();
                }
                if (in != null) {
                    in.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (IOException ioe) {
            } catch (RecordStoreException e2) {
            }
        }
    }
    // ===========================================================================================================
    private void saveHighScores() {
        // Rewrites store "B" from scratch, then adds one record per entry as a UTF name followed
        // by an int score, the layout loadHighScores reads.
        RecordStore store = null;
        ByteArrayOutputStream out = null;
        DataOutputStream dout = null;

        try {

            store = RecordStore.openRecordStore(HIGH_SCORES_RECORDSTORE, true);

            // Deletes records one at a time, each time taking a fresh enumeration and deleting its
            // first ID, until none remain.
            if (store.getNumRecords() > 0) {
                do {
                    RecordEnumeration enumItem = store.enumerateRecords(null,
                            null,
                            false);
                    int i = enumItem.nextRecordId();
                    store.deleteRecord(i);
                } while (store.getNumRecords() > 0);
            }

            byte[] bytes;
            final int count = highNames.size();
            int i = 0;
            // Each entry gets its own stream, so each record holds exactly one name and score.
            while (i < count) {
                out = new ByteArrayOutputStream();
                dout = new DataOutputStream(out);
                dout.writeUTF(getHighScoreName(i));
                dout.writeInt(getHighScoreValue(i));
                bytes = out.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
                bytes = null;
                out = null;
                dout = null;
                ++i;
            }

            System.gc();

        } catch (IOException e) {
        } catch (RecordStoreException re) {
        } finally {
            try {
                if (dout != null) {
                    dout.close();
                }
                if (out != null) {
                    out.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (IOException ioe) {
            } catch (RecordStoreException e2) {
            }
        }

    }
    // ===========================================================================================================
    private void updateParticles() {
        // Moves each live particle by a tenth of its velocity, then adds its acceleration to the
        // velocity; once its life reaches 0 the slot is freed on the next call. Example: velocity
        // 24 moves 2 pixels by integer division and, with acceleration 1, becomes 25.
        int i = 0;
        while (i < particleX.length) {
            if (particleX[i] == NONE) {
                ++i;
                continue;
            }
            if (particleLife[i] <= 0) {
                particleX[i] = NONE;
            } else {
                --particleLife[i];
                particleX[i] += (particleVelX[i] / 10);
                particleY[i] += (particleVelY[i] / 10);
                particleVelX[i] += particleAccelX[i];
                particleVelY[i] += particleAccelY[i];
            }
            ++i;
        }
    }
    // ===========================================================================================================
    private void setVolume(int value) {
        // Does nothing without a player; the level is the 0 to 100 value kept in volume.
        if (musicPlayer != null) {
            ((VolumeControl) musicPlayer.getControl(
                    "VolumeControl")).setLevel(value);
        }
    }
    // ===========================================================================================================
    private static void vibrate(int timeout) {
        // Honours the vibrate setting; failures from the display call are ignored.
        if (vibrateOn) {
            try {
                Display.getDisplay(MainMidlet.midlet).vibrate(timeout);
            } catch (Exception ex) {
            }
        }
    }
    // ===========================================================================================================
    public final void stopMusic() {
        // Stops and releases the player and clears the field, so startMusic builds a new one next
        // time.
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer = null;
            }
        } catch (Exception e) {
        }
    }
    // ===========================================================================================================
    private void submitScore() {
        // Runs on the thread started from the scores screen. It sets sending and flushes a repaint
        // so the status bar shows, sends every table entry with postScore, then shows a 3-second
        // alert with the last response, or a failure alert if a send throws, and returns to this
        // canvas.
        sending = true;
        repaint();
        serviceRepaints();

        try {
            int score, count;
            String name;
            String response = "";
            count = highScores.size();
            // The first send that throws skips the remaining entries and goes to the failure
            // alert.
            for (int i = 0; i < count; ++i) {
                name = (String) highNames.elementAt(i);
                score = ((Integer) highScores.elementAt(i)).intValue();
                response = postScore(name, score, "");
            }

            // The success alert names the response of the last send only.
            Alert alert = new Alert(GAME_TITLE,
                    new StringBuffer().append("SUCCESS").append(' ').append(response).toString(),
                    null,
                    AlertType.INFO);
            alert.setTimeout(3000);
            Display.getDisplay(MainMidlet.midlet).setCurrent(alert, this);

        } catch (Exception ex) {
            final Alert alert = new Alert(GAME_TITLE,
                    "FAILURE",
                    null,
                    AlertType.ERROR);
            alert.setTimeout(3000);
            Display.getDisplay(MainMidlet.midlet).setCurrent(alert, this);
        } finally {
            sending = false;
        }

    }
    // ===========================================================================================================
    private String postScore(final String name, final int score, String phoneNumber) throws IOException {
        // Packs the game title, name, score, a fixed device string, the language and the
        // phoneNumber argument into one text, fields joined by ';', scrambles it with xorChars,
        // hex-encodes it and appends it to the fixed base URL in urlChars as its query value. It
        // then sends a GET and returns the response body, or an empty string.
        char[] urlChars = {'h', 't', 't', 'p', ':', '/', '/', 'w', 'w', 'w', '.', 's', 'c', 'o', 'r', 'e', 's', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 's', 'c', 'o', 'r', 'e', '.', 'p', 'h', 'p', '?', 'a', '='};
        String result;
        String title = GAME_TITLE;
        String device = "motorola";
        String language = "en";
        {
            StringBuffer buffer = new StringBuffer();
            // pack player data
            buffer.append(title);
            buffer.append(';');
            buffer.append(name);
            buffer.append(';');
            buffer.append(score);
            buffer.append(';');
            buffer.append(device);
            buffer.append(';');
            buffer.append(language);
            buffer.append(';');
            buffer.append(phoneNumber);
            // phoneNumber is reused to hold the packed text, e.g.
            // "<title>;player;1000;<device>;en;" when the argument adds nothing.
            phoneNumber = buffer.toString();
            buffer = null;
        }
        // scramble player data
        result = xorChars(phoneNumber.toCharArray());
        phoneNumber = null;
        {
            // convert data to base 16
            result = toHexString(result.toCharArray());
            // construct URL
            StringBuffer buffer = new StringBuffer();
            buffer.append(new String(urlChars));
            buffer.append(result);
            result = buffer.toString();
            urlChars = null;
            buffer = null;
        }
        HttpConnection connection = null;
        InputStream in = null;
        {
            try {
                // Connector.open blocks on the network, which is why this runs off the event
                // thread.
                connection = (HttpConnection) Connector.open(result);
                connection.setRequestMethod(HttpConnection.GET);
                in = connection.openInputStream();

                // receive result
                repaint();
                serviceRepaints();

                {
                    // With a known Content-Length the body is read in 256-byte chunks until that
                    // many bytes arrive or the stream ends, and becomes a String in the platform
                    // default encoding. With no length, -1, it reads byte by byte to end of
                    // stream, each byte becoming one char.
                    int length = (int) connection.getLength();
                    result = null;
                    if (length > 0) {
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        byte[] chunk = new byte[256];
                        int remaining = length;
                        int n;
                        while (remaining > 0
                                && (n = in.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
                            data.write(chunk, 0, n);
                            remaining -= n;
                        }
                        result = new String(data.toByteArray());
                        data = null;
                        chunk = null;
                    } else {
                        StringBuffer buffer = new StringBuffer();
                        int ch;
                        while ((ch = in.read()) != -1) {
                            buffer.append((char) ch);
                        }
                        result = buffer.toString();
                        buffer = null;
                    }
                }
            } finally {
                // clean up
                if (in != null) {
                    in.close();
                }
                in = null;
                if (connection != null) {
                    connection.close();
                }
                connection = null;
            }
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    // ===========================================================================================================
    private static String xorChars(char[] chars) {
        // Each output char is the input char XORed with the previous input char, the first one
        // with the text length. Example: "ab", length 2, gives 'a' ^ 2 = 0x63 and 'b' ^ 'a' =
        // 0x03.
        String result = "";
        char previous = (char) chars.length;
        int i = 0;
        while (i < chars.length) {
            result = new StringBuffer().append(result).append((char) (chars[i] ^ previous)).toString();
            previous = chars[i];
            ++i;
        }
        return result;
    }

    // ===========================================================================================================
    private static String toHexString(char[] chars) {
        // Writes each char's low byte as two upper-case hex digits after a "0x" prefix; bits above
        // the low byte are dropped. Example: chars 0x63 and 0x03 give "0x6303".
        String result = "0x";
        byte nibble;
        int i = 0;
        while (i < chars.length) {
            if ((nibble = (byte) ((chars[i] >> 4) & 15)) < 10) {
                result = new StringBuffer().append(result).append((char) (48 + nibble)).toString();
            } else {
                result = new StringBuffer().append(result).append((char) (65 + (nibble - 10))).toString();
            }
            if ((nibble = (byte) (chars[i] & 15)) < 10) {
                result = new StringBuffer().append(result).append((char) (48 + nibble)).toString();
            } else {
                result = new StringBuffer().append(result).append((char) (65 + (nibble - 10))).toString();
            }
            ++i;
        }
        return result;
    }
    // ===========================================================================================================
    private static Image loadImage(String resource) {
        // Returns null instead of throwing when the image is missing or cannot be decoded.
        Image result = null;
        try {
            result = Image.createImage(resource);
        } catch (Throwable t) {
            result = null;
        }
        return result;
    }
    // ===========================================================================================================
    private Image boardImage = null;
    /**
     * tileSprite cuts boardImage into 11 cell-sized frames, one per tile index; initBoard rebuilds
     * both.
     */
    private Sprite tileSprite = null;
    // ===========================================================================================================
    public BlockCanvas() {
        // Key events are not suppressed, since input arrives through keyPressed and keyReleased
        // rather than getKeyStates.
        super(false);

        setFullScreenMode(true);

        menuSelection = 0;
        optionIndex = 0;

        initDefaults();
        loadSettings();

        // Item order must match the MMENU_ constants, resume at 0 through quit at 5, because the
        // menu code compares the selection index with them.
        mainMenuItems = new Vector();
        mainMenuItems.addElement(lookupString("3"));
        mainMenuItems.addElement(lookupString("2"));
        mainMenuItems.addElement(lookupString("5"));
        mainMenuItems.addElement(lookupString("4"));
        mainMenuItems.addElement(lookupString("7"));
        mainMenuItems.addElement(lookupString("8"));

        // Item order must match the PMENU_ constants, unpause at 0 through quit at 3.
        pauseMenuItems = new Vector();
        pauseMenuItems.addElement(lookupString("3"));
        pauseMenuItems.addElement(lookupString("9"));
        pauseMenuItems.addElement(lookupString("4"));
        pauseMenuItems.addElement(lookupString("10"));

        // Five default entries seed the table so the game over check has a lowest score to compare
        // with; stored scores replace them when the store has records.
        clearHighScores();
        addHighScore("player", 1000);
        addHighScore("player", 5000);
        addHighScore("player", 10000);
        addHighScore("player", 15000);
        addHighScore("player", 20000);
        sortHighScores(highScores, highNames);

        loadHighScores();
        int i = 0;
        // Name entry starts as six 'a' characters.
        while (i < 6) {
            nameChars[i] = 'a';
            ++i;
        }
        // Starts on the sound prompt; showNotify queues the first frame once the canvas is shown.
        screenState = SOUND_PROMPT;

    }
    // ===========================================================================================================
    public final void showNotify() {
        // Each time the canvas is shown it repaints and restarts the frame loop, which run stops
        // while another displayable is current.
        repaint();
        serviceRepaints();
        Display.getDisplay(MainMidlet.midlet).callSerially(this);
    }

    // ===========================================================================================================
    public final void hideNotify() {
        // Leaving the canvas during play opens the pause menu and flags the info panel for
        // repainting.
        if (screenState == GAME_PLAY) {
            needsRedraw = true;
            showMenu();
        }
    }
    // ===========================================================================================================
    private void releaseSprites() {
        // Clears every slot and the array; initBoard builds a new set.
        if (sprites != null) {
            final int count = sprites.length;
            int i = 0;
            while (i < count) {
                sprites[i] = null;
                ++i;
            }
        }
        sprites = null;
        System.gc();
    }
    // ===========================================================================================================
    private void resetGame() {
        // clear current game data
        stopMusic();
        // Starts a fresh run at level 0 with score 0, going through startGame to GAME_BEGIN.
        level = 0;
        score = 0;
        needsRedraw = true;
        startGame();
    }
    /**
     * Shared scratch buffer for building text in paint and keyPressed and for loading help text;
     * each user clears it before appending.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    // ===========================================================================================================
    private void loadText(String resource) {
        // buffered read
        textBuffer.setLength(0);
        // Reads the resource char by char through a reader in the platform default encoding, turns
        // the text back into bytes with getBytes and decodes those as UTF-8, leaving the result in
        // textBuffer. A missing resource leaves the buffer empty.
        InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream(resource);
            final InputStreamReader reader = new InputStreamReader(in);
            int i;
            while ((i = reader.read()) != -1) {
                textBuffer.append((char) i);
            }
            System.gc();
        } catch (Exception ex) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
        // decode UTF-8
        String text = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(text);
        System.gc();
    }
    // ===========================================================================================================
    private void startGame() {
        // update game play data
        System.gc();
        // Builds the board for the current level and shows the start banner; the frame loop keeps
        // repainting it until fire starts play.
        initBoard();
        screenState = GAME_BEGIN;
        repaint();
        Display.getDisplay(MainMidlet.midlet).callSerially(this);
    }
    // ===========================================================================================================
    private static int randomOffset(final int amount) {
        // nextInt can be negative and % keeps its sign, so the result is -(amount - 1) to
        // amount - 1. Example: 4 gives -3 to 3.
        return (random.nextInt() % amount);
    }
    // ===========================================================================================================
    private static int randomInt(final int n) {
        // Returns 0 to n - 1: the remainder can be negative and abs folds it back. Example: -7 % 3
        // = -1 gives 1.
        return Math.abs(random.nextInt() % n);
    }
    // ===========================================================================================================
    private void startPlaying() {
        // Opens the main menu: refreshes hasSavedGame from the store, moves the selection off
        // resume when no save exists so it does not point at a hidden item, restarts music and
        // queues a frame.
        hasSavedGame = hasSavedGame();
        if (menuSelection == MMENU_RESUME_GAME && !hasSavedGame) {
            menuSelection = MMENU_NEW_GAME;
        }
        startMusic();
        screenState = GAME_MENU;
        repaint();
        serviceRepaints();
        Display.getDisplay(MainMidlet.midlet).callSerially(this);
    }
    // ===========================================================================================================
    private void showMenu() {
        // Opens the pause menu with unpause selected; the pause states paint the board beneath the
        // menu, so it stays visible.
        menuSelection = PMENU_UNPAUSE;
        screenState = GAME_PAUSE;
        repaint();
        Display.getDisplay(MainMidlet.midlet).callSerially(this);
    }
    // ===========================================================================================================
    private static Random random = new Random();

    // ===========================================================================================================
    private static Sprite createSprite(Image img, int cols, int rows) {
        // Cuts an image into cols by rows equal frames; returns null when img is null or the frame
        // size does not divide the image, which Sprite rejects.
        Sprite result = null;
        try {
            int width = img.getWidth() / cols;
            int height = img.getHeight() / rows;
            result = new Sprite(img, width, height);
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }
    // ===========================================================================================================
    private static void fillEmpty(int[] data) {
        // Marks every slot NONE, the empty value used by the board and all cell lists.
        int n = data.length;
        int i = 0;
        while (i < n) {
            data[i] = NONE;
            ++i;
        }
    }
    // ===========================================================================================================
    private static void addToList(int[] collection, int element) {
        // Stores the element in the first NONE slot; in a full array it is dropped without notice.
        int n = collection.length;
        int i = 0;
        while (i < n) {
            if (collection[i] == NONE) {
                collection[i] = element;
                return;
            }
            ++i;
        }
    }
    // ===========================================================================================================
    private static int getNthNonEmpty(int[] collection, int index) {
        // Returns the index-th value counting only non-NONE slots, skipping gaps, or NONE when
        // there are fewer. Example: [NONE, 5, NONE, 7] with index 1 gives 7.
        int foundIndex = 0;
        int n = collection.length;
        int i = 0;
        while (i < n) {
            if (collection[i] != NONE) {
                if (foundIndex == index) {
                    return collection[i];
                }
                ++foundIndex;
            }
            ++i;
        }
        return NONE;
    }
    // ===========================================================================================================
    private static int countNonEmpty(int[] collection) {
        // Counts non-NONE slots anywhere in the array, gaps included.
        int result = 0;
        for (int v : collection) {
            if (v != NONE) {
                ++result;
            }
        }
        return result;
    }
    // ===========================================================================================================
    private static boolean containsValue(int[] data, int value) {
        for (int v : data) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
    // ===========================================================================================================
    private static void addIfAbsent(int[] collection, int element) {
        // Keeps a cell index listed at most once.
        if (!containsValue(collection, element)) {
            addToList(collection, element);
        }
    }
    // ===========================================================================================================
    private static int getTileKindCount() {
        // Four tile kinds at level 0, one more every five levels, up to nine from level 25.
        // Example: level 12 gives 4 + 2 = 6.
        int result = 4;
        if (level >= 5) {
            ++result;
        }
        if (level >= 10) {
            ++result;
        }
        if (level >= 15) {
            ++result;
        }
        if (level >= 20) {
            ++result;
        }
        if (level >= 25) {
            ++result;
        }
        return result;
    }
    // ===========================================================================================================
    private static void spawnRow(final int row) {
        // The row is emptied first, so addToList fills columns 0 to 7 in order with random kinds
        // allowed at this level.
        fillEmpty(board[row]);
        int i = 0;
        int col = 0;
        while (i < 8) {
            col = randomInt(getTileKindCount());
            addToList(board[row], col);
            ++i;
        }
        // A random number below 60, or below 30 after level 10, places the bonus tile in that
        // column when it is below 8: an 8 in 60 or 8 in 30 chance per row.
        int n = 60;
        if (level > 10) {
            n = 30;
        }
        i = randomInt(n);
        if (i < 8) {
            board[row][i] = BONUS_CELL;
        }
    }
    // ===========================================================================================================
    private static int computeDropDelay() {
        // Counts this row and returns the milliseconds before the next one drops: 6000, minus 300
        // per kind short of nine, 250 per ten levels, 100 per five-level step within each 25, and
        // 50 per row so far. Example: the first call at level 0 gives 6000 - 1500 - 50 = 4450.
        ++pieceCount;
        int computedDelay = 6000 - ((9 - getTileKindCount()) * 300) - (
                (level / 10) * 250) - ((level / 5) % 5) * 100 - (pieceCount * 50);

        // The floor is 3500 with four kinds and (kinds - 4) * 250 above that, so 250 at level 5.
        int minDropDelay = 3500;
        if ((getTileKindCount() - 4) > 0) {
            minDropDelay = (getTileKindCount() - 4) * 250;
        }

        if (computedDelay < minDropDelay) {
            computedDelay = minDropDelay;
        }
        return computedDelay;
    }
    // ===========================================================================================================
    private void initBoard() {
        // init game grid
        charWidth = images[0].getWidth() / 10;
        // Sets up a level: measures the digit strip, derives cell size and board position, clears
        // the board, spawns three starting rows (four from level 24), empties held cells and
        // popups, sets the first drop delay and the budget, then builds the sprites and the tile
        // strip. The loader must have filled images first.
        imageHeight = images[0].getHeight();

        // The info panel is the digit height plus 6 pixels, and the board starts below it.
        playTop = imageHeight + 6;

        cellWidth = 16;
        // Fixed-point scaling to 80% of a twelfth of the play height, truncated. Example: playTop
        // 16 leaves 100; 100 / 12 = 8; (8 << 8) / 10 = 204; 204 << 3 = 1632; >> 8 = 6.
        cellHeight = ((((((116 - playTop) / 12) << 8) / 10) << 3) >> 8);

        // Eight 16-pixel cells fill the 128-pixel width exactly, so boardX is 0.
        boardX = (128 - (cellWidth * 8)) / 2;
        // clear rows
        int j = 0;
        while (j < 12) {
            fillEmpty(board[j]);
            ++j;
        }
        // spawn new rows
        spawnRow(0);
        spawnRow(1);
        spawnRow(2);
        if (level >= 24) {
            spawnRow(3);
        }
        // clear pending cells
        fillEmpty(pendingCells);
        fillEmpty(popupX);
        fillEmpty(popupY);
        fillEmpty(popupCount);
        fillEmpty(popupMultiplier);
        fillEmpty(popupLife);


        // reset game data
        pieceCount = 0;
        // compute first drop delay
        dropTimer = computeDropDelay();
        // compute budget
        int amount = 0;
        // The budget is the number of cells to clear for this level: 50 + 10 per level, minus 50
        // per five levels, plus 10 per level past 20. Example: level 7 gives 50 + 70 - 50 = 70.
        amount = 50 + (level * 10);
        amount -= ((level / 5) * 50);
        if ((level - 20) > 0) {
            amount += ((level - 20) * 10);
        }
        budget = amount;
        // Twelve slots, of which 1, 2, 7 and 11 are filled below.
        sprites = new Sprite[12];

        // load game images
        sprites[1] = createSprite(images[1], 11, 4);

        // Arm and wing sheets hold two frames each, left and right; their sizes are read straight
        // after, so these images must have loaded.
        sprites[2] = createSprite(images[2], 2, 1);
        sprites[7] = createSprite(images[7], 2, 1);


        sideWidth = sprites[2].getWidth();
        sideHeight = sprites[2].getHeight();
        sideImageHeight = images[3].getHeight();
        tileWidth = images[4].getWidth();


        wingWidth = sprites[7].getWidth();
        wingHeight = sprites[7].getHeight();

        int borderWidth = 0;
        int borderHeight = 0;
        if (sprites[1] != null) {
            borderWidth = sprites[1].getWidth();
            borderHeight = sprites[1].getHeight();
        }

        // Paints the 11 tile kinds side by side into one strip: each cell is filled, edged light
        // on top and left, given an inner rectangle, and shadowed on the bottom and right using
        // the colour tables.
        boardImage = Image.createImage(cellWidth * 11, cellHeight);
        Graphics g = boardImage.getGraphics();

        int l = 0;
        while (l < 11) {
            int colX = l * cellWidth;
            int rowY = 0;
            // background
            g.setColor(tileFillColors[l]);
            g.fillRect(colX, rowY, cellWidth, cellHeight);

            // border
            g.setColor(tileLightColors[l]);
            g.drawLine(colX, rowY, colX + cellWidth, rowY);
            g.drawLine(colX, rowY, colX, rowY + cellHeight);
            g.setColor(tileInnerColors[l]);
            g.drawRect(colX + 1, rowY + 1, cellWidth - 3, cellHeight - 3);
            g.setColor(tileShadowColors[l]);
            g.drawLine(colX, rowY + cellHeight - 1, colX + cellWidth - 1, rowY + cellHeight - 1);
            g.drawLine(colX + cellWidth - 1, rowY + cellHeight - 1, colX + cellWidth - 1, rowY);

            // When sheet 1 loaded, its corner frames are painted on: row-major 11 wide, so frame l
            // is top-left, l + 11 top-right, l + 22 bottom-left and l + 33 bottom-right.
            if (sprites[1] != null) {
                // left top
                sprites[1].setFrame(l);
                sprites[1].setPosition(colX, rowY);
                sprites[1].paint(g);

                // right top
                sprites[1].setFrame(l + 11);
                sprites[1].setPosition(colX + cellWidth - borderWidth, rowY);
                sprites[1].paint(g);

                // left bottom
                sprites[1].setFrame(l + 22);
                sprites[1].setPosition(colX, rowY + cellHeight - borderHeight);
                sprites[1].paint(g);

                // right bottom
                sprites[1].setFrame(l + 33);
                sprites[1].setPosition(colX + cellWidth - borderWidth, rowY + cellHeight - borderHeight);
                sprites[1].paint(g);
            }
            // mark the bonus tile with its icon
            if (l == BONUS_CELL) {
                int iconX = (cellWidth - images[6].getWidth()) / 2;
                int iconY = (cellHeight - images[6].getHeight()) / 2;

                g.drawImage(images[6], colX + iconX, rowY + iconY, Graphics.TOP | Graphics.LEFT);
            }
            ++l;
        }
        // One frame per tile kind, matching the tile index stored in board cells.
        tileSprite = createSprite(boardImage, 11, 1);

        sprites[11] = createSprite(images[11], 1, 1);

        // reset the combo sprite position
        comboWidth = sprites[11].getWidth();
        comboHeight = sprites[11].getHeight();
        comboX = 0;
        // The combo banner rides at the bottom edge and starts at x 0 so it slides in from the
        // left.
        comboY = 116 - comboHeight;
        // reset combo
        comboCount = 0;
        comboTimer = 0;

        needsRedraw = true;
    }
    // ===========================================================================================================
    /**
     * Change score by a certain amount.
     */
    private static void addScore(int amount) {
        // Also flags the info panel, since drawGame repaints it only when needsRedraw is set.
        score += amount;
        needsRedraw = true;

    }
    // ===========================================================================================================
    /**
     * Find out if the cell is in the given list.
     */
    private static boolean isMarked(int[] clearList, int x, int y) {
        // Cells in the lists are coded as (first index << 3) + second index, i.e. row * 8 + column
        // for board[row][column]. Example: row 2, column 5 is 21.
        return containsValue(clearList, (x << 3) + y);
    }
    // ===========================================================================================================
    /**
     * Recursively collect the cells connected to (x, y) that have the same tile.
     */
    private void markConnected(int[] list, int x, int y) {
        // Flood fill from board[x][y], where x is the row, 0 to 11, and y the column, 0 to 7. Each
        // neighbour with the same tile not yet listed is visited recursively, so recursion depth
        // can reach the group size, up to 96.
        int t = board[x][y];

        if (t == NONE) {
            return;
        }

        // The cell is listed before its neighbours are visited, so a neighbour's isMarked check
        // stops the walk from coming back to it.
        addIfAbsent(list, (x << 3) + y);

        if (x > 0) {
            if (board[x - 1][y] == t && !isMarked(list, x - 1, y)) {
                markConnected(list, x - 1, y);
            }
        }

        if (x < 11) {
            if (board[x + 1][y] == t && !isMarked(list, x + 1, y)) {
                markConnected(list, x + 1, y);
            }
        }

        if (y > 0) {
            if (board[x][y - 1] == t && !isMarked(list, x, y - 1)) {
                markConnected(list, x, y - 1);
            }
        }

        if (y < 7) {
            if (board[x][y + 1] == t && !isMarked(list, x, y + 1)) {
                markConnected(list, x, y + 1);
            }
        }
    }
    // ===========================================================================================================
    /**
     * Clear the matching cells
     */
    private void clearMarkedCells() {
        // delete the matching cells
        int size = 0;
        // For each listed cell still holding a tile: empties it, emits up to 10 particles from its
        // centre, takes one from the budget and counts it. The first cleared cell is where the
        // score popup appears.
        final int markedCount = countNonEmpty(clearList);
        int i = 0,
                firstY = 0,
                firstX = 0;
        boolean firstMark = false;
        int column,
                row;
        while (i < markedCount) {
            int cellIndex = getNthNonEmpty(clearList, i);
            // Decodes row * 8 + column. Example: 21 is row 2, column 5.
            row = cellIndex / 8;
            column = cellIndex % 8;
            if (board[row][column] != NONE)
            {
                board[row][column] = NONE;
                int x = boardX + column * cellWidth + (cellWidth / 2);
                int y = playTop + (row * cellHeight) + (cellHeight / 2);

                int j = 0;
                while (j < 10) {
                    // Velocities are multiples of 8 from -24 to 24 tenths of a pixel a frame;
                    // acceleration has the sign of the velocity, so particles speed up outward,
                    // and zero gets -1.
                    int offsetX = (randomOffset(4) << 3);
                    int offsetY = (randomOffset(4) << 3);
                    int s = 2 + randomInt(3);
                    int color = 0xF3F48C;
                    int ax = (offsetX > 0 ? 1 : -1),
                            ay = (offsetY > 0 ? 1 : -1);
                    int slot = 0;
                    // Takes the first free pool slot; with the pool full the particle is skipped.
                    while (slot < particleX.length) {
                        if (particleX[slot] != NONE) {
                            ++slot;
                            continue;
                        }
                        particleX[slot] = x;
                        particleY[slot] = y;

                        particleVelX[slot] = offsetX;
                        particleVelY[slot] = offsetY;

                        particleAccelX[slot] = ax;
                        particleAccelY[slot] = ay;

                        particleSize[slot] = s;
                        particleColor[slot] = color;

                        particleLife[slot] = 5 + randomInt(5);
                        break;
                    }
                    ++j;
                }

                if (!firstMark) {
                    firstX = x;
                    firstY = y;
                    firstMark = true;
                }

                --budget;
                ++size;
            }
            ++i;
        }
        // add bonus points
        int bonus = 10;
        int vibration;
        // Points per cleared cell: 10 below six, 15 from six, 20 from eight, 30 from ten, with
        // longer vibration for bigger groups. Example: 8 cells give 8 * 20 = 160 points.
        if (size >= 10) {
            bonus = 30;
            vibration = 300;
        } else if (size >= 8) {
            bonus = 20;
            vibration = 200;
        } else if (size >= 6) {
            bonus = 15;
            vibration = 150;
        } else {
            vibration = 100;
        }
        vibrate(vibration);
        addScore(size * bonus);
        {
            // The popup takes the first free of 20 slots; with none free no popup appears.
            final int cnt = popupX.length;
            int slot = 0;
            while (slot < cnt) {
                if (popupX[slot] == NONE) {
                    popupX[slot] = firstX;
                    popupY[slot] = firstY;
                    popupCount[slot] = markedCount;
                    popupMultiplier[slot] = bonus;
                    popupLife[slot] = 15;
                    break;
                }
                ++slot;
            }

        }
    }
    // ===========================================================================================================
    /**
     * Process and drop unsupported blocks down.
     */
    private static void dropUnsupported() {
        // Tiles settle toward row 0. An empty cell with a tile in the next row of its column is
        // recorded as (row << 3) + column, and the rest of the column moves one row toward row 0
        // to close the gap; the recorded cell then holds the moved tile. Example: tiles at rows 0
        // and 2 with row 1 empty put the row 2 tile in row 1.
        int x, y, k;
        fillEmpty(unsupportedList);

        x = 0;
        while (x < 8) {
            y = 0;
            while (y < 12) {
                if (board[y][x] == NONE) {
                    int count = 0;

                    k = y + 1;
                    while (k < 12) {
                        // count ends above 0 only when the cell in the next row holds a tile.
                        if (board[y + 1][x] != NONE) {
                            ++count;
                        }
                        ++k;
                    }
                    if (count > 0) {
                        addIfAbsent(unsupportedList, (y << 3) + x);
                        // move the column down
                        k = y + 1;
                        while (k < 12) {
                            try {
                                board[k - 1][x] = board[k][x];
                                board[k][x] = NONE;
                            } catch (Exception err) {
                            }
                            ++k;
                        }
                        // After a move the scan starts again from the first cell: ++y below
                        // brings y to 0.
                        x = 0;
                        y = -1;
                    }
                }
                ++y;
            }
            ++x;
        }
    }
    // ===========================================================================================================
    /**
     * Core game update
     */
    private void updateGame() {
        // One play step: swings bounceOffset between -2 and 2 (in state 2 it climbs to 2 and
        // switches to 3, otherwise it falls to -2 and switches back to 2), consumes the buffered
        // keys, moves the cursor and, on fire, picks up or releases cells in the cursor column,
        // then resolves matches and combos.
        if (screenState != GAME_PLAY) {
            return;
        }
        // animate pointy thing
        if (bounceState == 2) {
            if (bounceOffset < 2) {
                ++bounceOffset;
            } else {
                bounceState = 3;
            }
        } else if (bounceOffset > -2) {
            --bounceOffset;
        } else {
            bounceState = 2;
        }

        // store keys
        leftHeld = (keyBits & KEY_LEFT_BIT) != 0;
        rightHeld = (keyBits & KEY_RIGHT_BIT) != 0;
        dropHeld = (keyBits & FIRE_PRESSED) != 0;
        // Zeroing the bits means each press acts on a single frame even while the key stays down.
        keyBits = 0x0;
        // Move pointy thing right/left
        if (leftHeld) {
            // The cursor wraps between columns 0 and 7.
            cursorColumn = (cursorColumn > 0 ? cursorColumn - 1 : 7);
        }
        if (rightHeld) {
            cursorColumn = (cursorColumn < 7 ? cursorColumn + 1 : 0);
        }
        // Fire picks cells up when nothing is held and releases them otherwise.
        if (dropHeld) {
            // nothing held: pick up cells
            if (countNonEmpty(pendingCells) == 0) {
                // Scans the column from row 11, nearest the cursor, toward row 0, passing empty
                // cells. The first tile is taken, further tiles are taken while they match the
                // held kind, and a different tile stops the scan. Example: row 11 empty, rows 10
                // and 9 red, row 8 blue takes both reds. A held bonus tile takes nothing more.
                boolean done = false;
                int y = 11;
                while (y >= 0 && !done) {
                    int cell = board[y][cursorColumn];
                    if (cell != NONE) {
                        if (countNonEmpty(pendingCells) == 0) {
                            addToList(pendingCells, cell);
                            board[y][cursorColumn] = NONE;
                        } else if (!containsValue(pendingCells, BONUS_CELL)) {
                            if (containsValue(pendingCells, cell)) {
                                // collect pending cells with current
                                addToList(pendingCells, cell);
                                board[y][cursorColumn] = NONE;
                            } else {
                                // break
                                done = true;
                            }
                        }
                    }
                    --y;
                }
            } else {
                // release pending cells
                boolean done = false;
                // Scans from row 11 toward row 0 for the first occupied cell; the held cells go
                // into the rows after it, or from row 0 when the column is empty.
                int n = 0;
                int y = 11;
                int releaseY = NONE;


                while (y >= 0 && !done) {
                    int cell = board[y][cursorColumn];
                    if (cell != NONE || (y == 0 && cell == NONE)) {
                        n = getNthNonEmpty(pendingCells, 0);
                        if (n == BONUS_CELL) {
                            // the bonus cell clears the whole column
                            fillEmpty(clearList);
                            // A held bonus tile clears the found row and every row before it in
                            // this column through clearMarkedCells, and is itself discarded.
                            n = y;
                            while (n >= 0) {
                                addIfAbsent(clearList, (n << 3) + cursorColumn);
                                --n;
                            }
                            clearMarkedCells();
                            fillEmpty(pendingCells);
                            return;
                        } else {
                            // release regular pending cells
                            int count = countNonEmpty(pendingCells);
                            int offsetY = 1;
                            // Two checks reject a release that would not fit, keeping the cells
                            // held. Example: a tile at row 8 and three held fill rows 9 to 11;
                            // with four held, releaseY + count is 12 and the release is refused.
                            if (((y + count) > 12)) {
                                return;
                            }
                            releaseY = y;
                            if (y == 0 && cell == NONE) {
                                offsetY = 0;
                                --releaseY;
                            }
                            // test release position valid
                            if ((releaseY + count) >= 12) {
                                return;
                            }
                            int k = 0;
                            while (k < count) {
                                // Every placed cell takes the first held slot's kind, since held
                                // cells share one kind.
                                board[y + k + offsetY][cursorColumn] = pendingCells[0];
                                ++k;
                            }
                            fillEmpty(pendingCells);
                            done = true;
                        }
                    }
                    --y;
                }
                // After a placement the group holding the first placed cell, row releaseY + 1, is
                // flood-filled, and four or more connected equal tiles are cleared.
                if (releaseY != NONE) {
                    fillEmpty(clearList);
                    markConnected(clearList, releaseY + 1, cursorColumn);
                    n = countNonEmpty(clearList);
                    if (n > 3) {
                        clearMarkedCells();
                        int k = 0;
                        // Cascade: after each clear, dropUnsupported closes the gaps, each moved
                        // cell's group is tested, and groups of four or more are cleared together,
                        // scoring comboCount * 500 and taking comboCount * 5 from the budget.
                        // Example: the second round scores 1000 and takes 10. It repeats while the
                        // drop at the start of a round moved any cell.
                        do {

                            // drop unsupported items
                            dropUnsupported();

                            // clear all interesting paths
                            fillEmpty(clearList);

                            // Each moved cell's group is measured in scratchList first, so only
                            // groups of four or more are copied into clearList.
                            k = countNonEmpty(unsupportedList);
                            int i = 0;
                            while (i < k) {
                                int cellIndex = getNthNonEmpty(unsupportedList, i);
                                int x = cellIndex / 8;
                                int y1 = cellIndex % 8;
                                fillEmpty(scratchList);
                                markConnected(scratchList, x, y1);
                                if (countNonEmpty(scratchList) > 3) {
                                    markConnected(clearList, x, y1);
                                }
                                ++i;
                            }
                            int count = 0;
                            count = countNonEmpty(clearList);
                            if (count > 3) {
                                clearMarkedCells();
                                // combos
                                ++comboCount;
                                addScore((comboCount * 500));
                                budget -= (comboCount * 5);
                                comboTimer = 2000;
                                dropUnsupported();
                            }

                        } while (k > 0);
                        // each combo shifts the board up one row
                        k = 0;
                        // Each shift moves every row one toward row 0, losing row 0's contents and
                        // emptying row 11; two combos move the board two rows.
                        while (k < comboCount) {
                            n = 1;
                            while (n < 12) {
                                int x = 0;
                                while (x < 8) {
                                    board[n - 1][x] = board[n][x];
                                    board[n][x] = NONE;
                                    ++x;
                                }
                                ++n;
                            }
                            ++k;
                        }
                    }
                }
            }
        }
    }
    // ===========================================================================================================
    private void advanceRows() {
        // Runs the frame timers at 40 ms a step. comboCount is zeroed on every call, so combo
        // scoring counts only the rounds within one updateGame call.
        comboCount = 0;
        if (comboTimer > 0) {
            comboTimer -= 40;
        } else {
            comboCount = 0;
        }
        // When the drop timer runs out, every row moves one toward row 11 and a new row spawns at
        // row 0, with a new delay from computeDropDelay.
        if (dropTimer > 0) {
            dropTimer -= 40;
        } else {
            // advance rows
            dropTimer = computeDropDelay();
            int y = 11;
            while (y >= 1) {
                int x = 0;
                while (x < 8) {
                    // A tile found in row 11 during the shift ends the game at once and deletes
                    // the save; the rest of the shift is abandoned.
                    if (y == 11 && board[y][x] != NONE) {
                        screenState = GAME_OVER3;
                        deleteSavedGame();
                        repaint();
                        Display.getDisplay(MainMidlet.midlet).callSerially(this);
                        return;
                    }
                    board[y][x] = board[y - 1][x];
                    ++x;
                }
                --y;
            }
            // spawn new row
            spawnRow(0);
        }
        // check next level once the budget is used and particles are gone
        if (budget <= 0) {
            if (countNonEmpty(particleX) > 0) {
                return;
            }
            // The level is raised before GAME_WIN so that startGame from the win screen builds the
            // next level.
            ++level;
            screenState = GAME_WIN;
            repaint();
            Display.getDisplay(MainMidlet.midlet).callSerially(this);
            return;
        }
    }
    // ===========================================================================================================
    // variables
    // ===========================================================================================================
    private static int optionIndex,
            menuSelection,
            level,
            wingHeight;
    /**
     * Menu labels filled by the constructor, indexed by the MMENU_ and PMENU_ values.
     */
    private static Vector
            mainMenuItems = null,
            pauseMenuItems = null;
    // ===========================================================================================================
    // gameplay variables
    private static int cursorColumn = 0,
            charWidth,
            imageHeight = 0,
            playTop = 0,
            comboWidth,
            comboHeight,
            sideWidth,
            sideHeight,
            sideImageHeight,
            tileWidth,
            wingWidth,
            boardX = 0;
    // board cell size
    private static int cellWidth,
            cellHeight;
    // cursor bounce animation
    private static int bounceState,
            bounceOffset;
    // game data
    private static int budget,
            dropTimer,
            pieceCount;
    /**
     * Held cells: up to 12 tile indexes with NONE in unused slots; the cells held share one kind,
     * and a bonus tile is only ever held alone.
     */
    private static int[] pendingCells = new int[12];
    /**
     * Centre x of the combo banner and its y on the bottom edge.
     */
    private static int comboX,
            comboY;
    /**
     * A combo sets comboTimer to 2000 and advanceRows lowers it by 40 a frame, about 50 frames of
     * banner.
     */
    private static int comboCount,
            comboTimer;
    /**
     * Image shown by the image view screen, loaded on first paint and kept.
     */
    private static Image viewImage;
    // ===========================================================================================================
    // cell color tables
    private static int[] tileLightColors = {14855955, 14839059, 14816065, 14816207, 7214050, 1262306, 1286626,
            1303252, 4776467, 7763574, 4605510};
    /**
     * Four colour tables indexed by tile kind 0 to 10, as 0xRRGGBB ints for fill, light edge,
     * inner rectangle and shadow; index 10 is the bonus tile.
     */
    private static int[] tileFillColors = {16762905, 16744217, 16718155, 16718312, 10295807, 1658111, 1684991,
            1703843, 12910361, 9145227, 0};
    private static int[] tileInnerColors = {16766547, 16752723, 16733049, 16733166, 10507263, 5470719, 5490943,
            5505013, 8322899, 11382189, 11382189};
    private static int[] tileShadowColors = {11961610, 11947530, 11930168, 11930285, 5114550, 669878, 688822,
            702116, 4044298, 5789784, 0};

    // ===========================================================================================================
    // 2D cell matrix
    private static int[][] board = new int[12][8];
    /**
     * Cell lists of 96 slots, one per board cell, holding row * 8 + column codes with NONE as
     * empty: clearList gathers cells to clear, scratchList measures one group, unsupportedList
     * records cells moved by dropUnsupported.
     */
    private static int[] clearList = new int[96];
    // scratch list
    private static int[] scratchList = new int[96];
    // unsupported cell list
    private static int[] unsupportedList = new int[96];
    // score popups
    private static int[] popupX = new int[20],
            popupY = new int[20],
            popupCount = new int[20];
    /**
     * Popups use 20 slots across parallel arrays, with popupX NONE marking a free slot.
     */
    private static int
            popupMultiplier[] = new int[20],
            popupLife[] = new int[20];
    // ===========================================================================================================
    // help screen
    private Vector helpLines;
    /**
     * Help paging state, set when the help screen opens.
     */
    private int linesPerPage,
            pageIndex,
            pageCount;
    // ===========================================================================================================
    private static final int
            KEY_LEFT_BIT = 0x0004,
            KEY_RIGHT_BIT = 0x0020,
            KEY_UP_BIT = 0x0002,
            KEY_DOWN_BIT = 0x0040;

    // ===========================================================================================================
    private static boolean leftHeld,
            rightHeld,
            dropHeld;
    /**
     * Static and saved with the game, so a resumed game keeps it.
     */
    private static int score;
    /**
     * Set whenever the info panel content changes; drawGame clears it after repainting the panel.
     */
    private static boolean needsRedraw;
}
