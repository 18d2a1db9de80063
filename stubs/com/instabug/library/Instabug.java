/*
 * Stand-in for the Instabug bug-reporting SDK (not the real SDK): it keeps the options set at
 * start-up, and its feedback sender opens the annotation activity it was given.
 */
package com.instabug.library;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

public class Instabug {
	private static Instabug instance;

	private final Application application;
	Class<? extends Activity> annotationActivityClass;
	Class<? extends Activity> introDialogActivity;
	boolean showIntroDialog, commentRequired, emailFieldEnabled, emailFieldRequired,
			overflowMenuItemEnabled, trackUserSteps;
	int[] feedbackPopupColors;

	private Instabug(Application application) {
		this.application = application;
	}

	public static Instabug initialize(Application application) {
		instance = new Instabug(application);
		return instance;
	}

	public static Instabug getInstance() {
		return instance;
	}

	/**
	 * In this stub the setters only store their options and nothing reads them, whereas the real
	 * SDK applies them to its feedback screens.
	 */
	public Instabug setAnnotationActivityClass(Class<? extends Activity> activityClass) {
		annotationActivityClass = activityClass;
		return this;
	}

	public Instabug setShowIntroDialog(boolean show, Class<? extends Activity> activityClass) {
		showIntroDialog = show;
		introDialogActivity = activityClass;
		return this;
	}

	public Instabug setCommentRequired(boolean required) {
		commentRequired = required;
		return this;
	}

	public Instabug enableEmailField(boolean enabled, boolean required) {
		emailFieldEnabled = enabled;
		emailFieldRequired = required;
		return this;
	}

	public Instabug setEnableOverflowMenuItem(boolean enabled) {
		overflowMenuItemEnabled = enabled;
		return this;
	}

	public Instabug setTrackUserSteps(boolean track) {
		trackUserSteps = track;
		return this;
	}

	public Instabug setFeedbackPopupColors(int background, int button, int text) {
		feedbackPopupColors = new int[] { background, button, text };
		return this;
	}

	/** Opens the annotation activity, where the user writes the report. */
	public void invokeFeedbackSender() {
		Intent intent = new Intent(application, annotationActivityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		application.startActivity(intent);
	}
}
