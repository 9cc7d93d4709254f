/*
 * Holds one falling background sprite. The constructor picks a random side, depth, fall speed, x
 * offset and scale from ranges chosen by the bound and back flags, and starts the sprite at height
 * 6. Each tick moves it down by its speed until the caller drops it below kill.
 */
package pl.raldavo.lwp.weedlivewallpaper;

public class BgEntity {

	public float posX;
	public float posY;
	public float posZ;
	public float scale;
	public float kill;

	private float speed;

	public BgEntity(boolean bound, boolean back) {
		short sign = 1;
		if (Math.random() >= 0.5)
			sign = -1;
		if (bound) {
			kill = -6f;

			if (back) {
				posZ = -6f;

				speed = ((int) (Math.random() * 3)) + 9;
				speed /= 100;

				posX = sign * ((int) (Math.random() * 61) + 15);
				scale = ((int) (Math.random() * 6) + 5);
				scale /= 10;
			} else {
				posZ = -1f;

				speed = ((int) (Math.random() * 3)) + 2;
				speed /= 100;

				posX = sign * ((int) (Math.random() * 19) + 7);
				scale = ((int) (Math.random() * 6) + 45);
				scale /= 100;

			}

		} else {

			kill = -6f;
			if (back) {
				posZ = -6f;

				speed = ((int) (Math.random() * 5)) + 7;
				speed /= 100;

				posX = sign * ((int) (Math.random() * 12) + 9);
				scale = ((int) (Math.random() * 3) + 4);
				scale /= 10;
			} else {
				posZ = -1f;

				speed = ((int) (Math.random() * 3)) + 2;
				speed /= 100;

				posX = sign * ((int) (Math.random() * 3) + 4);
				scale = ((int) (Math.random() * 6) + 22);
				scale /= 100;

			}

		}

		// Overrides the depths set above, so front sprites always end at -1.5 and never at -1.
		if (back)
			posZ = -6f;
		else
			posZ = -1.5f;

		posY = 6.0f;
		// The ranges are integers and are scaled down here; for example, a bound back draw of 45
		// becomes x = ±4.5.
		posX /= 10;

	}

	public void tick() {
		posY -= speed;
	}

}
