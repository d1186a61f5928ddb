/*
 * Base screen that runs named actions. triggerAction packs an action name and its arguments into
 * intent extras, and onCreate of the started screen reads them back and calls the matching public
 * method through reflection, wrapped in overridable hooks. Each screen sits in a SlidingMenu whose
 * content setContentLayout and setContentView(int) decide. Helpers bind Record values onto views,
 * check per-field rules and control leaving the app from its first screen.
 */
package com.dalmeria.studio;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.edmodo.cropper.CropImageView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen. A screen is started with an action: triggerAction(Class, "Name", args...)
 * puts the extras "_action" and "_argument-0", "_argument-1", ... and the started activity runs
 * its public method __Name(args) between beforeAction() and afterAction(). The screen sits in the
 * content of a SlidingMenu whose left menu is the app's layout z__menu_left.
 */
public class DalmeriaActivity extends FragmentActivity {
	public static final String ACTION = "_action";
	public static final String ARGUMENT = "_argument-";
	/** A second Back within this many milliseconds leaves after requestExitConfirmation. */
	private static final long EXIT_INTERVAL = 2000;

	private SlidingMenu mSlidingMenu;
	/** The view of the frame layout that screens go into; null when screens fill the content. */
	private ViewGroup mContainer;
	private final Map<View, Rule[]> mRules = new HashMap<View, Rule[]>();
	private int mExitMessage;
	private boolean mIsFirstActivity;
	private long mBackPressedAt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		// getIdentifier looks up the left-menu layout by name in the app's package; it returns 0
		// when the app has no such layout.
		mSlidingMenu.setMenu(getResources().getIdentifier("z__menu_left", "layout", getPackageName()));
		// The sliding menu becomes the window's content, and later screens are placed into it
		// rather than into the window.
		super.setContentView(mSlidingMenu);

