/*
 * Shows a panel about Qualcomm diag availability and test mode, driven by the shared DeviceState
 * from AppState. In onActivityCreated it subscribes to the state's property events, sets the
 * initial visibility and button text, and wires the button to flip testModeActive. onDestroyView
 * unsubscribes again. The whole panel is hidden when diag is available and neither test-mode flag
 * is set.
 */
package com.dordadex.rsapinstall;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class QualcommFragment extends Fragment {
	private DeviceState deviceState;

	/**
	 * Reacts to three property names only; other properties, such as fileAvailable or
	 * qmiErrAccessDenied, are ignored. A testModeActive change also updates the button label.
	 */
	private PropertyChangeListener stateListener = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(PropertyChangeEvent e) {			
			if (e.getPropertyName().equals("diagAvailable"))
				updateVisibility();
			if (e.getPropertyName().equals("testModeNeeded"))
				updateVisibility();
			if (e.getPropertyName().equals("testModeActive")) {
				updateVisibility();
				updateTestModeButton();
			}
		}
	}; 

	/**
	 * Needs the view to exist. For example, with diag available and both test-mode flags false,
	 * the whole panel is GONE. With diag unavailable, the panel and its "not available" view are
	 * shown.
	 */
	private void updateVisibility() {
		boolean needsTestMode = deviceState.isTestModeNeeded() || deviceState.isTestModeActive();
		boolean diagAvailable = deviceState.isDiagAvailable() && !needsTestMode; 
		getView().setVisibility(diagAvailable ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.viewDiagNotAvailable).setVisibility(deviceState.isDiagAvailable() ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.viewTestMode).setVisibility(needsTestMode ? View.VISIBLE : View.GONE);
	}
	
	protected void updateTestModeButton() {
		testModeButton.setText(getText(deviceState.isTestModeActive() ? R.string.qualcomm_switch_off_ftm : R.string.qualcomm_switch_on_ftm));
	}
	
	/**
	 * Empty hook that runs at the end of onActivityCreated.
	 */
	protected void onInitialized() {
		
	}
	
	private Button testModeButton;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		deviceState = AppState.getDeviceState();
		deviceState.addListener(stateListener);
		updateVisibility();
		// The button must be found before updateTestModeButton, which reads it.
		testModeButton = (Button) getView().findViewById(R.id.buttonTestMode);
		updateTestModeButton();
		testModeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// DeviceState saves the new value and fires testModeActive, which the listener
				// turns into an updated label.
				deviceState.setTestModeActive(!deviceState.isTestModeActive());
			}
		});
		TextView tv = (TextView) getView().findViewById(R.id.qpstText);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		onInitialized();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.qualcomm, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The state is read again from AppState before the listener is removed.
		deviceState = AppState.getDeviceState();
		deviceState.removeListener(stateListener);
	}
	
}
