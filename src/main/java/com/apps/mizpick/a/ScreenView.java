/*
 * Wraps one page view, which is added hidden to the shared container. Showing a screen makes it
 * visible and current and records the screen to return to; goBack hands that screen to
 * MainActivity.switchPage.
 */
package com.apps.mizpick.a;

import android.view.View;

public class ScreenView {
	public ScreenView previous;
	public View view;

	public ScreenView(View view) {
		this.view = view;
		AppState.container.addView(view);
		view.setVisibility(View.INVISIBLE);
	}

	public void goBack() {
		if (previous != null) {
			AppState.mainActivity.switchPage(previous.getClass(), previous.previous);
		}
	}

	public void show(boolean bringToFront, ScreenView previous) {
		view.setVisibility(bringToFront? View.VISIBLE : View.INVISIBLE);
		if (bringToFront) {
			this.previous = previous;
			AppState.currentScreen = this;
		}
	}
}
