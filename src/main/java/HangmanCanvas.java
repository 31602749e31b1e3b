/*
 * Runs a hangman word game on a 176×208 full-screen canvas: a splash sequence, a main menu, help,
 * record, info and yes/no confirmation screens, and the game screen itself. A worker thread
 * started by showScreen runs run(), which advances the shared subState counter at a per-screen
 * rate and calls repaint. paint then dispatches on screen, and keyPressed moves between screens
 * through showScreen. The counter redrawSoft decides whether a paint redraws everything or only
 * restores and redraws the moving sprites over the background image. Settings and an unfinished
 * game are kept in two record stores, "Settings" and "State", each rewritten as a single fresh
 * record on every save.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Much of the state is static (screen, subState, redrawSoft, running, the images), so it is shared
 * by every instance and by the static drawing helpers drawText and resetClip.
 */
public class HangmanCanvas extends FullCanvas implements Runnable {

    /** Colors used by the game... */
    public static int[] palette = {0x000000, 0xAA0000, 0x00FF00, 0x0000FF, 0xAAAAAA};
    /**
     * Used as an RGB color in setColor; its value equals palette[0].
     */
    private static final int BLACK = 0;

    /** Fonts... */
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /** First screen... */
    private final static int LOGO_CHANGER = 0;
    private final static int LOGO_BLINK = 1;
    /**
     * Values of subState on the splash screen: 0, 1 and 2 all paint the logo page, and 3 paints
     * the title page, which then moves subState to 99.
     */
    private final static int LOGO_START = 3;

    /** Screen IDs */
    private static final int GAME = 10;
    /**
     * Codes held in screen. Code 12 is used inline for the delete-record confirmation. These
     * values may equal the LOGO_* values because those index subState, not screen.
     */
    private static final int NEW_GAME_QUERY = 13;
    private static final int MENU = 1;
    private static final int INFO = 5;
    private static final int HELP = 2;
    private static final int RECORD = 3;
    private static final int SPLASH = 0;
    private static final int EXIT = 11;

    /**
     * Menu index of the "continue" entry; it maps to a real array slot only when a saved game
     * makes menuStart 0.
     */
    private final static int FIRST_ITEM = 0;
    /**
     * Number of full repaints queued after a screen change; paint decrements redrawSoft once per
     * pass.
     */
    private final static int REDRAW_SOFT = 2;

    /**
     * loaded turns true only after loadResources succeeds; threadRunning keeps the loop in run()
     * alive and is tested by showScreen before it starts a new thread.
     */
    private boolean loaded, threadRunning;
    private Thread thread;
    /**
     * Delay in milliseconds that run() aims for between the start of one tick and the next.
     */
    private long nextTime;
    /**
     * Per-screen counter, reset to 0 by showScreen. It is a tick counter on MENU and GAME, the
     * logo phase on SPLASH, the starting character offset of the page on HELP and the page number
     * on INFO.
     */
    private static int subState;
    /**
     * Ticks counted on the splash screen and compared against frameCount before subState advances.
     */
    private static int fc;
    private static int frameCount;
    public static Font currentFont = smallBoldFont;
    public static int headerHeight = 16;
    /**
     * paint and keyPressed do nothing while this is false; showScreen clears it while it switches
     * screens.
     */
    public static boolean running;
    /**
     * While positive, paint redraws the whole screen and then decrements it. At zero, the sprite
     * helpers first repaint their old rectangle from background and then draw the new frame.
     */
    public static int redrawSoft;

    /** Images... */
    public static Image fontImage;
    private Image logo, titleImage, altLogo;
    public static Image headerImage, rubiksImage, backImage;
    /**
     * Current screen code; the switch in paint and keyPressed selects on it.
     */
    public static int screen;

    /** Actual game... */
    private WordGame game;
    /**
     * 0 shows the plain sky, 1 is set on a loss and 2 on a win; values from 1 up pick a 15-pixel
     * slice of napImage.
     */
    private int sunFace;
    /**
     * Index of the 19-pixel-wide slice of ravenImage to show.
     */
    private int ravenFrame;
    private int bestScore;
    /**
     * Milliseconds spent on the current word. It is stored in units of 100 ms, so it loses up to
     * 99 ms on each save and load.
     */
    public long elapsedTime;
    /**
     * A negative value means "not started"; the first full game redraw sets it to now minus
     * elapsedTime so that timing resumes where it stopped.
     */
    private long startTime;
    private int score;
    /**
     * Reused per screen: on HELP it is the offset where the next page starts (10000 when the text
     * is exhausted), on INFO the last page that offers "next", and on RECORD 1 when a record
     * exists.
     */
    private int menuCount;
    public boolean noGame, paused, newRecord, won;
    /**
     * Set while resetGame runs so that paint skips game frames that would read half-updated state.
     */
    private boolean busy;
    public String statusText;
    private Image background, headImage, napImage, ravenImage, boxImage, snailImage, ladybugImage, cloudImage;
    /**
     * Y coordinate of each cloud row; index 0 is the bouncing cloud and index 1 is the one
     * drifting behind the figure.
     */
    private static final int[] rowYs = {
        48, 77
    };
    /**
     * Per-cloud position, direction (+1 or -1) and pending pixel step. paint sets the step from
     * subState, and drawCloud applies it and clears it.
     */
    private int[] xPos = new int[2];
    private int[] dirX = new int[2];
    private int[] imp = new int[2];
    /**
     * Snail x position and a pending step of one pixel; the snail starts fully off screen at -37,
     * its clip width.
     */
    private int slidePos;
    private int slideDir;
    /**
     * When nonzero, the right 14 pixels of the snail come from a later 14-pixel slice of its
     * image. A win adds 3 to pick other slices.
     */
    private int tempShake;
    /**
     * Ticks to keep the current snail pose before a new random roll is made.
     */
    private int snailCount;
    /**
     * flash counts down ticks after a digit key; flashCount is nonzero while the ladybug shows its
     * alternate pose.
     */
    private int flash;
    private int flashCount;
    /**
     * Animation frame of the figure, incremented by every drawFigure and reset to 0 by finishGame.
     */
    private int figureFrame;
    /**
     * Mode passed to resetGame when the game screen is shown: -1 resumes, 0 starts a new word.
     * resetGame leaves it at -10, which only saves settings.
     */
    private int pendingCode;

    /** Menu list. */
    private String[] menu;
    /**
     * 1 when the menu has five entries (no saved game), so menu array slot = menu index -
     * menuStart, and the "continue" entry falls away.
     */
    private int menuStart;
    /**
     * count is the number of visible entries; selected and topItem are array slots, not menu
     * indexes.
     */
    private int count;
    private int selected;
    private int topItem;
    /**
     * Top y of the menu rows; vh is their total height at 21 pixels per row.
     */
    private int vy;
    private int vh;
    private Image antImage;

    /** Graphics of the current paint */
    private Graphics g;

    /** Line starts of the wrapped text */
    private int[] lines = new int[32];
    /**
     * Stores line-start offsets for drawWrappedText, which has room for at most 31 lines per call.
     */
    private int lineCount;

    /** Resources */
    private static int errorCount;
    /**
     * Advance width of each glyph, indexed by charIndex. Its seven rows of 16 match the bitmap
     * font sheet, whose cells are 10 pixels wide and fontH tall.
     */
    private static final byte[] widths = {
        5, 4, 7, 9, 8, 9, 8, 4, 5, 5, 9, 8, 4, 8, 3, 9,
        8, 9, 8, 8, 8, 8, 8, 8, 8, 8, 4, 4, 10, 9, 10, 8,
        11, 11, 9, 10, 10, 9, 10, 10, 10, 9, 10, 10, 9, 11, 10, 10,
        9, 10, 10, 8, 9, 10, 10, 11, 10, 11, 9, 10, 10, 0, 8, 10,
        11, 9, 10, 9, 10, 9, 9, 10, 10, 9, 7, 10, 9, 11, 10, 10,
        10, 10, 10, 8, 9, 10, 10, 11, 10, 11, 8, 10, 10, 0, 4, 8,
        11, 9, 9, 10, 10, 10, 10, 10, 9, 9, 9, 10, 10, 10, 10, 10
    };
    /**
     * Height of one glyph cell in fontImage and of one text row in drawText and drawBigText.
     */
    private static final int fontH = 14;
    /**
     * Single shared handle: readRecord and writeRecord open it, and closeRecordStore closes it and
     * sets it to null after every operation.
     */
    private static RecordStore recordStore = null;
    private static int recordIndex;
    private static Display display;
    /**
     * Timestamps shared by run() and updateElapsed.
     */
    private long now, diff;

