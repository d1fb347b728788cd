import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MainMidlet class is main Entry Point of application.
 */
public class MainMidlet
    extends MIDlet {

  // Instance of the MainMidlet class.
  public static MainMidlet midlet;

  // Instance of the Game itself.
  public static BlockCanvas canvas = null;
  static Hashtable vservConfigHashTable;
  public MainMidlet() {
  }

  public void VSERV_BCI_orgApp_Start_001() {
    // The canvas is built only once, so returning from pause reuses the same game state.
    if (canvas == null) {
      canvas = new BlockCanvas();
      try {
        // A missing or unreadable image is swallowed, so the canvas is still shown with
        // BlockCanvas.splashImage left unset.
        BlockCanvas.splashImage = Image.createImage("/pow.png");
      }
      catch (Throwable e) {
      }
    }

    Display.getDisplay(midlet).setCurrent(canvas);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    // The system may end the MIDlet during the start ad, before the canvas is built.
    if (canvas != null) {
      canvas.stopMusic();
    }
  }

  public static void stopAllSound() {
    // showEndAd's destroyApp stops the music before the MIDlet ends.
    showEndAd();
  }

  public static void showEndAd() {
    // showing End ad
    midlet.destroyApp(true);
    vservConfigHashTable = new Hashtable();

    vservConfigHashTable.put("appId_end", "498");
    vservConfigHashTable.put("showAt", "both");
    vservConfigHashTable.put("categoryId", "23");

    vservConfigHashTable.put("viewMandatory_end", "true");
    (
        new VSERV_BCI_CLASS_000(midlet,
                   vservConfigHashTable)).showAtEnd();
  }

  public void VSERV_BCI_orgApp_Start_000() {
    // Sets the static instance that setCurrent and showEndAd rely on.
    midlet = this;
  }

  protected void startApp() {

    vservConfigHashTable = new Hashtable();

    vservConfigHashTable.put("showAt", "both");
    vservConfigHashTable.put("appId_start", "498");

    // These keys and values go to VSERV_BCI_CLASS_000 with showAtStart(); the static table is
    // replaced, not cleared, on each call.
    vservConfigHashTable.put("categoryId", "23");
    vservConfigHashTable.put("viewMandatory_start", "true");
    (
        new VSERV_BCI_CLASS_000(this,
                   vservConfigHashTable)).showAtStart();
  }
}
