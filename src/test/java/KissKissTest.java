/*
 * Drives the KissKiss_M3 MIDlet inside MicroEmulator's headless runner in the same JVM, so tests
 * can read and set its fields directly. start writes a JAD with the Scorecard-URL property and
 * launches the MIDlet. press injects device key codes and waits until each one is handled. await
 * polls a condition and asserts it, and paint renders the current canvas offscreen for pixel
 * checks. Each test launches afresh. Record stores are files under a temporary user.home that is
 * set once per class, so a score saved by one launch is read by the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator, headless and in-process, and drives it with the key codes of
 * the default device, as a player does.
 */
public class KissKissTest
{
  /**
   * The negative values are the emulated device's codes for the direction keys and fire; 42 and 35
   * are the character codes of '*' and '#'.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;
  /**
   * Start of level 1's first text line, used to tell level 1's text from another level's.
   */
  static final String OPENING = "Too shy to make";

  @BeforeClass
  public static void freshRecordStores() throws IOException {
    // the file record stores live under user.home/.microemulator
    System.setProperty("user.home", Files.createTempDirectory("kisskiss").toString());
  }

  /** Starts the MIDlet and waits for the intro screen that follows the loading bar. */
  static KissKiss_M3 start(String scorecardUrl) throws Exception {
    File jad = File.createTempFile("kisskiss", ".jad");
    try (FileWriter writer = new FileWriter(jad)) {
      writer.write("Scorecard-URL: " + scorecardUrl + "\n");
    }
    // "--rms file" keeps records in files that outlive this launch. The system class loader makes
    // the running MIDlet the same class the test casts it to.
    Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "KissKiss_M3" });
    KissKiss_M3 midlet = (KissKiss_M3) MIDletBridge.getCurrentMIDlet();
    await(() -> KissKiss_M3.screenState == 0);
    return midlet;
  }

  static KissKiss_M3 startToMenu() throws Exception {
    // Nothing is expected to answer on port 1; the no-server scorecard test relies on the fetch
    // failing there.
    KissKiss_M3 midlet = start("http://localhost:1/scores");
    // FIRE on the intro screen leads to the main menu, screenState 1.
    press(midlet, FIRE);
    return midlet;
  }

  /** From the main menu: Start Game, and the board set by hand before FIRE starts play. */
  static void play(KissKiss_M3 midlet, int[][] board) throws Exception {
    press(midlet, FIRE);
    // gameState -1 is the state before play starts, the point at which the board can still be
    // replaced.
    await(() -> midlet.display.getCurrent() == midlet.gameCanvas && midlet.gameState == -1);
    for (int row = 0; row < 6; row++)
      midlet.board[row] = board[row].clone();
    press(midlet, FIRE);
  }

  static void press(KissKiss_M3 midlet, int... keys) throws Exception {
    for (int key : keys) {
      MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
      // key events and paints share one queue: wait for this key to be handled
      CountDownLatch handled = new CountDownLatch(1);
      // This runnable is queued behind the key event, so it runs only after the key has been
      // handled.
      midlet.display.callSerially(handled::countDown);
      // A null thread also ends the wait, as after Exit, when the MIDlet has stopped.
      await(() -> handled.getCount() == 0 || midlet.thread == null);
    }
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // 500 polls 20 ms apart allow about ten seconds; the assert then turns a timeout into a
    // failure.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
      Thread.sleep(20);
    assertTrue(condition.getAsBoolean());
  }

  static Image paint(KissKiss_M3 midlet) {
    // 240x320 matches the device size given to the emulator.
    Image image = Image.createImage(240, 320);
    if (midlet.display.getCurrent() == midlet.gameCanvas)
      midlet.gameCanvas.paint(image.getGraphics());
    else
      midlet.menuCanvas.paint(image.getGraphics());
    return image;
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The alpha byte is masked off so pixels compare with plain RGB values.
    return rgb[0] & 0xFFFFFF;
  }

  static int[][] emptyBoard() {
    return new int[6][6];
  }

  @Test
  public void launchShowsLoadingThenIntroThenAMenuThatWraps() throws Exception {
    // This launch needs no file record store and no JAD.
    Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "KissKiss_M3" });
    KissKiss_M3 midlet = (KissKiss_M3) MIDletBridge.getCurrentMIDlet();
    // -1 is the loading screen, shown right after launch.
    assertEquals(-1, KissKiss_M3.screenState);
    await(() -> midlet.animationTick > 20);
    await(() -> KissKiss_M3.screenState == 0);
    press(midlet, FIRE);
    assertEquals(1, KissKiss_M3.screenState);
    // UP from the first item wraps to the last, item 6; DOWN then wraps back to 0.
    press(midlet, UP);
    assertEquals(6, midlet.selectedItem);
    // "Exit", right-aligned at 150 on row 6, is drawn in the highlight font
    assertEquals(0xE6003C, pixel(paint(midlet), 127, 86 + 6 * 20));
    press(midlet, DOWN);
    assertEquals(0, midlet.selectedItem);
  }

  @Test
  public void startGameThenTapsGrowBurstAndChain() throws Exception {
    KissKiss_M3 midlet = startToMenu();
    int[][] board = emptyBoard();
    board[5][5] = 1;
    board[2][2] = 4;
    board[2][0] = 4;
    board[0][2] = 4;
    board[2][5] = 4;
    board[5][2] = 1;
    play(midlet, board);
    assertEquals(OPENING, midlet.textLines[0]);
    assertEquals(1, midlet.gameCanvas.level);
    assertEquals(0, midlet.gameState);
    press(midlet, LEFT, UP);
    assertEquals(5, midlet.gameCanvas.cursorX);
    assertEquals(5, midlet.gameCanvas.cursorY);
    // Tapping the 1 at (5,5) costs one life, 15 to 14, and raises it to 2.
    press(midlet, FIRE);
    assertEquals(14, midlet.gameCanvas.lives);
    assertEquals(2, midlet.board[5][5]);
    // From (5,5), RIGHT and DOWN wrap the cursor to (0,0) on both axes.
    press(midlet, RIGHT, DOWN);
    assertEquals(0, midlet.gameCanvas.cursorX);
    assertEquals(0, midlet.gameCanvas.cursorY);
    // This taps the 4 at (2,2), costing a life (13 left), and a 4 bursts.
    press(midlet, RIGHT, RIGHT, DOWN, DOWN, FIRE);
    assertEquals(13, midlet.gameCanvas.lives);
    // the burst's four effects burst the three 4s they meet: four bursts give the life back
    await(() -> midlet.board[2][5] == 0);
    // No flying items means the chain has finished before lives are counted.
    await(() -> !midlet.hasFlyingItems);
    assertEquals(14, midlet.gameCanvas.lives);
    assertEquals(0, midlet.board[2][0] + midlet.board[0][2] + midlet.board[2][2]);
    // the 1 below was tapped by the first burst's effect and by the one from the top
    assertEquals(3, midlet.board[5][2]);
  }

  @Test
  public void clearedLevelGivesTheNextLevel() throws Exception {
    KissKiss_M3 midlet = startToMenu();
    play(midlet, emptyBoard());
    // An empty board has nothing to clear, so gameState reaches 1, level cleared, without a tap.
    await(() -> midlet.gameState == 1);
    press(midlet, POUND);
    assertEquals(2, midlet.gameCanvas.level);
    // Level 2 starts with 20 lives, against 15 on level 1.
    assertEquals(20, midlet.gameCanvas.lives);
    assertEquals(-1, midlet.gameState);
    assertNotEquals(OPENING, midlet.textLines[0]);
    int pieces = 0;
    for (int row = 0; row < 6; row++)
      for (int col = 0; col < 6; col++)
        pieces += midlet.board[row][col];
    // Level 2 fills its own board, unlike the empty one set by hand.
    assertTrue(pieces > 0);
  }

  @Test
  public void noLivesLeftIsGameOver() throws Exception {
    KissKiss_M3 midlet = startToMenu();
    int[][] board = emptyBoard();
    board[0][0] = 1;
    play(midlet, board);
    midlet.gameCanvas.lives = 1;
    // two presses handled within one frame: the second finds no life left
    CountDownLatch handled = new CountDownLatch(1);
    midlet.display.callSerially(() -> {
      midlet.gameCanvas.keyPressed(FIRE);
      midlet.gameCanvas.keyPressed(FIRE);
      handled.countDown();
    });
    await(() -> handled.getCount() == 0);
    // The second press leaves lives at 0, not below.
    assertEquals(0, midlet.gameCanvas.lives);
    // gameState 2 is game over; FIRE from there returns to the main menu.
    await(() -> midlet.gameState == 2);
    press(midlet, FIRE);
    assertEquals(1, KissKiss_M3.screenState);
    assertEquals(midlet.menuCanvas, midlet.display.getCurrent());
  }

  @Test
  public void poundPausesAndResumesPlay() throws Exception {
    KissKiss_M3 midlet = startToMenu();
    int[][] board = emptyBoard();
    board[0][0] = 4;
    board[5][5] = 1;
    play(midlet, board);
    // FIRE taps the 4 at (0,0) and sends out its effects; POUND then pauses while they fly.
    press(midlet, FIRE, POUND);
    assertTrue(midlet.paused);
    int position = midlet.gameCanvas.effects[2].posX;
    Thread.sleep(300);
    // An unchanged position after 300 ms shows that the effects are frozen while paused.
    assertEquals(position, midlet.gameCanvas.effects[2].posX);
    // PAUSED, in the highlight font, stands where the board is drawn in play
    assertEquals(0xE6003C, pixel(paint(midlet), 103, 121));
    press(midlet, POUND);
    assertFalse(midlet.paused);
    await(() -> !midlet.hasFlyingItems);
    // the phone pauses the MIDlet, for a call, and resumes it: play goes on
    MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
    access.pauseApp();
    access.startApp();
    // After the MIDlet is resumed, play stays in gameState 0 and activeCanvasId stays 2.
    assertEquals(0, midlet.gameState);
    assertEquals(2, midlet.activeCanvasId);
  }

  @Test
  public void inGameMenuContinuesAndNewGamesOpenLevelOne() throws Exception {
    KissKiss_M3 midlet = startToMenu();
    play(midlet, emptyBoard());
    // One piece keeps the board from counting as cleared, and level 3 makes a restart at level 1
    // visible.
    midlet.board[3][3] = 1;
    midlet.gameCanvas.level = 3;
    press(midlet, STAR);
    await(() -> KissKiss_M3.screenState == 99);
    // The third in-game menu item restarts at level 1 with 15 lives.
    press(midlet, DOWN, DOWN, FIRE);
    await(() -> midlet.display.getCurrent() == midlet.gameCanvas);
    assertEquals(1, midlet.gameCanvas.level);
    assertEquals(15, midlet.gameCanvas.lives);
    assertEquals(OPENING, midlet.textLines[0]);

    midlet.gameCanvas.level = 3;
    midlet.board[3][3] = 1;
    press(midlet, FIRE, STAR);
    await(() -> KissKiss_M3.screenState == 99);
    // The fourth item leaves for the main menu; Start Game then opens level 1 again.
    press(midlet, DOWN, DOWN, DOWN, FIRE);
    assertEquals(1, KissKiss_M3.screenState);
    play(midlet, emptyBoard());
    assertEquals(1, midlet.gameCanvas.level);
    assertEquals(OPENING, midlet.textLines[0]);

    midlet.board[3][3] = 1;
    press(midlet, STAR);
    await(() -> KissKiss_M3.screenState == 99);
    // The second item continues the game in play, gameState 0.
    press(midlet, DOWN, FIRE);
    await(() -> midlet.display.getCurrent() == midlet.gameCanvas);
    assertEquals(0, midlet.gameState);
  }

  @Test
  public void instructionsScrollWithinTheTextAndAboutReturns() throws Exception {
    KissKiss_M3 midlet = startToMenu();
    // The second menu item opens the instructions, screenState 11.
    press(midlet, DOWN, FIRE);
    assertEquals(11, KissKiss_M3.screenState);
    for (int i = 0; i < 15; i++)
      press(midlet, DOWN);
    // Fifteen DOWNs go past the end; scrolling stops at textLines.length - 3.
    assertEquals(midlet.textLines.length - 3, midlet.scrollOffset);
    for (int i = 0; i < 15; i++)
      press(midlet, UP);
    assertEquals(0, midlet.scrollOffset);
    press(midlet, FIRE);
    assertEquals(1, KissKiss_M3.screenState);
    // Five DOWNs from the current item select the one that opens screenState 15, which POUND
    // leaves.
    press(midlet, DOWN, DOWN, DOWN, DOWN, FIRE);
    assertEquals(15, KissKiss_M3.screenState);
    press(midlet, POUND);
    assertEquals(1, KissKiss_M3.screenState);
  }

  @Test
  public void soundItemToggles() throws Exception {
    KissKiss_M3 midlet = startToMenu();
    press(midlet, DOWN, DOWN, FIRE);
    assertEquals("Sound On", midlet.menuCanvas.menuItems[2]);
    assertEquals(0, midlet.soundOn);
    // Each FIRE on this item flips both its label and soundOn.
    press(midlet, FIRE);
    assertEquals("Sound Off", midlet.menuCanvas.menuItems[2]);
    assertEquals(1, midlet.soundOn);
  }

  @Test
  public void exitEndsTheRepaintThread() throws Exception {
    KissKiss_M3 midlet = startToMenu();
    Thread repaint = midlet.thread;
    // UP wraps to Exit; the repaint thread must end within two seconds.
    press(midlet, UP, FIRE);
    repaint.join(2000);
    assertFalse(repaint.isAlive());
  }

  /** Play, tap once, then Save Score & Quit, answering the submit screen with the given key. */
  static ScoreForm saveScore(KissKiss_M3 midlet, int taps, int answer) throws Exception {
    int[][] board = emptyBoard();
    // Two 1s keep the level from being cleared, so the score is the lives left: one tap gives 14
    // and none gives 15.
    board[0][0] = 1;
    board[5][5] = 1;
    play(midlet, board);
    for (int i = 0; i < taps; i++)
      press(midlet, FIRE);
    press(midlet, STAR);
    await(() -> KissKiss_M3.screenState == 99);
    press(midlet, FIRE);
    // FIRE on the in-game menu's first item leads to the submit question, screenState 100; POUND
    // declines it and FIRE accepts.
    assertEquals(100, KissKiss_M3.screenState);
    press(midlet, answer);
    await(() -> midlet.display.getCurrent() instanceof ScoreForm);
    return (ScoreForm) midlet.display.getCurrent();
  }

  static void ok(KissKiss_M3 midlet, ScoreForm form, String name) throws Exception {
    form.nameField.setString(name);
    // Delivers OK through the display, as if the player had chosen it.
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(form.okCommand, form);
  }

  @Test
  public void savedScoresAreTheTopFiveBestFirstAndGoToTheScorecard() throws Exception {
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    // Binding port 0 finds a free port, which is released for the server process to take.
    free.close();
    String java = System.getProperty("java.home") + "/bin/java";
    // The java launcher runs the server's single source file as its own process.
    Process server = new ProcessBuilder(java, "stubs/ScorecardServer.java", "" + port).inheritIO().start();
    try {
      String url = "http://localhost:" + port + "/scores";
      KissKiss_M3 midlet = start(url);
      press(midlet, FIRE);
      ScoreForm form = saveScore(midlet, 1, POUND);
      // An empty name is refused: the form stays and nothing is written, so scoreData stays null.
      ok(midlet, form, "");
      assertEquals(form, midlet.display.getCurrent());
      ScoreForm.loadScores();
      assertEquals(null, ScoreForm.scoreData);
      Thread repaint = midlet.thread;
      // A valid name saves and quits the MIDlet, which ends its repaint thread.
      ok(midlet, form, "Ann");
      repaint.join(2000);
      assertFalse(repaint.isAlive());

      midlet = start(url);
      assertEquals("Ann", midlet.highScoreNames[0]);
      assertEquals(14, midlet.highScoreValues[0]);
      // The fourth menu item opens the high-score screen, screenState 13, which is painted once to
      // run its drawing.
      press(midlet, FIRE, DOWN, DOWN, DOWN, FIRE);
      assertEquals(13, KissKiss_M3.screenState);
      paint(midlet);
      // Back on the menu, three UPs return the selection to the first item, so saveScore's FIRE
      // starts a game.
      press(midlet, POUND, UP, UP, UP);
      // Waits up to 100 tries, 100 ms apart, until the server process accepts connections.
      for (int i = 0; i < 100; i++) {
        try (Socket socket = new Socket("localhost", port)) {
          break;
        } catch (IOException notYet) {
          Thread.sleep(100);
        }
      }
      // FIRE accepts submitting; the space in "Bo b" is percent-encoded in the request.
      ok(midlet, saveScore(midlet, 0, FIRE), "Bo b");

      midlet = start(url);
      // 15 beats 14, so Bo b moves to the top and Ann to second place.
      assertEquals("Bo b", midlet.highScoreNames[0]);
      assertEquals(15, midlet.highScoreValues[0]);
      assertEquals("Ann", midlet.highScoreNames[1]);
      InfoScreen scorecard = midlet.infoScreen;
      // FIRE leaves the intro; three UPs wrap from the first item to the fifth, and two FIREs from
      // there reach the scorecard.
      press(midlet, FIRE, UP, UP, UP, FIRE, FIRE);
      // Only Bo b was submitted, since Ann's submission was declined, so the listing is the single
      // line "Bo b 15\n".
      await(() -> scorecard.size() == 1 && ((StringItem) scorecard.get(0)).getText().equals("Bo b 15\n"));
    }
    finally {
      // The server process is stopped even when an assertion fails.
      server.destroy();
    }
  }

  @Test
  public void scorecardWithNoServerSaysSoAndBackReturns() throws Exception {
    KissKiss_M3 midlet = startToMenu();
    InfoScreen scorecard = midlet.infoScreen;
    // Same path to the scorecard, with the URL on port 1 that no server answers.
    press(midlet, UP, UP, UP, FIRE, FIRE);
    await(() -> scorecard.size() == 1 && ((StringItem) scorecard.get(0)).getText().startsWith("The Global Scorecard could not"));
    // Back returns to the menu and sets screenState 1.
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(scorecard.backCommand, scorecard);
    await(() -> midlet.display.getCurrent() == midlet.menuCanvas);
    assertEquals(1, KissKiss_M3.screenState);
  }
}