    /**
     * Loads only the images the splash and menu need; the rest wait for loadResources on the
     * worker thread. paint stays idle until showScreen sets running.
     */
    public HangmanCanvas(Display display) {
        // display is static, so exit and the error form in run() use whichever display was passed
        // last.
        this.display = display;

        screen = SPLASH;
        // Number of ticks before the first splash phase change.
        frameCount = 5;

        currentFont = smallBoldFont;
        headerHeight = 16;
        logo = loadRequiredImage("wlogo");
        altLogo = loadRequiredImage("wlogo0");
        rubiksImage = loadRequiredImage("rubiks");
        backImage = loadRequiredImage("mback");
        headerImage = loadRequiredImage("hdrm");
        if (headerImage != null) {
            // Header height follows the actual header image, keeping 16 if it failed to load.
            headerHeight = headerImage.getHeight();
        }

        titleImage = loadRequiredImage("title");
        running = false;
        loaded = false;

        display.setCurrent(this);
    }

    /**
     * Rebuilds the menu for the given saved-game state. With no saved game the array has 5 slots
     * and menuStart is 1, so setMenuItem(5, ...) lands in slot 4 and the "continue" entry (index
     * 0) is dropped by setMenuItem.
     */
    private void setupMenu(boolean noSavedGame) {
        noGame = noSavedGame;
        menu = new String[noSavedGame ? 5 : 6];
        menuStart = (count = menu.length) <= 5 ? 1 : 0;
        // Rows are 21 pixels apart, matching drawMenu and the ant-bar position.
        vh = count * 21;
        vy = 41;
        setMenuItem(FIRST_ITEM, "Folytatás");
        setMenuItem(1, "Új játék");
        setMenuItem(2, "Útmutató");
        setMenuItem(3, "Rekord");
        setMenuItem(5, "Névjegy");

        // Fills menu index 4, which is not set above.
        updateSoundLabel();
        setSelected(FIRST_ITEM);
    }

    /**
     * Computes the score from the game and the current elapsed time. A new best score is saved
     * right away, and statusText becomes the end-screen title.
     */
    private void updateScore() {
        updateElapsed();
        score = game.calculateScore(elapsedTime);
        newRecord = (score > bestScore);
        if (newRecord) {
            bestScore = score;
            saveSettings();
        }
        statusText = "Pont: " + score;
    }

