// The start (not part of the app): runs EyeBuddy in Robolectric with the host stand-in, and takes
// typed commands on standard input, one a line, so a person or a script can use every screen.
package com.bratelix.android.eyebuddy.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EyeBuddyStart {
	private EyeBuddyHost host;
	private int screenCount;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(EyeBuddyStart.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		String frames = System.getProperty("frames", "");
		host = new EyeBuddyHost(!frames.equals("none"));
		if (!frames.isEmpty() && !frames.equals("none")) host.setPicture(frames);
		host.launch();
		host.run(500);
		System.out.println("EyeBuddy is running: " + host.top().getClass().getSimpleName() + ". Type commands, one a line ('quit' ends).");
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = in.readLine()) != null) lines.add(line);
				} catch (java.io.IOException e) {
					// standard input closed
				}
				lines.add("quit");
			}
		});
		reader.setDaemon(true);
		reader.start();
		while (true) {
			String line = lines.poll(10, TimeUnit.MILLISECONDS);
			if (line == null) {
				host.pump();
				continue;
			}
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			if (line.equals("quit")) break;
			try {
				command(line.split("\\s+"));
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		host.shutdown();
	}

	private void command(String[] a) throws Exception {
		String c = a[0];
		if (c.equals("screen")) {
			screen();
		} else if (c.equals("tap")) {
			view(a[1]).performClick();
		} else if (c.equals("longtap")) {
			view(a[1]).performLongClick();
		} else if (c.equals("item") || c.equals("longitem")) {
			AdapterView<?> list = (AdapterView<?>) view(a[1]);
			int position = Integer.parseInt(a[2]);
			if (position < 0 || position >= list.getCount()) throw new IllegalArgumentException("no row " + position);
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			long id = list.getItemIdAtPosition(position);
			if (c.equals("item")) {
				list.performItemClick(row, position, id);
			} else {
				list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
			}
		} else if (c.equals("menu")) {
			menu(a[1]);
		} else if (c.equals("page")) {
			((ViewPager) view(a[1])).setCurrentItem(Integer.parseInt(a[2]));
		} else if (c.equals("back")) {
			host.top().onBackPressed();
		} else if (c.equals("longback")) {
			host.top().onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} else if (c.equals("set")) {
			set(view(a[1]), Integer.parseInt(a[2]));
		} else if (c.equals("wait")) {
			host.run(Long.parseLong(a[1]));
		} else if (c.equals("broadcast")) {
			String action = a[1].contains(".") ? a[1] : "android.intent.action." + a[1];
			Intent intent = new Intent(action);
			for (int i = 2; i < a.length; i++) {
				String[] extra = a[i].split("=", 2);
				intent.putExtra(extra[0], Integer.parseInt(extra[1]));
			}
			host.broadcast(intent);
		} else if (c.equals("sensor")) {
			if (!a[1].equals("proximity") && !a[1].equals("light")) throw new IllegalArgumentException("no sensor " + a[1]);
			host.sensor(a[1].equals("proximity") ? host.proximity : host.light, Float.parseFloat(a[2]));
		} else if (c.equals("touch")) {
			if (!host.touch()) System.out.println("nothing watches touches");
		} else if (c.equals("app")) {
			host.installApp(a[1], a[2], a.length > 3 && a[3].equals("camera"));
		} else if (c.equals("top")) {
			host.setTop(a.length > 1 && !a[1].equals(host.app.getPackageName()) ? a[1] : null);
		} else if (c.equals("widget")) {
			System.out.println("widget " + host.addWidget());
		} else if (c.equals("widgettap")) {
			host.tapWidget(Integer.parseInt(a[1]));
		} else {
			throw new IllegalArgumentException("unknown command " + c);
		}
		host.run(300);
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private int id(String name) {
		int id = host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
		if (id == 0) id = host.app.getResources().getIdentifier(name, "id", "android");
		if (id == 0) throw new IllegalArgumentException("unknown id " + name);
		return id;
	}

	private View view(String name) {
		int id = id(name);
		View view = null;
		if (dialog() != null) view = dialog().getWindow().getDecorView().findViewById(id);
		if (view == null) view = host.top().getWindow().getDecorView().findViewById(id);
		if (view == null) throw new IllegalArgumentException("no view " + name + " on this screen");
		return view;
	}

	/** Selects an item of the open action mode's menu, else of the options menu. */
	private void menu(String name) throws Exception {
		Activity activity = host.top();
		int id = name.equals("home") ? android.R.id.home : id(name);
		for (Field field : activity.getClass().getDeclaredFields()) {
			if (ActionMode.class.isAssignableFrom(field.getType())) {
				field.setAccessible(true);
				ActionMode mode = (ActionMode) field.get(activity);
				if (mode != null) {
					MenuItem item = mode.getMenu().findItem(id);
					if (item == null) throw new IllegalArgumentException("no item " + name + " in the action mode");
					((ActionMode.Callback) activity).onActionItemClicked(mode, item);
					return;
				}
			}
		}
		MenuBuilder menu = new MenuBuilder(activity);
		activity.getClass().getMethod("onCreateOptionsMenu", Menu.class).invoke(activity, menu);
		MenuItem item = menu.findItem(id);
		if (item == null && id == android.R.id.home) item = new ActionMenuItem(activity, 0, id, 0, 0, name);
		if (item == null) throw new IllegalArgumentException("no item " + name + " in the menu");
		activity.getClass().getMethod("onOptionsItemSelected", MenuItem.class).invoke(activity, item);
	}

	/** Sets a SeekBar or NumberPicker as a user's drag would, so its listeners run. */
	private void set(View view, int value) throws Exception {
		if (view instanceof SeekBar) {
			Method internal = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
			internal.setAccessible(true);
			internal.invoke(view, value, true, false);
		} else if (view instanceof NumberPicker) {
			Method internal = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
			internal.setAccessible(true);
			internal.invoke(view, value, true);
		} else {
			throw new IllegalArgumentException("not a SeekBar or NumberPicker");
		}
	}

	private void screen() throws Exception {
		Activity activity = host.top();
		System.out.println("screen: " + (activity == null ? "(none)" : activity.getClass().getSimpleName()));
		if (activity != null) print(activity.getWindow().getDecorView(), "  ");
		Dialog dialog = dialog();
		if (dialog != null) {
			System.out.println("dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		if (host.app.notifyVisible) System.out.println("notification: " + host.app.getNotifyContentText());
		System.out.println("service: " + (host.service() != null ? "running" : "stopped") + ", scan thread: " + (host.app.isBuddyThreadRunning() ? "running" : "stopped"));
		if (activity != null) {
			File file = new File("target/screen-" + (++screenCount) + ".png");
			save(activity.getWindow().getDecorView(), dialog == null ? null : dialog.getWindow().getDecorView(), file);
			System.out.println("saved " + file);
		}
	}

	private void print(View view, String indent) {
		if (!view.isShown()) return;
		String name = view.getId() > 0 ? host.app.getResources().getResourceEntryName(view.getId()) + ": " : "";
		String state = (view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "")
				+ (view.isEnabled() ? "" : "(disabled) ");
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + name + state + ((TextView) view).getText().toString().replace("\n", " / "));
		} else if (view instanceof SeekBar || view instanceof AdapterView || view instanceof ViewPager) {
			String value = view instanceof SeekBar ? "" + ((SeekBar) view).getProgress()
					: view instanceof AdapterView ? ((AdapterView<?>) view).getCount() + " rows"
					: view instanceof ViewPager ? "page " + ((ViewPager) view).getCurrentItem() : "";
			System.out.println(indent + name + state + view.getClass().getSimpleName() + " " + value);
		} else if (view instanceof NumberPicker) {
			System.out.println(indent + name + "NumberPicker " + ((NumberPicker) view).getValue());
		}
		if (view instanceof ViewGroup && !(view instanceof NumberPicker)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
		}
	}

	private void save(View window, View dialog, File file) throws Exception {
		int width = Math.max(1, window.getWidth()), height = Math.max(1, window.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		window.draw(canvas);
		if (dialog != null && dialog.getWidth() > 0) {
			canvas.translate((width - dialog.getWidth()) / 2f, (height - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}
}
