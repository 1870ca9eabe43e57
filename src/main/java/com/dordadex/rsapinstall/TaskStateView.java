/*
 * Compound view that inflates the taskstate layout and shows one of three icons for the current
 * install status.
 */
package com.dordadex.rsapinstall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class TaskStateView extends RelativeLayout {

	private View errorIcon;
	private View progressIcon;
	private View okIcon;
	private InstallStatus state;

	private void inflateViews(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
		      (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.taskstate, this);
		errorIcon = findViewById(R.id.imageError);
		okIcon = findViewById(R.id.imageOk);
		progressIcon = findViewById(R.id.progress);
	}

	public TaskStateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateViews(context);
	}

	public TaskStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateViews(context);
	}

	public InstallStatus getState() {
		return state;
	}

	/**
	 * FAIL shows the error icon, SUCCESS the OK icon and BUSY the progress icon. Any other value,
	 * including null, leaves all three INVISIBLE, which keeps their layout space.
	 */
	public void setState(InstallStatus state) {
		this.state = state;
		errorIcon.setVisibility(state == InstallStatus.FAIL ? View.VISIBLE : View.INVISIBLE);
		okIcon.setVisibility(state == InstallStatus.SUCCESS ? View.VISIBLE : View.INVISIBLE);
		progressIcon.setVisibility(state == InstallStatus.BUSY ? View.VISIBLE : View.INVISIBLE);
	}
}
