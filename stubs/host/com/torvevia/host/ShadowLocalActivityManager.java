/*
 * Host glue, not part of the app: a stand-in for the phone's LocalActivityManager under Robolectric.
 * Robolectric's real LocalActivityManager fails inside ActivityThread.startActivityNow, so this shadow
 * builds each embedded activity with Robolectric.buildActivity, with the group as its parent, and
 * moves it through the lifecycle the way the phone does for ActivityGroup and TabActivity.
 */
package com.torvevia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	private static final int CREATED = 1, STARTED = 2, RESUMED = 3;

	@RealObject private LocalActivityManager realObject;

	private final Map<String, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
	private final Map<String, Intent> intents = new LinkedHashMap<>();
	private final Map<String, Integer> states = new LinkedHashMap<>();
	private String currentId;
	private int groupState = CREATED;

	private Activity parent() {
		return ReflectionHelpers.getField(realObject, "mParent");
	}

	private boolean singleMode() {
		return ReflectionHelpers.getField(realObject, "mSingleMode");
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		if (singleMode() && currentId != null && !currentId.equals(id)) {
			moveTo(currentId, Math.min(groupState, STARTED));
		}
		ActivityController<? extends Activity> controller = controllers.get(id);
		if (controller != null) {
			if (intent.filterEquals(intents.get(id)) && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
				intents.put(id, intent);
				currentId = id;
				moveTo(id, groupState);
				return controller.get().getWindow();
			}
			destroyActivity(id, true);
		}
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName(), true,
					realObject.getClass().getClassLoader()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		controller = Robolectric.buildActivity(type, intent);
		shadowOf(controller.get()).setParent(parent());
		controllers.put(id, controller);
		intents.put(id, intent);
		states.put(id, CREATED);
		currentId = id;
		controller.create();
		moveTo(id, groupState);
		return controller.get().getWindow();
	}

	/** Moves one embedded activity up or down to the given state, one step at a time. */
	private void moveTo(String id, int target) {
		ActivityController<? extends Activity> c = controllers.get(id);
		int state = states.get(id);
		while (state < target) {
			if (state == CREATED) {
				c.start().postCreate(null);
			} else {
				c.resume().postResume();
			}
			state++;
			states.put(id, state);
		}
		while (state > target && state > CREATED) {
			if (state == RESUMED) {
				c.pause();
			} else {
				c.stop();
			}
			state--;
			states.put(id, state);
		}
	}

	@Implementation
	protected Window destroyActivity(String id, boolean finish) {
		ActivityController<? extends Activity> c = controllers.remove(id);
		if (c == null) {
			return null;
		}
		int state = states.remove(id);
		intents.remove(id);
		if (state == RESUMED) {
			c.pause();
		}
		if (state >= STARTED) {
			c.stop();
		}
		c.destroy();
		if (id.equals(currentId)) {
			currentId = null;
		}
		return c.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : controllers.get(currentId).get();
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> c = controllers.get(id);
		return c == null ? null : c.get();
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	@Implementation
	protected Bundle saveInstanceState() {
		// Always null, while the platform's version collects each embedded activity's saved state
		// into a Bundle.
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		groupState = RESUMED;
		if (singleMode()) {
			if (currentId != null) {
				moveTo(currentId, RESUMED);
			}
		} else {
			for (String id : new ArrayList<>(controllers.keySet())) {
				moveTo(id, RESUMED);
			}
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		groupState = STARTED;
		for (String id : new ArrayList<>(controllers.keySet())) {
			moveTo(id, Math.min(states.get(id), STARTED));
		}
	}

	@Implementation
	protected void dispatchStop() {
		groupState = CREATED;
		for (String id : new ArrayList<>(controllers.keySet())) {
			moveTo(id, CREATED);
		}
	}

	@Implementation
	protected void removeAllActivities() {
		dispatchDestroy(true);
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (String id : new ArrayList<>(controllers.keySet())) {
			destroyActivity(id, finishing);
		}
	}

	@Implementation
	protected Object dispatchRetainNonConfigurationInstance() {
		// Always null, unlike the platform's version, which returns the retained objects of
		// embedded activities when they have any.
		return null;
	}
}
