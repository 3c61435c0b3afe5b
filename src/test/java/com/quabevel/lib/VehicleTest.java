/*
 * Checks that vehicle icons and history heading arrows name drawables that load, expecting a green
 * lorry for a plain Vehicle and grey people icons for a SuperVehicle.
 */
package com.quabevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VehicleTest {

	@Test
	public void iconsAndHeadingArrowsNameDrawablesThatLoad() {
		Vehicle lorry = new Vehicle(12, "353001", 4711, "Van 1", 101, 0, 0, 0);
		SuperVehicle person = new SuperVehicle(13, "353002", 4712, "Patrol", 3, 0, 0, 0);
		HistPos north = new HistPos(46.78, 23.59, 35, 1700000060);
		// The heading values follow the history parser's convention, where 90 means north.
		north.heading = 90;
		HistPos southWest = new HistPos();
		southWest.heading = 225;

		int[] expected = { R.drawable.lorrygreen, R.drawable.lorrygreen_large, R.drawable.peoplegrey,
				R.drawable.peoplegrey_large, R.drawable.peopleblue, R.drawable.arrow_n, R.drawable.arrow_sv };
		int[] icons = { lorry.getSmallIcon(), lorry.getLargeIcon(), person.getSmallIcon(), person.getLargeIcon(),
				new Vehicle().getSmallIcon(), north.GetIconHead(), southWest.GetIconHead() };
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (int i = 0; i < icons.length; i++) {
			// Entry names are compared instead of ids, so a failure reports readable names.
			assertEquals(res.getResourceEntryName(expected[i]), res.getResourceEntryName(icons[i]));
			assertNotNull(res.getDrawable(icons[i], null));
		}
	}
}
