import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

//Entry point that boots the game and its state core
public class GameMIDlet extends MIDlet {
   public static Layout gameScreen;//game state core
   public static GameMIDlet instance; //running MIDlet instance
   
   /**
    * startApp runs again on every resume, so the null check builds the Layout and sets instance
    * only on first start.
    */
   protected final void startApp() throws MIDletStateChangeException {
      if (gameScreen == null) {
         instance = this;
         gameScreen = new Layout(this);
      }
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
