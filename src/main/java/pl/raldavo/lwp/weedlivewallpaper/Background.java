/*
 * The background: the same textured square as the sprites, sized to cover the renderer's
 * orthographic box.
 */
package pl.raldavo.lwp.weedlivewallpaper;

import java.io.IOException;
import java.io.InputStream;

public class Background extends Entity2 {

	public Background(InputStream texture, int size) throws IOException {
		super(texture, size);
	}
}
