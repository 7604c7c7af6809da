package com.welvavia.feedly;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start in Robolectric (a program, not a test: run it with
 * mvn -q -B test -Dtest=AppStart). Main is launched as Android launches it, the looper runs,
 * the main page "loads" and plays its part (MAIN calls Application.presentView), then the
 * screen is printed (windows, what the main WebView loaded, the bridge calls) and saved as a
 * PNG (-Dapp.png=..., default target/app-start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends CoreBase {

	@Test
	public void start() throws Exception {
		launch();
		File png = new File(System.getProperty("app.png", "target/app-start.png"));
		save(new File(png.getAbsoluteFile().getParentFile(), "splash-" + png.getName()));
		Logger.sEnabled = true;
		MainController root = main.getRootController();
		pageFinished(root);
		call(root.getWebView(), "Application", "presentView", "[]");
		idle(300);
		// the splash leaves with an exit animation; Robolectric draws no frames that would run it
		// out, so it is ended here as it ends on a device after its 200 ms
		idle(1000);
		main.top().clearDisappearingChildren();

		System.out.println("== screen of " + main.getComponentName().getClassName());
		System.out.println("controller stack: " + main.fControllers);
		System.out.println("windows (WM): " + WM.allControllers());
		ShadowWebView web = web(root);
		System.out.println("main WebView loaded: " + web.getLastLoadedUrl());
		System.out.println("splash shown: " + (main.top().findViewById(R.id.splashFrame) != null));
		System.out.println("bridge calls:");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.startsWith("bridge.")) {
				System.out.println("  " + item.msg);
			}
		}
		System.out.println("views:");
		print(main.getWindow().getDecorView(), "  ");

		save(png);
	}

	Bitmap frame() {
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		return bitmap;
	}

	void save(File png) throws Exception {
		Bitmap bitmap = frame();
		png.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen saved: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x"
				+ bitmap.getHeight() + ")");
	}

	static void print(View v, String indent) {
		String id = "";
		try {
			id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		} catch (RuntimeException e) {
			// an id without a name
		}
		System.out.println(indent + v.getClass().getSimpleName() + id
				+ " " + v.getWidth() + "x" + v.getHeight() + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
