/*
 * Shows a message in a framed box centred over the game view, then returns to the game scene after
 * a set number of update calls. The constructor stores the text and duration, paint draws the box
 * and the text, and update counts frames. Two message strings get their own colours, and for one
 * of them the box grows to add a line with game.roundCount.
 */
import javax.microedition.lcdui.Graphics;

public final class TimedMessage extends Screen {

    public static BattleScreen game;
    int timeout;
    int elapsed;
    String message;

    public final void onHide() {
        Screen.engine.setCommands(null, null);
    }

    public TimedMessage(int timeout, String message) {
        // Passing -1 keeps the default duration of 30 update calls.
        this.timeout = 30;
        if (timeout != -1) {
            this.timeout = timeout;
        }
        this.elapsed = 0;
        this.message = message;
    }

    public final void paint(Graphics g) {
        g.setFont(Layout.font);
        int boxWidth = Layout.font.stringWidth(message) + 30;
        int boxHeight = Layout.fontLineHeight + 4;
        // The getString(50) message needs a second line for the round count, so its box is one
        // text line taller.
        if (message.equals(Screen.getString(50))) {
            boxHeight += Layout.fontLineHeight;
        }
        int boxX = game.screenWidth - boxWidth >> 1;
        int boxY = game.viewHeight - boxHeight >> 1;
        int fillColor = 3758425;
        int borderColor = 3758425;
        if (message.equals(Screen.getString(50))) {
            fillColor = 4875564;
            borderColor = 8233812;
        } else if (message.equals(Screen.getString(51))) {
            fillColor = 15433510;
            borderColor = 13520642;
        }
        MenuPanel.paintFrame(g, boxX, boxY, boxWidth, boxHeight, 15, fillColor, borderColor, 0, 5, false);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        // Two corner sprite frames are drawn just outside the top-left and bottom-right corners of
        // the box.
        game.cornerSprites.drawFrame(g, 0, boxX, boxY + 1 - game.cornerSprites.frameHeight, 20);
        game.cornerSprites.drawFrame(g, 3, boxX + boxWidth - game.cornerSprites.frameWidth, boxY + boxHeight - 1, 20);

        g.setColor(0xFFFFFF);
        int textY = boxY + 2 + (Layout.fontLineHeight - Layout.fontHeight >> 1);
        g.drawString(message, centerX, textY, 17);
        if (message.equals(Screen.getString(50))) {
            g.drawString(Screen.formatString(43, String.valueOf(game.roundCount)), centerX, textY + Layout.fontLineHeight, 17);
        }
    }

    public final void update() {
        elapsed++;
        // The screen gives way to the game once elapsed reaches timeout.
        if (elapsed >= timeout) {
            Screen.engine.setScene(game);
        }
    }
}
