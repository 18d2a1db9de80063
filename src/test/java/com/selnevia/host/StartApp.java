package com.selnevia.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zaltefen.selnevia.Splash;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not part of the test run: opens the app in its host, pointed at
 * the Instagram stand-in, and writes a PNG of what the screen shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.INSTAGRAM.setLibrary(Host.library(12));
		Splash splash = Host.launch();
		Host.settle(100);
		View screen = splash.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Instagram stand-in: " + Host.INSTAGRAM.url());
		System.out.println("Screen of " + splash.getClass().getName() + ": " + png);
	}
}
