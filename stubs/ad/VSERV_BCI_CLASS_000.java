/*
 * Stand-in for the ad SDK, which can't be had here. It shows no ads: the start ad is a plain
 * placeholder screen, after which the MIDlet's own start runs; the end ad ends the MIDlet.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class VSERV_BCI_CLASS_000 {

  private final MIDlet midlet;

  public VSERV_BCI_CLASS_000(MIDlet midlet, Hashtable config) {
    this.midlet = midlet;
  }

  public void showAtStart() {
    Display.getDisplay(midlet).setCurrent(new Form("ad"));
    ((MainMidlet) midlet).VSERV_BCI_orgApp_Start_000();
    ((MainMidlet) midlet).VSERV_BCI_orgApp_Start_001();
  }

  public void showAtEnd() {
    midlet.notifyDestroyed();
  }
}
