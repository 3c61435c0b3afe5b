package com.quabevel.radiopad_tetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabScreenTest {
	private final AppHost host = new AppHost();

	@After public void tearDown() { host.close(); }

	@Test
	public void sessionStartLoadsContactsRadioStatusAndTalkGroup() throws Exception {
		PadTabLayoutActivity screen = host.startSession();
		assertNotNull(host.gateway.awaitRequest("#26#1#", 5000));
		assertNotNull(host.gateway.awaitRequest("#30#99#7#", 5000));
		assertNotNull(host.gateway.awaitRequest("#30#104#", 5000));
		assertEquals(View.GONE, screen.findViewById(R.id.layoutLoading).getVisibility());
		assertEquals("Radio", screen.getTabHost().getCurrentTabTag());
		assertTrue(host.tab("Radio") instanceof PadTetraActivity);
	}
}
