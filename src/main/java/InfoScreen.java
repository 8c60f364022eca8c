/*
 * Fetches a plain-text listing over HTTP from the URL in the MIDlet's Scorecard-URL application
 * property and shows it in this form, one string per line. start clears the form, shows a
 * connecting note and starts a thread that runs run. run then replaces the form's contents with
 * the fetched lines or with one failure message. The Back command sets the shared screenState to 1
 * and shows the MIDlet's menu canvas.
 */
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The Global Scorecard: fetches the ranking from the URL in the Scorecard-URL attribute and shows
 * one line per entry.
 */
public class InfoScreen extends Form implements CommandListener, Runnable
{
  KissKiss_M3 midlet;
  Command backCommand;

  public InfoScreen(KissKiss_M3 midlet)
  {
    super("Global Scorecard");
    this.midlet = midlet;
    this.backCommand = new Command("Back", Command.BACK, 1);
    addCommand(this.backCommand);
    setCommandListener(this);
  }

  public final void start() {
    deleteAll();
    append("Connecting...");
    // The connection is made on its own thread, so the caller returns while the request runs.
    new Thread(this).start();
  }

  public void run() {
    HttpConnection connection = null;
    try {
      connection = (HttpConnection) Connector.open(this.midlet.getAppProperty("Scorecard-URL"));
      // A non-200 reply is thrown so that it ends in the same failure message as a network error.
      if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
        throw new Exception("HTTP " + connection.getResponseCode());
      }
      Reader reader = new InputStreamReader(connection.openInputStream(), "UTF-8");
      deleteAll();
      StringBuffer line = new StringBuffer();
      for (int c = reader.read(); c != -1; c = reader.read()) {
        if (c == '\n') {
          // Each full line keeps its "\n", so a fetched "Bo b 15" line becomes the item "Bo b
          // 15\n"; a final line with no newline is appended bare.
          append(line.toString() + "\n");
          line.setLength(0);
        }
        else
          line.append((char) c);
      }
      if (line.length() > 0)
        append(line.toString());
      reader.close();
    }
    catch (Exception e) {
      // Clearing first removes any lines already appended before the failure.
      deleteAll();
      append("The Global Scorecard could not be retrieved.");
    }
    // Closing is tried after both success and failure, and a close error is ignored so the form is
    // left as it is.
    try {
      if (connection != null)
        connection.close();
    }
    catch (Exception ignored) {
    }
  }

  public void commandAction(Command command, Displayable displayable) {
    KissKiss_M3.screenState = 1;
    this.midlet.display.setCurrent(this.midlet.menuCanvas);
  }
}
