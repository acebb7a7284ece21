package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Timed info box shown by GameCanvas.showInfo. When it ends it resumes the script waiting at
 * pendingScriptIndex once; GameCanvas removes it after the next paint.
 */
public class DialogType extends BaseScreen {

    // Passed as argument 1 of GameCanvas.showInfo, which ignores it.
    public static final int infoType = 0;
    // True until a box is shown, so code waiting for the box does not hang when none was shown.
    private static boolean finished = true;
    public static int pendingScriptIndex = -1;
    // A confirm key may close the box early.
    public boolean skippable;
    private int timer;
    private Vector lines = new Vector();
    private Image corner = GfxUtil.loadImage("/ui/jiao2.png");

    public void show(String text, int frames) {
        lines.removeAllElements();
        GraphicsUtil.wrapText(text, GameCanvas.smallFont, GameController.screenWidth - 36, GameController.screenWidth - 36, lines);
        timer = frames;
        finished = false;
    }

    public static boolean isFinished() {
        return finished;
    }

    public void update() {
        if (skippable && KeyInput.isPressed(0x60040)) timer = 0;
    }

    public void lateUpdate() {
        if (finished || --timer > 0) return;
        finished = true;
        if (pendingScriptIndex != -1) {
            GameController.scriptEngine.resume(pendingScriptIndex);
            pendingScriptIndex = -1;
        }
    }

    public void paint(Graphics g) {
        int lineHeight = GameCanvas.fontHeight + 2;
        int h = lines.size() * lineHeight + 16;
        int y = (GameController.screenHeight - h) / 2;
        PlayerMenu.paintCornerFrame(g, corner, null, 10, y, GameController.screenWidth - 20, h);
        g.setColor(GfxUtil.textColor);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), GameController.screenWidth / 2, y + 8 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
