// Host stand-in (not part of the app): the parts of an Android device and system that Robolectric
// does not play. It launches the manifest's launcher activity, keeps the main looper turning in
// real time, creates and destroys the services the app starts and stops, opens the app's own
// activities (with results), registers one front camera (mounted at 270 degrees, as most are) that
// delivers frames made from a picture, creates the surfaces the app adds to the window manager,
// reports the task on top, and plays installed apps, sensors, touches and launch widgets.
package com.bratelix.android.eyebuddy.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.bratelix.android.eyebuddy.v2.EyeBuddyApp;
import com.bratelix.android.eyebuddy.v2.EyeBuddyLaunchAppWidgetProvider;
import com.bratelix.android.eyebuddy.v2.EyeBuddyService;
import com.bratelix.android.eyebuddy.v2.EyeBuddyWidgetAppSelectActivity;
import com.bratelix.android.eyebuddy.v2.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class EyeBuddyHost {
	static volatile ShadowFrontCamera previewing;

	public final EyeBuddyApp app;
	/** Intents for other apps' activities, which the host does not open. */
	public final List<Intent> otherAppIntents = new ArrayList<Intent>();
	public final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	public final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Activity, Integer> requestCodes = new IdentityHashMap<Activity, Integer>();
	/** Each surface view in a window, with the window it was created in. */
	private final Map<SurfaceView, Object> surfaces = new IdentityHashMap<SurfaceView, Object>();
	private ServiceController<EyeBuddyService> service;
	private int startId;
	private String otherTop;
	private volatile BufferedImage picture;
	private volatile boolean running = true;
	private long lastPump = System.currentTimeMillis();
	/** Whether screen saves the window as a picture (it needs native graphics). */
	public boolean screenshots;
	private int screenCount;
	private final StringBuilder out = new StringBuilder();

	public EyeBuddyHost(boolean frontCamera) {
		app = (EyeBuddyApp) RuntimeEnvironment.getApplication();
		ShadowCamera.clearCameraInfo();
		if (frontCamera) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = 270;
			ShadowCamera.addCameraInfo(0, info);
		}
		// The app keeps the front camera id for the process: a new device starts unknown.
		try {
			Field cached = Class.forName("com.bratelix.android.eyebuddy.support.EyeBuddyCameraUtils").getDeclaredField("frontCameraId");
			cached.setAccessible(true);
			cached.setInt(null, -1);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(proximity);
		shadowOf(sensorManager).addSensor(light);
		Thread feeder = new Thread(new Runnable() {
			public void run() {
				feedFrames();
			}
		}, "host-camera");
		feeder.setDaemon(true);
		feeder.start();
	}

	/** The picture the front camera sees, upright; null sends no frames. */
	public void setPicture(BufferedImage image) {
		picture = image;
	}

	public void setPicture(String path) throws IOException {
		BufferedImage image = ImageIO.read(new File(path));
		if (image == null) throw new IOException("not a picture: " + path);
		setPicture(image);
	}

	/** Opens the manifest's launcher activity. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		open(intent.setClassName(info.packageName, info.name), null);
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public EyeBuddyService service() {
		return service == null ? null : service.get();
	}

	/** Turns the main looper and does what the system would do, for about ms milliseconds. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			pump();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
		pump();
	}

	/** Runs until the condition holds or ms have passed; tells whether it holds. */
	public boolean runUntil(long ms, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			run(20);
		}
		return true;
	}

	public void pump() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Math.max(0, now - lastPump), TimeUnit.MILLISECONDS);
		lastPump = now;
		handleServices();
		handleActivities();
		handleSurfaces();
		updateTasks();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stops what the app left running: the service, the scan thread and the camera feeder. */
	public void shutdown() {
		running = false;
		closeApp();
	}

	/** Closes the app's screens and stops its scan thread and service; saved settings and files stay. */
	private void closeApp() {
		while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
		pump();
		app.stopBuddyThread(false, null);
		if (service != null) service.destroy();
		service = null;
		pump();
	}

	private void handleServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!isOurs(intent)) continue;
			if (service == null) service = Robolectric.buildService(EyeBuddyService.class, intent).create();
			service.withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			if (service != null && isOurs(intent)) {
				service.destroy();
				service = null;
			}
		}
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		if (service != null) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, EyeBuddyService.class);
			services.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	private boolean isOurs(Intent intent) {
		return intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName());
	}

	private void handleActivities() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			Integer requestCode = null;
			if (top() != null) {
				ShadowActivity.IntentForResult forResult = shadowOf(top()).peekNextStartedActivityForResult();
				if (forResult != null && forResult.intent == intent) {
					shadowOf(top()).getNextStartedActivityForResult();
					requestCode = forResult.requestCode;
				}
			}
			if (isOurs(intent)) {
				open(intent, requestCode);
			} else {
				otherAppIntents.add(intent);
				System.out.println("[host] would open another app: " + intent.toUri(0));
			}
		}
		while (top() != null && top().isFinishing()) {
			close();
		}
	}

	private void open(Intent intent, Integer requestCode) {
		// With FLAG_ACTIVITY_CLEAR_TOP this stub only closes the activities above a match and
		// keeps the match as it was. Android also finishes that activity and starts it anew with
		// the intent, unless FLAG_ACTIVITY_SINGLE_TOP is set; with that flag it passes the intent
		// to onNewIntent.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
					while (stack.size() > i + 1) close();
					return;
				}
			}
		}
		Class<? extends Activity> activityClass;
		try {
			activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Activity below = top();
		if (below != null) stack.get(stack.size() - 1).pause();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		if (below != null) stack.get(stack.size() - 1).stop();
		stack.add(controller);
		if (requestCode != null) requestCodes.put(controller.get(), requestCode);
	}

	/** Finishes the top activity and returns to the one below, with its result. */
	private void close() {
		ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
		Activity closed = controller.get();
		controller.pause().stop().destroy();
		Integer requestCode = requestCodes.remove(closed);
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			if (requestCode != null) {
				shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
			}
			below.restart().resume();
		}
	}

	private List<View> windowViews() {
		WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
	}

	private void handleSurfaces() {
		List<View> views = windowViews();
		for (SurfaceView view : new ArrayList<SurfaceView>(surfaces.keySet())) {
			if (!views.contains(view) || view.getParent() != surfaces.get(view)) {
				surfaces.remove(view);
				for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) callback.surfaceDestroyed(view.getHolder());
			}
		}
		for (View view : views) {
			if (view instanceof SurfaceView && !surfaces.containsKey(view)) {
				surfaces.put((SurfaceView) view, view.getParent());
				for (SurfaceHolder.Callback callback : holder((SurfaceView) view).getCallbacks()) callback.surfaceCreated(((SurfaceView) view).getHolder());
			}
		}
	}

	private static ShadowSurfaceView.FakeSurfaceHolder holder(SurfaceView view) {
		return (ShadowSurfaceView.FakeSurfaceHolder) view.getHolder();
	}

	private void updateTasks() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		if (otherTop != null) {
			task.topActivity = new ComponentName(otherTop, otherTop + ".Main");
		} else if (top() != null) {
			task.topActivity = top().getComponentName();
		} else {
			// With no activity of the app and no other app on top, this reports a fixed launcher
			// component, not whichever home app a device has installed.
			task.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Puts another app on top, or the app's own activity again with null. */
	public void setTop(String packageName) {
		otherTop = packageName;
		updateTasks();
	}

	/** Installs an app with one launcher activity; camera makes it request the CAMERA permission. */
	public void installApp(String packageName, String label, boolean camera) {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		packageInfo.applicationInfo.nonLocalizedLabel = label;
		if (camera) packageInfo.requestedPermissions = new String[] { Manifest.permission.CAMERA };
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).installPackage(packageInfo);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		// A plain bitmap icon, as apps of the app's era have.
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(0xFF000000 | packageName.hashCode());
		shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(app.getResources(), icon));
		shadowOf(app.getPackageManager()).addActivityIcon(main, new BitmapDrawable(app.getResources(), icon));
	}

	/**
	 * Sends a broadcast as the system would: screen on and off also turn the screen, screen off puts
	 * the lock screen up and user present takes it down, and boot completed comes after a restart.
	 */
	public void broadcast(Intent intent) {
		PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) shadowOf(powerManager).setIsInteractive(false);
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) shadowOf(powerManager).setIsInteractive(true);
		// Screen off locks the keyguard at once here, and user present unlocks it. A device may
		// first wait out its lock timeout, or have no lock set.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) || Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			boolean locked = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
			KeyguardManager keyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
			shadowOf(keyguardManager).setKeyguardLocked(locked);
			shadowOf(keyguardManager).setinRestrictedInputMode(locked);
		}
		// Boot completed here only closes the app's screens, scan thread and service. The same
		// application object and its fields stay, whereas a device sends this broadcast after a
		// restart, in a new process.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) closeApp();
		if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()) || Intent.ACTION_DOCK_EVENT.equals(intent.getAction())) {
			app.sendStickyBroadcast(intent);
		} else {
			app.sendBroadcast(intent);
		}
		pump();
	}

	public void sensor(Sensor sensor, float value) {
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { value }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
	}

	/** A touch that the overlays of the app see. */
	public boolean touch() {
		boolean seen = false;
		for (View view : windowViews()) {
			if (view.getClass() == View.class) {
				// ACTION_OUTSIDE goes here to every window view whose class is exactly View,
				// whatever its window flags. Android sends it only to windows that set
				// FLAG_WATCH_OUTSIDE_TOUCH.
				MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
				view.dispatchTouchEvent(event);
				event.recycle();
				seen = true;
			}
		}
		return seen;
	}

	/** Adds a launch widget and opens its configure activity, as a launcher does; returns its id. */
	public int addWidget() {
		int appWidgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(EyeBuddyLaunchAppWidgetProvider.class, R.layout.launch_app_widget);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, EyeBuddyWidgetAppSelectActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		open(configure, null);
		return appWidgetId;
	}

	/** Taps the app icon of a launch widget. */
	public void tapWidget(int appWidgetId) {
		View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(appWidgetId);
		view.findViewById(R.id.launchapp_widget_app_icon).performClick();
		pump();
	}

	/** Delivers frames of the picture to the previewing camera, turned as a front camera sends them. */
	private void feedFrames() {
		byte[] frame = null;
		BufferedImage framePicture = null;
		Camera.Size frameSize = null;
		while (running) {
			ShadowFrontCamera camera = previewing;
			BufferedImage image = picture;
			if (camera != null && image != null) {
				Camera.Size size = camera.previewSize();
				if (frame == null || framePicture != image || !size.equals(frameSize)) {
					frame = toNv21(image, size.width, size.height);
					framePicture = image;
					frameSize = size;
				}
				camera.deliver(frame);
			}
			try {
				Thread.sleep(66);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * An NV21 frame of width x height, as a front camera mounted at 270 degrees sends it: the picture
	 * fitted upright into height x width, turned 90 degrees clockwise, grey in its luma plane.
	 */
	public static byte[] toNv21(BufferedImage image, int width, int height) {
		BufferedImage upright = new BufferedImage(height, width, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = upright.createGraphics();
		g.setColor(java.awt.Color.GRAY);
		g.fillRect(0, 0, height, width);
		double scale = Math.min((double) height / image.getWidth(), (double) width / image.getHeight());
		int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
		g.drawImage(image, (height - w) / 2, (width - h) / 2, w, h, null);
		g.dispose();
		byte[] frame = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = upright.getRGB(y, width - 1 - x);
				int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
				frame[y * width + x] = (byte) luma;
			}
		}
		return frame;
	}

	/** Runs one typed command (see README) and returns what it prints. */
	public String command(String line) throws Exception {
		String[] a = line.trim().split("\\s+");
		out.setLength(0);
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
			// Any row below getCount can be clicked here, even one off screen, which then gets a
			// null view. A device user can tap only a shown row.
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
			// Back goes to a dialog first, as on a device.
			if (dialog() != null) dialog().onBackPressed();
			else top().onBackPressed();
		} else if (c.equals("longback")) {
			// Long back calls onKeyLongPress directly. On a device it comes only after onKeyDown
			// has called startTracking on the back key event.
			top().onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} else if (c.equals("set")) {
			set(view(a[1]), Integer.parseInt(a[2]));
		} else if (c.equals("wait")) {
			run(Long.parseLong(a[1]));
		} else if (c.equals("broadcast")) {
			String action = a[1].contains(".") ? a[1] : "android.intent.action." + a[1];
			Intent intent = new Intent(action);
			for (int i = 2; i < a.length; i++) {
				String[] extra = a[i].split("=", 2);
				intent.putExtra(extra[0], Integer.parseInt(extra[1]));
			}
			broadcast(intent);
		} else if (c.equals("sensor")) {
			if (!a[1].equals("proximity") && !a[1].equals("light")) throw new IllegalArgumentException("no sensor " + a[1]);
			sensor(a[1].equals("proximity") ? proximity : light, Float.parseFloat(a[2]));
		} else if (c.equals("touch")) {
			if (!touch()) out.append("nothing watches touches").append('\n');
		} else if (c.equals("app")) {
			installApp(a[1], a[2], a.length > 3 && a[3].equals("camera"));
		} else if (c.equals("top")) {
			setTop(a.length > 1 && !a[1].equals(app.getPackageName()) ? a[1] : null);
		} else if (c.equals("widget")) {
			out.append("widget " + addWidget()).append('\n');
		} else if (c.equals("widgettap")) {
			tapWidget(Integer.parseInt(a[1]));
		} else {
			throw new IllegalArgumentException("unknown command " + c);
		}
		run(300);
		return out.toString();
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private int id(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
		if (id == 0) throw new IllegalArgumentException("unknown id " + name);
		return id;
	}

	private View view(String name) {
		int id = id(name);
		View view = null;
		if (dialog() != null) view = dialog().getWindow().getDecorView().findViewById(id);
		if (view == null) view = top().getWindow().getDecorView().findViewById(id);
		if (view == null) throw new IllegalArgumentException("no view " + name + " on this screen");
		return view;
	}

	/** Selects an item of the open action mode's menu, else of the options menu. */
	private void menu(String name) throws Exception {
		Activity activity = top();
		int id = name.equals("home") ? android.R.id.home : id(name);
		for (Field field : activity.getClass().getDeclaredFields()) {
			if (ActionMode.class.isAssignableFrom(field.getType())) {
				field.setAccessible(true);
				ActionMode mode = (ActionMode) field.get(activity);
				if (mode != null) {
					MenuItem item = mode.getMenu().findItem(id);
					if (item == null) throw new IllegalArgumentException("no item " + name + " in the action mode");
					if (!item.isEnabled()) throw new IllegalStateException(name + " is disabled");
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
			// This sets the progress as if from the user, so onProgressChanged sees fromUser true.
			// Unlike a drag, it calls neither onStartTrackingTouch nor onStopTrackingTouch of the
			// listener.
			Method internal = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
			internal.setAccessible(true);
			internal.invoke(view, value, true, false);
		} else if (view instanceof NumberPicker) {
			// With notify true the value-change listener runs, but no scroll-state changes reach
			// an OnScrollListener, as a fling would send.
			Method internal = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
			internal.setAccessible(true);
			internal.invoke(view, value, true);
		} else {
			throw new IllegalArgumentException("not a SeekBar or NumberPicker");
		}
	}

	private void screen() throws Exception {
		Activity activity = top();
		out.append("screen: " + (activity == null ? "(none)" : activity.getClass().getSimpleName())).append('\n');
		if (activity != null) print(activity.getWindow().getDecorView(), "  ");
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("dialog:").append('\n');
			print(dialog.getWindow().getDecorView(), "  ");
		}
		if (app.notifyVisible) out.append("notification: " + app.getNotifyContentText()).append('\n');
		out.append("service: " + (service() != null ? "running" : "stopped") + ", scan thread: " + (app.isBuddyThreadRunning() ? "running" : "stopped")).append('\n');
		if (activity != null && screenshots) {
			File file = new File("target/screen-" + (++screenCount) + ".png");
			save(activity.getWindow().getDecorView(), dialog == null ? null : dialog.getWindow().getDecorView(), file);
			out.append("saved " + file).append('\n');
		}
	}

	private void print(View view, String indent) {
		if (!view.isShown()) return;
		String name = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) + ": " : "";
		String state = (view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "")
				+ (view.isEnabled() ? "" : "(disabled) ");
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(indent + name + state + ((TextView) view).getText().toString().replace("\n", " / ")).append('\n');
		} else if (view instanceof SeekBar || view instanceof AdapterView || view instanceof ViewPager) {
			String value = view instanceof SeekBar ? "" + ((SeekBar) view).getProgress()
					: view instanceof AdapterView ? ((AdapterView<?>) view).getCount() + " rows"
					: view instanceof ViewPager ? "page " + ((ViewPager) view).getCurrentItem() : "";
			out.append(indent + name + state + view.getClass().getSimpleName() + " " + value).append('\n');
		} else if (view instanceof NumberPicker) {
			out.append(indent + name + "NumberPicker " + ((NumberPicker) view).getValue()).append('\n');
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
