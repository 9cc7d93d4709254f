/*
 * Builds 200 fresh BgEntity objects for each of the four bound and back flag pairs. Each must
 * start at y 6 with kill −6 and the row's depth, have |x| and scale inside the row's ranges, and
 * fall by a step in the row's speed range on its first tick.
 */
package pl.raldavo.lwp.weedlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BgEntityTest {

	@Test
	public void boundAndBackFlagsPickDepthSpreadScaleAndFallSpeed() {
		// bound, back, depth, |x| min and max, scale min and max, speed min and max
		float[][] ranges = {
				{ 1, 1, -6, 1.5f, 7.5f, 0.5f, 1f, 0.09f, 0.11f },
				{ 1, 0, -1.5f, 0.7f, 2.5f, 0.45f, 0.5f, 0.02f, 0.04f },
				{ 0, 1, -6, 0.9f, 2f, 0.4f, 0.6f, 0.07f, 0.11f },
				{ 0, 0, -1.5f, 0.4f, 0.6f, 0.22f, 0.27f, 0.02f, 0.04f } };
		for (float[] w : ranges)
			for (int i = 0; i < 200; i++) {
				BgEntity e = new BgEntity(w[0] == 1, w[1] == 1);
				assertEquals(w[2], e.posZ, 0f);
				assertEquals(6f, e.posY, 0f);
				assertEquals(-6f, e.kill, 0f);
				assertTrue(Math.abs(e.posX) >= w[3] - 1e-5f && Math.abs(e.posX) <= w[4] + 1e-5f);
				assertTrue(e.scale >= w[5] - 1e-5f && e.scale <= w[6] + 1e-5f);
				e.tick();
				// posY starts at 6, so 6 − posY is the first tick's fall.
				assertTrue(6 - e.posY >= w[7] - 1e-5f && 6 - e.posY <= w[8] + 1e-5f);
			}
	}
}
