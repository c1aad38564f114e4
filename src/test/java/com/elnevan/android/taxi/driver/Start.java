package com.elnevan.android.taxi.driver;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;

/**
 * The start command (see README): launches the app under Robolectric as the launcher does and
 * writes what the screen shows to target/start/ (a PNG and the visible texts after each step).
 * Steps, separated by ';', in the system property "steps":
 *   click:ID       click the view with that id (in an open dialog first, else on the screen)
 *   type:ID=TEXT   set the text of a field
 *   back           the back key
 *   wait:MS        let that much time pass
 */
public class Start extends AppTest {

	private final File dir = new File("target/start");
	private int count = 0;

	@Test
	public void start() throws Exception {
		dir.mkdirs();
		new FileWriter(new File(dir, "screen.txt")).close();
		launch();
		record("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			if (!step.isEmpty()) {
				run(step);
				pass(1000);
				record(step);
			}
		}
	}

	private void run(String step) {
		String[] parts = step.split(":", 2);
		switch (parts[0]) {
		case "click":
			Dialog dialog = shownDialog();
			View inDialog = dialog == null ? null : dialog.findViewById(id(parts[1]));
			if (inDialog != null) {
				inDialog.performClick();
			} else {
				click(id(parts[1]));
			}
			break;
		case "type":
			String[] field = parts[1].split("=", 2);
			type(id(field[0]), field[1]);
			break;
		case "back":
			activity.onBackPressed();
			break;
		case "wait":
			pass(Long.parseLong(parts[1]));
			break;
		default:
			throw new IllegalArgumentException("unknown step " + step);
		}
	}

	private int id(String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("no view id " + name);
		}
		return id;
	}

	private void record(String step) throws Exception {
		String name = String.format("%02d", count++);
		String screen = "[" + name + "] " + step + "\n  title: " + title() + "\n  toast: " + latestToast()
				+ "\n  texts: " + visibleTexts() + "\n";
		System.out.print(screen);
		FileWriter out = new FileWriter(new File(dir, "screen.txt"), true);
		out.write(screen);
		out.close();
		screenshot(new File(dir, name + ".png"));
	}
}
