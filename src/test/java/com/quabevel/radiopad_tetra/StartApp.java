package com.quabevel.radiopad_tetra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): starts the gateway stand-in and the
 * app's launcher, LoginActivity, in its host with the `ip` setting at 127.0.0.1, and writes the
 * login screen as shown once connected to target/login-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {
	public static final String PNG = "target/login-screen.png";

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		try {
			host.startGateway();
			LoginActivity login = host.startConnectedLogin();
			View screen = login.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(PNG)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Login screen written to " + PNG);
		} finally {
			host.close();
		}
	}
}
