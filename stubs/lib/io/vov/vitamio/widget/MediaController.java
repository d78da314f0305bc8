/*
 * Stand-in for Vitamio's MediaController (part of a native video player that can't be had here):
 * a FrameLayout whose controls come from makeControllerView(), shown over the video by VideoView.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MediaController extends FrameLayout {

	public MediaController(Context context) {
		super(context);
	}

	/** Builds the controls and lays this controller over the anchor view. */
	public void setAnchorView(View view) {
		removeAllViews();
		View controls = makeControllerView();
		if (controls != null && controls != this && controls.getParent() == null)
			addView(controls);
		if (getParent() == null)
			((ViewGroup) view.getParent()).addView(this, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Null here; Vitamio's default builds its own controls.
	 */
	protected View makeControllerView() {
		return null;
	}
}
