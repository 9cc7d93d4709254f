/*
 * A textured square in the z = 0 plane with corners at ±size, drawn as two triangles through
 * Entity; the falling sprites use it, transparent where their texture is.
 */
package pl.raldavo.lwp.weedlivewallpaper;

import java.io.IOException;
import java.io.InputStream;

public class Entity2 extends Entity {

	public Entity2(InputStream texture, int size) throws IOException {
		super(new float[] {
				-size, size, 0, 0, 0,
				-size, -size, 0, 0, 1,
				size, size, 0, 1, 0,
				size, size, 0, 1, 0,
				-size, -size, 0, 0, 1,
				size, -size, 0, 1, 1 }, 6, texture);
	}
}