		final String action = getIntent().getStringExtra(ACTION);
		if (action == null) {
			// A start without an action, such as from the launcher, runs only startApplication and
			// skips the other hooks.
			startApplication();
			return;
		}
		final Bundle extras = getIntent().getExtras();
		final ArrayList<Object> args = new ArrayList<Object>();
		// Arguments are read from index 0 up to the first missing key, so a gap ends the list; an
		// extra holding null still counts and passes null.
		for (int i = 0; extras.containsKey(ARGUMENT + i); i++)
			args.add(extras.get(ARGUMENT + i));
		// Example: triggerAction(X.class, "Show", 5, "a") leads here to beforeAction, then
		// __Show(Integer, String) on the new X, then afterAction and onAlways.
		beforeAction();
		invoke(this, "__" + action, args.toArray());
		afterAction();
		onAlways();
	}

	/** Runs on a start with no action (the launcher). */
	protected void startApplication() {}

	/** Runs before the action method. */
	protected void beforeAction() {}

	/** Runs after the action method. */
	protected void afterAction() {}

	/** Runs after every action. */
	protected void onAlways() {}

	/**
	 * Calls the public method name of target whose parameters take args (boxed values match
	 * wrapper parameters, null matches any object parameter).
	 */
	static void invoke(Object target, String name, Object[] args) {
		// getMethods lists public methods, inherited ones too, in no fixed order, so when several
		// overloads accept args any one of them may run; only the first match is called.
		for (Method method : target.getClass().getMethods()) {
			if (!method.getName().equals(name) || !accepts(method.getParameterTypes(), args))
				continue;
			try {
				method.invoke(target, args);
			} catch (InvocationTargetException e) {
				// An exception thrown by the action itself is rethrown with that exception as its
				// cause.
				throw new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			return;
		}
		throw new IllegalArgumentException(target.getClass().getName() + " has no public " + name + " for "
				+ args.length + " arguments");
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length)
			return false;
		// A primitive parameter never matches, because Class.isInstance is false for int.class and
		// the like, so action and getData parameters must be Integer, Boolean or other object
		// types.
		for (int i = 0; i < args.length; i++)
			if (args[i] == null ? types[i].isPrimitive() : !types[i].isInstance(args[i]))
				return false;
		return true;
	}

	/** Starts activity with the action and its arguments (String, Integer, Boolean, Record, RecordSet). */
	public void triggerAction(Class<?> activity, String action, Object... args) {
		final Intent intent = new Intent(this, activity).putExtra(ACTION, action);
		// Each argument must be Serializable, or the cast throws ClassCastException before the
		// activity starts.
		for (int i = 0; i < args.length; i++)
			intent.putExtra(ARGUMENT + i, (Serializable) args[i]);
		startActivity(intent);
	}

	/**
	 * Returns a listener that calls triggerAction with the same args array on every click.
	 */
	public View.OnClickListener triggerActionOnClick(final Class<?> activity, final String action, final Object... args) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				triggerAction(activity, action, args);
			}
		};
	}

	/**
	 * Runs the current action again, with the current intent's extras, in a new instance of this
	 * screen that takes this one's place.
	 */
	public void refresh() {
		// The copy of the current intent keeps its extras, so onCreate of the new instance runs
		// the same action with the same arguments; no transition animation plays, and this
		// instance finishes.
		startActivity(new Intent(getIntent()));
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * Starts the app again at its launcher activity; with clearHistory every other screen of the
	 * app is closed too.
	 */
	public void resetApplication(boolean clearHistory) {
		final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// NEW_TASK with CLEAR_TOP brings the launcher activity to the front; CLEAR_TASK, which
		// needs NEW_TASK, also empties the task first.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| (clearHistory ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
		startActivity(intent);
		finish();
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/**
	 * Makes the frame layout the content of the sliding menu; setContentView(int) then fills its
	 * view contentId. With (null, null) setContentView(int) fills the whole content.
	 */
	public void setContentLayout(Integer layout, Integer contentId) {
		if (layout == null) {
			mContainer = null;
			return;
		}
		// The frame is inflated against the sliding menu for its layout parameters, but it is
		// attached only through setContent.
		final View frame = getLayoutInflater().inflate(layout, mSlidingMenu, false);
		mSlidingMenu.setContent(frame);
		// contentId must be non-null whenever layout is; if it names no view, the container is
		// null and setContentView(int) fills the whole content again.
		mContainer = (ViewGroup) frame.findViewById(contentId);
	}

	@Override
	public void setContentView(int layoutResID) {
		if (mContainer == null) {
			mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
			return;
		}
		// Old views are removed first, so the container holds only the latest layout.
		mContainer.removeAllViews();
		getLayoutInflater().inflate(layoutResID, mContainer, true);
	}

	/** Inflates layout, adds it to parent, binds record (may be null) and returns the view. */
	public View inflate(Record record, int layout, ViewGroup parent) {
		// Inflating with attachToRoot false and then calling addView gives the view parent's
		// layout parameters and returns the view itself rather than the parent.
		final View view = getLayoutInflater().inflate(layout, parent, false);
		parent.addView(view);
		if (record != null)
			applyRecordOnLayout(record, view);
		return view;
	}

	/**
	 * Puts each value of record into the view (or descendant) whose id is named like its key:
	 * an ImageRecord is shown in an ImageView or CropImageView, other values go as text into a
	 * TextView. The view is tagged with the record unless it carries another tag.
	 */
	public void applyRecordOnLayout(Record record, View view) {
		for (Map.Entry<String, Object> entry : record.entrySet()) {
			// A key maps to the view id of the same name; getIdentifier gives 0 when no such id
			// exists, and such a key binds nothing unless its value is an image.
			final int id = getResources().getIdentifier(entry.getKey(), "id", getPackageName());
			View target = id == 0 ? null : view.findViewById(id);
			final Object value = entry.getValue();
			// A lone image value with no view of its key goes into the given view itself (the
			// crop screen binds "image" onto its CropImageView); text for a layout goes into
			// the layout's first TextView.
			if (target == null && value instanceof ImageRecord)
				target = view;
			// A CropImageView is never replaced by its first child.
			if (target instanceof ViewGroup && !(target instanceof CropImageView) && ((ViewGroup) target).getChildAt(0) instanceof TextView)
				target = ((ViewGroup) target).getChildAt(0);
			if (value instanceof ImageRecord) {
				if (target instanceof CropImageView)
					((ImageRecord) value).showImage((CropImageView) target);
				else if (target instanceof ImageView)
					((ImageRecord) value).showImage((ImageView) target);
			} else if (target instanceof TextView) {
				((TextView) target).setText(record.get(entry.getKey()));
			}
		}
		// A tag that is not a Record is kept, so other tags set on the view survive binding.
		if (view.getTag() == null || view.getTag() instanceof Record)
			view.setTag(record);
	}

	public void onClick(int viewId, View.OnClickListener listener) {
		onClick(findViewById(viewId), listener);
	}

	/** Sets the listener on view; nothing happens when view is null. */
	public void onClick(View view, View.OnClickListener listener) {
		if (view != null)
			view.setOnClickListener(listener);
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public DalmeriaActivity context() {
		return this;
	}

	/** The simple class name, e.g. "IndexActivity". */
	public String getName() {
		return getClass().getSimpleName();
	}

	/** Gives the field the keyboard action imeAction, which runs listener. */
	public void setKeyboardAction(final EditText field, final int imeAction, final View.OnClickListener listener) {
		field.setImeOptions(imeAction);
		field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Other actions, and key events reported with a different id, return false so the
				// default handling still runs.
				if (actionId != imeAction)
					return false;
				listener.onClick(view);
				return true;
			}
		});
	}

	public void setKeyboardAction(int editTextId, int imeAction, View.OnClickListener listener) {
		// The view must be an EditText; any other type throws ClassCastException.
		setKeyboardAction((EditText) findViewById(editTextId), imeAction, listener);
	}

	public void hideKeyboard() {
		// With nothing focused, the decor view's token is used, which also belongs to this window.
		final View focus = getCurrentFocus();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				(focus != null ? focus : getWindow().getDecorView()).getWindowToken(), 0);
	}

	/** Shows the view and plays the animation on it. */
	public void animateIn(View view, int anim) {
		view.setVisibility(View.VISIBLE);
		view.startAnimation(inflateAnimation(anim));
	}

	/** Plays the animation on the view and hides it (GONE at once; the animation still plays). */
	public void animateOut(View view, int anim) {
		view.startAnimation(inflateAnimation(anim));
		view.setVisibility(View.GONE);
	}

	public Animation inflateAnimation(int anim) {
		return AnimationUtils.loadAnimation(this, anim);
	}

	public Drawable getDrawableFromResource(int resId) {
		return ContextCompat.getDrawable(this, resId);
	}

	/**
	 * Binds rules to the field viewId for validatePreparedInputFields; a field whose text is not
	 * visible becomes a password field.
	 */
	public View prepareField(int viewId, boolean visibleText, Rule... rules) {
		// Rules are keyed by the view instance, so preparing the same field again replaces its
		// rules.
		final View field = findViewById(viewId);
		for (Rule rule : rules)
			rule.setView(field);
		mRules.put(field, rules);
		// Only fields with hidden text must be EditText; the cast throws otherwise.
		if (!visibleText)
			((EditText) field).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		return field;
	}

	/** Checks the prepared rules of the fields in order; the first failing rule's message is shown. */
	public boolean validatePreparedInputFields(View... fields) {
		for (View field : fields) {
			final Rule[] rules = mRules.get(field);
			// A field that was never prepared has no rules and always passes.
			for (int i = 0; rules != null && i < rules.length; i++) {
				// validates returns a message for a failed rule and null for a passed one; the
				// first message stops the checking, focuses its field and is shown.
				final String message = rules[i].validates();
				if (message != null) {
					field.requestFocus();
					showToast(message);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * On the first activity (setIsFirstActivity), Back then only shows the message, and a second
	 * Back within two seconds closes the app.
	 */
	public void requestExitConfirmation(int stringRes) {
		mExitMessage = stringRes;
	}

	/** Marks this screen as the app's first one: leaving it closes the app. */
	public void setIsFirstActivity(Boolean first) {
		// Boolean.TRUE.equals makes null count as false.
		mIsFirstActivity = Boolean.TRUE.equals(first);
	}

	@Override
	public void onBackPressed() {
		if (!mIsFirstActivity) {
			super.onBackPressed();
			return;
		}
		// uptimeMillis does not follow changes of the wall clock.
		final long now = SystemClock.uptimeMillis();
		// With no exit message, Back leaves at once. Otherwise Back at 10000 shows the message, a
		// second Back at 11500 (1500 ≤ 2000) leaves, and one at 13000 (3000 > 2000) shows the
		// message again and restarts the interval.
		if (mExitMessage != 0 && (mBackPressedAt == 0 || now - mBackPressedAt > EXIT_INTERVAL)) {
			mBackPressedAt = now;
			showToast(mExitMessage);
			return;
		}
		// finishAffinity closes this activity and those below it in the task that have the same
		// affinity.
		finishAffinity();
	}

	public void addFragment(Fragment fragment, int containerId, String tag) {
		// commitAllowingStateLoss does not throw after state is saved, but such a change may be
		// lost if the activity is later restored.
		getSupportFragmentManager().beginTransaction().add(containerId, fragment, tag).commitAllowingStateLoss();
	}

	public void replaceFragment(Fragment fragment, int containerId) {
		getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
	}

	/** Shows a progress dialog with message; cancelling it cancels task. */
	public ProgressDialog showCancelableDialog(final RemoteAsyncTask<?> task, String message) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		// setCancelable(true) lets Back cancel the dialog, and cancelling calls task.cancel();
		// otherwise the returned dialog stays shown until it is dismissed.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				task.cancel();
			}
		});
		dialog.show();
		return dialog;
	}
}
