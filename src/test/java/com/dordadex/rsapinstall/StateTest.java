package com.dordadex.rsapinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class StateTest extends DeviceTestCase {
	@Test
	public void aChangeReachesItsListenersOnceAndTheSameValueNone() throws Exception {
		final List<String> events = new ArrayList<String>();
		PropertyChangeListener listener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				events.add(e.getPropertyName() + "=" + e.getNewValue());
			}
		};
		InstallState state = AppState.getInstallState();
		state.addListener(listener);
		AppState.getDeviceState().addListener("testModeNeeded", listener);
		state.setSimConnectState(InstallStatus.BUSY);
		state.setSimConnectState(InstallStatus.BUSY);
		state.setSimErrorString("error");
		state.setSimErrorString("error");
		AppState.getDeviceState().setQmiErrAccessDenied(true);
		AppState.getDeviceState().setDiagAvailable(false);
		assertEquals("[simConnectState=BUSY, simErrorString=error, testModeNeeded=true]", events.toString());

		state.removeListener(listener);
		state.setSimErrorString(null);
		assertEquals(3, events.size());
	}

	@Test
	public void theTestModeButtonTogglesAndTheChoiceIsKept() throws Exception {
		phone(QUALCOMM64);
		MainActivity activity = start();
		Button button = (Button) activity.findViewById(R.id.buttonTestMode);
		assertEquals("Switch test mode on", button.getText().toString());
		click(activity, R.id.buttonTestMode);
		assertTrue(AppState.getDeviceState().isTestModeActive());
		assertEquals("Switch test mode off", button.getText().toString());

		resetDevice();
		phone(QUALCOMM64);
		activity = start();
		assertTrue(AppState.getDeviceState().isTestModeActive());
		assertEquals("Switch test mode off", ((Button) activity.findViewById(R.id.buttonTestMode)).getText().toString());
	}
}
