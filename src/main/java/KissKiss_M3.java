/*
 * Runs a 6×6 tap-and-chain puzzle as a MIDlet with two full-screen canvases, one for menus and
 * text pages and one for play, plus a thread that repaints the active one every 80 ms. Transitions
 * happen inside paint and keyPressed by writing shared fields: screenState picks the menu page,
 * gameState the play phase, and activeCanvasId the canvas to repaint. A press raises a cell's
 * value; a cell at 4 empties and launches four projectiles that tap the first occupied cell in
 * each direction, so bursts chain. Each press costs a life, and every fourth burst in a chain
 * returns one.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class KissKiss_M3 extends MIDlet implements Runnable
{
  /**
   * Null until the first startApp call; that null check is what makes startApp's setup run only
   * once.
   */
  Display display;
  MenuCanvas menuCanvas;
  GameCanvas gameCanvas;
  /**
   * Selects what run repaints: -1, 0 and 1 repaint the menu canvas, 2 repaints the game canvas,
   * and any other value repaints neither.
   */
  int activeCanvasId;
  /**
   * Highlighted row, shared by the main menu and the in-game menu. Entering play resets it to 0,
   * so the in-game menu opens on its first item.
   */
  int selectedItem;

  int screenWidth;
  int screenHeight;

  Thread thread;

  /**
   * Static page selector for the menu canvas: -1 splash bar, 0 intro, 1 main menu, 11/14/15 text
   * pages, 13 top scores, 99 in-game menu, 100 submit prompt, and 888 and 999 one-frame loading
   * hops. It is reused during play by tapCell.
   */
  public static int screenState;
  /**
   * 1 means sound is enabled and 0 means disabled; only these two values are tested.
   */
  byte soundOn;
  /**
   * Set to 0 the first time the intro page paints with sound on, so the intro tune starts once
   * rather than on every 80 ms repaint.
   */
  byte introPending;
  Player introPlayer, bonusPlayer;

  /**
   * First visible line on the scrolling text pages. UP/DOWN keep it between 0 and textLines.length
   * - 3, and picking any main-menu item resets it to 0.
   */
  int scrollOffset;

  /**
   * Five ranks filled by parseHighScores. They stay 0 and null when no score data was stored.
   */
  int[] highScoreValues;
  String[] highScoreNames;

  /**
   * Raw text found after the '%', '&' and '$' markers of the stored score string, kept as strings.
   */
  String savedBoardState;
  String savedLives;
  String savedLevel;

  /**
   * Frame counter reused by several animations: the splash bar width, the host sliding in and out
   * during play, and the help-text scroll phase. Each of these sets it before use.
   */
  int animationTick;

  /**
   * Play phase of the game canvas: -1 intro with scrolling help, 0 playing, 1 level cleared, 2
   * game over. The key handler also reacts to 3, and paint also reacts to 4.
   */
  int gameState;

  /**
   * Results of the last drawBoard and drawEffects calls. The win/lose checks in paint read them,
   * and so does the FIRE handler.
   */
  boolean hasPieces;
  boolean hasFlyingItems;
  boolean paused;
  boolean debugMode;

  /**
   * Lines shown by the text pages and by the level-intro scroller. Several pages overwrite it in
   * paint, and resetLevelText picks it for each level.
   */
  String[] textLines;

  /**
   * board[row][col] holds 0 for an empty cell or a value from 1 to 4; only randomizeBoard and
   * tapCell write it.
   */
  int[][] board;

  /**
   * Per-cell animation timers indexed row*6+col. A positive value (starting at 20 after a tap)
   * flashes the raised piece, a negative value (starting at -1 after a burst) plays the burst
   * marker, and 0 means idle.
   */
  int[] cellTimers;

  /**
   * The three large backgrounds and the splash image are loaded lazily, and loading one of them
   * drops the others; see drawMenuBackground.
   */
  Image menuBackground;
  Image gameBackground;
  Image introBackground;
  Image loadingImage;

  Image menuTitle;
  Image menuHighlight, menuNormal;
  Image helpHighlight, helpNormal;

  Image focusImage;
  Image manImage, man2Image;
  Image textBox;
  Image boxImage;
  Image arrowUpImage, arrowDownImage;
  Image xImage;

  Image comboBonusImage, comboBonus2Image;
  Image gameOverImage;

  /**
   * fireImages is indexed by Effect.kind 0..3. In sumoImages, indexes 0..3 are the normal pieces
   * for values 1..4 and indexes 4..6 the flashing pieces for values 2..4. digitImages holds 0..9.
   */
  Image[] fireImages;
  Image[] burstImages;
  Image[] sumoImages;
  Image[] digitImages;

  Random random;

  TextDrawer ui;
  InfoScreen infoScreen;

  /**
   * Frames left to show the combo banner; a fourth burst sets it to 10 and drawComboFlash counts
   * it down.
   */
  int comboFlashFrames;

  public KissKiss_M3()
  {
    display = null;

    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    this.soundOn = 1;
    this.introPending = 1;
    this.bonusPlayer = null;

    this.scrollOffset = 0;
    this.paused = false;
    this.comboFlashFrames = 0;

    this.board = new int[6][6];
    this.cellTimers = new int[36];
    this.random = new Random();
    this.ui = new TextDrawer();
    this.debugMode = false;

    this.screenWidth = 176;
    this.screenHeight = 208;

    this.infoScreen = new InfoScreen(this);

    this.menuCanvas = new MenuCanvas();
    // Created after board and cellTimers exist, because GameCanvas's instance initializer clears
    // cellTimers and would fail if it were still null.
    this.gameCanvas = new GameCanvas();
    // The repaint loop starts before any image is loaded and before startApp sets display.
    // activeCanvasId still holds its default of 0, so the loop targets the menu canvas.
    this.thread = new Thread(this);
    this.thread.start();
    this.highScoreNames = new String[5];
    this.highScoreValues = new int[5];
    this.sumoImages = new Image[7];
    this.fireImages = new Image[4];
    this.digitImages = new Image[10];
    try {
      // If the tune cannot be created, the exception is printed and introPlayer stays null. Later
      // start and stop calls sit in catch-all blocks, and destroyApp checks for null.
      InputStream inputStream = getClass().getResourceAsStream("/intro.mid");
      this.introPlayer = Manager.createPlayer(inputStream, "audio/midi");

      this.introPlayer.prefetch();
      this.introPlayer.realize();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    catch (MediaException e) {
      e.printStackTrace();
    }

    // loadImage returns null for a missing resource instead of throwing, so a missing file only
    // shows up when that image is drawn.
    this.menuHighlight = loadImage("/text/menu1.png");
    this.menuNormal = loadImage("/text/menu2.png");
    this.helpHighlight = loadImage("/text/help1.png");
    this.helpNormal = loadImage("/text/help2.png");
    // Fire and sumo resource names are 1-based (fire1..fire4, sumo1..sumo7), while the digit files
    // use 0..9 to match their array index.
    for (int i = 0; i < 4; i++) {
      this.fireImages[i] = loadImage("/fire" + (i + 1) + ".png");
    }
    for (int i = 0; i < 7; i++) {
      this.sumoImages[i] = loadImage("/sumo" + (i + 1) + ".png");
    }
    for (int i = 0; i < 10; i++) {
      this.digitImages[i] = loadImage("/numbers/" + i + ".png");
    }
    this.arrowDownImage = loadImage("/arrowd.png");
    this.arrowUpImage = loadImage("/arrowu.png");
    this.xImage = loadImage("/numbers/x.png");
    this.loadingImage = loadImage("/loading.png");
    this.focusImage = loadImage("/focuspane.png");

    this.manImage = loadImage("/man.png");
    this.man2Image = loadImage("/man2.png");
    this.textBox = loadImage("/textbox.png");
    this.burstImages = new Image[2];
    this.burstImages[0] = loadImage("/burst0.png");
    this.burstImages[1] = loadImage("/burst1.png");
    this.boxImage = loadImage("/box.png");
    this.comboBonusImage = loadImage("/combo_bonus.png");
    this.comboBonus2Image = loadImage("/combo_bonus2.png");
    loadImage("/savescore.png");
    this.gameOverImage = loadImage("/gameover_LOSE.png");
    this.menuTitle = loadImage("/menu_title.png");
    // High scores are read before the first board is dealt. On empty or malformed data the arrays
    // keep whatever was parsed so far.
    parseHighScores();
    randomizeBoard();
  }

  /**
   * Draws and handles every page outside play, choosing what to show from the static screenState.
   * State changes made in keyPressed appear on the repaint at the end of keyPressed or on the next
   * 80 ms loop tick.
   */
  class MenuCanvas extends Canvas
  {
    /**
     * Order matters: handleMenuSelect switches on the position, and the sound toggle relabels
     * entry 2.
     */
    String[] menuItems = { "Start Game", "Instructions", "Sound Off", "Top Score", "Global Scorecard", "About Orbitplay", "Exit" };
    /**
     * Positions here map to the case numbers under state 99 in handleMenuSelect.
     */
    String[] inGameMenuItems = { "Save Score & Quit", "Continue", "New Game", "Main Menu", "Exit" };

    MenuCanvas() {
      super.setFullScreenMode(true);
    }

    public final void paint(Graphics graphics) {
      switch (KissKiss_M3.screenState) {
      case 0:
        // The tune is started from paint, so it begins when the intro page is first drawn.
        // introPending stops it restarting on every repaint.
        if ((KissKiss_M3.this.soundOn == 1) && (KissKiss_M3.this.introPending == 1)) {
          KissKiss_M3.this.introPending = 0;
          try {
            KissKiss_M3.this.introPlayer.start();
          }
          catch (Exception ignored)
          {
          }
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, KissKiss_M3.this.screenWidth, KissKiss_M3.this.screenHeight);
        KissKiss_M3.this.drawIntroBackground(graphics);
        return;
      case 1:
        drawMenuHeader(graphics);
        graphics.drawImage(KissKiss_M3.this.menuTitle, 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
        drawMenuItems(graphics, this.menuItems, KissKiss_M3.this.selectedItem);
        return;
      case 11:
        drawMenuHeader(graphics);
        KissKiss_M3.drawTitleBar(graphics, 36, 83);
        KissKiss_M3.this.ui.setFont(KissKiss_M3.this.menuNormal, 1);
        KissKiss_M3.this.ui.drawText(graphics, "Instruction", 95, 86);
        KissKiss_M3.this.drawScrollableText(graphics, KissKiss_M3.this.textLines, KissKiss_M3.this.scrollOffset);
        return;
      case 14:
        drawMenuHeader(graphics);
        KissKiss_M3.drawTitleBar(graphics, 36, 83);
        KissKiss_M3.this.ui.setFont(KissKiss_M3.this.menuNormal, 1);
        KissKiss_M3.this.ui.drawText(graphics, "Global Scorecard", 95, 86);
        // Pages 14, 15 and 100 assign their text in paint. textLines therefore matches the scroll
        // bounds in keyPressed only after one paint of that page.
        KissKiss_M3.this.textLines = new String[] { "Retrieval of", "Global Scorecard", "will depend on", "carrier networks", "and handset", "compatibility" };
        KissKiss_M3.this.drawScrollableText(graphics, KissKiss_M3.this.textLines, KissKiss_M3.this.scrollOffset);
        KissKiss_M3.this.ui.setFont(KissKiss_M3.this.helpNormal, 2);
        KissKiss_M3.this.ui.drawText(graphics, "Back(#)", 210, 280);
        KissKiss_M3.this.ui.drawText(graphics, "Continue(*)", 35, 280);
        return;
      case 15:
        drawMenuHeader(graphics);
        KissKiss_M3.drawTitleBar(graphics, 36, 83);
        KissKiss_M3.this.ui.setFont(KissKiss_M3.this.menuNormal, 1);
        KissKiss_M3.this.ui.drawText(graphics, "About Orbitplay", 95, 86);
        KissKiss_M3.this.textLines = new String[] { "Did you know that", "Fugu is a fatal", "delicacy? Now", "experience the", "same heart", "pounding but yet", "deliciously", "prepared menu", "of games @", "www.orbitplay.example.", "What r u waiting", "for? Get Hooked!" };
        KissKiss_M3.this.drawScrollableText(graphics, KissKiss_M3.this.textLines, KissKiss_M3.this.scrollOffset);
        return;
      case 13:
        KissKiss_M3.this.drawMenuBackground(graphics);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(69, 105, 114, 15);
        graphics.setColor(75, 68, 55);
        graphics.fillRect(69, 120, 114, 15);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(69, 135, 114, 90);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(69, 225, 114, 15);
        graphics.setColor(0, 0, 0);

        graphics.drawRect(69, 105, 114, 135);
        graphics.drawRect(68, 104, 116, 137);
        graphics.fillRect(69, 120, 114, 2);
        graphics.fillRect(69, 135, 114, 2);
        graphics.fillRect(69, 225, 114, 2);
        graphics.fillRect(129, 120, 2, 120);

        KissKiss_M3.this.ui.setFont(KissKiss_M3.this.helpHighlight, 2);

        // Ranks are drawn 17 px apart starting at y 142, with the score column at x 156 and the
        // name column at x 104.
        for (int i = 0; i < 5; i++)
          KissKiss_M3.this.ui.drawText(graphics, KissKiss_M3.this.highScoreValues[i] + "", 156, 82 + i * 17 + 60);
        for (int i = 0; i < 5; i++)
          KissKiss_M3.this.ui.drawText(graphics, KissKiss_M3.this.highScoreNames[i], 104, 82 + i * 17 + 60);
        KissKiss_M3.this.ui.setFont(KissKiss_M3.this.menuNormal, 1);
        KissKiss_M3.this.ui.drawText(graphics, "Name", 93, 124);
        KissKiss_M3.this.ui.drawText(graphics, "Score", 157, 124);
        KissKiss_M3.this.ui.setFont(KissKiss_M3.this.menuNormal, 1);
        KissKiss_M3.this.ui.drawText(graphics, "TOP 5", KissKiss_M3.this.screenWidth / 2 + 36, 108);
        KissKiss_M3.drawTitleBar(graphics, 68, 83);
        KissKiss_M3.this.ui.drawText(graphics, "Top Score", 128, 86);
        return;
      case 100:
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, KissKiss_M3.this.screenWidth, KissKiss_M3.this.screenHeight);
        KissKiss_M3.this.textLines = new String[] { "Submit your score", "to compete with", "gamers all round", "the globe. (This", "feature will", "depend on carrier", "networks and", "handest", "compatibility. )" };
        drawMenuHeader(graphics);
        KissKiss_M3.this.drawScrollableText(graphics, KissKiss_M3.this.textLines, KissKiss_M3.this.scrollOffset);
        KissKiss_M3.this.ui.setFont(KissKiss_M3.this.helpNormal, 2);
        KissKiss_M3.this.ui.drawText(graphics, "No(#)", 210, 280);
        KissKiss_M3.this.ui.drawText(graphics, "Yes(*)", 30, 280);
        return;
      case -1:
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, KissKiss_M3.this.screenWidth, KissKiss_M3.this.screenHeight);
        graphics.drawImage(KissKiss_M3.this.loadingImage, 120, 126, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(60, 279, 122, 9);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(61, 280, KissKiss_M3.this.animationTick, 8);
        // The bar grows 2 px per frame until it passes 120. That takes 61 frames, about 4.9 s at
        // 80 ms, and then control passes to the intro page with the tick reset.
        KissKiss_M3.this.animationTick += 2;
        if (KissKiss_M3.this.animationTick > 120) {
          KissKiss_M3.this.activeCanvasId = 0;
          KissKiss_M3.screenState = 0;
          KissKiss_M3.this.animationTick = 0;
        }
        return;
      // Start/continue hop: it draws LOADING once, creates the bonus tune on first use, then
      // switches to the game canvas. Setting screenState to 0 here starts the burst count for play
      // at zero.
      case 888:
        KissKiss_M3.this.drawLoading(graphics);
        try {
          if (KissKiss_M3.this.bonusPlayer == null) {
            InputStream inputStream = getClass().getResourceAsStream("/bonus.mid");
            KissKiss_M3.this.bonusPlayer = Manager.createPlayer(inputStream, "audio/midi");
            KissKiss_M3.this.bonusPlayer.prefetch();
            KissKiss_M3.this.bonusPlayer.realize();
          }
        } catch (Exception ignored) {
        }
        KissKiss_M3.this.paused = false;
        // Must change together with setCurrent so that run repaints the game canvas instead of the
        // menu canvas.
        KissKiss_M3.this.activeCanvasId = 2;
        KissKiss_M3.this.selectedItem = 0;
        System.out.println("menu to game" + KissKiss_M3.this.debugMode);
        KissKiss_M3.screenState = 0;
        KissKiss_M3.this.display.setCurrent(KissKiss_M3.this.gameCanvas);
        return;
      // One-frame hop into the in-game menu, so LOADING is visible once before state 99 draws.
      case 999:
        KissKiss_M3.this.drawLoading(graphics);
        KissKiss_M3.screenState = 99;
        return;
      case 99:
        drawMenuHeader(graphics);
        graphics.drawImage(KissKiss_M3.this.menuTitle, 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
        drawMenuItems(graphics, this.inGameMenuItems, KissKiss_M3.this.selectedItem);
        return;
      default:
        break;
      }
    }

    private void drawMenuHeader(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, KissKiss_M3.this.screenWidth, KissKiss_M3.this.screenHeight);
      KissKiss_M3.this.drawMenuBackground(graphics);
      graphics.drawImage(KissKiss_M3.this.manImage, 240, 10, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawMenuItems(Graphics graphics, String[] items, int selected) {
      for (int i = 0; i < items.length; i++) {
        // Main-menu rows use the menu image pair at size 1; any other list, which means the
        // in-game menu, uses the help pair at size 2.
        if (KissKiss_M3.screenState == 1) {
          if (i == selected)
            KissKiss_M3.this.ui.setFont(KissKiss_M3.this.menuHighlight, 1);
          else
            KissKiss_M3.this.ui.setFont(KissKiss_M3.this.menuNormal, 1);
        } else if (i == selected)
          KissKiss_M3.this.ui.setFont(KissKiss_M3.this.helpHighlight, 2);
        else
          KissKiss_M3.this.ui.setFont(KissKiss_M3.this.helpNormal, 2);
        // Rough centring: x = 150 - 3 × length, so "Start Game" (10 characters) sits at x 120.
        // Rows are 20 px apart starting at y 86.
        KissKiss_M3.this.ui.drawText(graphics, items[i], 150 - items[i].length() * 3, 86 + i * 20);
      }
    }

    public final void keyPressed(int keyCode)
    {
      switch (getGameAction(keyCode)) {
      case UP:
        switch (KissKiss_M3.screenState) {
        case 1:
          // Wraps from the top row to the last one: at 0 the expression gives 0 + (length - 1).
          KissKiss_M3.this.selectedItem = (KissKiss_M3.this.selectedItem > 0 ? KissKiss_M3.this.selectedItem - 1 : KissKiss_M3.this.selectedItem + (this.menuItems.length - 1));
          break;
        case 99:
          KissKiss_M3.this.selectedItem = (KissKiss_M3.this.selectedItem > 0 ? KissKiss_M3.this.selectedItem - 1 : KissKiss_M3.this.selectedItem + (this.inGameMenuItems.length - 1));
          break;
        case 11:
        case 14:
        case 15:
        case 100:
          // The scrolling pages share one offset, and it never goes below 0.
          if (KissKiss_M3.this.scrollOffset > 0) {
            KissKiss_M3.this.scrollOffset -= 1;
          }
          break;
        }
        break;
      case DOWN:
        switch (KissKiss_M3.screenState) {
        case 1:
          KissKiss_M3.this.selectedItem = (KissKiss_M3.this.selectedItem < this.menuItems.length - 1 ? KissKiss_M3.this.selectedItem + 1 : 0);
          break;
        case 99:
          KissKiss_M3.this.selectedItem = (KissKiss_M3.this.selectedItem < this.inGameMenuItems.length - 1 ? KissKiss_M3.this.selectedItem + 1 : 0);
          break;
        case 11:
        case 14:
        case 15:
        case 100:
          // Stops three lines before the end, so at least three lines stay visible. For example,
          // the 13 instruction lines allow offsets 0 to 10.
          if (KissKiss_M3.this.scrollOffset < KissKiss_M3.this.textLines.length - 3)
            KissKiss_M3.this.scrollOffset += 1;
          break;
        }
        break;
      case FIRE:
        handleMenuSelect();
        break;
      }
      // The raw code is checked after the game-action switch. # and the codes 22/-22 act as Back
      // on every page. On the submit prompt they open the score form with false instead.
      switch (keyCode) {
      case 22:
      case KEY_POUND:
      case -22:
        if (KissKiss_M3.screenState == 100)
          KissKiss_M3.this.showScoreForm(false);
        else {
          KissKiss_M3.screenState = 1;
        }
        break;
      }

      // Repaints at once rather than waiting for the next loop tick.
      repaint();
    }

    private void handleMenuSelect() {
      switch (KissKiss_M3.screenState) {
      // Any FIRE on the intro page moves to the main menu.
      case 0:
        KissKiss_M3.this.animationTick = 0;
        KissKiss_M3.screenState = 1;
        return;
      case 1:
        KissKiss_M3.this.scrollOffset = 0;
        switch (KissKiss_M3.this.selectedItem) {
        // Start Game stops the intro tune, clears every timer and effect, and restores level 1, 15
        // lives and a fresh board. It then goes through the 888 hop into play with gameState -1,
        // so the level intro runs first.
        case 0:
          try {
            KissKiss_M3.this.introPlayer.stop();
          }
          catch (Exception ignored) {
          }
          for (int i = 0; i < 36; i++) {
            KissKiss_M3.this.cellTimers[i] = 0;
            KissKiss_M3.this.gameCanvas.effects[i] = null;
          }
          KissKiss_M3.this.comboFlashFrames = 0;
          KissKiss_M3.this.gameCanvas.messageIndex = 0;
          KissKiss_M3.this.gameCanvas.level = 1;
          // resetLevelText reads level, so level must be set first. At level 1 it always loads the
          // fixed opening text.
          KissKiss_M3.this.gameCanvas.resetLevelText();
          KissKiss_M3.this.gameCanvas.lives = 15;
          KissKiss_M3.this.gameState = -1;
          KissKiss_M3.this.randomizeBoard();
          KissKiss_M3.this.debugMode = false;
          KissKiss_M3.screenState = 888;
          return;
        case 1:
          KissKiss_M3.screenState = 11;
          KissKiss_M3.this.textLines = new String[] { "You start with 15", "chances to kiss.", "Kiss those luscious", "lips till they", "burst with love.", "Create combos to", "earn more kissing", "chances.", "Get 5 bonus kissing", "chances for each", "level cleared. How", "many levels can", "you clear?" };
          return;
        case 2:
          if (KissKiss_M3.this.soundOn == 1) {
            this.menuItems[2] = "Sound On";
            // Turning sound off stops and closes the tune; turning it on builds a new player
            // because a stopped one is replaced rather than resumed.
            KissKiss_M3.this.soundOn = 0;
            try {
              KissKiss_M3.this.introPlayer.stop();
              KissKiss_M3.this.introPlayer.close();
            }
            catch (Exception ignored) {
            }
          }
          else if (KissKiss_M3.this.soundOn == 0) {
            this.menuItems[2] = "Sound Off";
            KissKiss_M3.this.soundOn = 1;
            try {
              InputStream inputStream = getClass().getResourceAsStream("/intro.mid");
              KissKiss_M3.this.introPlayer = Manager.createPlayer(inputStream, "audio/midi");
              KissKiss_M3.this.introPlayer.prefetch();
              KissKiss_M3.this.introPlayer.realize();
              KissKiss_M3.this.introPlayer.start();
            }
            catch (Exception ignored) {
            }
          }
          return;
        case 3:
          KissKiss_M3.screenState = 13;
          return;
        case 4:
          KissKiss_M3.screenState = 14;
          return;
        case 5:
          KissKiss_M3.screenState = 15;
          return;
        case 6:
          KissKiss_M3.this.quit();
          return;
        }
        return;
      case 13:
      case 15:
        KissKiss_M3.screenState = 1;
        return;
      case 11:
        KissKiss_M3.screenState = 1;
        return;
      case 14:
        System.out.println("asdasdasd");
        // Continuing from the scorecard notice hands the display to infoScreen and starts it;
        // screenState stays 14.
        KissKiss_M3.this.display.setCurrent(KissKiss_M3.this.infoScreen);
        KissKiss_M3.this.infoScreen.start();
        return;
      case 100:
        KissKiss_M3.this.showScoreForm(true);
        return;
      case 99:
        switch (KissKiss_M3.this.selectedItem) {
        case 0:
          KissKiss_M3.screenState = 100;
          return;
        // Continue sets gameState 0, which resumes the current board, lives and effects untouched;
        // the 888 hop only switches canvases.
        case 1:
          KissKiss_M3.this.selectedItem = 0;
          KissKiss_M3.this.gameState = 0;
          KissKiss_M3.screenState = 888;
          return;
        // New Game performs the same reset as Start Game on the main menu, except that the intro
        // tune is not stopped.
        case 2:
          for (int i = 0; i < 36; i++) {
            KissKiss_M3.this.cellTimers[i] = 0;
            KissKiss_M3.this.gameCanvas.effects[i] = null;
          }
          KissKiss_M3.this.randomizeBoard();
          KissKiss_M3.this.gameCanvas.messageIndex = 0;
          KissKiss_M3.this.gameState = -1;
          KissKiss_M3.this.gameCanvas.level = 1;
          KissKiss_M3.this.gameCanvas.resetLevelText();
          KissKiss_M3.this.gameCanvas.lives = 15;
          KissKiss_M3.this.comboFlashFrames = 0;
          KissKiss_M3.screenState = 888;
          return;
        case 3:
          KissKiss_M3.this.selectedItem = 0;
          KissKiss_M3.screenState = 1;
          return;
        case 4:
          KissKiss_M3.this.quit();
          return;
        }
      }
    }
  }

  /**
   * Play canvas. paint advances every animation by one frame per call, so the 80 ms repaint loop
   * is also the game clock. keyPressed changes state, and the results of each frame (hasPieces,
   * hasFlyingItems) gate the next press.
   */
  class GameCanvas extends Canvas
  {
    /**
     * Cursor cell, 0 to 5 on each axis; moveCursor wraps it at the edges.
     */
    int cursorX;
    int cursorY;
    /**
     * Remaining presses, which are also the value passed to showScoreForm. They are shown as two
     * digit images, so the display assumes 0 to 99.
     */
    int lives;
    int level;
    /**
     * One slot per possible projectile; null marks a free slot. spawnEffects fills only the first
     * 32 slots.
     */
    Effect[] effects;
    /**
     * The three visible lines of the level-intro scroller, oldest first.
     */
    String[] messages;
    int messageIndex;

    {
      this.messages = new String[] { "", "", "" };
      this.messageIndex = 0;
      super.setFullScreenMode(true);
      this.level = 1;
      for (int i = 0; i < 36; i++) {
        KissKiss_M3.this.cellTimers[i] = 0;
      }

      this.lives = 15;
      this.cursorX = 0;
      this.cursorY = 0;
      this.effects = new Effect[36];
      KissKiss_M3.this.gameState = -1;
      KissKiss_M3.this.animationTick = 0;
    }

    public final void paint(Graphics graphics) {
      switch (KissKiss_M3.this.gameState) {
      case 0:
        // While paused, only a banner strip is drawn and nothing advances, so timers, effects and
        // the slide-out stay frozen until # is pressed again.
        if (KissKiss_M3.this.paused) {
          graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
          graphics.setColor(255, 255, 255);
          graphics.fillRect(0, 115, 240, 20);
          KissKiss_M3.this.ui.setFont(KissKiss_M3.this.menuHighlight, 1);
          KissKiss_M3.this.ui.drawText(graphics, "PAUSED", 120, 120);
          return;
        }
        clearScreen(graphics);
        graphics.setColor(168, 104, 43);
        // The level is drawn as a tens digit image and a units digit image at x 170 and x 185.
        graphics.drawImage(KissKiss_M3.this.digitImages[(this.level / 10)], 170, 265, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(KissKiss_M3.this.digitImages[(this.level % 10)], 185, 265, Graphics.TOP | Graphics.LEFT);
        KissKiss_M3.this.hasPieces = drawBoard(graphics);
        // After the intro, FIRE sets animationTick to 70, and the host then slides right off the
        // screen 15 px per frame: it is drawn at x 170, 185, 200, 215 and 230, and stops when the
        // tick reaches -5.
        if (KissKiss_M3.this.animationTick > 0) {
          graphics.drawImage(KissKiss_M3.this.manImage, 240 - KissKiss_M3.this.animationTick, 41, Graphics.TOP | Graphics.LEFT);
          KissKiss_M3.this.animationTick -= 15;
        }
        // The cursor frame converts board units with a 240/170 scale, while pieces use 240/176.
        // Column 2, for example, puts the frame at x 81 and the piece at x 82.
        graphics.drawImage(KissKiss_M3.this.focusImage, (2 + this.cursorX * 28) * 240 / 170, (this.cursorY * 28 - 1) * 240 / 170, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(KissKiss_M3.this.digitImages[(this.lives / 10)], 123, 262, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(KissKiss_M3.this.digitImages[(this.lives % 10)], 138, 262, Graphics.TOP | Graphics.LEFT);
        // Effects move after the board is drawn, so a burst they cause in this frame first shows
        // on the next frame.
        KissKiss_M3.this.hasFlyingItems = drawEffects(graphics);
        drawComboFlash(graphics);
        // Both checks run every frame. If the last life clears the board, the second assignment
        // wins and the level counts as cleared: lives 0, no pieces and no effects give gameState
        // 1.
        if ((!KissKiss_M3.this.hasFlyingItems) && (this.lives <= 0)) {
          KissKiss_M3.this.gameState = 2;
        }
        if ((!KissKiss_M3.this.hasPieces) && (!KissKiss_M3.this.hasFlyingItems)) {
          KissKiss_M3.this.gameState = 1;
        }
        return;
      case -1:
        // Level intro: the host slides in 4 px per frame (tick 0, 4, …, 52) before the help text
        // starts scrolling.
        clearScreen(graphics);
        graphics.drawImage(KissKiss_M3.this.digitImages[(this.lives / 10)], 123, 262, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(KissKiss_M3.this.digitImages[(this.lives % 10)], 138, 262, Graphics.TOP | Graphics.LEFT);
        if (KissKiss_M3.this.animationTick < 54) {
          graphics.drawImage(KissKiss_M3.this.manImage, 240 - KissKiss_M3.this.animationTick, 41, Graphics.TOP | Graphics.LEFT);

          KissKiss_M3.this.animationTick += 4;
          return;
        }
        // From here the tick keeps counting up by 1 and drives drawHelpScroll, until FIRE jumps it
        // to 70 and starts play.
        drawHelpScroll(graphics, KissKiss_M3.this.textLines);
        graphics.drawImage(KissKiss_M3.this.man2Image, 240, 41, Graphics.TOP | Graphics.RIGHT);

        KissKiss_M3.this.animationTick += 1;
        return;
      case 2:
        graphics.drawImage(KissKiss_M3.this.gameOverImage, 120, 150, Graphics.HCENTER | Graphics.VCENTER);
        return;
      case 1:
        drawLevelUp(graphics);
        return;
      case 4:
        clearScreen(graphics);
        KissKiss_M3.this.ui.setFont(KissKiss_M3.this.helpHighlight, 2);
        KissKiss_M3.this.ui.drawText(graphics, "Yes(*)", 25, 190);
        KissKiss_M3.this.ui.drawText(graphics, "No(#)", KissKiss_M3.this.screenWidth - 25, 190);
        return;
      default:
        return;
      }
    }

    /**
     * Draws every non-empty cell, steps its timer, and plays burst markers on cells whose timer is
     * negative. Returns whether any piece is left.
     */
    private boolean drawBoard(Graphics graphics) {
      boolean found = false;
      for (int row = 0; row < 6; row++) {
        for (int col = 0; col < 6; col++) {
          if (KissKiss_M3.this.board[row][col] != 0) {
            // Value 1 never flashes, because its timer is zeroed every frame; a tap that turns an
            // empty cell into 1 therefore shows no flash.
            if (KissKiss_M3.this.board[row][col] == 1) {
              KissKiss_M3.this.cellTimers[(row * 6 + col)] = 0;
              graphics.drawImage(KissKiss_M3.this.sumoImages[0], (1 + col * 28) * 240 / 176 + 5, row * 28 * 240 / 176 + 4, Graphics.TOP | Graphics.LEFT);
            }
            else if (KissKiss_M3.this.cellTimers[(row * 6 + col)] > 15) {
              graphics.drawImage(KissKiss_M3.this.sumoImages[(KissKiss_M3.this.board[row][col] - 1 + 3)], (1 + col * 28) * 240 / 176 + 5, row * 28 * 240 / 176 + 4, Graphics.TOP | Graphics.LEFT);
            }
            else {
              graphics.drawImage(KissKiss_M3.this.sumoImages[(KissKiss_M3.this.board[row][col] - 1)], (1 + col * 28) * 240 / 176 + 5, row * 28 * 240 / 176 + 4, Graphics.TOP | Graphics.LEFT);

              // Once the timer drops below 10 it snaps to 0. Starting from 20, a piece shows the
              // alternate image for 5 frames and the normal image for 6 more before going idle.
              if (KissKiss_M3.this.cellTimers[(row * 6 + col)] < 10) {
                KissKiss_M3.this.cellTimers[(row * 6 + col)] = 0;
              }
            }
            if (KissKiss_M3.this.cellTimers[(row * 6 + col)] != 0) {
              KissKiss_M3.this.cellTimers[(row * 6 + col)] -= 1;
            }
            found = true;
          }
          // Burst marker for an emptied cell: frame = -timer / 3, so timers -1 and -2 show
          // burstImages[0], -3 to -5 show burstImages[1], and past -5 the timer resets to 0.
          if (KissKiss_M3.this.cellTimers[(row * 6 + col)] < 0) {
            drawCellMarker(graphics, -KissKiss_M3.this.cellTimers[(row * 6 + col)] / 3, row, col);
            KissKiss_M3.this.cellTimers[(row * 6 + col)] -= 1;
            if (KissKiss_M3.this.cellTimers[(row * 6 + col)] < -5) {
              KissKiss_M3.this.cellTimers[(row * 6 + col)] = 0;
            }
          }
        }
      }
      return found;
    }

    /**
     * Only frames 0 and 1 exist; any other value draws nothing.
     */
    private void drawCellMarker(Graphics graphics, int frame, int row, int col) {
      if ((frame == 1) || (frame == 0))
        graphics.drawImage(KissKiss_M3.this.burstImages[frame], (1 + col * 28) * 240 / 176 + 5, row * 28 * 240 / 176 + 4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws each live projectile where it is, then moves it 5 board units in its direction. A
     * projectile is dropped at the board edge or when updateEffect taps a cell. Returns true if
     * any slot was live at the start of this frame.
     */
    private boolean drawEffects(Graphics graphics) {
      boolean active = false;
      for (int i = 0; i < 36; i++) {
        if (this.effects[i] != null) {
          active = true;
          graphics.drawImage(KissKiss_M3.this.fireImages[this.effects[i].kind], this.effects[i].posX * 240 / 176 + 5, this.effects[i].posY * 240 / 176 + 4, Graphics.TOP | Graphics.LEFT);
          // kind is the direction: 0 is left, 1 up, 2 right and 3 down. Left and up stop at 3 or
          // below, right stops at x 133 and down at y 132.
          switch (this.effects[i].kind) {
          case 0:
            this.effects[i].posX -= 5;
            if (this.effects[i].posX <= 3) {
              this.effects[i] = null;
            }
            break;
          case 1:
            this.effects[i].posY -= 5;
            if (this.effects[i].posY <= 3) {
              this.effects[i] = null;
            }
            break;
          case 2:
            this.effects[i].posX += 5;
            if (this.effects[i].posX >= 133) {
              this.effects[i] = null;
            }
            break;
          case 3:
            this.effects[i].posY += 5;
            if (this.effects[i].posY >= 132) {
              this.effects[i] = null;
            }
            break;
          }
          // A projectile already removed at the edge skips the hit test.
          if (this.effects[i] != null) {
            if (updateEffect(i)) {
              this.effects[i] = null;
            }
          }
        }
      }
      return active;
    }

    private void clearScreen(Graphics graphics) {
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, KissKiss_M3.this.screenWidth, KissKiss_M3.this.screenHeight);
      KissKiss_M3.this.drawGameBackground(graphics);
    }

    /**
     * Alternates two banner images. Over 10 frames, the values 7 and 3 (remainder 3) show
     * comboBonusImage and the other eight show comboBonus2Image.
     */
    private void drawComboFlash(Graphics graphics) {
      if (KissKiss_M3.this.comboFlashFrames != 0) {
        if (KissKiss_M3.this.comboFlashFrames % 4 > 2) {
          graphics.drawImage(KissKiss_M3.this.comboBonusImage, 120, 150, Graphics.HCENTER | Graphics.VCENTER);
        }
        else {
          graphics.drawImage(KissKiss_M3.this.comboBonus2Image, 120, 150, Graphics.HCENTER | Graphics.VCENTER);
        }
        KissKiss_M3.this.comboFlashFrames -= 1;
      }
    }

    /**
     * Scrolls the help lines up 1 px per frame through a three-line window with 12 px per line.
     * Every 12 frames the lines shift up and the next line enters at the bottom.
     */
    private void drawHelpScroll(Graphics graphics, String[] lines) {
      graphics.drawImage(KissKiss_M3.this.textBox, 0, 20, Graphics.TOP | Graphics.LEFT);
      // Java's % keeps the sign of the dividend, so before the tick reaches 70 the offset can be
      // negative and the lines sit up to 11 px lower. The shift still fires at tick 58, because
      // -12 % 12 is 0.
      if ((KissKiss_M3.this.animationTick - 70) % 12 == 0) {
        this.messages[0] = this.messages[1];
        this.messages[1] = this.messages[2];
        this.messages[2] = (this.messageIndex < lines.length ? lines[this.messageIndex] : "");

        this.messageIndex += 1;
        // Three blank entries follow the last line, so the window empties before the text
        // restarts. With 12 lines, for example, the index wraps after the 15th shift.
        if (this.messageIndex == lines.length + 3) {
          this.messageIndex = 0;
        }
      }
      KissKiss_M3.this.ui.setFont(KissKiss_M3.this.helpNormal, 2);
      KissKiss_M3.this.ui.drawText(graphics, this.messages[2], 66, 69 - (KissKiss_M3.this.animationTick - 70) % 12);
      KissKiss_M3.this.ui.drawText(graphics, this.messages[1], 66, 57 - (KissKiss_M3.this.animationTick - 70) % 12);
      KissKiss_M3.this.ui.drawText(graphics, this.messages[0], 66, 45 - (KissKiss_M3.this.animationTick - 70) % 12);
      // The textbox image is redrawn clipped above y 35 and over y 69 to 118, which covers text
      // that has scrolled outside the window. The clip is then restored to the full 240×320 area.
      graphics.setClip(0, 0, 240, 35);
      graphics.drawImage(KissKiss_M3.this.textBox, 0, 20, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 69, 240, 50);
      graphics.drawImage(KissKiss_M3.this.textBox, 0, 20, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Level-clear page: # continues to the next level and * opens the in-game menu, as the key
     * handler implements, matching the labels drawn at the bottom.
     */
    private void drawLevelUp(Graphics graphics) {
      graphics.setColor(0xE8E4C7);
      graphics.fillRect(0, 0, KissKiss_M3.this.screenWidth, KissKiss_M3.this.screenHeight);
      KissKiss_M3.this.drawMenuBackground(graphics);
      graphics.drawImage(KissKiss_M3.this.manImage, 240, 10, Graphics.TOP | Graphics.RIGHT);
      KissKiss_M3.this.ui.setFont(KissKiss_M3.this.helpNormal, 2);
      KissKiss_M3.this.ui.drawText(graphics, "Your kissing ", 80, 85);
      KissKiss_M3.this.ui.drawText(graphics, "skills are ,", 80, 98);
      KissKiss_M3.this.ui.drawText(graphics, "improving move", 80, 111);
      KissKiss_M3.this.ui.drawText(graphics, "on to the ", 80, 124);
      KissKiss_M3.this.ui.drawText(graphics, "next level ", 80, 137);
      graphics.drawImage(KissKiss_M3.this.boxImage, 22, 148, Graphics.TOP | Graphics.LEFT);
      // Lives are drawn after an x image as a two-digit count.
      graphics.drawImage(KissKiss_M3.this.digitImages[(this.lives / 10)], 100, 162, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(KissKiss_M3.this.digitImages[(this.lives % 10)], 115, 162, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(KissKiss_M3.this.xImage, 84, 162, Graphics.TOP | Graphics.LEFT);
      KissKiss_M3.this.ui.drawText(graphics, "Save Score", 35, 284);
      KissKiss_M3.this.ui.drawText(graphics, "& Quit", 35, 294);
      KissKiss_M3.this.ui.drawText(graphics, "Level Up", 210, 292);
    }

    /**
     * Tests the cell under a projectile's leading edge and taps it if it is occupied, returning
     * true so the caller frees the slot. Rows and columns are board units divided by 28.
     */
    private boolean updateEffect(int index) {
      boolean hit = false;
      switch (this.effects[index].kind) {
      case 0:
      case 1:
        if (KissKiss_M3.this.board[(this.effects[index].posY / 28)][((this.effects[index].posX - 1) / 28)] != 0) {
          hit = true;

          tapCell((this.effects[index].posX - 1) / 28, this.effects[index].posY / 28);
        }
        break;
      case 2:
        // Right and down projectiles look 33 units ahead. From a start x of 57, the right one
        // moves to 62 and checks column (62 - 1 + 33) / 28 = 3, while the left one moves to 52 and
        // checks (52 - 1) / 28 = 1, so both reach the neighbouring cells at once.
        if (KissKiss_M3.this.board[(this.effects[index].posY / 28)][((this.effects[index].posX - 1 + 33) / 28)] != 0) {
          hit = true;

          tapCell((this.effects[index].posX - 1 + 33) / 28, this.effects[index].posY / 28);
        }
        break;
      case 3:
        // Down works the same way: from y 28 it moves to 33 and checks row (33 + 33) / 28 = 2, the
        // row below.
        if (KissKiss_M3.this.board[((this.effects[index].posY + 33) / 28)][((this.effects[index].posX - 1) / 28)] != 0) {
          hit = true;

          tapCell((this.effects[index].posX - 1) / 28, (this.effects[index].posY + 33) / 28);
        }
        break;
      }
      return hit;
    }

    public final void keyPressed(int keyCode)
    {
      switch (getGameAction(keyCode)) {
      case FIRE:
        switch (KissKiss_M3.this.gameState) {
        case 0:
          // Taps are ignored while any effect is still moving, so a chain finishes before the next
          // press and the combo count stays per tap; also while paused or once no lives are left.
          if ((!KissKiss_M3.this.hasFlyingItems) && (!KissKiss_M3.this.paused) && (this.lives > 0)) {
            // A press always costs a life, even on an empty cell, which becomes 1. Setting
            // screenState to 0 restarts the burst count for this chain.
            this.lives -= 1;
            KissKiss_M3.screenState = 0;
            tapCell(this.cursorX, this.cursorY);
          }
          break;
        case -1:
          // Skipping the intro sets the tick to 70, which lines up with the slide-out animation in
          // paint.
          KissKiss_M3.this.animationTick = 70;
          KissKiss_M3.this.gameState = 0;
          break;
        case 2:
          // From game over, FIRE returns to the main menu; the board and lives stay as they are
          // until the next Start Game.
          KissKiss_M3.this.activeCanvasId = 1;
          KissKiss_M3.screenState = 1;
          KissKiss_M3.this.display.setCurrent(KissKiss_M3.this.menuCanvas);
          break;
        }
        break;
      }
      // Raw codes: # shares one branch with 22/-22, and * shares another with 21/-21.
      switch (keyCode) {
      case 22:
      case KEY_POUND:
      case -22:
        switch (KissKiss_M3.this.gameState) {
        case 0:
          KissKiss_M3.this.paused = (!KissKiss_M3.this.paused);
          break;
        // Next level: level goes up by 1, a new random intro text is chosen, 5 lives are added,
        // the board is dealt fresh, and play returns to the intro phase.
        case 1:
          this.level += 1;
          resetLevelText();
          this.lives += 5;
          KissKiss_M3.this.comboFlashFrames = 0;
          KissKiss_M3.this.randomizeBoard();
          this.messageIndex = 0;
          KissKiss_M3.this.gameState = -1;
          break;
        case 3:
          KissKiss_M3.this.showScoreForm(false);
          break;
        }
        break;
      case -21:
      case 21:
      case KEY_STAR:
        switch (KissKiss_M3.this.gameState) {
        // During play and on the level-clear page, * opens the in-game menu through the 999 hop.
        // gameState is kept, so Continue resumes from there.
        case 0:
        case 1:
          KissKiss_M3.this.activeCanvasId = 1;
          KissKiss_M3.screenState = 999;
          KissKiss_M3.this.display.setCurrent(KissKiss_M3.this.menuCanvas);
          break;
        case 3:
          KissKiss_M3.this.showScoreForm(true);
          break;
        }
        break;
      }
      // Arrow handling runs last for every key, but only while playing and not paused.
      if ((KissKiss_M3.this.gameState == 0) && (!KissKiss_M3.this.paused))
        moveCursor(keyCode);
    }

    /**
     * Raises a cell by one, or bursts it when it is at 4. Player presses and projectile hits both
     * call it, which is how chains form.
     */
    private void tapCell(int col, int row)
    {
      // At 4 the cell empties, its timer of -1 starts the burst marker, and four projectiles
      // launch from it.
      if (KissKiss_M3.this.board[row][col] == 4) {
        KissKiss_M3.this.board[row][col] = 0;
        KissKiss_M3.this.cellTimers[(row * 6 + col)] = -1;
        spawnEffects(col, row);
        // while the game canvas is shown, screenState counts the bursts of one chain
        KissKiss_M3.screenState += 1;
        // Every fourth burst in one chain plays the bonus tune if it is loaded, grants a life,
        // shows the combo banner for 10 frames and restarts the count. A chain of 8 bursts
        // therefore earns 2 lives.
        if (KissKiss_M3.screenState == 4) {
          if (KissKiss_M3.this.soundOn == 1) {
            try {
              if (KissKiss_M3.this.bonusPlayer != null) {
                KissKiss_M3.this.bonusPlayer.start();
              }
            }
            catch (Exception ignored) {
            }
          }
          this.lives += 1;
          KissKiss_M3.this.comboFlashFrames = 10;
          KissKiss_M3.screenState = 0;
          return;
        }
      }
      else {
        // Values below 4 go up by one, so an empty cell hit by the cursor becomes 1. The timer of
        // 20 starts the flash in drawBoard.
        KissKiss_M3.this.board[row][col] += 1;
        KissKiss_M3.this.cellTimers[(row * 6 + col)] = 20;
      }
    }

    /**
     * Clears the scroller and picks textLines for the current level: a fixed text at level 1,
     * otherwise one of ten texts at random.
     */
    public final void resetLevelText() {
      this.messages = new String[] { "", "", "" };

      String[] helpLines;
      if (this.level == 1) {
        helpLines = new String[] { "Too shy to make", "a move? Run out", "of cool pick up", "lines? Sometimes", "the best way to", "break the ice", "with someone you", "like is to draw", "them into a", "kissing game.", "TryKiss Kiss", "Superkiss " };
        KissKiss_M3.this.textLines = helpLines;
        return;
      }

      // When nextInt returns Integer.MIN_VALUE, Math.abs stays negative and the remainder is -8,
      // so the default branch keeps the previous textLines.
      switch (Math.abs(KissKiss_M3.this.random.nextInt()) % 10) {
      case 0:
        helpLines = new String[] { "Cheek Kiss -", "A friendly, 'I", "really like you'", "kiss. Often the", "preferred", "kissing method", "of a first", "date. With your", "hands on your", "partner's", "shoulders, gently", "brush your lips", "across her cheek." };

        break;
      case 1:
        helpLines = new String[] { "Earlobe Kiss -", "Gently sip and", "suck the earlobe.", "Avoid louder", "sucking noises", "as ears are", "sensitized noise", "detectors." };

        break;
      case 2:
        helpLines = new String[] { "Eskimo Kiss -", "With your faces", "less than a", "breath apart,", "gently rub your", "noses together" };

        break;
      case 3:
        helpLines = new String[] { "Forehead Kiss -", "The 'motherly'", "kiss or 'just", "friends' kiss.", "The forehead", "kiss can be a", "comforting kiss", "to anyone. Simply", "brush your lips", "lightly across", "the crown of", "their head." };

        break;
      case 4:
        helpLines = new String[] { "French Kiss -", "The kiss involving", "the tongue. Some", "call this the", "'Soul Kiss' because", "the life and soul", "are thought to pass", "through the mouth's", "breath in the", "exchange across", "tongues.", "Surprisingly, the", "French call this", "'The English Kiss'." };

        break;
      case 5:
        helpLines = new String[] { "Hand Kiss -", "Gently raise her", "hand to your lips.", "Lightly brush your", "lips across the", "top of her hand.", "Historically this", "kiss was performed", "with a bow, which", "showed deference", "to a lady." };

        break;
      case 6:
        helpLines = new String[] { "Letter Kiss -", "Send your lover", "a kiss in a love", "letter by writing", "the letter x", "several times in", "a row at the bottom", "of a letter such", "as XXXXX." };

        break;
      case 7:
        helpLines = new String[] { "Sip Kiss -", "Take a small sip", "of your favorite", "drink. Leaving a", "little bit of it", "on your lips,", "kiss your partner.", "It is a unique way", "to create a sensual", "feeling and your", "partner will", "enjoy it. " };

        break;
      case 8:
        helpLines = new String[] { "Virtual Kiss -", "For Internet", "lovers. Send an", "e-card or a kiss", "via email with", "this symbol: :-* " };

        break;
      case 9:
        helpLines = new String[] { "Mistletoe Kiss -", "Surprise your", "lover by capturing", "them with a gentle", "holiday kiss under", "the mistletoe.", "This is also a", "good method for", "shyer individuals", "to steal a kiss", "from a potential", "lover." };
        break;
      default:
        return;
      }
      KissKiss_M3.this.textLines = helpLines;
    }

    /**
     * Fills up to four free slots among the first 32, with kinds 0 to 3 in order. If fewer slots
     * are free, the remaining directions are not launched. Setting i to 100 ends the loop once all
     * four exist.
     */
    private void spawnEffects(int col, int row)
    {
      int kind = 0;
      for (int i = 0; i < 32; i++) {
        if (this.effects[i] == null) {
          // Start point in board units is x = 1 + col × 28 and y = row × 28, so column 2, row 1
          // gives (57, 28).
          this.effects[i] = new Effect(1 + col * 28, row * 28, kind);
          kind++;
        }
        if (kind == 4)
          i = 100;
      }
    }

    private void moveCursor(int keyCode)
    {
      switch (getGameAction(keyCode)) {
      case LEFT:
        // Left from column 0 wraps to 5, and the other directions wrap the same way.
        this.cursorX = (this.cursorX > 0 ? this.cursorX - 1 : this.cursorX + 5);
        break;
      case RIGHT:
        this.cursorX = (this.cursorX < 5 ? this.cursorX + 1 : 0);
        break;
      case UP:
        this.cursorY = (this.cursorY > 0 ? this.cursorY - 1 : this.cursorY + 5);
        break;
      case DOWN:
        this.cursorY = (this.cursorY < 5 ? this.cursorY + 1 : 0);
        break;
      }
    }
  }

  /**
   * A projectile: its position is in board units (28 per cell, scaled to the screen at draw time),
   * and its kind is both its direction and its fireImages index.
   */
  static class Effect
  {
    int posX;
    int posY;
    int kind;

    Effect(int posX, int posY, int kind) {
      this.posX = posX;
      this.posY = posY;
      this.kind = kind;
    }
  }

  /**
   * Setup runs only on the first call: the states go to the splash (-1) and the menu canvas is
   * shown. Later resumes keep all state.
   */
  public void startApp()
  {
    if (this.display == null) {
      this.animationTick = 0;
      screenState = -1;
      this.activeCanvasId = -1;
      this.gameState = -1;

      this.display = Display.getDisplay(this);
      this.display.setCurrent(this.menuCanvas);
    }
  }

  /**
   * Nothing is stopped here, so the repaint thread keeps running.
   */
  public void pauseApp()
  {
  }

  /**
   * Closes whichever players exist; the flag is not read.
   */
  public void destroyApp(boolean unconditional)
  {
    if (this.introPlayer != null)
      this.introPlayer.close();
    if (this.bonusPlayer != null)
      this.bonusPlayer.close();
  }

  /**
   * Clearing thread ends the run loop after its current sleep; the players are then closed and the
   * MIDlet reports that it is finished.
   */
  public final void quit() {
    this.thread = null;
    destroyApp(true);
    notifyDestroyed();
  }

  /**
   * Builds a new ScoreForm from the accepted flag and the game canvas's remaining lives, and makes
   * it current.
   */
  private void showScoreForm(boolean accepted)
  {
    ScoreForm scoreForm = new ScoreForm(accepted, this.gameCanvas.lives, this);
    this.display.setCurrent(scoreForm);
  }

  /**
   * Reads the stored string after ScoreForm.loadScores and splits it on single markers:
   * name@score/name*score~name^score(name)score!name#score%, then board&lives$level+. Each marker
   * is located by its first occurrence, so the markers must not appear inside names. Any failure
   * prints the exception and leaves the ranks parsed so far.
   */
  private void parseHighScores() {
    ScoreForm.loadScores();
    String str = ScoreForm.scoreData;
    if ((str == null) || (str.equals(""))) {
      return;
    }
    try {
      this.highScoreNames[0] = ScoreForm.scoreData.substring(0, ScoreForm.scoreData.indexOf('@'));
      this.highScoreValues[0] = Integer.parseInt(ScoreForm.scoreData.substring(ScoreForm.scoreData.indexOf('@') + 1, ScoreForm.scoreData.indexOf('/')));

      this.highScoreNames[1] = ScoreForm.scoreData.substring(ScoreForm.scoreData.indexOf('/') + 1, ScoreForm.scoreData.indexOf('*'));
      this.highScoreValues[1] = Integer.parseInt(ScoreForm.scoreData.substring(ScoreForm.scoreData.indexOf('*') + 1, ScoreForm.scoreData.indexOf('~')));

      this.highScoreNames[2] = ScoreForm.scoreData.substring(ScoreForm.scoreData.indexOf('~') + 1, ScoreForm.scoreData.indexOf('^'));
      this.highScoreValues[2] = Integer.parseInt(ScoreForm.scoreData.substring(ScoreForm.scoreData.indexOf('^') + 1, ScoreForm.scoreData.indexOf('(')));

      this.highScoreNames[3] = ScoreForm.scoreData.substring(ScoreForm.scoreData.indexOf('(') + 1, ScoreForm.scoreData.indexOf(')'));
      this.highScoreValues[3] = Integer.parseInt(ScoreForm.scoreData.substring(ScoreForm.scoreData.indexOf(')') + 1, ScoreForm.scoreData.indexOf('!')));

      this.highScoreNames[4] = ScoreForm.scoreData.substring(ScoreForm.scoreData.indexOf('!') + 1, ScoreForm.scoreData.indexOf('#'));
      this.highScoreValues[4] = Integer.parseInt(ScoreForm.scoreData.substring(ScoreForm.scoreData.indexOf('#') + 1, ScoreForm.scoreData.indexOf('%')));

      this.savedBoardState = ScoreForm.scoreData.substring(ScoreForm.scoreData.indexOf('%') + 1, ScoreForm.scoreData.indexOf('&'));
      this.savedLives = ScoreForm.scoreData.substring(ScoreForm.scoreData.indexOf('&') + 1, ScoreForm.scoreData.indexOf('$'));
      this.savedLevel = ScoreForm.scoreData.substring(ScoreForm.scoreData.indexOf('$') + 1, ScoreForm.scoreData.indexOf('+'));
    }
    catch (Exception e)
    {
      System.out.println(e);
      System.out.println("xxxxxxxxxxxx");
    }
  }

  /**
   * Draws a white strip with LOADING over the current frame without clearing the rest of the
   * screen.
   */
  public final void drawLoading(Graphics graphics) {
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 188, this.screenWidth, 20);
    this.ui.setFont(this.menuHighlight, 1);
    this.ui.drawText(graphics, "LOADING", this.screenWidth / 2, 200);
  }

  /**
   * Draws up to 8 lines starting at offset, 14 px apart from y 100, then draws scroll arrows for
   * lists of 8 or more lines.
   */
  final void drawScrollableText(Graphics graphics, String[] lines, int offset)
  {
    for (int i = 0; i < 8; i++) {
      if ((i + offset >= 0) && (i + offset < lines.length)) {
        this.ui.setFont(this.helpNormal, 2);
        this.ui.drawText(graphics, lines[(i + offset)], 95, 100 + i * 14);
      }
    }
    if (lines.length < 8) {
      return;
    }
    // Arrow choice for 13 lines, for example: offset 0 shows only the down arrow, offsets 1 to 5
    // show both, and 6 or more show only the up arrow.
    if ((offset != 0) || (lines.length <= 8)) {
      if (offset >= lines.length - 7) {
        graphics.drawImage(this.arrowUpImage, 90, 217, Graphics.TOP | Graphics.LEFT);
        return;
      }
      graphics.drawImage(this.arrowUpImage, 90, 217, Graphics.TOP | Graphics.LEFT);
    }
    graphics.drawImage(this.arrowDownImage, 90, 224, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws a pill-shaped bar 114 px wide and 11 px tall at (x, y): two filled circles joined by a
   * rectangle, outlined with white arcs and lines.
   */
  static void drawTitleBar(Graphics graphics, int x, int y)
  {
    graphics.setColor(0x990033);
    graphics.fillArc(x, y + 1, 10, 10, 0, 360);
    graphics.fillArc(x + 104, y + 1, 10, 10, 0, 360);
    graphics.fillRect(x + 5, y + 1, 104, 10);
    graphics.setColor(0xFFFFFF);
    graphics.drawArc(x, y + 1, 10, 10, 90, 180);
    graphics.drawArc(x + 104, y + 1, 10, 10, -90, 180);

    graphics.drawLine(x + 5, y, x + 104 + 5, y);
    graphics.drawLine(x + 5, y + 10 + 1, x + 104 + 5, y + 10 + 1);
  }

  /**
   * Single loop that repaints whichever canvas activeCanvasId names every 80 ms, until quit clears
   * the thread field.
   */
  public void run() {
    while (this.thread != null) {
      switch (this.activeCanvasId) {
      case -1:
      case 0:
      case 1:
        this.menuCanvas.repaint();
        break;
      case 2:
        this.gameCanvas.repaint();
      }

      try
      {
        Thread.sleep(80L);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Deals each of the 36 cells from a remainder mod 13: values 0, 1 and 2 each have 3 chances in
   * 13, and values 3 and 4 have 2 in 13. If nextInt returns Integer.MIN_VALUE, the remainder is
   * negative, no case matches, and that cell keeps its old value.
   */
  public final void randomizeBoard()
  {
    for (int row = 0; row < 6; row++) {
      for (int col = 0; col < 6; col++)
        switch (Math.abs(this.random.nextInt()) % 13) {
        case 0:
        case 1:
        case 2:
          this.board[row][col] = 0;
          break;
        case 3:
        case 4:
        case 5:
          this.board[row][col] = 1;
          break;
        case 6:
        case 7:
        case 8:
          this.board[row][col] = 2;
          break;
        case 9:
        case 10:
          this.board[row][col] = 3;
          break;
        case 11:
        case 12:
          this.board[row][col] = 4;
        }
    }
  }

  /**
   * Prints the path and returns null on any failure, so callers get null rather than an exception.
   */
  static Image loadImage(String path)
  {
    try {
      return Image.createImage(path);
    } catch (Exception e) {
      System.out.println(path);
      return null;
    }
  }

  /**
   * Each background loader drops the other backgrounds and the splash image before loading its
   * own, so only one is held at a time and switching screens reloads it from the resource. Because
   * loadingImage is dropped here, the splash must finish before the first background is drawn.
   */
  final void drawMenuBackground(Graphics graphics)
  {
    if (this.menuBackground == null) {
      this.gameBackground = (this.introBackground = this.loadingImage = null);
      this.menuBackground = loadImage("/menubg.png");
    }
    if (this.menuBackground != null)
      graphics.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  final void drawGameBackground(Graphics graphics)
  {
    // Same swap as drawMenuBackground, for the play background; clearScreen calls it on every play
    // frame, so it reloads only after a menu or intro background replaced it.
    if (this.gameBackground == null) {
      this.menuBackground = (this.introBackground = this.loadingImage = null);
      this.gameBackground = loadImage("/bg.png");
    }
    if (this.gameBackground != null)
      graphics.drawImage(this.gameBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  final void drawIntroBackground(Graphics graphics)
  {
    // Same swap for the intro page, which calls this on every intro repaint.
    if (this.introBackground == null) {
      this.menuBackground = (this.gameBackground = this.loadingImage = null);
      this.introBackground = loadImage("/intro_bg.png");
    }
    if (this.introBackground != null)
      graphics.drawImage(this.introBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
  }
}
