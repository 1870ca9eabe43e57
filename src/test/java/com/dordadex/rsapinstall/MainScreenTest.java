package com.dordadex.rsapinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;

public class MainScreenTest extends DeviceTestCase {
	@Test
	public void opensWithItsPanelsAndTheInstallButton() throws Exception {
		phone(SAMSUNG);
		MainActivity activity = start();
		assertNotNull(activity.getFragmentManager().findFragmentById(R.id.fragmentCompatibility).getView());
		assertNotNull(activity.getFragmentManager().findFragmentById(R.id.fragmentCheck).getView());
		assertNotNull(activity.getFragmentManager().findFragmentById(R.id.fragmentQualcomm).getView());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonInstallSystem).getVisibility());
		assertEquals("rSAP installer V1.33", activity.getTitle().toString());
	}
}
