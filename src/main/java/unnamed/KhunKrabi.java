package unnamed;

import engine.DisplayHelper;
import engine.GameMidlet;
import engine.ResourceLoader;
import engine.SoundPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KhunKrabi extends GameMidlet implements CommandListener {

    private int playerState;
    private static final short[] typeHealth;
    private static final int[] bossFlightRows;
    private static final int[] frameCounts = { 1, 1, 1, 1, 1, 1, 1, 1, 6, 6, 6, 2, 8, 2, 1, 2, 3, 0, 0 };
    private static final int[] objectWidths = { 16, 16, 16, 13, 16, 15, 14, 13, 21, 21, 22, 21, 20, 32, 16, 12, 16, 12, 16 };
    private static final int[] objectHeights = { 10, 10, 10, 10, 10, 12, 14, 13, 26, 26, 26, 26, 26, 31, 26, 6, 16, 8, 16 };
    private static final int[] objectOffsetX;
    private static final int[] objectOffsetY;
    private static final int[] tileOffsets;

    private String langPath;
    private String resourceBase;
    private StringBuffer nameBuffer;
    private char[] nameChars;
    private int cursorIndex;
    private boolean quitRequested;
    private String[] loadingText;
    private String langCode;
    private HighScores highScores;
    private boolean menuStarted = false;
    private String[] hintLines;
    private Image[] titleImages;
    private Image[] loadingImages;
    private int menuCount;
    private int menuIndex;
    private String[] menuLabels;
    private int[] menuActions;
    private int pauseIndex;
    private String[] pauseItems;
    private int highlight;
    private int screenState;
    private int jumpTimer;
    private int timeLimit;
    private int backgroundSet;
    private byte[][] tiles;
    private int mapRows;
    private int mapCols;
    private int layerCount;
    private String[][] mapText;
    private Image[] decorImages;
    private int spawnX;
    private int spawnY;
    private Image[] tileImages;
    private Image[] objectImages[];
    private boolean stageRunning;
    private int invincibleTimer;
    private int limitX;
    private int score;
    private int lives;
    private int health;
    private int cameraX;
    private int cameraY;
    private int limitY;
    private int playerX;
    private int playerY;
    private int direction;
    private int animFrame;
    private Image[] hudElements;
    private Image playerSprite;
    private Image statusBar;
    private Image[] playerImages;
    private int powerMode;
    private byte[] objectType;
    private short[] objectX;
    private short[] objectY;
    private byte[] objectFrames;
    private short[] objectDir;
    private short[] objectState;
    private short[] objectAnimTick;
    private short[] objectHealth;
    private int objectCount;
    private int bgScrollA;
    private int bgScrollB;
    private int bgScrollC;
    private int bgSpeed1;

    private int bgSpeed2;
    private int bgSpeed3;
    private long lastFrameTime;
    private Image[] backgroundImages;
    private int jumpVelocity;
    private BitmapFont font;
    private Canvas displayCanvas;
    private Font uiFont;
    private String[] strings;
    private int screen;
    private int frame;
    private Image[] menuImages;
    private Image[] menuItemImages;
    private int titleIndex;
    private String message;
    private int tileWidth;
    private int tileHeight;
    private Random random;
    private String[] scoreNames;
    private int[] scoreValues;
    private Image[] digitImages;
    private long timestamps[];
    private int stateFrame;
    private String selectedLabel;
    private SoundPlayer music;
    private Image loadDecorImg[];
    private Image[] titleCardImages;
    private int popupTimer;
    private int dashLeft;
    private int dashLeftTimer;
    private int dashRight;
    private int dashRightTimer;

    static {
        objectOffsetX = new int[] { 0, 0, 0, -2, 0, -1, 0, -1, -2, -2, -4, -1, 0, -2, 0, 0, 2, 0, 0 };
        objectOffsetY = new int[] { -3, -3, -3, 0, -3, 0, 0, -1, -4, -6, -4, -6, -3, 4, 0, 2, -6, 0, 0 };
        tileOffsets = new int[] { -2, -18, -8, -3, -1, 0, 0 };
        typeHealth = new short[] { 1, 1, 1, 1, 1, 1, 1, 1, 3, 4, 3, 4, 30, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        bossFlightRows = new int[] { 12, 16 };
    }

    public KhunKrabi() {
        this.quitRequested = false;
    }

    private final void updateMusic() {
        if (this.highScores.musicOn)
            this.music.start();
        else
            this.music.stop();
    }

    public final void update() {
        this.displayCanvas = DisplayHelper.createCanvas();
        DisplayHelper.maxBacklight();
        setCanvas(this.displayCanvas);
        try {
            this.uiFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.highScores = new HighScores();
            if (this.highScores.language == 0) {
                this.langCode = "en";
            } else {
                this.langCode = "th";
            }
            this.resourceBase = "/d";
            this.langPath = new StringBuffer().append("/t.").append(this.langCode).toString();
            this.screen = 0;
            this.frame = 0;
            this.loadingText = new String[1];
            this.loadingText[0] = "Loading...";
            requestRepaint();
            this.loadingImages = ResourceLoader.loadImages(this.resourceBase, 1, 6);
            this.screen = 1;
            this.resetTimer();
            this.frame = 0;
            while (this.frame < 6) {
                this.waitFrame(-150);
                this.frame++;
            }
            for (int i = 0; i < 6; i++)
                this.loadingImages[i] = null;
            System.gc();
            this.screen = 2;
            this.frame = 0;
            this.requestRepaint();
            this.loadGameImages();
            this.pauseItems = ResourceLoader.loadStrings(this.langPath, 56, 9);
            this.frame++;
            this.requestRepaint();
            ++this.frame;
            this.requestRepaint();
            this.music = new SoundPlayer("/song.mid");
            this.updateMusic();
            ++this.frame;
            this.requestRepaint();
            this.frame = 28;
            this.requestRepaint();
            String fontFiles[] = { "/tahoma0.png", "/tahoma1.png", "/tahoma2.png" };
            int colors[] = { 0xffffff, 0, 0xff0000 };
            this.font = new BitmapFont(colors);
            Image fontImages[] = new Image[3];
            for (int i = 0; i < 3; ++i) {
                fontImages[i] = Image.createImage(fontFiles[i]);
            }
            byte data[] = ResourceLoader.loadBytes("/tahoma.bin");
            this.font.load(fontImages, data);
            this.strings = ResourceLoader.loadStrings(this.langPath, 17, 7);
            this.menuLabels = new String[6];
            this.menuActions = new int[6];
            this.menuLabels[0] = this.strings[0];
            this.menuActions[0] = 1;
            this.menuLabels[1] = this.strings[1];
            this.menuActions[1] = 2;
            this.menuLabels[2] = this.strings[2];
            this.menuActions[2] = 3;
            this.menuLabels[3] = this.strings[3];
            this.menuActions[3] = 4;
            this.menuLabels[4] = this.strings[5];
            this.menuActions[4] = 6;
            this.menuLabels[5] = this.strings[6];
            this.menuActions[5] = 0;
            Image images[] = ResourceLoader.loadImages("/player.bin", 22, 1);
            this.statusBar = images[0];
            this.playerSprite = images[0];
            boolean mainLoop = true;
            while (mainLoop) {
                this.showTitleMenu();
                if (quitRequested) {
                    break;
                }
                int action = this.menuActions[this.menuIndex];
                switch (action) {
                    case 1:
                        this.titleImages = null;
                        this.menuItemImages = null;
                        this.playLevels();
                        break;
                    case 2:
                        this.highlight = -1;
                        this.loadHighScores();
                        break;
                    case 3:
                        this.showOptions();
                        break;
                    case 4:
                        String helpText[] = ResourceLoader.loadStrings(this.langPath, 0, 1);
                        this.showTextPage(helpText[0], 3);
                        break;
                    case 6:
                        String infoText[] = ResourceLoader.loadStrings(this.langPath, 1, 1);
                        this.showTextPage(infoText[0], 4);
                        break;
                    default:
                        mainLoop = false;
                }
            }
        } catch (Throwable e) {
            this.screen = 0;
            this.frame = 0xff;
            this.loadingText = new String[1];
            this.hintLines = new String[3];
            this.hintLines[2] = "press any key";
            this.loadingText[0] = (e instanceof OutOfMemoryError) ? "Out of memory" : "Unexpected error occur";
            this.waitKey();
        }
        this.highScores.musicOn = false;
        this.updateMusic();
    }

    public final void paint(Graphics g) {
        int item = -1;
        g.setFont(this.uiFont);
        if (this.screen == 4) {
            if (this.pauseIndex >= 0) {
                drawPanel(g, 15, 10, 146, this.pauseItems.length * 16 - 10);
                g.setColor(0x16364c);
                g.fillRect(0, 191, 176, 17);
                g.setColor(0x1885be);
                g.fillRect(0, 193, 176, 13);
                g.setColor(0xffffff);
                g.drawRect(20, 36 + this.pauseIndex * 16, 136, 16);
                this.drawAlignedText(g, this.pauseItems[0], 88, 14, Graphics.HCENTER | Graphics.BASELINE);
                int idx = 3;
                while (idx < this.pauseItems.length) {
                    this.drawAlignedText(g, this.pauseItems[idx], 88, -11 + idx * 16, Graphics.HCENTER | Graphics.BASELINE);
                    idx++;
                }
                this.drawSoftKeys(g, this.pauseItems[1], this.pauseItems[2], null);
            } else {
                this.drawScreen(g);
            }
        } else if (this.screen == 1) {
            fillScreen(g, 0xffffff);
            int posX = 22;
            int posY = 50;
            if (this.frame == 0) {
                posX = 22;
                posY = 50;
            } else if (this.frame == 1) {
                posX = 22;
                posY = 50;
            } else if (this.frame == 2) {
                posX = 64;
                posY = 50;
            } else if (this.frame == 3) {
                posX = 31;
                posY = 81;
            } else if (this.frame == 4) {
                posX = 22;
                posY = 50;
            }
            g.drawImage(this.loadingImages[this.frame], posX, posY, Graphics.TOP | Graphics.LEFT);
        } else if (this.screen == 2) {
            g.setColor(0xffffff);
            g.fillRect(0, 183, 176, 25);
            g.setColor(0);
            drawText(g, "Loading...", 88, 194, Graphics.HCENTER | Graphics.BASELINE);
            g.setColor(0xaaee);
            g.fillRect(20, 198, 136 * this.frame / 28, 4);
            g.setColor(0);
            g.drawRect(20, 198, 136, 4);
        } else if (this.screen == 3) {
            g.drawImage(this.titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            if (this.menuStarted) {
                int idx = 0;
                while (idx < 6) {
                    if (this.menuIndex == idx) {
                        g.drawImage(this.menuItemImages[idx * 2], 88, 78 + idx * 16, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawImage(this.menuItemImages[idx * 2 + 1], 88, 78 + idx * 16, Graphics.HCENTER | Graphics.TOP);
                    }
                    idx++;
                }
            } else {
                if (this.frame / 3 == 0) {
                    g.drawImage(this.menuItemImages[12], 88, 110, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else if (this.screen == 5) {
            g.drawImage(this.menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.menuImages[this.titleIndex], 88, 5, Graphics.HCENTER | Graphics.TOP);
            item = 0;
            while (item < this.menuCount) {
                if (this.strings[item] != null) {
                    this.font.selectPage(0xffffff);
                    this.drawAlignedText(g, this.strings[item], 88, 48 + item * 15 - this.frame, Graphics.HCENTER | Graphics.TOP);
                }
                item++;
            }
        } else if (this.screen == 6) {
            if (this.frame == -1) {
                g.drawImage(this.menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.menuImages[2], 88, 5, Graphics.HCENTER | Graphics.TOP);
                this.font.selectPage(0xffffff);
                this.drawAlignedText(g, this.highlight == -2 ? this.strings[7] : "", 173, 204, Graphics.RIGHT | Graphics.BASELINE);
            }
            int idx = 0;
            while (idx < 10) {
                if ((this.frame == -1) || (this.highlight == idx)) {
                    this.font.selectPage(this.frame == 0 && this.highlight == idx ? 0xff0000 : 0xffffff);
                    this.drawAlignedText(g, String.valueOf(idx + 1), 17, 29 + idx * 16, Graphics.RIGHT | Graphics.BASELINE);
                    this.drawAlignedText(g, this.scoreNames[idx], 20, 29 + idx * 16, Graphics.LEFT | Graphics.BASELINE);
                    this.drawAlignedText(g, String.valueOf(this.scoreValues[idx]), 171, 29 + idx * 16, Graphics.RIGHT | Graphics.BASELINE);
                }
                idx++;
            }
        } else if (this.screen == 7) {
            g.drawImage(this.menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.menuImages[1], 88, 5, Graphics.HCENTER | Graphics.TOP);
            this.font.selectPage(0xffffff);
            this.drawAlignedText(g, this.strings[3], 33, 46, Graphics.LEFT | Graphics.BASELINE);
            this.drawAlignedText(g, this.highScores.musicOn ? this.strings[4] : this.strings[5], 140, 46, Graphics.RIGHT | Graphics.BASELINE);
            this.drawAlignedText(g, this.strings[9], 33, 66, Graphics.LEFT | Graphics.BASELINE);
            this.drawAlignedText(g, (this.highScores.language == 0) ? this.strings[10] : this.strings[11], 140, 66, Graphics.RIGHT | Graphics.BASELINE);
            this.drawSoftKeys(g, this.strings[1], this.strings[2], null);
            int arrowY = 48 + this.frame * 20;
            g.setColor(0xff0000);
            g.drawLine(24, arrowY, 24, arrowY + 8);
            g.drawLine(24, arrowY, 28, arrowY + 4);
            g.drawLine(24, arrowY + 8, 28, arrowY + 4);
        } else if (this.screen == 8) {
            String name = this.nameBuffer.toString();
            if (this.frame == -1) {
                g.drawImage(this.menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.menuImages[2], 88, 5, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xffffff);
                drawText(g, this.strings[0], 88, 40, Graphics.HCENTER | Graphics.BASELINE);
                drawText(g, this.strings[1], 88, 55, Graphics.HCENTER | Graphics.BASELINE);
                drawText(g, this.strings[2], 88, 70, Graphics.HCENTER | Graphics.BASELINE);
                drawText(g, name, 88, 108, Graphics.HCENTER | Graphics.BASELINE);
                int startX = 32, startY = 135;
                for (int idx = 0; idx < this.nameChars.length; idx++) {
                    if (this.nameChars[idx] == '\0') {
                        // "OK" glyph for the finish entry
                        g.drawRect(startX - 4, startY - 3, 0, 4);
                        g.drawRect(startX - 3, startY - 3, 1, 0);
                        g.drawRect(startX - 3, startY - 1, 0, 0);
                        g.drawRect(startX - 3, startY + 1, 1, 0);
                        g.drawRect(startX, startY + 0, 0, 4);
                        g.drawRect(startX + 2, startY + 1, 0, 2);
                        g.drawRect(startX + 1, startY + 0, 0, 0);
                        g.drawRect(startX + 1, startY + 4, 0, 0);
                    } else if (this.nameChars[idx] == '\u0001') {
                        // back arrow for the delete entry
                        g.drawRect(startX - 4, startY + 1, 6, 1);
                        g.drawRect(startX - 3, startY + 0, 1, 0);
                        g.drawRect(startX - 3, startY + 3, 1, 0);
                        g.drawRect(startX - 2, startY - 1, 1, 0);
                        g.drawRect(startX - 2, startY + 4, 1, 0);
                    } else {
                        drawCharAt(g, this.nameChars[idx], startX, startY + 6, Graphics.HCENTER | Graphics.BASELINE);
                    }
                    startX += 9;
                    if (idx % 13 == 12) {
                        startX = 32;
                        startY += 14;
                    }
                }
            }
            if (this.frame > 0) {
                int cursorTopX = (176 + g.getFont().stringWidth(name)) / 2;
                g.drawLine(cursorTopX, 96, cursorTopX, 110);
                g.setColor(this.frame / 2 == 0 ? 0xff0000 : 0);
                g.drawRect(32 + this.cursorIndex % 13 * 9 - 4 - 2, 135 + this.cursorIndex / 13 * 14 - 3 - 4, 9, 14);
            }
        } else if (this.screen == 0) {
            fillScreen(g, this.frame);
            g.setColor(0xffffff);
            if (this.loadingText != null) {
                int textY = 104 - 20 * (this.loadingText.length - 1) / 2;
                int idx = 0;
                while (idx < this.loadingText.length) {
                    drawText(g, this.loadingText[idx], 88, textY, Graphics.HCENTER | Graphics.BASELINE);
                    textY += 20;
                    ++idx;
                }
            }
            if (this.hintLines != null) {
                this.drawSoftKeys(g, this.hintLines[0], this.hintLines[1], this.hintLines[2]);
            }
        }
    }

    // No Command is added anywhere, so nothing reaches this.
    public void commandAction(Command c, Displayable d) {
    }

    // Maps device key codes and keypad digits to game actions.
    public final int mapKey(int key) {
        int action = -1;
        switch (key) {
            case -7:
            case Canvas.KEY_NUM3:
                action = 18;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM5:
                action = 17;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                action = 15;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                action = 14;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                action = 13;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                action = 12;
                break;
            case Canvas.KEY_POUND:
                action = 10;
                break;
            case Canvas.KEY_STAR:
                action = 11;
                break;
            default:
                break;
        }
        return action;
    }

    private boolean onGround() {
        if ((this.playerY + 16) / 16 >= this.mapRows)
            return false;
        if ((this.tiles[(this.playerY + 16) / 16][(this.playerX + 8) / 16] > 0)
                && (this.tiles[(this.playerY + 16) / 16][(this.playerX + 8) / 16] < 27))
            return true;
        return false;
    }

    private int fallY(byte[][] ml, int px, int py) {
        if (((px + 8) < 0) || ((px + 8) >= (this.mapCols * 16)))
            return -1;
        if (py >= (this.mapRows * 16))
            return -1;
        if (py < 0)
            return py + 16;
        int landed = 0;
        int row = (py + 8) / 16;
        int rowBelow = (py + 16) / 16;
        int col = (px + 8) / this.tileWidth;
        if ((row < this.mapRows) && (rowBelow < this.mapRows)) {
            if ((ml[row][col] == 0) && (ml[rowBelow][col] == 0))
                return py + 16;
            while (landed == 0) {
                if ((ml[py / this.tileHeight][(px + 8) / this.tileWidth] > 0)
                        && (ml[py / this.tileHeight][(px + 8) / this.tileWidth] < 27)) {
                    py = ((py / this.tileHeight) * this.tileHeight) - 16;
                    landed = 1;
                } else
                    py += 16;
            }
            return py;
        }
        return -1;
    }

    private int findSurfaceY(byte[][] ml, int px, int py) {
        if (((px + 8) < 0) || ((px + 8) >= (this.mapCols * 16)))
            return -1;
        if (py >= (this.mapRows * 16))
            return -1;
        if (py < 0)
            return py + 16;
        int row = (py + 8) / 16;
        int rowBelow = (py + 16) / 16;
        int col = (px + 8) / this.tileWidth;
        if ((row < this.mapRows) && (rowBelow < this.mapRows)) {
            if (((ml[row][col] > 0) && (ml[row][col] < 27)) || ((ml[rowBelow][col] > 0) && (ml[rowBelow][col] < 27)))
                return py;
            return py + 16;
        }
        return -1;
    }

    private boolean blockedHorizontally(byte[][] ml, int px, int py) {
        if (px < 16) {
            this.playerX = 16;
            return true;
        }
        if (px >= ((this.mapCols - 2) * 16)) {
            this.playerX = (this.mapCols - 2) * 16;
            return true;
        }
        if ((py < -15) || (py >= (this.mapRows * 16)))
            return false;
        if ((py + this.tileHeight) >= (this.mapRows * 16))
            return false;
        int edgeX = 0;
        if (this.direction == 1) {
            if ((py > -1) && (ml[py / this.tileHeight][px / this.tileWidth] > 0)
                    && (ml[py / this.tileHeight][px / this.tileWidth] < 26)) {
                edgeX = (((px / this.tileWidth) * this.tileWidth) + 16);
                if (edgeX < this.playerX)
                    this.playerX = edgeX;
                return true;
            }
            if ((ml[(py + this.tileHeight - 1) / this.tileHeight][px / this.tileWidth] > 0)
                    && (ml[(py + this.tileHeight - 1) / this.tileHeight][px / this.tileWidth] < 26)) {
                edgeX = (((px / this.tileWidth) * this.tileWidth) + 16);
                if (edgeX < this.playerX)
                    this.playerX = edgeX;
                return true;
            }
        } else {
            if ((ml[(py + this.tileHeight - 1) / this.tileHeight][(px + this.tileWidth) / this.tileWidth] > 0)
                    && (ml[(py + this.tileHeight - 1) / this.tileHeight][(px + this.tileWidth) / this.tileWidth] < 26)) {
                edgeX = (((px + this.tileWidth) / this.tileWidth) * this.tileWidth) - 16;
                if (edgeX > this.playerX)
                    this.playerX = edgeX;
                return true;
            }
            if ((ml[py / this.tileHeight][(px + this.tileWidth) / this.tileWidth] > 0)
                    && (ml[py / this.tileHeight][(px + this.tileWidth) / this.tileWidth] < 26)) {
                edgeX = (((px + this.tileWidth) / this.tileWidth) * this.tileWidth) - 16;
                if (edgeX > this.playerX)
                    this.playerX = edgeX;
                return true;
            }
        }
        return false;
    }

    // Moves the player down by speed and snaps to the floor when landing.
    private boolean applyGravity(byte[][] ml, int px, int py, int speed) {
        try {
            if (this.playerState > 9) {
                return false;
            }
            int centerX = px + 8;
            if (centerX >= 0 && centerX < this.mapCols * 16) {
                if (py >= this.mapRows * 16) {
                    this.playerState = 10;
                    return false;
                }
                if (py < 0) {
                    this.playerY += speed;
                    return true;
                }
                boolean landed = false;
                int rowTop = (py + 8) / 16;
                int rowMid = (py + 16) / 16;
                int rowBelow = (py + 24) / 16;
                if (rowTop < this.mapRows && rowMid < this.mapRows) {
                    if ((ml[(py + 8) / this.tileHeight][centerX / this.tileWidth] <= 0
                            || ml[(py + 8) / this.tileHeight][centerX / this.tileWidth] >= 27)
                            && (ml[(py + 16) / this.tileHeight][centerX / this.tileWidth] <= 0
                            || ml[(py + 16) / this.tileHeight][centerX / this.tileWidth] >= 27)) {
                        this.playerY += speed;
                        py += speed;
                        if (rowBelow < this.mapRows
                                && (ml[rowBelow][centerX / this.tileWidth] <= 0 || ml[rowBelow][centerX / this.tileWidth] >= 27)
                                && this.playerState != 8 && this.playerState != 2) {
                            this.jumpVelocity = 8;
                            this.playerState = 2;
                        }
                        int rowFeet = (py + 16) / 16;
                        if (rowFeet >= this.mapRows) {
                            return true;
                        }
                        if (ml[rowFeet][centerX / this.tileWidth] <= 0 || ml[rowFeet][centerX / this.tileWidth] >= 27) {
                            return true;
                        }
                    }
                    while (!landed) {
                        if (ml[py / this.tileHeight][centerX / this.tileWidth] > 0
                                && ml[py / this.tileHeight][centerX / this.tileWidth] < 27) {
                            py = py / this.tileHeight * this.tileHeight - 16;
                            landed = true;
                            continue;
                        }
                        py += 16;
                    }
                    if (this.jumpTimer > 0) {
                        this.jumpTimer = 0;
                    }
                    if (this.playerState != 1 && this.playerState != 7 && this.playerState != 5 && this.playerState != 9) {
                        this.playerState = 0;
                    }
                    this.playerY = py;
                    return true;
                }
                this.playerState = 10;
                return false;
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            return true;
        }
    }

    private boolean hitCeiling(byte[][] ml, int px, int py) {
        if (py < 0) {
            this.playerY = py;
            return false;
        }
        int edgeY = 0;
        if ((ml[py / this.tileHeight][px / this.tileWidth] > 0) && (ml[py / this.tileHeight][px / this.tileWidth] < 26)) {
            edgeY = (((py / this.tileWidth) * this.tileWidth) + 16);
            if (edgeY > this.playerY)
                this.playerY = edgeY;
            return true;
        } else
            this.playerY = py;
        return false;
    }

    private void checkHighScore() {
        this.highlight = -1;

        if (this.highScores.insert(null, this.score) != -1) {
            String playerName = this.inputName();
            this.highlight = this.highScores.insert(playerName, this.score);
            this.loadHighScores();
        }
    }

    private void animAttack(Graphics g) {
        this.animFrame = (this.stateFrame / 2) + 6;

        if (this.animFrame > 6) {
            this.animFrame = 6;
        } else {
            this.animFrame = 5;
        }
        if (this.direction == 1) {
            if (this.powerMode == 0) {
                g.drawImage(this.playerImages[this.animFrame + 11], this.playerX - this.cameraX - 10, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.playerImages[(this.animFrame + 2 + 11)], this.playerX - this.cameraX - 25, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (this.powerMode == 0) {
            g.drawImage(this.playerImages[this.animFrame], this.playerX + 4 - this.cameraX, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.playerImages[(this.animFrame + 2)], this.playerX + 4 - this.cameraX, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawPlayer(Graphics g) {
        // blink while invincible
        if (this.invincibleTimer % 2 == 1)
            return;
        switch (this.playerState) {
            case 0:
                if (this.direction == 1) {
                    g.drawImage(this.playerImages[11], this.playerX - this.cameraX - 2, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.playerImages[0], this.playerX - 4 - this.cameraX, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 1:
                this.stateFrame = (this.stateFrame + 1) % 8;
                int animRun = this.stateFrame / 2;
                if ((animRun % 2) == 0) {
                    this.animFrame = 1;
                } else if (animRun == 1) {
                    this.animFrame = 2;
                } else {
                    this.animFrame = 3;
                }
                if (this.direction == 1) {
                    g.drawImage(this.playerImages[(this.animFrame + 11)], this.playerX - this.cameraX - 2, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.playerImages[this.animFrame], this.playerX - 4 - this.cameraX, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 2:
                if (this.direction == 1) {
                    g.drawImage(this.playerImages[15], this.playerX - this.cameraX - 6, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.playerImages[4], this.playerX - 4 - this.cameraX, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 3:
                if (this.direction == 1) {
                    g.drawImage(this.playerImages[15], this.playerX - this.cameraX - 6, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.playerImages[4], this.playerX - 4 - this.cameraX, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 5:
                this.animAttack(g);
                break;
            case 7:
                if (this.direction == 1) {
                    g.drawImage(this.playerImages[21], this.playerX - 2 - this.cameraX, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.playerImages[10], this.playerX - 4 - this.cameraX, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 8:
                this.animAttack(g);
                break;
            case 9:
                if (this.direction == 1) {
                    g.drawImage(this.playerImages[20], this.playerX - this.cameraX - 2, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.playerImages[9], this.playerX - 4 - this.cameraX, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 10:
            case 11:
                break;
            default:
                g.drawImage(this.playerImages[0], this.playerX - 4 - this.cameraX, this.playerY - 14 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    private final void resetTimer() {
        this.lastFrameTime = System.currentTimeMillis();
    }

    // A non-negative delay first waits until the canvas is shown; a negative one only paces the frame.
    private final void waitFrame(int delay) {
        try {
            if ((delay >= 0) && !this.isCanvasShown()) {
                while (!this.isCanvasShown()) {
                    Thread.sleep(100L);
                }
                this.requestRepaint();
                this.lastFrameTime = System.currentTimeMillis();
            } else {
                int delay0 = Math.abs(delay);
                this.requestRepaint();
                long delta = delay0 - (System.currentTimeMillis() - this.lastFrameTime);

                if (delta > 0L) {
                    Thread.sleep(delta);
                }
                this.lastFrameTime = this.lastFrameTime + delay0;
            }
        } catch (Exception ignored) {
        }
    }

    private final int waitKey() {
        this.setShown(true);
        int key;
        do {
            this.waitFrame(83);
            key = this.nextKey();
        } while ((key == -1) || ((key & 128) != 0));
        return key;
    }

    private void loadGameImages() {
        this.digitImages = ResourceLoader.loadImages("/d", 10, 1);
        this.menuImages = ResourceLoader.loadImages(this.resourceBase, 24, 5);
        this.playerImages = ResourceLoader.loadImages("/player.bin", 0, 22);
        this.objectType = new byte[128];
        this.objectX = new short[128];
        this.objectY = new short[128];
        this.objectFrames = new byte[128];
        this.objectDir = new short[128];
        this.objectState = new short[128];
        this.objectAnimTick = new short[128];
        this.objectHealth = new short[128];
        ++this.frame;
        this.requestRepaint();
        this.objectImages = new Image[frameCounts.length][];
        int offset = 0;
        int total = 0;
        for (int i = 0; i < frameCounts.length; ++i) {
            total += frameCounts[i];
        }
        for (int i = 0; i < frameCounts.length; ++i) {
            int numToLoad = frameCounts[i];
            this.objectImages[i] = ResourceLoader.loadImages("/object.bin", offset, numToLoad);
            ++this.frame;
            this.requestRepaint();
            offset += numToLoad;
        }
    }

    private void spawnObject(byte type, short px, short py, short state, short dir) {
        this.objectType[this.objectCount] = type;
        this.objectX[this.objectCount] = px;
        this.objectY[this.objectCount] = py;
        this.objectFrames[this.objectCount] = 0;
        this.objectDir[this.objectCount] = dir;
        this.objectState[this.objectCount] = state;
        this.objectAnimTick[this.objectCount] = 0;
        this.objectHealth[this.objectCount] = typeHealth[type];
        ++this.objectCount;

        if (type == 15) {
            this.objectFrames[this.objectCount - 1] = (byte) dir;
        }
    }

    private void centerCamera(int px, int py) {
        this.cameraX = px - 88;
        this.cameraY = py - 96;
        int maxX = this.mapCols * this.tileWidth - 176;
        if (this.cameraX > maxX) {
            this.cameraX = maxX;
        } else if (this.cameraX < 0) {
            this.cameraX = 0;
        }

        int maxY = this.mapRows * this.tileHeight - 192;

        if (this.cameraY > maxY) {
            this.cameraY = maxY;
        } else if (this.cameraY < 0) {
            this.cameraY = 0;
        }
    }

    // Map header: size, spawn point, limits, time and text layer count, then tiles and entities.
    private void loadMap(String filename) throws IOException {
        InputStream is = this.getClass().getResourceAsStream(filename);
        this.objectCount = 0;
        this.mapCols = is.read();
        this.mapRows = is.read();
        this.spawnX = is.read() * 16;
        this.spawnY = is.read() * 16;
        this.playerX = this.spawnX;
        this.playerY = this.spawnY;
        this.limitX = is.read() * 16;
        this.limitY = is.read() * 16;
        this.timeLimit = is.read() * 1000;
        this.layerCount = is.read();
        this.tiles = new byte[this.mapRows][this.mapCols];
        for (int r = 0; r < this.mapRows; ++r) {
            for (int c = 0; c < this.mapCols; ++c) {
                byte raw = (byte) (is.read() + 1);
                if ((raw <= 0) || (raw >= 33)) {
                    if (raw > 32) {
                        this.spawnObject((byte) (raw - 33), (short) (c * 16),
                                (short) (r * 16), (short) 0, (short) 0);
                    } else {
                        this.tiles[r][c] = 0;
                    }
                } else {
                    this.tiles[r][c] = raw;
                }
            }
        }
        if (this.layerCount > 0) {
            this.mapText = new String[this.layerCount][];
            for (int layer = 0; layer < this.layerCount; ++layer) {
                int strCount = is.read();
                this.mapText[layer] = new String[strCount];
                for (int s = 0; s < strCount; ++s) {
                    int len = is.read();
                    StringBuffer sb = new StringBuffer();
                    for (int ch = 0; ch < len; ++ch) {
                        sb.append((char) is.read());
                    }
                    this.mapText[layer][s] = sb.toString();
                }
            }
        }
        int entityCount = is.read();
        for (int e = 0; e < entityCount; ++e) {
            int eType = is.read();
            int ex = is.read() * 16;
            int ey = is.read() * 16;
            int evx = is.read() * 16;
            int evy = is.read() * 16;
            is.read();
            is.read();
            is.read();
            this.spawnObject((byte) eType, (short) ex, (short) ey,
                    (short) evx, (short) evy);
        }
        is.close();
    }

    private void drawNumber(Image img, int value, int posX, int posY, int anchor, Graphics g) {
        int digitHeight = img.getHeight();
        int digitWidth = img.getWidth() / 10;

        String valueStr = String.valueOf(Math.abs(value));

        if ((anchor & Graphics.HCENTER) != 0) {
            posX -= digitWidth * valueStr.length() / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            posX -= digitWidth * valueStr.length();
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            posY -= digitHeight;
        }

        for (int digitIndex = 0; digitIndex < valueStr.length(); ++digitIndex) {
            g.setClip(posX, posY, digitWidth, digitHeight);
            g.drawImage(img, posX - (valueStr.charAt(digitIndex) - '0') * digitWidth, posY, Graphics.TOP | Graphics.LEFT);
            posX += digitWidth;
        }

        g.setClip(0, 0, 176, 208);
    }

    private void drawTiles(Graphics g, byte[][] ml) {
        g.setColor(0xffffff);
        int startCol = this.cameraX / this.tileWidth;
        int startRow = this.cameraY / this.tileHeight;
        int extraCol = (this.cameraX % 16 == 0) ? 0 : 1;
        int cols = 11 + extraCol;
        int yOff = this.cameraY % 16;
        int endRow = startRow + 12;

        if (endRow > this.mapRows) {
            endRow = this.mapRows;
        }
        int endCol = startCol + cols;

        if (endCol > this.mapCols) {
            endCol = this.mapCols;
        }

        for (int row = startRow; row < endRow; ++row) {
            for (int col = startCol; col < endCol; ++col) {
                byte tile = ml[row][col];
                if ((tile > 0) && (tile < 30)) {
                    g.drawImage(this.tileImages[tile - 1], col * 16 - this.cameraX,
                            row * 16 - this.cameraY, Graphics.TOP | Graphics.LEFT);
                } else if ((tile > 29) && (tile < 33)) {
                    g.drawImage(this.tileImages[tile - 1], col * 16 - this.cameraX,
                            row * 16 - this.cameraY + tileOffsets[tile - 30], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void drawObjects(Graphics g) {
        g.setColor(0xff0000);
        for (int i = 0; i < this.objectCount; ++i) {
            if (this.objectType[i] > 18)
                continue;
            if (this.objectX[i] - this.cameraX < 176 + objectOffsetX[this.objectType[i]]) {
                if (this.objectType[i] < 17) {
                    g.drawImage(this.objectImages[this.objectType[i]][this.objectFrames[i]]
                            , this.objectX[i] - this.cameraX + objectOffsetX[this.objectType[i]]
                            , this.objectY[i] - this.cameraY + 16
                                    - objectHeights[this.objectType[i]] + objectOffsetY[this.objectType[i]]
                            , Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private final void loadMenuImages() {
        if (this.titleImages == null)
            this.titleImages = ResourceLoader.loadImages(this.resourceBase, 7, 3);
        this.menuItemImages = ResourceLoader.loadImages(this.resourceBase, 11, 13);
    }

    private final void loadHighScores() {
        this.strings = ResourceLoader.loadStrings(this.langPath, 24, 10);
        this.selectedLabel = this.strings[0];
        this.scoreNames = this.highScores.names;
        this.scoreValues = this.highScores.scores;
        while (this.waitForChoice() == 2) ;
        this.strings = null;
    }

    private final void playLevels() {
        try {
            this.screen = -1;
            this.score = 0;
            this.hudElements = ResourceLoader.loadImages("/decorate.bin", 0, 3);
            boolean cleared = false;
            this.random = new Random();
            this.lives = 3;
            this.screen = 4;
            int levelIdx = 0;
            this.frame = 0;
            this.pauseIndex = -1;
            this.tileImages = ResourceLoader.loadImages("/tile.bin", 0, 32);
            this.finishMenu();
            while (levelIdx < 6) {
                this.showStageIntro(levelIdx);
                this.objectCount = 0;
                this.timestamps = new long[4];
                this.backgroundSet = levelIdx / 2;
                this.loadMap(new StringBuffer().append("/").append(levelIdx + 1).append(".map").toString());
                this.cameraX = this.cameraY = 0;
                this.tileWidth = this.tileHeight = 16;
                this.backgroundImages = ResourceLoader.loadImages("/decorate.bin",
                        5 + this.backgroundSet * 4, 4);
                cleared = this.runStage(levelIdx);
                this.objectCount = 0;
                this.backgroundImages = null;
                this.timestamps = null;
                this.tiles = null;
                System.gc();
                if (cleared) {
                    this.showLevelEnd(levelIdx);
                }
                if (!cleared)
                    break;
                ++levelIdx;
            }
            this.pauseIndex = -1;
            if (quitRequested)
                return;
            if ((this.lives > 0) && cleared) {
                this.showClearScreen();
            } else {
                this.showGameOver();
            }
            this.loadDecorImg = null;
            this.backgroundImages = null;
            this.decorImages = null;
            this.hudElements = null;
            this.tileImages = null;
        } catch (Throwable e) {
        }
        this.checkHighScore();
    }

    private final boolean runStage(int levelIdx) {
        int savedPause;
        int savedFrame;
        this.playerState = 11;
        this.stateFrame = 0;
        this.stageRunning = true;
        this.popupTimer = 8;
        this.bgScrollA = 128;
        this.bgScrollB = 16;
        this.bgScrollC = 64;
        this.bgSpeed1 = 2;
        this.bgSpeed2 = 1;
        this.bgSpeed3 = 1;
        this.resetTimer();
        this.setShown(true);
        this.centerCamera(this.playerX, this.playerY);
        stageLoop:
        while (this.stageRunning) {
            this.waitFrame(83);
            if (this.lives < 1) {
                return false;
            }
            if (this.pauseIndex >= 0) {
                while (true) {
                    int key = this.nextKey();
                    if (key == -1) {
                        continue stageLoop;
                    }
                    if ((key & 128) != 0) {
                        continue;
                    }
                    switch (key) {
                        case 12:
                            this.pauseIndex = (this.pauseIndex + this.pauseItems.length - 3 - 1) % (this.pauseItems.length - 3);
                            continue;
                        case 13:
                            this.pauseIndex = (this.pauseIndex + this.pauseItems.length - 3 + 1) % (this.pauseItems.length - 3);
                            continue;
                        case 17:
                            switch (this.pauseIndex) {
                                case 0:
                                    this.pauseIndex = -1;
                                    continue;
                                case 1:
                                    savedFrame = this.frame;
                                    savedPause = this.pauseIndex;
                                    this.showOptions();
                                    this.pauseItems = null;
                                    this.pauseItems = ResourceLoader.loadStrings(this.langPath, 56, 9);
                                    this.screen = 4;
                                    this.frame = savedFrame;
                                    this.pauseIndex = -1;
                                    this.requestRepaint();
                                    this.pauseIndex = savedPause;
                                    continue;
                                case 2:
                                    savedFrame = this.frame;
                                    savedPause = this.pauseIndex;
                                    String helpText[] = ResourceLoader.loadStrings(this.langPath, 0, 1);
                                    this.showTextPage(helpText[0], 3);
                                    this.screen = 4;
                                    this.frame = savedFrame;
                                    this.pauseIndex = -1;
                                    this.requestRepaint();
                                    this.pauseIndex = savedPause;
                                    continue;
                                case 3:
                                    savedFrame = this.frame;
                                    savedPause = this.pauseIndex;
                                    String infoText[] = ResourceLoader.loadStrings(this.langPath, 1, 1);
                                    this.showTextPage(infoText[0], 4);
                                    this.screen = 4;
                                    this.frame = savedFrame;
                                    this.pauseIndex = -1;
                                    this.requestRepaint();
                                    this.pauseIndex = savedPause;
                                    continue;
                                case 4:
                                    return false;
                                case 5:
                                    this.quitRequested = true;
                                    return false;
                                default:
                                    continue;
                            }
                        case 18:
                            this.pauseIndex = -1;
                            continue;
                        default:
                            continue;
                    }
                }
            }
            this.updateObjects(levelIdx);
            if (!this.isCanvasShown())
                this.pauseIndex = 0;

            this.centerCamera(this.playerX, this.playerY);
        }

        return true;
    }

    // Advances all objects, then the player, for one frame.
    private final void updateObjects(int levelIdx) {
        this.bgScrollB -= this.bgSpeed2;
        this.bgScrollC -= this.bgSpeed3;
        this.bgScrollA -= this.bgSpeed1;
        if (this.bgScrollB < -82) {
            this.bgScrollB += 128;
        }
        if (this.bgScrollA < -47) {
            this.bgScrollA += 128;
        }
        if (this.bgScrollC < -43) {
            this.bgScrollC += 128;
        }
        int hits = 0;
        for (int i = 0; i < this.objectCount; i++) {
            byte type = this.objectType[i];
            boolean touching = false;
            if (type > 7 && type < 16) {
                if (this.playerState < 9 && this.invincibleTimer < 1
                        && Math.abs(this.playerX + 8 - (this.objectX[i] + objectWidths[type] / 2)) < 8 + objectWidths[type] / 2
                        && Math.abs(this.playerY + 8 - (this.objectY[i] + objectHeights[type] / 2)) < 8 + objectHeights[type] / 2
                        || this.playerState != 7 && this.playerState != 2
                        && Math.abs(this.playerX + 8 - (this.objectX[i] + objectWidths[type] / 2)) < 8 + objectWidths[type] / 2
                        && Math.abs(this.playerY - 8 - (this.objectY[i] + objectHeights[type] / 2)) < 8 + objectHeights[type] / 2) {
                    touching = true;
                }
            } else if (type >= 0 && type < 8
                    && (Math.abs(this.playerX + 8 - (this.objectX[i] + objectWidths[type] / 2)) < 8 + objectWidths[type] / 2
                    && Math.abs(this.playerY + 9 - (this.objectY[i] + objectHeights[type] / 2)) < 8 + objectHeights[type] / 2
                    || this.playerState != 7
                    && Math.abs(this.playerX + 8 - (this.objectX[i] + objectWidths[type] / 2)) < 8 + objectWidths[type] / 2
                    && Math.abs(this.playerY - 4 - (this.objectY[i] + objectHeights[type] / 2)) < 6 + objectHeights[type] / 2)) {
                touching = true;
            }
            switch (type) {
                case 0:
                    if (touching) {
                        this.score += 100;
                        this.popupTimer = 0;
                        this.message = "100";
                        this.objectType[i] = -1;
                    }
                    break;
                case 1:
                    if (touching) {
                        this.score += 500;
                        this.popupTimer = 0;
                        this.message = "500";
                        this.objectType[i] = -1;
                    }
                    break;
                case 2:
                    if (touching) {
                        this.score += 1000;
                        this.popupTimer = 0;
                        this.message = "1000";
                        this.objectType[i] = -1;
                    }
                    break;
                case 3:
                    if (touching) {
                        this.health++;
                        this.popupTimer = 0;
                        this.message = "Hp Up";
                        if (this.health > 5) {
                            this.health = 5;
                        }
                        this.objectType[i] = -1;
                    }
                    break;
                case 4:
                    if (touching) {
                        this.health = 5;
                        this.popupTimer = 0;
                        this.message = "Hp Max";
                        this.objectType[i] = -1;
                    }
                    break;
                case 5:
                    if (touching) {
                        this.popupTimer = 0;
                        this.message = "Immortal";
                        this.invincibleTimer = 120;
                        this.objectType[i] = -1;
                    }
                    break;
                case 6:
                    if (touching) {
                        this.powerMode = 8;
                        this.popupTimer = 0;
                        this.message = "Greentea Sword";
                        this.objectType[i] = -1;
                    }
                    break;
                case 7:
                    if (touching) {
                        this.lives++;
                        this.popupTimer = 0;
                        this.message = "Life Up";
                        this.objectType[i] = -1;
                    }
                    break;
                case 8:
                case 9:
                    if (touching && hits == 0) {
                        hits++;
                    }
                    if (Math.abs(this.objectX[i] - this.cameraX) <= 264 && Math.abs(this.objectY[i] - this.cameraY) <= 288) {
                        if (this.objectX[i] % 16 == 0) {
                            if (this.objectDir[i] == 0) {
                                byte wall = this.tiles[this.objectY[i] / 16][(this.objectX[i] - 2) / 16];
                                if (wall > 0 && wall < 28) {
                                    this.objectDir[i] = 1;
                                }
                            } else {
                                byte wall = this.tiles[this.objectY[i] / 16][(this.objectX[i] + 18) / 16];
                                if (wall > 0 && wall < 28) {
                                    this.objectDir[i] = 0;
                                }
                            }
                        }
                        if (this.objectDir[i] == 0) {
                            this.objectX[i]--;
                        } else {
                            this.objectX[i]++;
                        }
                        this.objectAnimTick[i] = (short) ((this.objectAnimTick[i] + 1) % 6);
                        if (this.objectDir[i] == 1) {
                            this.objectFrames[i] = (byte) (this.objectAnimTick[i] / 2);
                        } else {
                            this.objectFrames[i] = (byte) (3 + this.objectAnimTick[i] / 2);
                        }
                        int surface = this.findSurfaceY(this.tiles, this.objectX[i], this.objectY[i]);
                        if (surface == -1) {
                            this.objectType[i] = -1;
                            break;
                        }
                        this.objectY[i] = (short) surface;
                    }
                    break;
                case 10:
                    if (touching && hits == 0) {
                        hits++;
                    }
                    if (Math.abs(this.objectX[i] - this.cameraX) <= 264 && Math.abs(this.objectY[i] - this.cameraY) <= 288) {
                        if (this.objectX[i] % 16 == 0) {
                            if (this.objectDir[i] == 0) {
                                byte wall = this.tiles[this.objectY[i] / 16][(this.objectX[i] - 2) / 16];
                                if (wall > 0 && wall < 28) {
                                    this.objectDir[i] = 1;
                                }
                            } else {
                                byte wall = this.tiles[this.objectY[i] / 16][(this.objectX[i] + 18) / 16];
                                if (wall > 0 && wall < 28) {
                                    this.objectDir[i] = 0;
                                }
                            }
                        }
                        if (this.objectDir[i] == 0) {
                            this.objectX[i]--;
                        } else {
                            this.objectX[i]++;
                        }
                        this.objectAnimTick[i] = (short) ((this.objectAnimTick[i] + 1) % 6);
                        if (this.objectAnimTick[i] == 5) {
                            this.objectState[i] = (short) ((this.objectState[i] + 1) % 8);
                        }
                        if (this.objectState[i] == 5) {
                            if (this.objectDir[i] == 0) {
                                this.spawnObject((byte) 15, (short) (this.objectX[i] - 8), (short) (this.objectY[i] - 12), (short) 0, (short) 0);
                            } else {
                                this.spawnObject((byte) 15, (short) (this.objectX[i] + 22), (short) (this.objectY[i] - 12), (short) 0, (short) 1);
                            }
                            this.objectState[i] = (short) ((this.objectState[i] + 1) % 8);
                        }
                        if (this.objectDir[i] == 1) {
                            this.objectFrames[i] = (byte) (this.objectAnimTick[i] / 2);
                        } else {
                            this.objectFrames[i] = (byte) (3 + this.objectAnimTick[i] / 2);
                        }
                        int surface = this.findSurfaceY(this.tiles, this.objectX[i], this.objectY[i]);
                        if (surface == -1) {
                            this.objectType[i] = -1;
                            break;
                        }
                        this.objectY[i] = (short) surface;
                    }
                    break;
                case 11:
                    if (touching && hits == 0) {
                        hits++;
                    }
                    if (Math.abs(this.objectX[i] - this.cameraX) <= 264 && Math.abs(this.objectY[i] - this.cameraY) <= 288) {
                        if (this.objectDir[i] == 0) {
                            if (this.playerX > this.objectX[i]) {
                                this.objectDir[i] = 1;
                            }
                        } else if (this.playerX < this.objectX[i]) {
                            this.objectDir[i] = 0;
                        }
                        this.objectAnimTick[i] = (short) ((this.objectAnimTick[i] + 1) % 6);
                        if (this.objectAnimTick[i] == 5) {
                            this.objectState[i] = (short) ((this.objectState[i] + 1) % 8);
                        }
                        if (this.objectState[i] == 5) {
                            if (this.objectDir[i] == 0) {
                                this.spawnObject((byte) 15, (short) (this.objectX[i] - 8), (short) (this.objectY[i] - 12), (short) 0, (short) 0);
                            } else {
                                this.spawnObject((byte) 15, (short) (this.objectX[i] + 22), (short) (this.objectY[i] - 12), (short) 0, (short) 1);
                            }
                            this.objectState[i] = (short) ((this.objectState[i] + 1) % 8);
                        }
                        if (this.objectDir[i] == 1) {
                            this.objectFrames[i] = 0;
                        } else {
                            this.objectFrames[i] = 1;
                        }
                        int surface = this.findSurfaceY(this.tiles, this.objectX[i], this.objectY[i]);
                        if (surface == -1) {
                            this.objectType[i] = -1;
                            break;
                        }
                        this.objectY[i] = (short) surface;
                    }
                    break;
                case 12:
                    if (touching && hits == 0) {
                        hits++;
                    }
                    if (Math.abs(this.objectX[i] - this.cameraX) <= 264 && Math.abs(this.objectY[i] - this.cameraY) <= 288) {
                        if (this.objectState[i] == 0) {
                            this.objectState[i]++;
                            this.spawnObject((byte) 10, (short) (this.objectX[i] - 8), this.objectY[i], (short) 0, (short) 1);
                            this.spawnObject((byte) 10, (short) (this.objectX[i] + 8), this.objectY[i], (short) 0, (short) 0);
                        }
                        if (this.objectX[i] % 16 == 0) {
                            if (this.objectDir[i] == 0) {
                                byte wall = this.tiles[this.objectY[i] / 16][(this.objectX[i] - 2) / 16];
                                if (wall > 0 && wall < 28) {
                                    this.objectDir[i] = 1;
                                }
                            } else {
                                byte wall = this.tiles[this.objectY[i] / 16][(this.objectX[i] + 18) / 16];
                                if (wall > 0 && wall < 28) {
                                    this.objectDir[i] = 0;
                                }
                            }
                        }
                        if (this.objectDir[i] == 0) {
                            this.objectX[i]--;
                        } else {
                            this.objectX[i]++;
                        }
                        if (this.objectDir[i] == 1) {
                            this.objectFrames[i] = (byte) (this.objectAnimTick[i] / 2 % 3);
                        } else {
                            this.objectFrames[i] = (byte) (4 + this.objectAnimTick[i] / 2 % 3);
                        }
                        this.objectAnimTick[i] = (short) ((this.objectAnimTick[i] + 1) % 18);
                        int surface = this.findSurfaceY(this.tiles, this.objectX[i], this.objectY[i]);
                        if (surface == -1) {
                            this.objectType[i] = -1;
                            break;
                        }
                        this.objectY[i] = (short) surface;
                    }
                    break;
                case 13:
                    if (touching && hits == 0) {
                        hits++;
                    }
                    if (Math.abs(this.objectX[i] - this.cameraX) <= 264 && Math.abs(this.objectY[i] - this.cameraY) <= 288) {
                        if (this.objectY[i] > bossFlightRows[1] * 16) {
                            this.objectDir[i] = 1;
                        } else if (this.objectY[i] < bossFlightRows[0] * 16) {
                            this.objectDir[i] = 0;
                        }
                        this.objectAnimTick[i]--;
                        if (this.objectAnimTick[i] < 1) {
                            this.objectAnimTick[i] = (short) (byte) (Math.abs(this.random.nextInt()) % 64 + 70);
                            this.objectFrames[i] = 0;
                            break;
                        }
                        if (this.objectAnimTick[i] > 48 && this.objectAnimTick[i] < 60) {
                            if (this.objectDir[i] == 0) {
                                this.objectY[i]++;
                            } else {
                                this.objectY[i]--;
                            }
                            this.objectFrames[i] = 1;
                            if ((this.objectAnimTick[i] & 1) == 1) {
                                this.spawnObject((byte) 15, (short) (this.objectX[i] - 8), (short) (this.objectY[i] - 8), (short) 0, (short) 0);
                            }
                            break;
                        }
                        if (this.objectAnimTick[i] > 42 && this.objectAnimTick[i] < 48) {
                            if (this.objectDir[i] == 0) {
                                this.objectY[i]++;
                            } else {
                                this.objectY[i]--;
                            }
                            this.objectFrames[i] = 0;
                            break;
                        }
                        if (this.objectAnimTick[i] > 30) {
                            if (this.objectDir[i] == 0) {
                                this.objectY[i]++;
                            } else {
                                this.objectY[i]--;
                            }
                            this.objectFrames[i] = 1;
                            if ((this.objectAnimTick[i] & 1) == 1) {
                                this.spawnObject((byte) 15, (short) (this.objectX[i] - 8), (short) (this.objectY[i] - 8), (short) 0, (short) 0);
                            }
                            break;
                        }
                        this.objectFrames[i] = 0;
                    }
                    break;
                case 14:
                case 21: {
                    int fall = this.fallY(this.tiles, this.objectX[i], this.objectY[i]);
                    if (fall == -1) {
                        this.objectType[i] = -1;
                    } else {
                        this.objectY[i] = (short) fall;
                    }
                    if (touching) {
                        this.stageRunning = false;
                    }
                    break;
                }
                case 15:
                    if (touching) {
                        hits++;
                    }
                    if (this.objectDir[i] == 1) {
                        this.objectX[i] += 4;
                    } else {
                        this.objectX[i] -= 4;
                    }
                    if (this.objectX[i] < this.cameraX || this.cameraX + 176 < this.objectX[i] || touching) {
                        this.objectType[i] = -1;
                    }
                    if (this.objectDir[i] == 1) {
                        this.objectFrames[i] = 0;
                        break;
                    }
                    this.objectFrames[i] = 1;
                    break;
                case 16:
                    this.objectState[i]++;
                    this.objectFrames[i] = (byte) (this.objectState[i] / 2);
                    if (this.objectState[i] > 5) {
                        this.objectType[i] = -1;
                    }
                    break;
                case 17: {
                    short shotY = this.objectY[i];
                    short shotX = this.objectX[i];
                    int shotW = objectWidths[this.objectType[i]];
                    int shotH = objectHeights[this.objectType[i]];
                    boolean hit = false;
                    for (int other = 0; other < this.objectCount; other++) {
                        if (this.objectType[other] >= 8 && this.objectType[other] < 14) {
                            int targetY = this.objectY[other] + 8 - objectHeights[this.objectType[other]] / 2;
                            short targetX = this.objectX[other];
                            if (Math.abs(shotX + shotW / 2 - (targetX + objectWidths[this.objectType[other]] / 2)) <= (shotW + objectWidths[this.objectType[other]]) / 2
                                    && Math.abs(shotY + shotH / 2 - (targetY + objectHeights[this.objectType[other]] / 2))
                                    <= (shotH + objectHeights[this.objectType[other]]) / 2) {
                                hit = true;
                            }
                            if (hit) {
                                if (this.powerMode == 0) {
                                    this.objectHealth[other]--;
                                } else {
                                    this.objectHealth[other] -= 2;
                                }
                                this.spawnObject((byte) 16, targetX, (short) targetY, (short) 0, (short) 0);
                                if (this.objectHealth[other] < 1) {
                                    if (this.objectType[other] > 11 && this.objectType[other] < 14) {
                                        this.spawnObject((byte) 14, this.objectX[other], this.objectY[other], (short) 0, (short) 0);
                                    }
                                    this.objectType[other] = -1;
                                }
                                break;
                            }
                        }
                    }
                    if (hit) {
                        this.objectType[i] = -1;
                        break;
                    }
                    this.objectState[i]++;
                    if (this.objectDir[i] == 1) {
                        if (this.powerMode == 0) {
                            this.objectX[i] += 3;
                        } else {
                            this.objectX[i] += 6;
                        }
                        this.objectFrames[i] = 1;
                    } else {
                        if (this.powerMode == 0) {
                            this.objectX[i] -= 3;
                        } else {
                            this.objectX[i] -= 6;
                        }
                        this.objectFrames[i] = 0;
                    }
                    if (this.objectState[i] > 1) {
                        this.objectType[i] = -1;
                    }
                    break;
                }
                case 18: {
                    short shotY = this.objectY[i];
                    short shotX = this.objectX[i];
                    int shotW = objectWidths[this.objectType[i]];
                    int shotH = objectHeights[this.objectType[i]];
                    boolean hit = false;
                    for (int other = 0; other < this.objectCount; other++) {
                        if (this.objectType[other] >= 8 && this.objectType[other] < 14) {
                            int targetY = this.objectY[other] + 8 - objectHeights[this.objectType[other]] / 2;
                            short targetX = this.objectX[other];
                            if (Math.abs(shotX + shotW / 2 - (targetX + objectWidths[this.objectType[other]] / 2)) <= (shotW + objectWidths[this.objectType[other]]) / 2
                                    && Math.abs(shotY + shotH / 2 - (targetY + objectHeights[this.objectType[other]] / 2))
                                    <= (shotH + objectHeights[this.objectType[other]]) / 2) {
                                hit = true;
                            }
                            if (hit) {
                                if (this.powerMode == 0) {
                                    this.objectHealth[other]--;
                                } else {
                                    this.objectHealth[other] -= 2;
                                }
                                this.spawnObject((byte) 16, targetX, (short) targetY, (short) 0, (short) 0);
                                if (this.objectHealth[other] < 1) {
                                    if (this.objectType[other] > 11 && this.objectType[other] < 14) {
                                        this.spawnObject((byte) 14, this.objectX[other], this.objectY[other], (short) 0, (short) 0);
                                    }
                                    this.objectType[other] = -1;
                                }
                                break;
                            }
                        }
                    }
                    if (hit) {
                        this.objectType[i] = -1;
                        break;
                    }
                    this.objectState[i]++;
                    if (this.objectDir[i] == 1) {
                        if (this.powerMode == 0) {
                            this.objectX[i] += 3;
                        } else {
                            this.objectX[i] += 8;
                        }
                        this.objectFrames[i] = 1;
                    } else {
                        if (this.powerMode == 0) {
                            this.objectX[i] -= 3;
                        } else {
                            this.objectX[i] -= 8;
                        }
                        this.objectFrames[i] = 0;
                    }
                    if (this.objectState[i] > 1) {
                        this.objectType[i] = -1;
                    }
                    break;
                }
                case 19:
                    if (touching) {
                        hits++;
                    }
                    if (this.objectDir[i] == 1) {
                        this.objectX[i] += 4;
                    } else if (this.objectDir[i] == 0) {
                        this.objectX[i] -= 4;
                    } else if (this.objectDir[i] == 3) {
                        this.objectY[i] += 8;
                    } else {
                        this.objectY[i] -= 4;
                    }
                    if (this.objectY[i] >= 0 && this.cameraY + 208 >= this.objectY[i] && this.objectX[i] >= this.cameraX
                            && this.cameraX + 176 >= this.objectX[i] && !touching) {
                        break;
                    }
                    this.objectType[i] = -1;
                    break;
                case 20:
                    this.objectState[i]++;
                    this.objectFrames[i] = (byte) (this.objectState[i] / 3);
                    if (this.objectState[i] > 9) {
                        this.objectType[i] = -1;
                    }
                    break;
                case 22:
                    // touching is only worked out for types 0..15, so a teleport checks its own cell
                    if (Math.abs(this.playerX - this.objectX[i]) < 16 && Math.abs(this.playerY - this.objectY[i]) < 16) {
                        this.playerX = this.objectState[i];
                        this.playerY = this.objectDir[i];
                        this.stateFrame = 5;
                        this.playerState = 11;
                        this.objectType[i] = -1;
                    }
                    break;
                case 23:
                    for (int n = 0; n < 5; n++) {
                        this.spawnObject((byte) 20, (short) (Math.abs(this.random.nextInt()) % 112 + this.cameraX),
                                (short) (Math.abs(this.random.nextInt()) % 112 + this.cameraY), (short) 0, (short) 0);
                    }
                    if (this.objectState[i] >= 2) {
                        this.objectType[i] = -1;
                    }
                    this.objectState[i]++;
                    break;
                default:
                    this.objectType[i] = -1;
                    break;
            }
        }
        if (hits > 0 && this.playerState < 9 && this.invincibleTimer < 1) {
            this.playerState = 9;
            this.stateFrame = 0;
            this.jumpTimer = 0;
        } else {
            hits = 0;
        }
        // drop removed objects and pack the arrays
        int kept = 0;
        for (int i = 0; i < this.objectCount; i++) {
            if (this.objectType[i] != -1) {
                if (kept != i) {
                    this.objectType[kept] = this.objectType[i];
                    this.objectX[kept] = this.objectX[i];
                    this.objectY[kept] = this.objectY[i];
                    this.objectHealth[kept] = this.objectHealth[i];
                    this.objectFrames[kept] = this.objectFrames[i];
                    this.objectDir[kept] = this.objectDir[i];
                    this.objectState[kept] = this.objectState[i];
                    this.objectAnimTick[kept] = this.objectAnimTick[i];
                }
                kept++;
            }
        }
        this.objectCount = kept;
        if (this.invincibleTimer > 0) {
            this.invincibleTimer--;
        }
        this.dashLeft = 0;
        this.dashRight = 0;
        boolean fire = false;
        int key;
        while ((key = this.nextKey()) != -1) {
            switch (key) {
                case -111:
                    fire = true;
                    break;
                case 18:
                    this.pauseIndex = 0;
                    break;
                default:
                    break;
            }
        }
        boolean up = this.isKeyDown(12);
        boolean down = this.isKeyDown(13);
        boolean left = this.isKeyDown(14);
        boolean right = this.isKeyDown(15);
        if (this.playerState == 11) {
            up = false;
            down = false;
            left = false;
            right = false;
            fire = false;
            this.dashRight = 0;
            this.dashLeft = 0;
        }
        if (down && this.playerState != 2 && this.playerState != 3 && this.playerState != 8 && this.playerState != 5
                && this.playerState != 6 && this.playerState != 9) {
            this.playerState = 7;
        } else if (this.playerState == 7) {
            this.playerState = 0;
        }
        if (this.health < 1 && this.playerState < 9) {
            this.playerState = 10;
            this.stateFrame = 0;
            this.health = 0;
        }
        switch (this.playerState) {
            case 0:
            case 1:
                if (up) {
                    if (this.onGround()) {
                        this.playerState = 2;
                        this.jumpTimer = 96;
                        this.jumpVelocity = 16;
                    }
                    break;
                }
                if (this.dashLeft == 1) {
                    if (this.onGround()) {
                        this.playerState = 3;
                        this.jumpTimer = 48;
                    }
                    this.dashLeft = 0;
                    this.dashLeftTimer = 0;
                    break;
                }
                if (this.dashRight == 1) {
                    if (this.onGround()) {
                        this.playerState = 3;
                        this.jumpTimer = 48;
                    }
                    this.dashRight = 0;
                    this.dashRightTimer = 0;
                    break;
                }
                if (left) {
                    if (this.direction != 1) {
                        this.direction = 1;
                        this.dashLeft = 0;
                        this.dashLeftTimer = 0;
                        break;
                    }
                    if (!this.blockedHorizontally(this.tiles, this.playerX - 6, this.playerY - 16)) {
                        this.playerX -= 6;
                        this.playerState = 1;
                    }
                    break;
                }
                if (right) {
                    if (this.direction != 3) {
                        this.direction = 3;
                        this.dashRight = 0;
                        this.dashRightTimer = 0;
                        break;
                    }
                    if (!this.blockedHorizontally(this.tiles, this.playerX + 6, this.playerY - 16)) {
                        this.playerX += 6;
                        this.playerState = 1;
                    }
                    break;
                }
                if (fire) {
                    this.playerState = 5;
                    this.stateFrame = 0;
                    break;
                }
                this.playerState = 0;
                break;
            case 2:
            case 6:
                if (this.jumpTimer > 48) {
                    this.jumpVelocity -= 2;
                    if (this.jumpVelocity < 0) {
                        this.jumpVelocity = 0;
                    }
                    if (this.hitCeiling(this.tiles, this.playerX + 8, this.playerY - this.jumpVelocity)) {
                        this.jumpTimer = 48;
                        this.jumpVelocity = 6;
                    }
                }
                if (left) {
                    if (this.direction != 1) {
                        this.direction = 1;
                    } else if (!this.blockedHorizontally(this.tiles, this.playerX - 5, this.playerY)) {
                        this.playerX -= 5;
                    }
                }
                if (right) {
                    if (this.direction != 3) {
                        this.direction = 3;
                        break;
                    }
                    if (!this.blockedHorizontally(this.tiles, this.playerX + 5, this.playerY)) {
                        this.playerX += 5;
                    }
                    break;
                }
                if (fire) {
                    this.playerState = 8;
                    this.stateFrame = 0;
                    if (this.jumpTimer > 48) {
                        this.jumpTimer = 48;
                    }
                }
                break;
            case 3:
                if (this.jumpTimer == 44) {
                    this.playerY -= 16;
                }
                if (this.direction == 1) {
                    if (!this.blockedHorizontally(this.tiles, this.playerX - 6, this.playerY)) {
                        this.playerX -= 6;
                    } else {
                        this.jumpTimer = 0;
                    }
                }
                if (this.direction == 3) {
                    if (!this.blockedHorizontally(this.tiles, this.playerX + 6, this.playerY)) {
                        this.playerX += 6;
                    } else {
                        this.jumpTimer = 0;
                    }
                }
                if (this.jumpTimer < 1) {
                    this.playerState = 0;
                }
                break;
            case 5:
                if (this.stateFrame == 1) {
                    if (this.direction == 1) {
                        if (this.powerMode == 0) {
                            this.spawnObject((byte) 17, (short) (this.playerX - 14), (short) (this.playerY - 5), (short) 0, (short) 0);
                        } else {
                            this.spawnObject((byte) 18, (short) (this.playerX - 18), (short) (this.playerY - 10), (short) 0, (short) 0);
                        }
                    } else if (this.powerMode == 0) {
                        this.spawnObject((byte) 17, (short) (this.playerX + 20), (short) (this.playerY - 5), (short) 0, (short) 1);
                    } else {
                        this.spawnObject((byte) 18, (short) (this.playerX + 20), (short) (this.playerY - 10), (short) 0, (short) 1);
                    }
                }
                if (this.stateFrame < 4) {
                    this.stateFrame++;
                    break;
                }
                this.playerState = 0;
                break;
            case 7:
                if (left) {
                    if (this.direction != 1) {
                        this.direction = 1;
                    }
                    break;
                }
                if (right && this.direction != 3) {
                    this.direction = 3;
                }
                break;
            case 8:
                if (this.stateFrame == 1) {
                    if (this.direction == 1) {
                        if (this.powerMode == 0) {
                            this.spawnObject((byte) 17, (short) (this.playerX - 14), (short) (this.playerY - 5), (short) 0, (short) 0);
                        } else {
                            this.spawnObject((byte) 18, (short) (this.playerX - 18), (short) (this.playerY - 5), (short) 0, (short) 0);
                        }
                    } else if (this.powerMode == 0) {
                        this.spawnObject((byte) 17, (short) (this.playerX + 20), (short) (this.playerY - 5), (short) 0, (short) 1);
                    } else {
                        this.spawnObject((byte) 18, (short) (this.playerX + 20), (short) (this.playerY - 5), (short) 0, (short) 1);
                    }
                }
                if (this.stateFrame < 4) {
                    this.stateFrame++;
                    break;
                }
                this.playerState = 2;
                break;
            case 9:
                if (this.stateFrame == 0) {
                    this.health -= hits;
                    this.invincibleTimer = 24;
                } else if (this.stateFrame >= 3) {
                    if (this.health > 0) {
                        this.playerState = 0;
                        this.stateFrame = 0;
                    } else {
                        this.playerState = 10;
                        this.stateFrame = 0;
                        this.health = 0;
                    }
                }
                this.stateFrame++;
                break;
            case 10:
                this.playerState = 11;
                this.stateFrame = 0;
                this.lives--;
                break;
            case 11:
                if (this.stateFrame == 0) {
                    this.direction = 3;
                    this.health = 0;
                    this.invincibleTimer = 24;
                    this.playerX = this.spawnX;
                    this.playerY = this.spawnY;
                    this.powerMode = 0;
                    this.popupTimer = 8;
                    // the sword is given back when no sword pickup is left on the map
                    boolean noSwordPickup = true;
                    for (int i = 0; i < this.objectCount; i++) {
                        if (this.objectType[i] == 6) {
                            noSwordPickup = false;
                            break;
                        }
                    }
                    if (noSwordPickup) {
                        this.powerMode = 8;
                    }
                }
                if (this.stateFrame < 5) {
                    this.health++;
                }
                if (this.stateFrame > 8) {
                    this.playerState = 0;
                    this.stateFrame = 0;
                }
                this.stateFrame++;
                break;
            default:
                break;
        }
        this.jumpTimer -= 4;
        if (this.jumpTimer < 0) {
            this.jumpTimer = 0;
        }
        if ((this.playerState == 2 || this.playerState == 8) && this.jumpTimer <= 48) {
            this.jumpVelocity += 2;
            if (this.jumpVelocity > 16) {
                this.jumpVelocity = 16;
            }
            this.applyGravity(this.tiles, this.playerX, this.playerY, this.jumpVelocity);
        }
        if (this.jumpTimer <= 1) {
            this.applyGravity(this.tiles, this.playerX, this.playerY, 8);
        }
    }

    private void showStageIntro(long levelIdx) {
        int tick = 0;
        boolean loop = true;
        String strs[] = ResourceLoader.loadStrings(this.langPath, 67, 2);
        this.screenState = 10;
        while (loop) {
            tick++;
            if (tick == 5) {
                loop = false;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            this.message = new StringBuffer().append(strs[0]).append(" ").append(levelIdx + 1L).append(" ").append(strs[1]).toString();
            requestRepaint();
        }
        this.screenState = 11;
    }

    private final void showLevelEnd(int levelIdx) {
        this.screenState = 12;
        int tick = 0;
        String strs[] = ResourceLoader.loadStrings(this.langPath, 69, 2);
        boolean loop = true;
        while (loop) {
            tick++;
            if (tick == 30) {
                loop = false;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            this.message = new StringBuffer().append(strs[0]).append(" ").append(levelIdx + 1).append(" ").append(strs[1]).toString();
            this.requestRepaint();
        }
        this.screenState = 11;
    }

    private static final void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x16364c);
        g.fillRect(x, y, w, h);
        g.setColor(0x1885be);
        g.fillRoundRect(x + 2, y + 2 + 16, w - 4, h - 4 - 16, 5, 5);
        g.fillRect(x + 2, y + 2, 4, 14);
        g.fillRect(x + w - 6, y + 2, 4, 14);
    }

    private final void finishMenu() {
        this.setShown(false);
        this.screenState = 11;
        this.titleCardImages = null;
    }

    private void showGameOver() {
        this.screenState = 13;
        int tick = 0;
        String strs[] = ResourceLoader.loadStrings(this.langPath, 66, 1);
        boolean loop = true;
        while (loop) {
            tick++;
            if (tick == 50) {
                loop = false;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            this.message = strs[0];
            requestRepaint();
        }
        this.screenState = 11;
        this.titleCardImages = null;
    }

    private void showClearScreen() {
        this.screenState = 14;
        int tick = 0;
        String strs[] = ResourceLoader.loadStrings(this.langPath, 65, 1);
        this.titleCardImages = ResourceLoader.loadImages("/decorate.bin", 3, 1);
        boolean loop = true;
        while (loop) {
            tick++;
            if (tick == 50) {
                loop = false;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            this.message = strs[0];
            requestRepaint();
        }
        this.screenState = 11;
        this.titleCardImages = null;
    }

    private final void showOptions() {
        this.screen = 7;
        this.frame = 0;
        this.strings = ResourceLoader.loadStrings(this.langPath, 34, 12);
        boolean done = false;
        this.setShown(true);
        this.resetTimer();
        while (!done) {
            this.waitFrame(83);
            while (true) {
                int key = this.nextKey();
                if (key == -1)
                    break;
                if ((key & 128) != 0)
                    continue;
                switch (key & 127) {
                    case 12:
                    case 14:
                        this.frame = (this.frame + 1) % 2;
                        break;
                    case 13:
                    case 15:
                        this.frame = (this.frame + 1) % 2;
                        break;
                    case 16:
                    case 17:
                        if (this.frame == 0) {
                            this.highScores.musicOn = !this.highScores.musicOn;
                            this.updateMusic();
                        } else if (this.frame == 1) {
                            if (this.highScores.language == 0) {
                                this.highScores.language = 1;
                                this.langPath = "/t.th";
                                this.strings = null;
                                this.strings = ResourceLoader.loadStrings(this.langPath, 34, 12);
                            } else {
                                this.highScores.language = 0;
                                this.langPath = "/t.en";
                                this.strings = null;
                                this.strings = ResourceLoader.loadStrings(this.langPath, 34, 12);
                            }
                        }
                        break;
                    case 18:
                        done = true;
                        break;
                    default:
                        break;
                }
            }
        }
        this.highScores.save();
        this.strings = null;
    }

    private final String inputName() {
        this.screen = 8;
        this.frame = -1;
        this.strings = ResourceLoader.loadStrings(this.langPath, 46, 10);
        this.cursorIndex = 38;
        this.nameBuffer = new StringBuffer();
        this.nameChars = new char[39];

        for (int i = 0; i < 26; ++i) {
            this.nameChars[i] = (char) ('A' + i);
        }
        for (int i = 0; i < 10; ++i) {
            this.nameChars[26 + i] = (char) ('0' + i);
        }
        this.nameChars[36] = '.';
        // '\u0001' deletes the last letter, '\0' finishes the entry
        this.nameChars[37] = '\u0001';
        this.nameChars[38] = '\0';
        this.setShown(true);
        this.resetTimer();
        boolean finished = false;
        while (!finished) {
            this.waitFrame(83);
            this.frame = (this.frame + 1) % 4;

            int lastKey = 0;
            while (lastKey != -1) {
                lastKey = this.nextKey();
                if ((lastKey & 128) != 0)
                    continue;
                switch (lastKey) {
                    case 12:
                        this.cursorIndex = (this.cursorIndex + 26) % 39;
                        break;
                    case 13:
                        this.cursorIndex = (this.cursorIndex + 13) % 39;
                        break;
                    case 14:
                        this.cursorIndex = ((this.cursorIndex / 13) * 13)
                                + (this.cursorIndex + 13 - 1) % 13;
                        break;
                    case 15:
                        this.cursorIndex = ((this.cursorIndex / 13) * 13)
                                + (this.cursorIndex + 1) % 13;
                        break;
                    case 16:
                    case 17:
                        if (this.nameChars[this.cursorIndex] == '\0') {
                            finished = true;
                            break;
                        }
                        if (this.nameChars[this.cursorIndex] == '\u0001') {
                            if (this.nameBuffer.length() > 0) {
                                this.nameBuffer.setLength(this.nameBuffer.length() - 1);
                            }
                            break;
                        }
                        if (this.nameBuffer.length() < 6) {
                            this.nameBuffer.append(this.nameChars[this.cursorIndex]);
                        }
                        break;
                    case 18:
                        if (this.nameBuffer.length() > 0) {
                            this.nameBuffer.setLength(this.nameBuffer.length() - 1);
                        }
                        break;
                    default:
                        break;
                }
                this.frame = -1;
            }
        }

        String playerNameStr = (this.nameBuffer.length() == 0) ? "PLAYER"
                : this.nameBuffer.toString();
        this.nameBuffer = null;
        this.nameChars = null;
        return playerNameStr;
    }

    // Shows '|'-separated text a page at a time, with up and down scrolling.
    private final void showTextPage(String text, int idx) {
        this.menuCount = 8;
        this.titleIndex = idx;
        this.screen = 5;
        this.frame = 16;
        Vector lines = new Vector(16);
        StringBuffer sb = new StringBuffer();
        int i;
        for (i = 0; i < this.menuCount; ++i) {
            lines.addElement(null);
        }
        for (i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '|') {
                if (sb.length() > 0) {
                    lines.addElement(sb.toString());
                } else {
                    lines.addElement(null);
                }
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            lines.addElement(sb.toString());
        }
        String[] lineArray = new String[lines.size()];
        lines.copyInto(lineArray);
        this.strings = new String[15];
        i = -1;
        this.setShown(true);
        this.resetTimer();
        boolean done = false;
        int target = 0;
        while (!done) {
            boolean prev = false;
            boolean next = false;
            int key = -1;
            while ((key = this.nextKey()) != -1) {
                if ((key & 128) != 0)
                    continue;
                if (key == 12) {
                    prev = true;
                    continue;
                }
                if (key == 13) {
                    next = true;
                    continue;
                }
                done = true;
            }
            if (prev) {
                this.frame -= 16;
            } else {
                if (next) {
                    this.frame += 16;
                }
            }
            if ((this.frame >= 16) || (this.frame < 0)) {
                if (this.frame >= 16) {
                    i += this.menuCount;
                    if (i > (lineArray.length - this.menuCount)) {
                        i = lineArray.length - this.menuCount;
                    }
                    if (i < this.menuCount) {
                        i = (lineArray.length < this.menuCount) ? lineArray.length
                                : this.menuCount;
                    }
                    this.frame = 0;
                } else {
                    i -= this.menuCount;
                    if (i < this.menuCount) {
                        i = (lineArray.length < this.menuCount) ? lineArray.length
                                : this.menuCount;
                    }
                    this.frame = 15;
                }
                for (target = 0; target < this.menuCount; ++target) {
                    this.strings[target] = lineArray[((i + target) % lineArray.length)];
                }
            }
            this.waitFrame(83);
        }
        this.strings = null;
    }

    private final int waitForChoice() {
        this.screen = 6;
        this.frame = -1;
        int result = -1;
        this.setShown(true);
        this.resetTimer();
        while (result == -1) {
            this.waitFrame(83);
            this.frame = (this.frame + 1) % 2;
            int choice;
            while ((choice = this.nextKey()) != -1) {
                if ((choice & 128) != 0)
                    continue;
                if ((this.highlight >= -1) && (choice == 18)) {
                    result = 1;
                } else {
                    result = 0;
                }
            }
        }

        return result;
    }

    private final void showTitleMenu() {
        this.screen = 3;
        this.frame = 0;
        this.loadMenuImages();
        boolean done = false;
        this.setShown(true);
        this.resetTimer();

        while (!done && !quitRequested) {
            int choice;
            this.frame = (this.frame + 1) % 6;
            this.waitFrame(83);
            while ((choice = this.nextKey()) != -1) {
                if ((choice & 128) != 0)
                    continue;
                if (!this.menuStarted) {
                    this.menuStarted = true;
                } else if (((choice & 127) == 14) || ((choice & 127) == 12)) {
                    this.menuIndex = (this.menuIndex + this.menuLabels.length - 1) % this.menuLabels.length;
                } else if (((choice & 127) == 15) || ((choice & 127) == 13)) {
                    this.menuIndex = (this.menuIndex + 1) % this.menuLabels.length;
                } else if ((choice & 127) == 17) {
                    done = true;
                }
            }
        }
        this.setShown(false);
    }

    private final void drawScreen(Graphics g) {
        int scrollX = 0, scrollY = 0;
        if (this.screenState == 10) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xffffff);
            this.drawAlignedText(g, this.message, 88, 104, Graphics.HCENTER | Graphics.TOP);
        } else if (this.screenState == 12) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xffffff);
            this.drawAlignedText(g, this.message, 88, 104, Graphics.HCENTER | Graphics.TOP);
        } else if (this.screenState == 13) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xffffff);
            this.drawAlignedText(g, this.message, 88, 104, Graphics.HCENTER | Graphics.TOP);
        } else if (this.screenState == 14) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(this.titleCardImages[0], 88, 5, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xffffff);
            this.drawAlignedText(g, this.message, 88, 104, Graphics.HCENTER | Graphics.TOP);
        } else if (this.screenState == 15) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(this.titleCardImages[0], 88, 5, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xffffff);
            this.drawAlignedText(g, this.message, 88, 104, Graphics.HCENTER | Graphics.TOP);
        } else if (this.screenState == 11) {
            g.setClip(0, 0, 176, 192);

            // parallax background at a third of the camera speed
            scrollX = -((this.cameraX / 3) % 176);
            scrollY = -((this.cameraY / 3) % 208);

            for (int by = 0; by < 4; by++) {
                for (int bx = 0; bx < 4; bx++) {
                    if (scrollX + 88 >= 0 || scrollY + 104 < 0 || scrollX > 176 || scrollY > 192) {
                        g.drawImage(this.backgroundImages[(by % 2) * 2 + (bx % 2)], scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
                    }
                    scrollX += 88;
                }
                scrollY += 104;
                scrollX = -((this.cameraX / 3) % 176);
            }

            this.drawTiles(g, this.tiles);
            this.drawObjects(g);
            this.drawPlayer(g);
            g.setColor(0xffff00);

            if (this.popupTimer < 8) {
                if (this.popupTimer % 2 == 1) {
                    if (this.direction == 1) {
                        g.drawString(this.message, this.playerX + 10 - this.cameraX, this.playerY - this.cameraY - 24, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawString(this.message, this.playerX + 4 - this.cameraX, this.playerY - this.cameraY - 24, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                this.popupTimer++;
            }

            g.setColor(0);
            g.drawImage(this.hudElements[2], 1, 1, Graphics.TOP | Graphics.LEFT);
            this.drawNumber(this.digitImages[0], this.lives, 34, 5, Graphics.RIGHT | Graphics.TOP, g);

            if (this.statusBar != null) {
                g.drawImage(this.statusBar, 0, 192, Graphics.TOP | Graphics.LEFT);
            }

            for (int h = 0; h < 5; h++) {
                if (h >= this.health) {
                    g.drawImage(this.hudElements[1], 16 + h * 11, 205, Graphics.LEFT | Graphics.BOTTOM);
                } else {
                    g.drawImage(this.hudElements[0], 16 + h * 11, 205, Graphics.LEFT | Graphics.BOTTOM);
                }
            }

            this.drawNumber(this.digitImages[0], this.score, 174, 204, Graphics.RIGHT | Graphics.BOTTOM, g);
        }
    }

    private final void drawAlignedText(Graphics g, String string, int x, int y,
                                       int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.font.getHeight();
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.font.measure(string) / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.font.measure(string);
        }
        this.font.drawString(g, x, y, string);
    }

    private final void drawSoftKeys(Graphics g, String left, String right,
                                    String center) {
        if (left != null) {
            this.drawAlignedText(g, left, 2, 192, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            this.drawAlignedText(g, right, 174, 192, Graphics.RIGHT | Graphics.TOP);
        }
        if (center != null) {
            this.drawAlignedText(g, center, 88, 192, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
    }

    private static final void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }

    private static final void drawCharAt(Graphics g, char c, int x, int y, int anchor) {
        g.drawChar(c, x, y, anchor);
    }
}
