import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: the story script from New game to the map, as table 0 and table 16 run it. */
public class StoryScriptTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Story.start();
	}

	@Test
	public void theScriptRunsPopupsCaptionClockBoxWalkAndFadeUpToTheMap() {
		GameManager gm = Story.gm();
		StringBuilder seen = new StringBuilder();
		String last = "";
		int pages = 0;
		GameHarness.press(Story.FIRE);
		for (int i = 0; i < 2000 && Story.mode() != 10; i++) {
			int m = Story.mode();
			String now = m == 14 ? "14:" + gm.nextSeq : m == 15 ? "15:" + gm.captionId : "" + m;
			if (!now.equals(last) && m != 36 && m != 35) {
				seen.append(now).append(' ');
				last = now;
			}
			if (m == 9 && GameManager.frameIndex == 3) {
				GameHarness.press(Story.SELECT);
			} else if (m == 14 && gm.nextLineOffset != -1) {
				// A text over a page: down shows the next page.
				GameHarness.press(GameHarness.DOWN);
				pages++;
			} else if (m == 14) {
				assertEquals(1, gm.drawMode);
				GameHarness.press(Story.FIRE);
			} else if (m == 33 && gm.redraw == false && GameManager.clock[2] == 0) {
				// The clock runs from the time the script set, with the real time.
				assertArrayEquals(new int[] { 7, 0, 0 }, GameManager.clock);
				Storage.lastTickTime -= 3000;
				GameHarness.step();
				assertArrayEquals(new int[] { 7, 0, 3 }, GameManager.clock);
			} else {
				GameHarness.step();
			}
		}
		// Box walk in (7), name (9), box walk out (11), two popups, a caption, the clock run (33),
		// modes 41 and 45, the fade (22), then the map (10) drawn over draw mode 2.
		assertEquals("7 9 11 14:100 14:101 15:90 33 41 45 22 10 ", seen.append("10 ").toString());
		assertTrue(pages >= 1);
		assertEquals(2, gm.drawMode);
		assertEquals(4, GameManager.stations.length);
		assertEquals(16, Storage.score);
	}

	@Test
	public void aWordWiderThanTheLineIsCutWithNoLetterLost() {
		BitmapFont font = Input.textFont;
		byte[] word = new byte[31];
		java.util.Arrays.fill(word, 0, 30, font.charMap['W']);
		byte[] line = new byte[40];
		for (int subst = 0; subst < 2; subst++) {
			int glyphs = 0;
			int lines = 0;
			for (int at = 0; at != -1 && lines < 30; lines++) {
				at = subst == 0 ? font.wrapLine(at, 0, 60, line, word)
						: font.wrapLineWithSubstitutions(at, 0, 60, line, word, new byte[][] { {} });
				int n = 0;
				while (line[n] != BitmapFont.ESCAPE_STOP) {
					assertEquals(font.charMap['W'], line[n++]);
				}
				assertTrue(n > 0);
				glyphs += n;
			}
			assertEquals(30, glyphs);
		}
	}
}