    /** Draw the header line (with or without text)... */
    public void drawHeader(Graphics g, String header) {
        // Clears the whole screen to the sky color and paints backImage along the bottom edge on
        // every screen except the game. A given header text is drawn in brown, and the color is
        // then left black for the caller.
        resetClip(g);
        g.setColor(0x77AADD);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x884400);
        if (screen != GAME && backImage != null) {
            g.drawImage(backImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setFont(boldFont);
        if (header != null) {
            g.drawString(header, 88, 3, Graphics.HCENTER | Graphics.TOP);
            g.setColor(BLACK);
        }
    }

    /** RMS operations... */
    private void closeRecordStore() {
        // Errors are ignored, including a null handle after a failed open; the handle is always
        // reset afterwards.
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        recordStore = null;
    }

    public void deleteStore(String recordName) {
        // A missing store throws, and that is ignored. Saves delete first, so every store ends up
        // with one record.
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the snail in a 37×30 box at y 161. A pending step first repaints the old box from
     * background (partial redraws only) and then moves by one pixel.
     */
    private void drawSnail(Graphics g) {
        if (slideDir != 0) {
            if (redrawSoft == 0) { // Clear last snail
                g.setClip(slidePos, 161, 37, 30);
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            slidePos += slideDir;
            slideDir = 0;
        }
        g.setClip(slidePos, 161, 37, 30);
        if (tempShake == 0) {
            g.drawImage(snailImage, slidePos, 161, Graphics.TOP | Graphics.LEFT);
        } else {
            // With tempShake set, the left 23 pixels come from the first image columns. For
            // tempShake 2 the image is drawn 28 pixels left, so the 14-pixel clip at slidePos+23
            // shows image columns 51 to 64.
            g.setClip(slidePos, 161, 23, 30);
            g.drawImage(snailImage, slidePos, 161, Graphics.TOP | Graphics.LEFT);
            g.setClip(slidePos + 23, 161, 14, 30);
            g.drawImage(snailImage, slidePos - tempShake * 14, 161, Graphics.TOP | Graphics.LEFT);
        }
        resetClip(g);
    }

    /**
     * Stacks up to four items (text, image, image, text) in the band starting at top, with equal
     * gaps capped at 5 pixels, and centers the block. Missing or empty items take no space.
     */
    private void drawCentered(Graphics g, int top, int areaHeight, String text1, Image image1, Image image2, String text2) {
        int textHeight = g.getFont().getHeight();
        int sep;
        int height = 0, height1 = 0, height2 = 0, height3 = 0;
        int count = 0;
        if (!(text1 == null || text1.length() == 0)) {
            height = textHeight;
            ++count;
        }
        if (image1 != null) {
            height1 = image1.getHeight();
            ++count;
        }
        if (image2 != null) {
            height2 = image2.getHeight();
            ++count;
        }
        if (!(text2 == null || text2.length() == 0)) {
            height3 = textHeight;
            ++count;
        }

        if (count > 0) {
            // Evenly spaced...
            int space = areaHeight - (height + height1 + height2 + height3);
            // The gap count is one less than the item count; a single item gets no gap and is
            // simply centered.
            if (--count > 0) {
                if ((sep = space / count) > 5) {
                    sep = 5;
                }
            } else {
                sep = 0;
            }
            // Example: a 204-pixel area with two 13-pixel texts and a 40-pixel image leaves 138
            // pixels; two gaps of 69 are capped to 5, so the block starts (138 - 10) / 2 = 64
            // pixels below top.
            int y = top + (space - count * sep) / 2;
            int x = 88;

            if (height != 0) {
                // Anchored at its bottom at y + height so the first text's top lands on y.
                drawWrappedText(g, text1, 0, x, y + height, 176, 208, 1, Graphics.BOTTOM | Graphics.HCENTER);
                y = y + height + sep;
            }
            if (height1 != 0) {
                g.drawImage(image1, x, y, Graphics.TOP | Graphics.HCENTER);
                y = y + height1 + sep;
            }
            if (height2 != 0) {
                g.drawImage(image2, x, y, Graphics.TOP | Graphics.HCENTER);
                y = y + height2 + sep;
            }
            if (height3 != 0) {
                drawWrappedText(g, text2, 0, x, y, 176, 208, 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Cloud 0 bounces between x 74 and 137. Cloud 1 only moves left (resetState sets dirX to -1)
     * and reappears at x 176 once it is more than 39 pixels off the left edge. Movement happens
     * only when imp holds a step.
     */
    private void drawCloud(Graphics g, int index) {
        int x = xPos[index], y = rowYs[index];
        if (imp[index] != 0) {
            // On partial redraws the old 39×15 rectangle is repainted from background before the
            // cloud moves.
            if (redrawSoft == 0) { // Clear last position
                g.setClip(x, y, 39, 15);
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                resetClip(g);
            }
            if (index == 0) {
                // Direction flips at the ends of cloud 0's track; the step is applied after the
                // flip test, so the cloud can go one step past 74 or 137.
                if (x <= 74) {
                    dirX[0] = 1;
                } else if (x >= 137) {
                    dirX[0] = -1;
                }
            } else {
                if (x < -39) {
                    x = 176;
                }
            }

            x += imp[index] * dirX[index];
            imp[index] = 0;
        }
        xPos[index] = x;
        g.drawImage(cloudImage, x, y, Graphics.TOP | Graphics.LEFT);
        // While the cloud overlaps the strip x 12 to 20, that strip is repainted from background,
        // cutting that part of the cloud off.
        if (x < 21 && x > -27) {
            // Clear tail
            g.setClip(12, y, 9, 15);
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            resetClip(g);
        }
    }

    /**
     * Centers the title at x 125 within 102 pixels. If the medium bold font is too wide it tries
     * the small bold font, and then the small plain font, which is drawn even if it still does not
     * fit.
     */
    private void drawTitle(Graphics g, String title) {
        if (redrawSoft == 0) { // Clear last title
            // Repaints the title band from background so a shorter new title leaves no remnants.
            g.setClip(74, 0, 176, 23);
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            resetClip(g);
        }
        g.setColor(BLACK);
        if (boldFont.stringWidth(title) > 102) {
            g.setFont(smallBoldFont.stringWidth(title) > 102 ? smallFont : smallBoldFont);
            g.drawString(title, 125, 9, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.setFont(boldFont);
            g.drawString(title, 125, 8, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * The normal pose shows ladybug image columns 13 to 41 (image at x 73, clip from 86). The
     * flash pose joins columns 0 to 12 with columns 26 to 41.
     */
    private void drawLadybug(Graphics g) {
        g.setClip(86, 162, 29, 28);
        if (redrawSoft == 0) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (flashCount == 0) {
            g.drawImage(ladybugImage, 73, 162, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(86, 162, 13, 28);
            g.drawImage(ladybugImage, 86, 162, Graphics.TOP | Graphics.LEFT);
            g.setClip(99, 162, 16, 28);
            g.drawImage(ladybugImage, 73, 162, Graphics.TOP | Graphics.LEFT);
        }
        resetClip(g);
    }

    /**
     * sunFace 0 repaints the plain background in the 15×15 box. Otherwise the box shows slice
     * sunFace - 1 of napImage.
     */
    private void drawSun(Graphics g) {
        g.setClip(13, 12, 15, 15);
        if (sunFace == 0) {
            if (redrawSoft == 0) { // Clear last position
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.drawImage(napImage, 13 - (sunFace - 1) * 15, 12, Graphics.TOP | Graphics.LEFT);
        }
        resetClip(g);
    }

    /**
     * Draws the figure seven times at x offsets -3 to 3, with colors getting lighter toward the
     * center, so its lines look 7 pixels wide with a bright core. Only the last, central pass
     * draws the head.
     */
    private void drawFigure(Graphics g, int count) {
        if (redrawSoft == 0) {
            // The cloud behind the figure overlaps this area, so it is redrawn right after the
            // clear.
            g.setClip(36, 60, 48, 105);
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            resetClip(g);
        }
        drawCloud(g, 1);
        // Advanced once per call, before the passes, so all seven passes of one call use the same
        // frame.
        figureFrame++;
        g.setColor(0xBB00BB);
        drawBody(g, count, -3, 0, false);
        drawBody(g, count, 3, 0, false);
        g.setColor(0xEE00EE);
        drawBody(g, count, -2, 0, false);
        drawBody(g, count, 2, 0, false);
        g.setColor(0xFF44FF);
        drawBody(g, count, -1, 0, false);
        drawBody(g, count, 1, 0, false);
        g.setColor(0xEEAAFF);
        drawBody(g, count, 0, 0, true);
    }

    /**
     * Draws one pass of the figure in one of three modes. While a game runs, count (wrong guesses)
     * decides which parts show. After a win it follows a dance keyed by figureFrame, and after a
     * loss it swings on a 16-frame cycle.
     */
    private void drawBody(Graphics g, int count, int x, int y, boolean head) {
        int centerX = 60;
        y = 81 + y;
        if (!noGame) {
            // Count thresholds: 1 shows only the head, more than 1 adds the neck, more than 2 the
            // left arm, more than 3 the right arm, more than 4 the trunk, more than 5 the left leg
            // and more than 6 the right leg.
            if (count > 0) {
                if (count > 1) {
                    x = centerX + x;
                    g.drawLine(x, y, x, y + 4); // Head
                    if (count > 2) {
                        if (count > 4) {
                            g.drawLine(x, y + 4, x, y + 34);
                        }
                        g.drawLine(x, y + 4, x - 15, y + 18);
                        if (count > 3) {
                            g.drawLine(x, y + 4, x + 15, y + 18);
                            if (count > 5) {
                                g.drawLine(x, y + 35, x - 15, y + 50);
                                if (count > 6) {
                                    g.drawLine(x, y + 35, x + 15, y + 50);
                                }
                            }
                        }
                    }
                } else {
                    x = centerX + x;
                }
                if (head) {
                    x = x - 10;
                    y = y - 21;
                    g.setClip(x, y, 21, 21);
                    // The head slice is (count + 1) / 3 in 21-pixel steps; for example count 1
                    // gives slice 0, counts 2 to 4 give slice 1 and counts 5 to 7 give slice 2.
                    g.drawImage(headImage, x - ((count + 1) / 3) * 21, y, Graphics.TOP | Graphics.LEFT);
                    resetClip(g);
                }
            }
        } else {
            x = centerX + x;
            if (won) {
                // Frames 0 to 3 lower the figure in growing steps, and from frame 4 on it rests 33
                // pixels down.
                switch (figureFrame) {
                    case 0:
                        y = y + 2;
                        break;
                    case 1:
                        y = y + 5;
                        break;
                    case 2:
                        y = y + 9;
                        break;
                    case 3:
                        y = y + 18;
                        break;
                    default:
                        y = y + 33;
                        break;
                }
                g.drawLine(x, y, x, y + 4); // Head
                switch (figureFrame) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: // Standing
                        g.drawLine(x, y + 4, x, y + 34);
                        g.drawLine(x, y + 35, x - 15, y + 50);
                        g.drawLine(x, y + 35, x + 15, y + 50);
                        break;
                    case 5:
                    case 7:
                    case 9: // Back jump
                        g.drawArc(x - 8, y + 4 - 33, 8, 66, 0, -60);
                        g.drawArc(x - 15, y + 35 - 5, 44, 40, 180, -60);
                        g.drawArc(x - 45, y + 35 - 5, 60, 40, 0, 60);
                        break;
                    case 6:
                    case 8: // Sit
                        g.drawArc(x - 16, y + 4 - 33, 16, 66, 0, -60);
                        g.drawArc(x - 15, y + 35 - 5, 38, 40, 180, -60);
                        g.drawArc(x - 51, y + 35 - 5, 66, 40, 0, 60);
                        // Shifts the head one pixel in the sitting poses; centerX is read only by
                        // the head code below.
                        centerX = centerX + 1;
                        break;
                    // Frame 16 falls through to the frame 10 pose. On the head pass it sets
                    // figureFrame back to 4, and drawFigure's next increment makes it 5, so frames
                    // 5 to 16 repeat without the drop.
                    case 16: // Up head
                        if (head) {
                            figureFrame = 4;
                        }
                    case 10:
                        g.drawLine(x, y + 4, x, y + 32);
                        g.drawArc(x - 15, y + 35 - 5, 52, 40, 180, -60);
                        g.drawArc(x - 37, y + 35 - 5, 52, 40, 0, 60);
                        break;
                    case 11:
                    case 13:
                    case 15:
                        g.drawArc(x, y + 4 - 33, 8, 66, 180, 60);
                        g.drawArc(x - 15, y + 35 - 5, 60, 40, 180, -60);
                        g.drawArc(x - 29, y + 35 - 5, 44, 40, 0, 60);
                        break;
                    case 12:
                    case 14:
                        g.drawArc(x, y + 4 - 33, 16, 66, 180, 60);
                        g.drawArc(x - 15, y + 35 - 5, 66, 40, 180, -60);
                        g.drawArc(x - 23, y + 35 - 5, 38, 40, 0, 60);
                        centerX = centerX - 1;
                        break;
                }
                // Arms
                switch (figureFrame) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        g.drawArc(x - 19, y + 8, 66, 15, 180, -60);
                        g.drawArc(x - 46, y + 8, 66, 15, 0, 60);
                        break;
                    case 4:
                    case 10:
                    case 16:
                        g.drawArc(x - 19, y - 4, 66, 15, 180, 60);
                        g.drawArc(x - 46, y - 4, 66, 15, 0, -60);
                        break;
                    case 5:
                    case 7:
                    case 9:
                    case 11:
                    case 13:
                    case 15:
                        g.drawArc(x - 18, y - 13, 60, 24, 180, 60);
                        g.drawArc(x - 42, y - 13, 60, 24, 0, -60);
                        break;
                    case 6:
                    case 8:
                    case 12:
                    case 14:
                        g.drawArc(x - 16, y - 24, 54, 36, 180, 60);
                        g.drawArc(x - 37, y - 24, 54, 36, 0, -60);
                        break;
                }
                if (head) {
                    // From frame 4 on the head sits 2 pixels lower, matching the lower neck.
                    if (figureFrame >= 4) {
                        y = y + 2;
                    }
                    x = centerX - 10;
                    y = y - 21;
                    g.setClip(x, y, 21, 21);
                    g.drawImage(headImage, x, y, Graphics.TOP | Graphics.LEFT);
                    resetClip(g);
                }
            } else {
                // Swinging on the rope
                switch ((figureFrame >> 1) & 0x07) {
                    case 0:
                    case 2:
                        // Left
                        g.drawLine(x - 1, y, x - 1, y + 3); // Head
                        g.drawLine(x - 1, y + 4, x - 2, y + 34); // Trunk
                        g.drawLine(x - 1, y + 4, x - 13, y + 21); // Arm
                        g.drawLine(x - 1, y + 4, x + 9, y + 20);
                        g.drawLine(x - 2, y + 35, x - 12, y + 54); // Leg
                        g.drawLine(x - 2, y + 35, x + 12, y + 53);
                        centerX = centerX - 1;
                        break;
                    case 1:
                        // Left, progress
                        g.drawLine(x - 1, y, x - 2, y + 3);
                        g.drawLine(x - 2, y + 4, x - 3, y + 34);
                        g.drawLine(x - 2, y + 4, x - 7, y + 21);
                        g.drawLine(x - 2, y + 4, x + 6, y + 20);
                        g.drawLine(x - 3, y + 35, x - 7, y + 54);
                        g.drawLine(x - 3, y + 35, x + 9, y + 53);
                        centerX = centerX - 1;
                        break;
                    case 3:
                    case 7:
                        // Center
                        g.drawLine(x, y, x, y + 3);
                        g.drawLine(x, y + 4, x, y + 34);
                        g.drawLine(x, y + 4, x - 12, y + 20);
                        g.drawLine(x, y + 4, x + 12, y + 20);
                        g.drawLine(x, y + 35, x - 12, y + 53);
                        g.drawLine(x, y + 35, x + 12, y + 53);
                        break;
                    case 4:
                    case 6:
                        // Right
                        g.drawLine(x + 1, y, x + 1, y + 3);
                        g.drawLine(x + 1, y + 4, x + 2, y + 34);
                        g.drawLine(x + 1, y + 3, x - 7, y + 20);
                        g.drawLine(x + 1, y + 3, x + 7, y + 21);
                        g.drawLine(x + 2, y + 35, x - 9, y + 53);
                        g.drawLine(x + 2, y + 35, x + 9, y + 54);
                        centerX = centerX + 1;
                        break;
                    case 5:
                        g.drawLine(x + 1, y, x + 2, y + 3); // Right, progress
                        g.drawLine(x + 2, y + 4, x + 3, y + 34);
                        g.drawLine(x + 2, y + 4, x - 6, y + 20);
                        g.drawLine(x + 2, y + 4, x + 6, y + 21);
                        g.drawLine(x + 3, y + 35, x - 7, y + 53);
                        g.drawLine(x + 3, y + 35, x + 7, y + 54);
                        centerX = centerX + 1;
                        break;
                }
                if (head) {
                    x = centerX - 10;
                    y = y - 21;
                    g.setClip(x, y, 21, 21);
                    // A lost game always shows the fourth head slice.
                    g.drawImage(headImage, x - 21 * 3, y, Graphics.TOP | Graphics.LEFT);
                    resetClip(g);
                }
            }
        }
    }

    /**
     * The number of wrong letters sets the figure's stage, and the letters are listed down the
     * left edge 13 pixels apart.
     */
    private void drawHangman(Graphics g) {
        String wrongLetters = game.wrongLetters.toString();
        int count = wrongLetters.length();
        drawFigure(g, count);
        // The letter column is redrawn on full redraws, and also when the lower cloud has moved
        // left of x 12, where it draws over that column.
        if (redrawSoft != 0 || xPos[1] < 12) {
            // Wrong letters along the left edge
            g.setColor(BLACK);
            g.setFont(smallBoldFont);
            for (int i = 0; i < count; i++) {
                g.drawChar(wrongLetters.charAt(i), 6, 44 + i * 13, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Full confirmation page: the message plus a line starting with "~A" (drawn in palette[0]) is
     * centered vertically. The left button is yes and the right button is no, matching keys -6 and
     * -7 in keyPressed.
     */
    public void drawConfirm(Graphics g, String message) {
        drawHeader(g, null);
        if (headerImage != null) {
            g.drawImage(headerImage, 88, 1, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(largeBoldFont);
        // The large font is set first because drawWrappedText measures with the current font.
        drawWrappedText(g, message + "\n\n~ABiztos?", 0, 88, 104, 172, 208, 1, Graphics.HCENTER | Graphics.VCENTER);
        drawButton(g, "Igen", 1);
        drawButton(g, "Nem", 0);
    }

    /**
     * side nonzero puts the label at the left edge, and side zero right-aligns it to x 176; both
     * sit on the bottom row at y 194.
     */
    private void drawButton(Graphics g, String text, int side) {
        g.setColor(0x995500);
        g.setFont(smallBoldFont);
        g.drawString(text, side != 0 ? 1 : (176 - smallBoldFont.stringWidth(text)), 194, Graphics.TOP | Graphics.LEFT);
    }

    private void drawBigText(Graphics g, String text, int x, int y, int anchor) {
        // Draws text from the bitmap font in fixed 10-pixel cells, centering each glyph in its
        // cell. For example, a glyph of width 8 is drawn 7 pixels wide, starting 1 pixel into its
        // cell.
        int wi = 10, w, c, len = text.length();
        int x0;
        // The text is len × 10 - 1 pixels wide, used for the HCENTER and RIGHT anchors.
        w = wi * len - 1;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w - 1;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontH / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontH;
        }
        for (int k = 0; k < len; k++) {
            c = charIndex(text.charAt(k));
            w = widths[c] - 1;
            x0 = x + (wi - w) / 2;
            g.setClip(x0, y, w, fontH);
            // Shifting the whole sheet by the glyph's column (index mod 16) and row (index / 16)
            // puts that glyph under the clip.
            g.drawImage(fontImage, x0 - (c & 0x0f) * wi, y - (c >> 4) * fontH, Graphics.TOP | Graphics.LEFT);
            x = x + wi;
        }
        resetClip(g);
    }

    private int drawWrappedText(Graphics g, String text, int row, int x, int y, int maxWidth, int h, int gap, int anchor) {
        // Lays out text with word wrap within maxWidth and height h, starting at character offset
        // row, and draws it with the given anchor. It returns the offset where the next page
        // begins, or 10000 when the text is used up.
        Font font = g.getFont();
        int em = font.getHeight();
        int sl = text.length();
        int left = h;
        int br = -1;

        // Pass blank rows if centered...
        if ((anchor & Graphics.VCENTER) != 0) {
            // With VCENTER, leading newlines are skipped so blank rows do not shift the centered
            // block.
            while (text.charAt(row) == '\n') {
                row++;
            }
        }

        // A first pass records line-start offsets in lines; lines[lineCount] closes the last line.
        int lineStart = row;
        lines[0] = row;
        int nl = 0; // indexOf is very slow...
        lineCount = 0;
        while (row < sl) {
            // The next hard boundary (newline, or carriage return for a soft break) is searched
            // again only when row has passed the cached one.
            if (row >= nl) {
                nl = text.indexOf("\n", lineStart);
                if (nl < 0) {
                    nl = sl;
                }

                if (br < 0) {
                    br = text.indexOf("\r", lineStart);
                    // 65536 means "no carriage return left"; it lies beyond any offset a line can
                    // hold.
                    if (br < 0) br = 65536;
                }
                if (nl > br) nl = br;
            }

            int ms = text.indexOf(" ", row);
            if (ms < 0 || ms > nl) ms = nl;

            // The measured string runs from the line start to the candidate word's end, so the
            // whole line so far is tested against maxWidth.
            String word = text.substring(lineStart, ms);
            // Markers are only recognized at the start of a line. "~" plus a digit sets the plain
            // font, "~" plus 'a' to 'j' the bold font, and the next character is skipped.
            if (word.startsWith("~")) {
                char style = word.charAt(1);
                if (style >= '0' && style <= '9') {
                    font = Font.getFont(font.getFace(), Font.STYLE_PLAIN, font.getSize());
                } else if (style >= 'a' && style <= 'j') {
                    // A marker from 'd' to 'j' ends the page early once more than a third of h is
                    // already used.
                    if (style >= 'd' && left < h - h / 3) {
                        break; // At least 2/3 filled
                    }
                    font = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
                }
                word = word.substring(2);
            }
            // The first word of a line is always accepted, even if it is too wide, so the loop
            // always makes progress.
            if (font.stringWidth(word) - 1 <= maxWidth || row == lineStart) { // At least one word
                row = ms + 1; // Next word
                if (row < nl) continue;
            }

            // Add new line
            lines[++lineCount] = row;
            lineStart = row;
            // At a carriage return, bit 0x10000 is set on the line just closed so the draw pass
            // keeps the next segment on the same y; no height is used.
            if (nl == br) {
                // Soft break: the next part stays on the same row
                lines[lineCount - 1] |= 0x10000;
                br = -1;
                continue;
            }

            // Each line uses em pixels plus gap. Example: with h 184, em 13 and gap 1, after the
            // first line left is 171 and then 170, and the loop stops when fewer than 14 pixels
            // remain.
            left -= em; // Used upper space
            if (left < em + gap || row >= sl) break; // Room for one more line required
            left -= gap;
        }

        // The height actually used decides the VCENTER or BOTTOM shift of the first row.
        int used = h - left;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= used / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= used;
        }

        int lineHeight = gap + em;
        // Keeps the caller's horizontal anchor but always draws rows from their top.
        int align = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) | Graphics.TOP;

        for (int r = 0; r < lineCount; r++) {
            // Offsets are masked to 12 bits to strip the soft-break flag, so the text must be
            // shorter than 4096 characters.
            String s = text.substring(lines[r] & 0xfff, (lines[r + 1] & 0xfff) - 1);
            if (s.startsWith("~")) {
                Font current = g.getFont();
                // The marker character also picks the color: '0' to '9' and 'a' to 'j' map to
                // palette slots from 0, and any other character such as 'A' maps from 'A'. The
                // font is changed only for digits and lowercase letters.
                int style = s.charAt(1);
                if (style >= '0' && style <= '9') {
                    g.setFont(Font.getFont(current.getFace(), Font.STYLE_PLAIN, current.getSize()));
                    style -= '0';
                } else if (style >= 'a' && style <= 'j') {
                    g.setFont(Font.getFont(current.getFace(), Font.STYLE_BOLD, current.getSize()));
                    style -= 'a';
                } else {
                    style = style - 'A';
                }
                g.setColor(palette[style]);
                g.drawString(s.substring(2), x, y, align);
            } else {
                g.drawString(s, x, y, align);
            }
            if ((lines[r] & 0x10000) == 0) {
                y += lineHeight;
            }
        }

        // Returns where layout stopped, or 10000 when the whole text fit.
        if (row < sl) return row;
        return 10000;
    }

    /** Similar to drawBigText, but uses word breaking... */
    private void drawWords(Graphics g, String text, int x, int y, int gap) {
        // Wraps space-separated words in the bitmap font, starting a new row gap pixels lower when
        // a word would pass x 176, with 7 pixels between words. Example: at x 74, a 4-letter word
        // is 39 pixels wide, so the next word starts at 120.
        int wi = 10, w, i, ex, len = text.length(), x0;
        x0 = x;
        for (i = 0; i < len; i = ex + 1) {
            ex = text.indexOf(" ", i);
            if (ex < 0) ex = len;
            String s = text.substring(i, ex);
            w = s.length() * wi - 1;
            if (x0 + w > 176) {
                x0 = x;
                y += gap;
            }
            drawBigText(g, s, x0, y, Graphics.TOP | Graphics.LEFT);
            x0 += w + 7;
        }
    }

    private void drawRaven(Graphics g) {
        // Repaints the raven box from background on partial redraws, then shows slice ravenFrame
        // of the raven image.
        g.setClip(44, 17, 19, 18);
        if (redrawSoft == 0) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(ravenImage, 44 - ravenFrame * 19, 17, Graphics.TOP | Graphics.LEFT);
        resetClip(g);
    }

    /** Resources loaded during splash screen... */
    private void loadResources() throws Exception {
        // Loads all game images, creates the word game, restores saved data and builds the menu. A
        // failed image load is counted, not thrown, so every load is tried before one exception
        // reports the failure.
        errorCount = 0;
        // The title image also serves as the game background that every sprite helper restores
        // from.
        background = titleImage;
        headImage = loadRequiredImage("head");
        fontImage = loadRequiredImage("sfont");
        boxImage = loadRequiredImage("wbox");
        napImage = loadRequiredImage("nap");
        ravenImage = loadRequiredImage("varju");
        snailImage = loadRequiredImage("csiga");
        ladybugImage = loadRequiredImage("katica");
        cloudImage = loadRequiredImage("felho");
        game = new WordGame();
        loadProgress(); // Saved game, settings

        // Must follow loadProgress, because setupMenu reads noGame as it was restored.
        loadAnimation();
        resetState(true);
        if (errorCount > 0) throw new Exception("Could not load componenst");
        loaded = true;
    }

    /**
     * Same as loadImage with required set, so a failure is counted in errorCount.
     */
    public static Image loadRequiredImage(String file) {
        return loadImage(file, true);
    }

    public static Image loadImage(String file, boolean required) {
        Image i = null;
        try {
            i = Image.createImage("/" + file + ".png");
        } catch (IOException e) {
            if (required) {
                errorCount++;
            }
        }
        return i;
    }

    public void hideNotify() {
        // Forces full redraws for when the canvas is shown again, then pauses the game (saving it
        // and showing the menu if one is in progress).
        redrawSoft = REDRAW_SOFT;
        // Pause game
        pauseGame(true);
    }

    /**
     * Must run after loadResources because it positions sprites drawn with loaded images. With
     * startGame it also puts the clouds back on their start positions and the snail off screen.
     */
    private void resetState(boolean startGame) {
        // Called only if resources have been already loaded...
        if (startGame) {
            xPos[0] = 135;
            xPos[1] = 52;
            imp[0] = imp[1] = 0;
            dirX[0] = dirX[1] = -1;
            slidePos = -37;
            slideDir = 0;
        }
        flash = 0;
        flashCount = 0;
        ravenFrame = 0;
        tempShake = 0;
        sunFace = 0;
        snailCount = 0;
    }

    /**
     * Ends the word: noGame makes paint show the end screen, saveState(true) deletes the saved
     * game, and figureFrame 0 restarts the end animation.
     */
    private void finishGame(boolean won) {
        this.won = won;
        noGame = true;
        saveState(true);
        figureFrame = 0;
        subState = 0;
        redrawSoft = REDRAW_SOFT;
    }

    /**
     * Loads the ant sprite used by drawMenu and builds the menu for the restored game state.
     */
    private void loadAnimation() {
        antImage = loadRequiredImage("ani");
        setupMenu(noGame);
    }

    public void keyPressed(int key) {
        // The device's game action is read first; a failure leaves action 0.
        int action = 0;
        try {
            action = getGameAction(key);
        } catch (Exception e) {
        }

        // Negative key codes other than -6 and -7 are mapped: arrows become their Canvas action,
        // FIRE and -10 become -6, and -8 becomes -7 except during the game.
        if (key < 0 && key != -6 && key != -7) { // Not dedicated keys
            switch (action) {
                case Canvas.UP:
                case Canvas.DOWN:
                case Canvas.RIGHT:
                case Canvas.LEFT:
                    key = action;
                    break;
                case Canvas.FIRE:
                    key = -6; // Dedicated OK
                    break;
                default:
                    if (key == -8) {
                        if (screen != GAME) {
                            key = -7;
                        }
                    } else if (key == -10) {
                        key = -6;
                    }
                    break;
            }
        }
        // On the splash, the first key jumps to the title phase and a second key sets subState
        // 100, after which paint moves to the menu once loading is done.
        if (screen == SPLASH) {
            if (subState < LOGO_START) {
                logo = null;
                fc = 0;
                subState = LOGO_START;
            } else {
                subState = 100;
            }
            repaint();
            return;
        }
        // Keys are ignored while resources load and during a screen switch.
        if (!loaded || !running) {
            return;
        }

        if (key == -6) { // Select/OK
            switch (screen) {
                case EXIT:
                    Game.exit();
                    return;
                case RECORD:
                    showScreen(MENU);
                    return;
                case HELP:
                    // Moves to the offset where the last painted help page ended; once the text is
                    // exhausted (10000) the info pages follow.
                    subState = menuCount;
                    if (subState >= 10000) {
                        showInfo();
                    }
                    repaint();
                    return;
                case INFO:
                    // Pages forward only while the current page offers "next"; redrawSoft 1 is
                    // needed because INFO paints only on full redraws.
                    if (subState < menuCount) {
                        subState++;
                        redrawSoft = 1;
                        repaint();
                    }
                    return;

                case MENU:
                    // Main menu
                    int item = getMenuIndex();
                    switch (item) {
                        case FIRST_ITEM:
                            // Resumes the saved word: resetGame with -1 keeps the word and the
                            // time but clears the end-of-game flags.
                            pendingCode = -1; // Proceed where left...
                            showScreen(GAME);
                            break;
                        case 1:
                            // With no unfinished game a new one starts directly; otherwise a
                            // confirmation comes first.
                            if (noGame) {
                                // New game
                                pendingCode = 0;
                                resetState(true);
                                showScreen(GAME);
                            } else {
                                showScreen(NEW_GAME_QUERY);
                            }
                            break;
                        case 2:
                            // Instructions
                            showScreen(HELP);
                            break;
                        case 3:
                            // Records
                            showScreen(RECORD);
                            break;
                        case 4:
                            // Sound setup
                            Game.soundEnabled = !Game.soundEnabled;
                            updateSoundLabel();
                            break;
                        case 5:
                            // Credits
                            showInfo();
                            break;
                    }
                    return;
                case NEW_GAME_QUERY: // New game query
                    pendingCode = 0;
                    resetState(true);
                    showScreen(GAME);
                    return;
                // Confirming deletion clears and saves the best score, then shows the record
                // screen again.
                case 12: // Delete record
                    bestScore = 0;
                    saveSettings();
                    showScreen(RECORD);
                    return;
            }
        }

        // Keys that were not handled above; the OK key on MENU already returned.
        switch (screen) {
            case MENU:
                // Raw keys
                handleMenuKey(key);
                return;
            case HELP:
            case INFO:
            case EXIT:
            case NEW_GAME_QUERY:
                if (key == -7) {
                    backToMenu();
                }
                return;
            case RECORD: // Back
                // Deletion is offered only when paint found a record.
                if (key == -7 && menuCount > 0) {
                    showScreen(12); // Delete record(y/n)
                }
                return;
            case GAME:
                if (key == -7) {
                    pauseGame(true); // Save game first!
                    return;
                }
                // On the end screen, OK starts the next word in place, without a screen change,
                // keeping the clouds and the snail where they are.
                if (noGame) {
                    if (key == -6) {
                        // New game...
                        resetGame(0);
                        resetState(false);
                        repaint();
                    }
                    return;
                }
                if (key == -6) {
                    // Guesses the letter currently in the box. Result -2 ends the game as lost and
                    // 2 ends it as won; -1 and 1 only play a sound.
                    switch (game.guessLetter(game.cycleLetter)) {
                        case -2:
                            finishGame(false);
                            sunFace = 1;
                            Game.playSound(5, false);
                            break;
                        case -1:
                            Game.playSound(3, false);
                            break;
                        case 1:
                            Game.playSound(2, false);
                            break;
                        case 2:
                            // The score is computed before finishGame so that statusText and
                            // newRecord are ready for the end screen.
                            updateScore();
                            finishGame(true);
                            sunFace = 2;
                            Game.playSound(4, false);
                            break;
                    }
                    // A full redraw is needed because the revealed word and the figure both
                    // change.
                    redrawSoft = 1;
                    repaint();
                    return;
                }
                // Digit keys go to the game as 0 to 9. When it accepts one and a letter is in the
                // box, the ladybug flashes for 20 ticks.
                if (key >= KEY_NUM0 && key <= KEY_NUM9 && game.pressKey(key - KEY_NUM0)) { // Typed letter
                    if (game.cycleLetter.length() > 0) {
                        flash = 20;
                        if (flashCount == 0) {
                            redrawSoft = 1;
                            flashCount = 1;
                        }
                    }
                    repaint();
                }
                return;
            case 12:
                if (key == -7) {
                    showScreen(RECORD);
                }
                return;
        }
    }

    public void exit() {
        // Stops the loop, saves any running game without showing the menu, releases the display
        // and saves settings.
        running = false;
        threadRunning = false;
        pauseGame(false);
        display.setCurrent(null);
        saveSettings();
    }

    private void backToMenu() {
        // running is cleared first so paint stays idle, and the splash-only images are freed;
        // showInfo reloads the ones it needs.
        running = false;
        rubiksImage = null;
        titleImage = altLogo = logo = null;
        subState = 10000;
        showScreen(MENU);
    }

    private void loadProgress() {
        // Defaults are set first so that a missing store or a short record leaves sensible values.
        // readRecord returns null for a missing store, and the failure is caught here.
        paused = true;
        noGame = true;
        elapsedTime = 0;
        bestScore = 0;
        try {
            DataInputStream is = readRecord("Settings");
            // Fields are read in the order saveSettings writes them: boolean, int, short, short.
            Game.soundEnabled = is.readBoolean(); // A missing store leaves the defaults
            bestScore = is.readInt();
            WordGame.wordIndex = is.readShort();
            WordGame.wordStep = is.readShort();
        } catch (Exception e) {
        }
        try {
            DataInputStream is = readRecord("State");
            // Elapsed time is stored in units of 100 ms; the word data follows, and noGame is set
            // when the game cannot restore from it.
            elapsedTime = is.readInt() * 100;
            // Current word...
            noGame = !game.load(is);
        } catch (Exception e) {
        } // Don't bother about what did we get
    }

    /**
     * Menu index = array slot + menuStart; for example, with five entries slot 0 is index 1.
     */
    private int getMenuIndex() {
        return selected + menuStart;
    }

    /**
     * Handles raw menu keys: -7 asks before exiting, up and down wrap around, and digit keys only
     * select the entry with that menu index. Returns 0 when the key was handled, otherwise the key
     * itself.
     */
    private int handleMenuKey(int key) {
        switch (key) {
            case -7:
                showScreen(EXIT);
                return 0;
            case Canvas.UP:
                selected--;
                if (selected < 0) {
                    selected = count - 1;
                }
                setSelected(selected);
                return 0;
            case Canvas.DOWN:
                selected++;
                if (selected >= count) {
                    selected = 0;
                }

                setSelected(selected);
                return 0;
            default:
                if (key >= KEY_NUM0 && key <= KEY_NUM9) {
                    key -= KEY_NUM0;
                    if (key >= menuStart && key < count + menuStart) {
                        setSelected(key - menuStart);
                    }
                    return 0;
                }
        }
        return key;
    }

    private void setMenuItem(int index, String item) {
        try {
            // Index is a menu index; in a five-entry menu, index 0 maps to slot -1 and is dropped
            // by the catch.
            menu[index - menuStart] = item;
        } catch (Exception e) {
        }
    }

    private void setSelected(int index) {
        // Keeps a 7-row window around the selection and forces a full redraw when it scrolls. For
        // example, selecting slot 8 with topItem 0 moves topItem to 2.
        this.selected = index;

        // Fix window
        if (topItem > this.selected) {
            topItem = this.selected;
            redrawSoft = 1;
        } else if (topItem <= (this.selected - 7)) {
            topItem = this.selected - 7 + 1;
            redrawSoft = 1;
        }

        repaint();
    }

    private void drawMenu(Graphics g) {
        // x of the ant column at the left of the menu rows.
        int wn = 20;

        // A full redraw paints the header and every entry. An entry containing ':' is split into a
        // black label and a brown value right-aligned at x 136.
        if (redrawSoft != 0) {
            drawHeader(g, null);
            if (headerImage != null) {
                g.drawImage(headerImage, 88, 1, Graphics.TOP | Graphics.HCENTER);
            }

            int by = vy + 3;
            g.setFont(largeBoldFont);

            // Menu text...
            int lu;
            for (int k = 0; k < count; k++) {
                g.setColor(BLACK);
                if ((lu = menu[k].indexOf(":")) > 0) {
                    g.drawString(menu[k].substring(0, ++lu), 45, by, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0x884400);
                    g.drawString(menu[k].substring(lu), 136, by, Graphics.RIGHT | Graphics.TOP);
                } else {
                    g.drawString(menu[k], 45, by, Graphics.LEFT | Graphics.TOP);
                }

                by = by + 21;
            }

            drawButton(g, "Választ", 1);
            drawButton(g, "Kilép", 0);
        } else {
            // Partial redraws repaint only the 22-pixel ant column, first with the sky color and
            // then with backImage.
            g.setClip(wn, 40, 22, 147);
            g.setColor(0x77AADD);
            g.fillRect(0, 0, 45, 208);
            if (backImage != null) {
                g.drawImage(backImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // Draw ant-bar
        int y = vy + (selected - topItem) * 21 + 2;

        // Tiles the 5-pixel trail up from y 184 to the selected row in 18-pixel steps, then draws
        // one of four 22-pixel ant frames there, chosen by the tick counter.
        int ah = 184;
        g.setClip(wn, y, 5, ah - y);
        for (; ah > y; ah -= 18) {
            g.drawImage(antImage, wn, ah, Graphics.LEFT | Graphics.BOTTOM);
        }
        g.setClip(wn, y, 22, 22);
        g.drawImage(antImage, wn - (subState & 3) * 22, y, Graphics.TOP | Graphics.LEFT);
        resetClip(g);
    }

    public static int textWidth(String text) {
        // Total advance width, including the spacing column after the last glyph; a null text has
        // width 0.
        if (text == null) {
            return 0;
        }
        int w = 0, len = text.length();
        for (int k = 0; k < len; k++) {
            w = w + widths[charIndex(text.charAt(k))];
        }
        return w;
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        // Draws proportional text from the bitmap font. Each glyph is clipped to its width minus
        // 1, leaving one blank column of spacing. HCENTER and RIGHT use the total width minus 1,
        // BOTTOM lifts by fontH, and VCENTER is not handled.
        if (text == null) return;
        int c, w, len = text.length();
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            w = 0;
            for (int k = 0; k < len; k++) w = w + widths[charIndex(text.charAt(k))];
            if (w > 0) {
                w--;
            }
            if ((anchor & Graphics.HCENTER) != 0) {
                w = w >> 1;
            }
            x -= w;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontH;
        }

        for (int k = 0; k < len; k++) {
            c = charIndex(text.charAt(k));
            w = widths[c];
            g.setClip(x, y, w - 1, fontH);
            // The sheet is drawn with glyph cells 10 pixels apart regardless of the glyph's own
            // width.
            g.drawImage(fontImage, x - (c & 0x0f) * 10, y - (c >> 4) * fontH, Graphics.TOP | Graphics.LEFT);
            x += w;
        }
        resetClip(g);
    }

    /** Paint the visible screen... */
    public void paint(Graphics g) {
        // Dispatches on screen. Most screens redraw fully each time; the game screen uses
        // redrawSoft to choose between a full redraw and sprite updates. One pending full redraw
        // is used up at the end of each pass that reaches it.
        if (!running) return;

        this.g = g;
        switch (screen) {
            case SPLASH:
                switch (subState) {
                    case LOGO_CHANGER:
                    case LOGO_BLINK:
                    case 2:
                        // frameCount 1 moves past the logo phases at once when no logo is loaded;
                        // with a logo each phase lasts 10 ticks.
                        frameCount = 1;
                        if (logo != null) {
                            g.setColor(0xffffff);
                            g.fillRect(0, 0, 176, 208);
                            g.setColor(0x884400);

                            g.setFont(smallBoldFont);
                            drawCentered(g, 2, 204, "A", null, logo, "bemutatja");
                            frameCount = 10;
                        }
                        return;

                    case LOGO_START:
                        // Draw main logo
                        if (titleImage != null) {
                            g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                            if (rubiksImage != null) {
                                g.drawImage(rubiksImage, 80, 9, Graphics.TOP | Graphics.LEFT);
                            }
                            g.drawImage(headerImage, 96, 94, Graphics.HCENTER | Graphics.VCENTER);
                            // The title stays for 35 ticks, and subState 99 keeps later paints
                            // from redrawing it.
                            frameCount = 35;
                            subState = 99;
                            return;
                        }
                        break;
                }

                // Any other splash phase below 1000 moves to the menu, but only once resources are
                // loaded.
                if (loaded && subState < 1000) {
                    backToMenu();
                }
                return;
            case MENU:
                drawMenu(g);
                break;

            case HELP:
                drawHeader(g, null);
                g.setColor(palette[0]);
                // subState is the offset of this help page; the offset where the next page starts
                // is kept in menuCount for keyPressed.
                menuCount = drawWrappedText(g,
                        "~bÚtmutató\n~aTippelj amilyen gyorsan csak tudsz. De azért legyél óvatos:\nA hetedik hibás tipp után már csak a szél lengeti testedet...",
                        subState, 3, 4, 170, 184, 1, Graphics.TOP | Graphics.LEFT);
                drawButton(g, "Tovább", 1);
                drawButton(g, "Vissza", 0);
                break;

            case RECORD:
                drawHeader(g, null);
                if (headerImage != null) {
                    g.drawImage(headerImage, 88, 1, Graphics.TOP | Graphics.HCENTER);
                }

                g.setFont(boldFont);
                g.drawString("Rekord:", 88, 84, Graphics.HCENTER | Graphics.BOTTOM);

                g.setFont(largeBoldFont);
                g.setColor(BLACK);
                g.drawString(bestScore > 0 ? String.valueOf(bestScore) : "---", 88, 94, Graphics.TOP | Graphics.HCENTER);

                // menuCount becomes 1 only when a record exists, which enables the delete key in
                // keyPressed.
                menuCount = 0;
                if (bestScore > 0) {
                    ++menuCount;
                    drawButton(g, "Törlés", 0);
                }

                drawButton(g, "Vissza", 1);
                break;

            case INFO:
                // Info pages are drawn only on full redraws, so static pages are not repainted on
                // every tick.
                if (redrawSoft != 0) {
                    drawHeader(g, "Infó");
                    switch (subState) {
                        case 0:
                            g.setFont(smallBoldFont);
                            drawCentered(g, 0, 176, null, rubiksImage, headerImage, "Verzió: 1.3.1");
                            // With menuCount 1, page 0 offers "next" and page 1 does not.
                            menuCount = 1;
                            break;
                        case 1:
                            g.setFont(smallBoldFont);

                            g.setColor(0xffffff);
                            // Redraw screen without header...
                            g.fillRect(0, 0, 176, 208);

                            g.setColor(0x884400);
                            drawCentered(g, 0, 192, "Fejlesztette:", logo, altLogo, altLogo != null ? null : "(C)2003 Acme Mobile");
                            break;
                        case 2:
                            g.setFont(smallBoldFont);

                            g.setColor(0xffffff);
                            g.fillRect(0, 0, 176, 208);

                            g.setColor(0x884400);
                            drawCentered(g, 16, 176, "Forgalmazza:", logo, titleImage, null);
                            break;
                    }
                    if (subState < menuCount) {
                        drawButton(g, "Tovább", 1);
                    }
                    drawButton(g, "Vissza", 0);
                }
                break;
            case GAME:
                // Skips frames while resetGame is changing the game state.
                if (busy) return;
                // Cloud 0 steps one pixel every fourth tick and cloud 1 every other tick. The
                // snail slides in only on ticks whose bits 2 and 8 are both set, until it is fully
                // on screen.
                if ((subState & 3) == 1) imp[0] = 1;
                imp[1] = subState & 1;
                if (slidePos < 0 && (subState & 10) == 10) {
                    slideDir = 1;
                }

                if (snailCount > 0) {
                    --snailCount;
                } else {
                    // Rolls a new snail pose when the tick's low three bits match a random value;
                    // an even tick holds that pose for 5 ticks.
                    if ((subState & 7) == (game.random.nextInt() & 7)) {
                        int rc = subState & 1;
                        tempShake = rc + 1;
                        if (rc == 0) {
                            snailCount = 5;
                        }
                    } else {
                        tempShake = 0;
                    }

                    if (won) {
                        tempShake = tempShake + 3;
                    }
                }

                // When the ladybug flash countdown reaches zero, a full redraw restores its normal
                // pose.
                if (flash > 0 && --flash == 0) {
                    flashCount = 0;
                    redrawSoft = 1;
                }

                if (redrawSoft != 0) {
                    drawHeader(g, null);
                    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawLine(74, 24, 173, 24);
                    g.drawLine(74, 25, 173, 25);
                    drawSun(g);
                    drawCloud(g, 0);
                    drawLadybug(g);
                    drawHangman(g);

                    if (!noGame) {
                        drawTitle(g, game.categoryLabel);

                        drawRaven(g);
                        drawWords(g, game.revealed.toString(), 74, 48, 24);
                        // First full redraw after start or resume: backdating startTime by
                        // elapsedTime makes the clock continue from the saved value.
                        if (startTime < 0) { // Continue game
                            startTime = System.currentTimeMillis() - elapsedTime;
                        }
                        drawButton(g, "Tippel", 1);
                        drawButton(g, "Szünet", 0);
                    } else {
                        drawButton(g, "Új játék", 1);
                        drawButton(g, "Menü", 0);
                    }
                }

                if (!noGame) {
                    // Game is running...
                    int dirty = 0;
                    if (imp[0] != 0) {
                        drawCloud(g, dirty++);
                    }
                    if (imp[1] != 0) {
                        drawHangman(g);
                        dirty++;
                    }
                    if (dirty != 0) {
                        drawWords(g, game.revealed.toString(), 74, 48, 24);
                    }

                    // The box shows the letter currently cycling, and a 2-pixel cursor blinks
                    // after it every two ticks.
                    g.drawImage(boxImage, 83, 140, Graphics.TOP | Graphics.LEFT);
                    drawText(g, game.cycleLetter, 94, 143, Graphics.TOP | Graphics.HCENTER);
                    if ((subState & 2) != 0) {
                        g.setColor(BLACK);
                        int xof = textWidth(game.cycleLetter) >> 1;
                        if (xof > 0) {
                            xof++;
                        }

                        g.fillRect(93 + xof, 145, 2, 10);
                    }

                } else {
                    // After a record, the title alternates between the record notice and the score
                    // every 4 ticks.
                    if (newRecord) {
                        drawTitle(g, (subState & 4) != 0 ? "ÚJ REKORD !" : statusText);
                    } else {
                        drawTitle(g, won ? statusText : "Nem sikerült");
                    }

                    if (!won) {
                        // After a loss the raven flaps during the first 20 of every 64 ticks,
                        // changing frame every two ticks, and the snail keeps one fixed pose.
                        ravenFrame = (subState & 63) < 20 ? ((subState & 2) >> 1) : 0;
                        tempShake = 2;
                    }

                    drawRaven(g);
                    if (redrawSoft == 0) {
                        drawCloud(g, 0);
                        drawHangman(g);
                    }
                    // The end screen shows the full word instead of the revealed one.
                    drawWords(g, game.currentWord, 74, 48, 24);
                }
                drawSnail(g);
                break;

            case EXIT:
                drawConfirm(g, "Kilépés a játékból!");
                break;
            case 12:
                drawConfirm(g, "Rekord törlése!");
                break;
            case NEW_GAME_QUERY:
                drawConfirm(g, "ÚJ JÁTÉK\nA befejezetlen játék el fog veszni!");
                break;
            default:
                return;
        }
        // Each paint that reaches here uses up one pending full redraw, so a value of 2 gives two
        // full passes.
        if (redrawSoft > 0) {
            redrawSoft--;
        }
    }

    public void pauseGame(boolean showMenu) {
        // Acts only once until resetGame clears paused. A running game's time is updated and
        // saved; without a game the saved state is deleted. The menu is rebuilt because "continue"
        // depends on noGame.
        if (!paused) {
            paused = true;
            Game.stopSound();
            if (screen == GAME) {
                if (!noGame) updateElapsed();
                saveState(noGame); // Deletes the state when no game is running

                if (showMenu) {
                    setupMenu(noGame);
                    showScreen(MENU);
                }
            }
        }
    }

    /**
     * mode 0 starts a new word with zero time. Any mode above -10 clears the end-of-game flags and
     * marks the clock unstarted. -10 only saves settings. A failure falls back to the menu screen.
     */
    private void resetGame(int mode) {
        busy = true;
        Game.stopSound();
        try {
            if (mode == 0) { // New game
                game.nextWord();
                elapsedTime = 0;
            }
            saveSettings();
            if (mode > -10) {
                newRecord = won = false;
                paused = noGame = false;
                startTime = -1;
            }
        } catch (Exception e) {
            screen = MENU;
            e.printStackTrace();
        }
        // Later showScreen(GAME) calls, such as refresh, then do not reset the game again unless a
        // key sets a new mode.
        pendingCode = -10;
        busy = false;
        // Three full redraws cover the screen switch that follows.
        redrawSoft = 3;
    }

    /**
     * Joins records 1 to 20 into one stream, stopping at the first record that cannot be read.
     * Returns null if the store cannot be opened; the store is always closed again.
     */
    public DataInputStream readRecord(String recordName) {
        DataInputStream dis = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            recordIndex = 1;
            while (recordIndex <= 20) {
                try {
                    baos.write(recordStore.getRecord(recordIndex)); // Read all records
                } catch (Exception e) {
                    break;

                }
                recordIndex++;
            }
            dis = new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
        } catch (Exception e) {
        }
        closeRecordStore();
        return dis;
    }

    public static void resetClip(Graphics g) {
        // Sets the clip to the full 176×208 screen in untranslated coordinates.
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), 176, 208);
    }

    /** Application main loop... */
    public void run() {
        // On the first run, loads the resources and shows an error form instead of looping if that
        // fails.
        if (!loaded) {
            try {
                loadResources();
            } catch (Exception e) {
                e.printStackTrace();
                Form f = new Form("--- Error ---");
                f.append(e.toString());
                display.setCurrent(f);
                return;
            }
        }
        threadRunning = true;
        while (threadRunning) {
            now = System.currentTimeMillis();
            // Waits 500 ms while no screen is running. Splash ticks every 100 ms, the menu every
            // 300 ms and the game every 200 ms, advancing subState and repainting each time.
            nextTime = 500;
            if (running) {
                nextTime = 100;
                switch (screen) {
                    case SPLASH:
                        // The splash phase advances when fc passes frameCount; frameCount then
                        // becomes 100 unless the next paint sets a shorter time.
                        if (++fc > frameCount) {
                            frameCount = 100;
                            fc = 0;
                            subState++;
                            repaint();
                        }
                        break;
                    case MENU:
                        subState++;
                        repaint();
                        nextTime = 300;
                        break;
                    case GAME:
                        subState++;
                        repaint();
                        nextTime = 200;
                        break;
                }
                // Finishes the frame before timing the wait, so drawing time counts toward the
                // tick.
                serviceRepaints();
            }
            try {
                diff = System.currentTimeMillis() - now;
                // Waits on the canvas's own monitor for the rest of the tick.
                if (diff < nextTime) {
                    synchronized (this) {
                        wait(nextTime - diff);
                    }
                }
            } catch (InterruptedException ex) {
            }
        }
        // Clearing thread lets showScreen start a new loop after this one ends.
        thread = null;
        threadRunning = false;
    }

    private void saveSettings() {
        // Writes sound flag, best score and the two word-position fields in the order loadProgress
        // reads them. Failures are ignored.
        deleteStore("Settings");
        try {
            ByteArrayOutputStream baos;
            DataOutputStream ds = new DataOutputStream(baos = new ByteArrayOutputStream());
            ds.writeBoolean(Game.soundEnabled);
            ds.writeInt(bestScore);
            ds.writeShort(WordGame.wordIndex);
            ds.writeShort(WordGame.wordStep);
            writeRecord("Settings", baos.toByteArray());
        } catch (Exception e) {
        }
    }

    private void saveState(boolean delete) {
        // The old state is always deleted; with delete set nothing new is written.
        deleteStore("State");
        if (delete) {
            return;
        }

        try {
            ByteArrayOutputStream baos;
            DataOutputStream ds = new DataOutputStream(baos = new ByteArrayOutputStream());
            // Stored in 100 ms units as an int, followed by the game's own data.
            ds.writeInt((int) (elapsedTime / 100));
            game.save(ds);
            writeRecord("State", baos.toByteArray());
        } catch (Exception e) {
        }
    }

    public void showScreen(int code) {
        // If the loop has been stopped, waits until the old thread has cleared thread before going
        // on.
        if (!threadRunning) {
            while (thread != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
        }
        // Finishes any pending paint of the old screen before switching; running stays false
        // during the switch so paint and keys stay idle.
        serviceRepaints();

        running = false;
        screen = code;
        // Entering the game applies pendingCode through resetGame.
        if (code == GAME) {
            resetGame(pendingCode);
        }

        redrawSoft = REDRAW_SOFT;
        subState = 0;
        running = true;
        repaint();
        serviceRepaints();
        // The worker thread is started lazily on the first screen change.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void refresh() {
        // Re-enters the current screen, which resets subState and queues full redraws.
        showScreen(screen);
    }

    private void showInfo() {
        // Reloads the images that backToMenu released, which the info pages need.
        altLogo = loadRequiredImage("wp2p");
        logo = loadRequiredImage("wlogo");
        rubiksImage = loadRequiredImage("rubiks");
        showScreen(INFO);
    }

    /** Hungarian characters... */
    private static int charIndex(char c) { // Maps unicode to image
        // Maps a character to its glyph index in the font sheet. Most characters map to their code
        // minus 32 (space is 0, 'A' is 33), and the listed accented letters get their own slots.
        switch (c) {
            case 0x00A1:
                return 94;
            case 0x00A9:
                return 64;
            case 0x00BF:
                return 95;
            case 0x00C1:
                return 96;
            case 0x00C9:
                return 97;
            case 0x00CD:
                return 98;
            case 0x00D1:
                return 103;
            case 0x00D3:
                return 99;
            case 0x00D6:
                return 100;
            case 0x00DA:
                return 101;
            case 0x00DC:
                return 102;
            case 0x00DF:
                return 62;
            case 0x00E1:
                return 104;
            case 0x00E9:
                return 105;
            case 0x00ED:
                return 106;
            case 0x00F1:
                return 111;
            case 0x00F3:
                return 107;
            case 0x00F6:
                return 108;
            case 0x00FA:
                return 109;
            case 0x00FC:
                return 110;
            case 0x0150:
                return 59;
            case 0x0151:
                return 91;
            case 0x0170:
                return 60;
            case 0x0171:
                return 92;
            default:
                return c - 32;
        }
    }

    /** Update menu with sound state... */
    private void updateSoundLabel() {
        // The sound toggle is menu index 4; redrawSoft 1 makes the menu redraw with the new label.
        setMenuItem(4, "Hang: " + (Game.soundEnabled ? "Van" : "Nincs"));
        redrawSoft = 1;
    }

    private void updateElapsed() {
        // Updates elapsedTime only when the clock has been started and now is past startTime.
        now = System.currentTimeMillis();
        if (startTime > 0 && now > startTime) {
            elapsedTime = now - startTime;
        }
    }

    public void writeRecord(String recordName, byte[] bytes) {
        try {
            // Creates the store if needed and adds one record; saves delete the store first, so
            // this is always the only record.
            recordStore = RecordStore.openRecordStore(recordName, true); // true: create if missing
            recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        closeRecordStore();
    }
}
