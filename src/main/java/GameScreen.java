/*
 * A screen with a numeric mode, advanced by update and drawn by render.
 */
import javax.microedition.lcdui.Graphics;

public interface GameScreen {
	int getMode();

	void setMode(int mode);

	void update();

	void render(Graphics g);
}
