package com.renroto.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.amazon.device.iap.PurchasingService;
import com.bradaza.tools.IABInterface;
import com.bradaza.tools.Misc;
import com.renroto.goosebumps.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the native engine's host (not a test): boots GameApplication and MainActivity under
 * Robolectric and plays a session file, making the static calls the engine makes through JNI.
 * Usage: EngineLauncher SESSION_FILE (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineLauncher {
	private static final String[] PACKAGES = { "com.bradaza.tools.", "com.brasatec.", "com.renroto.goosebumps.",
			"com.renroto.pxltools.", "com.peltabex." };
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private final Set<Notification> printed = new HashSet<>();

	public static void main(String[] args) {
		System.setProperty("engine.session", args[0]);
		Result result = new JUnitCore().run(EngineLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		ShadowAlarmManager.setAutoSchedule(true);
		Application context = RuntimeEnvironment.getApplication();
		try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("engine.session")))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				System.out.println("> " + line);
				if (line.startsWith("#")) {
					continue;
				}
				List<String> words = tokens(line);
				String command = words.remove(0);
				if (command.equals("start")) {
					Robolectric.buildActivity(MainActivity.class).setup();
					System.out.println("=> MainActivity resumed");
				} else if (command.equals("wait")) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words.get(0))));
				} else if (command.equals("png")) {
					// an image the engine leaves in the app's external files dir: png NAME WIDTH HEIGHT
					Bitmap bitmap = Bitmap.createBitmap(Integer.parseInt(words.get(1)), Integer.parseInt(words.get(2)), Bitmap.Config.ARGB_8888);
					// The bitmap is left blank; only its name and size come from the command,
					// unlike an image the engine draws.
					try (FileOutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null), words.get(0)))) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
				} else if (command.equals("dump")) {
					// a minidump the engine's crash handler left behind: dump NAME
					File dumps = new File(context.getFilesDir(), MainActivity.CRASH_DUMP_FOLDER);
					dumps.mkdirs();
					try (FileOutputStream out = new FileOutputStream(new File(dumps, words.get(0)))) {
						// Only the four-byte minidump signature is written, not a full dump.
						out.write("MDMP".getBytes(StandardCharsets.US_ASCII));
					}
				} else if (command.equals("installer")) {
					context.getPackageManager().setInstallerPackageName(context.getPackageName(), words.get(0));
					// A real reinstall starts a new process that clears every static; here only
					// these three IABInterface billing fields are reset.
					if (IABInterface.mHelper != null) {
						// installed anew from another store: billing starts over, as in a new process
						IABInterface.mHelper.dispose();
						IABInterface.mHelper = null;
						IABInterface.inapp_interface_ready = false;
					}
				} else if (command.equals("product")) {
					// a product in both stores' catalogues: product SKU PRICE TITLE
					PurchasingService.addProduct(words.get(0), words.get(1), words.get(2));
					PlayBillingService.addProduct(words.get(0), words.get(1), words.get(2));
				} else if (command.equals("playstore")) {
					PlayBillingService.install(context);
				} else {
					call(command, words);
				}
				settle();
				printNotifications(context);
			}
		}
	}

	private static List<String> tokens(String line) {
		List<String> words = new ArrayList<>();
		Matcher m = TOKEN.matcher(line);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return words;
	}

	/** Class.method args: a static call as the engine makes it; prints its result. */
	private static void call(String target, List<String> args) throws Exception {
		int dot = target.lastIndexOf('.');
		Class<?> type = findClass(target.substring(0, dot));
		String name = target.substring(dot + 1);
		// Unlike JNI, which finds a method by its exact signature, whichever declared method with
		// this name and a fitting argument count comes first in getDeclaredMethods is called, so
		// overloads with equal counts are not told apart.
		for (Method method : type.getDeclaredMethods()) {
			Class<?>[] params = method.getParameterTypes();
			boolean rest = params.length > 0 && params[params.length - 1].isArray() && params[params.length - 1] != byte[].class;
			if (!method.getName().equals(name) || (rest ? args.size() < params.length - 1 : args.size() != params.length)) {
				continue;
			}
			Object[] values = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				if (rest && i == params.length - 1) {
					List<String> tail = args.subList(i, args.size());
					values[i] = params[i] == String[].class ? tail.toArray(new String[0]) : tail.toArray(new Object[0]);
				} else {
					values[i] = convert(params[i], args.get(i));
				}
			}
			method.setAccessible(true);
			Object result = method.invoke(null, values);
			System.out.println("=> " + (method.getReturnType() == void.class ? "void"
					: result instanceof Object[] ? Arrays.toString((Object[]) result) : String.valueOf(result)));
			return;
		}
		throw new IllegalArgumentException("no method " + target + " taking " + args.size() + " arguments");
	}

	private static Class<?> findClass(String simpleName) throws ClassNotFoundException {
		for (String pkg : PACKAGES) {
			try {
				return Class.forName(pkg + simpleName);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new ClassNotFoundException(simpleName);
	}

	private static Object convert(Class<?> type, String value) {
		if (type == int.class) return Integer.parseInt(value);
		if (type == long.class) return Long.parseLong(value);
		if (type == float.class) return Float.parseFloat(value);
		if (type == boolean.class) return Boolean.parseBoolean(value);
		if (type == byte[].class) return value.getBytes(StandardCharsets.UTF_8);
		return value;
	}

	/** Runs the main looper and the GL thread until both have been quiet for a while. */
	static void settle() throws InterruptedException {
		int quiet = 0;
		for (int round = 0; round < 200 && quiet < 5; round++) {
			boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			if (Misc.ACTIVITY_CONTEXT instanceof MainActivity) {
				CountDownLatch gl = new CountDownLatch(1);
				((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(gl::countDown);
				gl.await(5, TimeUnit.SECONDS);
			}
			if (Misc.ACTIVITY_CONTEXT != null && PlayBillingService.answerUnpaid(Misc.ACTIVITY_CONTEXT)) {
				idle = false;
			}
			quiet = idle ? quiet + 1 : 0;
			Thread.sleep(50);
		}
	}

	private void printNotifications(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			if (printed.add(posted.getNotification())) {
				System.out.println("notification #" + posted.getId() + ": " + posted.getNotification().extras.getString("android.title")
						+ " / " + posted.getNotification().extras.getString("android.text"));
			}
		}
	}
}
