package com.fenterex.notes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app (README: mvn -B test -Dtest=StartApp): the main screen as a new user sees it,
 * printed, and drawn to target/main-screen.png. Not part of the test run (its name has no "Test").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		AppRunner.newUser(RuntimeEnvironment.getApplication());
		MainActivity main = AppRunner.startMain();
		System.out.println("Notes on the main screen:");
		for (String text : AppRunner.gridTexts(main)) System.out.println("  - " + text);
		System.out.println("Labels in the drawer:");
		for (String row : AppRunner.drawerLabels(main)) System.out.println("  - " + row);

		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/main-screen.png");
	}
}
