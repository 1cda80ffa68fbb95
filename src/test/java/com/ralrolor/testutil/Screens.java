/*
 * Static helpers for app tests: reset clears process-wide state between tests, and start brings up
 * LoginActivity. The rest act on the shown screens through their views, the latest dialog and the
 * activities Robolectric records as started. Several end with Xvnc.waitFor, so work posted to the
 * main looper has run before they return.
 */
package com.ralrolor.testutil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrolor.core.DesktopActivity;
import com.ralrolor.core.LoginActivity;
import com.ralrolor.core.R;
import com.ralrolor.core.backend.storage.ConnectionItemSettings;
import com.ralrolor.core.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.core.billing.IabHelper;
import com.ralrolor.core.utils.DataDelegate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's screens the way its user does: LoginActivity first, then its own buttons.
 */
public class Screens {

	/** Clears what one test leaves in the app's process-wide state, the paid store switch too. */
	public static void reset() {
		LoginActivity.message = "";
		DataDelegate.toDefault();
		DataDelegate.premium = false;
		DataDelegate.promoUser = false;
		DataDelegate.shouldDeleteConnection = false;
		DataDelegate.sshPort = -1;
		// Null empties IabHelper's set of SKUs reported as bought, so the next test starts unpaid.
		IabHelper.setPurchasedForTest(null);
	}

	public static ActivityController<LoginActivity> start() {
		return start(new Intent());
	}

	public static ActivityController<LoginActivity> start(Intent intent) {
		// The component is always set to LoginActivity, whatever the caller's intent named. setup
		// then runs create, start, post-create, resume and visible.
		intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity.class);
		return Robolectric.buildActivity(LoginActivity.class, intent).setup();
	}

	/** The rows saved in the app's database. */
	public static ArrayList<ConnectionItemSettings> savedRows() {
		// Each call opens its own adapter on the application context and closes it after reading.
		ConnectionsDBAdapter db = new ConnectionsDBAdapter(org.robolectric.RuntimeEnvironment.getApplication()).open();
		ArrayList<ConnectionItemSettings> rows = db.selectAllRows();
		db.close();
		return rows;
	}

	public static ListView list(Activity login) {
		ListView list = (ListView) login.findViewById(R.id.hosts_list);
		// ListView makes its row views only during layout, so the list is first measured and laid
		// out at a fixed 480 by 800 pixels.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	public static View row(Activity login, int position) {
		ListView list = list(login);
		// The adapter builds a new view for the position with nothing to reuse, and that view is
		// not a child of the list.
		return list.getAdapter().getView(position, null, list);
	}

	/** Fills the open connection dialog and presses one of its buttons (save_button or connect_button). */
	public static Dialog fill(String name, String host, String port, int button) {
		// This is the dialog shown most recently, so the caller must have opened it just before.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.name_edit_text)).setText(name);
		((EditText) dialog.findViewById(R.id.host_edit_text)).setText(host);
		if (port != null) {
			((EditText) dialog.findViewById(R.id.port_edit_text)).setText(port);
		}
		dialog.findViewById(button).performClick();
		// The condition is true at once, but waitFor idles the main looper first, so work posted
		// by the click runs before this returns.
		Xvnc.waitFor("dialog", 1000, () -> true);
		return dialog;
	}

	/** Adds a connection through the new-connection dialog, as the user does. */
	public static void add(Activity login, String name, String host, String port) {
		login.findViewById(R.id.new_connection_button).performClick();
		fill(name, host, port, R.id.save_button);
	}

	/** The remote desktop's picture as the desktop screen holds it, or null before the first update. */
	public static Bitmap remoteBitmap(Activity desktop) {
		try {
			View view = desktop.findViewById(R.id.desktop_canvas);
			// getDeclaredField sees only fields declared by the view's own class, not inherited
			// ones. A missing field or method ends as an AssertionError.
			Field field = view.getClass().getDeclaredField("renderer");
			field.setAccessible(true);
			Object renderer = field.get(view);
			if (renderer == null) {
				return null;
			}
			Method getBitmap = renderer.getClass().getDeclaredMethod("getBitmap");
			getBitmap.setAccessible(true);
			return (Bitmap) getBitmap.invoke(renderer);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns to the list screen as Android does when the desktop screen has finished: the
	 * desktop's result first, then the list screen comes back to the front.
	 */
	public static void backToList(ActivityController<LoginActivity> login,
			ActivityController<DesktopActivity> desktop) {
		Xvnc.waitFor("desktop screen to finish", 20000, () -> desktop.get().isFinishing());
		desktop.pause().stop().destroy();
		login.pause().stop();
		// The result is always RESULT_CANCELED with no data, whatever the desktop screen set. It
		// is keyed by the intent that started the desktop.
		shadowOf(login.get()).receiveResult(desktop.getIntent(), Activity.RESULT_CANCELED, null);
		login.restart().start().resume();
		Xvnc.waitFor("list screen", 1000, () -> true);
	}

	/** The desktop screen that the list screen asked for, created as Android would. */
	public static ActivityController<DesktopActivity> desktopFrom(Activity login) {
		// peekNextStartedActivity leaves the intent in place, while getNextStartedActivity below
		// takes it, so a later call sees the next started screen.
		Xvnc.waitFor("the desktop screen to be asked for", 2000,
				() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(DesktopActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(DesktopActivity.class, next).setup();
	}
}
