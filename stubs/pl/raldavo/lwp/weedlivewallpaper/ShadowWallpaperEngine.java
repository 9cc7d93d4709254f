/*
 * Stand-in for the wallpaper system's attach of an engine (IWallpaperService.attach), which cannot
 * run under Robolectric: an engine made with onCreateEngine() has no IWallpaperEngine, so the real
 * isPreview() fails. This shadow answers the preview flag that the host gives the engine instead:
 * false for the real wallpaper, true for the picker's preview.
 */
package pl.raldavo.lwp.weedlivewallpaper;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

	public boolean preview;

	@Implementation
	protected boolean isPreview() {
		return preview;
	}
}
