/*
 * Plays the start-up sequence as a small static state machine: state 0 shows five logo images for
 * 2 seconds each, state 1 runs a 44-frame animation, and state 2 means done. loadImages must run
 * first, since it sets startTime and loads every image. updateState advances the state and drops
 * the images it no longer needs, while paint draws whatever the current state calls for.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashScreen {

    public static byte state = 0;
    public static long startTime;
    private static Sprite[] logoImages = new Sprite[5];
    private static Sprite[] gilbuImages = new Sprite[4];
    private static int frame;
    private static Sprite gilImage;

    /**
     * Each logo triggers an immediate repaint, so the first logo is on screen while the rest are
     * still loading; the 2-second timer starts once that first image has loaded.
     */
    public static final void loadImages() {
        for (int i = 0; i < 5; i++) {
            logoImages[i] = Sprite.create(new StringBuffer().append("logo").append(i).toString());
            if (i == 0) {
                startTime = System.currentTimeMillis();
                Layout.loading = false;
            }
            GameMIDlet.gameScreen.repaintNow();
        }
        for (int j = 0; j < 4; j++) {
            gilbuImages[j] = Sprite.create(new StringBuffer().append("gilbu_").append(j).toString());
        }
        gilImage = Sprite.create("gil");
    }

    public static final void updateState() {
        switch (state) {
            case 0:
                // The logo stage lasts 10 seconds, five images at 2 seconds each; the animation
                // stage is skipped when the gil image failed to load.
                if (System.currentTimeMillis() - startTime < 10000) {
                    return;
                }
                logoImages = null;
                System.gc();
                if (gilImage != null) {
                    state = 1;
                } else {
                    state = 2;
                }
                break;
            case 1:
                // Each update call is one animation frame; after frame 43 the images are released
                // and the sequence ends.
                frame++;
                if (frame > 43) {
                    frame = 0;
                    gilbuImages = null;
                    gilImage = null;
                    System.gc();
                    state = 2;
                }
                break;
        }
    }

    public static final void paint(Graphics g) {
        switch (state) {
            case 0:
                long elapsed = System.currentTimeMillis() - startTime;
                int imgIndex = (int) (elapsed / 2000L);
                if (imgIndex < 5) {
                    if (logoImages[imgIndex] != null) {
                        fillBackground(g, 16777215);
                        logoImages[imgIndex].drawAnchored(g, Layout.screenWidth >> 1, Layout.screenHeight >> 1, 3);
                    } else {
                        // A missing logo moves startTime back so the clock jumps to the next
                        // 2-second slot, e.g. elapsed 2500 with slot 1 shifts by 1500 and lands on
                        // 4000, slot 2.
                        startTime -= (imgIndex + 1) * 2000 - elapsed;
                    }
                }
                break;
            case 1:
                paintAnimation(g);
                break;
        }
    }

    private static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
    }

    /**
     * The frame number picks the picture: up to 5 a plain fill, 6 to 11 coloured blocks, 12 and 13
     * the first gilbu image, 14 the second, from 15 on the gil image, with the third gilbu image
     * over it on frames 19 and 20 and the fourth on 21 and 22.
     */
    private static void paintAnimation(Graphics g) {
        fillBackground(g, 6467659);
        g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        int cx = Layout.screenWidth >> 1;
        // On screens 128 pixels wide or less, the images are moved 8 pixels right of centre.
        if (Layout.screenWidth <= 128) {
            cx += 8;
        }
        if (frame < 6) {
            return;
        }
        if (frame < 8) {
            g.setColor(7584341);
            g.fillRect(0, 0, Layout.screenWidth >> 1, Layout.screenHeight >> 1);
            g.setColor(8963946);
            g.fillRect(Layout.screenWidth >> 1, Layout.screenHeight >> 1, Layout.screenWidth >> 1, Layout.screenHeight >> 1);
            return;
        }
        if (frame < 10) {
            g.setColor(9817705);
            g.fillRect(80, 15, 80, 80);
            g.setColor(6665805);
            g.fillRect(0, 96, 80, 80);
            g.setColor(7584341);
            g.fillRect(81, 16, 80, 80);
            return;
        }
        if (frame < 12) {
            g.setColor(7584341);
            g.fillRect(0, 0, 70, 70);
            g.setColor(7584341);
            g.fillRect(71, 71, 70, 70);
            g.setColor(7584341);
            g.fillRect(0, 142, 70, 70);
            return;
        }
        if (frame < 14) {
            if (gilbuImages[0] != null) {
                fillBackground(g, 16777215);
                gilbuImages[0].drawAnchored(g, cx, Layout.screenHeight >> 1, 3);
            }
            return;
        }
        if (frame < 15) {
            if (gilbuImages[1] != null) {
                fillBackground(g, 16777215);
                gilbuImages[1].drawAnchored(g, cx, Layout.screenHeight >> 1, 3);
            }
            return;
        }
        fillBackground(g, 16777215);
        if (gilImage != null) {
            gilImage.drawAnchored(g, cx, Layout.screenHeight >> 1, 3);
        }
        if (frame < 19) {
            return;
        }
        if (frame < 21) {
            if (gilbuImages[2] != null) {
                gilbuImages[2].drawAnchored(g, cx, Layout.screenHeight >> 1, 3);
            }
        } else if (frame < 23 && gilbuImages[3] != null) {
            gilbuImages[3].drawAnchored(g, cx, Layout.screenHeight >> 1, 3);
        }
    }
}
