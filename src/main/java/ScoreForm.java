import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Save Score & Quit: takes the player's name, puts the score in the top five, writes the score
 * record that KissKiss_M3.parseHighScores reads, submits the score to the global scorecard when
 * the player accepted, and quits.
 */
public class ScoreForm extends Form implements CommandListener
{
  static final String STORE_NAME = "KissKissScores";
  // The record's separators: each top-five slot is name, separator, score, separator.
  static final String SEPARATORS = "@/*~^()!#%&$+";

  static String scoreData;

  boolean accepted;
  int score;
  KissKiss_M3 midlet;
  TextField nameField;
  StringItem message;
  Command okCommand;

  public ScoreForm(boolean accepted, int score, KissKiss_M3 midlet)
  {
    super("Save Score");
    this.accepted = accepted;
    this.score = score;
    this.midlet = midlet;
    append("Your score: " + score + "\n");
    this.nameField = new TextField("Name", "", 10, TextField.ANY);
    append(this.nameField);
    this.message = new StringItem(null, "");
    append(this.message);
    this.okCommand = new Command("OK", Command.OK, 1);
    addCommand(this.okCommand);
    setCommandListener(this);
  }

  /**
   * Reads the one score record into scoreData, which stays null when there is none.
   */
  static void loadScores() {
    scoreData = null;
    try {
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
      if (store.getNumRecords() > 0) {
        scoreData = new String(store.getRecord(1));
      }
      store.closeRecordStore();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void commandAction(Command command, Displayable displayable) {
    String name = this.nameField.getString();
    // Names holding a separator would split the record wrongly when it is parsed, so they are
    // refused along with empty names.
    boolean refused = (name.length() == 0);
    for (int i = 0; i < SEPARATORS.length(); i++) {
      if (name.indexOf(SEPARATORS.charAt(i)) != -1)
        refused = true;
    }
    if (refused) {
      this.message.setText("Enter a name without " + SEPARATORS);
      return;
    }
    // These are the midlet's own arrays, so the new ranking is changed in place there as well.
    String[] names = this.midlet.highScoreNames;
    int[] values = this.midlet.highScoreValues;
    // The score goes above the first lower or equal one, and the lowest drops out.
    for (int i = 0; i < 5; i++) {
      // A score equal to a saved one goes above it, and one lower than all five changes nothing,
      // though the record is still written.
      if (this.score >= values[i]) {
        for (int j = 4; j > i; j--) {
          names[j] = names[j - 1];
          values[j] = values[j - 1];
        }
        names[i] = name;
        values[i] = this.score;
        break;
      }
    }
    StringBuffer record = new StringBuffer();
    for (int i = 0; i < 5; i++) {
      // An empty slot is written as an empty name, e.g. "@0/" for the first slot.
      record.append(names[i] == null ? "" : names[i]).append(SEPARATORS.charAt(i * 2));
      record.append(values[i]).append(SEPARATORS.charAt(i * 2 + 1));
    }
    for (int row = 0; row < 6; row++) {
      for (int col = 0; col < 6; col++)
        record.append(this.midlet.board[row][col]);
    }
    record.append('&').append(this.score).append('$').append(this.midlet.gameCanvas.level).append('+');
    try {
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
      byte[] data = record.toString().getBytes();
      // Only record 1 is ever written or read, so there is one record per store.
      if (store.getNumRecords() > 0)
        store.setRecord(1, data, 0, data.length);
      else
        store.addRecord(data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // The request runs on this thread, so quitting waits for it; a failure still quits.
    if (this.accepted) {
      submitScore(name);
    }
    this.midlet.quit();
  }

  /**
   * Sends the name and score to the global scorecard; a failure leaves the local save in place.
   */
  private void submitScore(String name) {
    try {
      HttpConnection connection = (HttpConnection) Connector.open(this.midlet.getAppProperty("Scorecard-URL") + "?name=" + encode(name) + "&score=" + this.score);
      InputStream inputStream = connection.openInputStream();
      inputStream.close();
      connection.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  static String encode(String text) throws java.io.IOException {
    StringBuffer encoded = new StringBuffer();
    byte[] bytes = text.getBytes("UTF-8");
    for (int i = 0; i < bytes.length; i++) {
      // Letters and digits pass through; every other UTF-8 byte becomes %XX with two digits: space
      // gives "%20" and 0x0A gives "%0A".
      int b = bytes[i] & 0xFF;
      if (((b >= 'a') && (b <= 'z')) || ((b >= 'A') && (b <= 'Z')) || ((b >= '0') && (b <= '9')))
        encoded.append((char) b);
      else
        encoded.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
    }
    return encoded.toString();
  }
}
