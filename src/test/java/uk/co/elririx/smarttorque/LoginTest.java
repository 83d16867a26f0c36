/*
 * Stores one welder with two profiles, opens the login screen and checks that the single list row
 * shows the welder's name and a profile count of 2.
 */
package uk.co.elririx.smarttorque;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import uk.co.elririx.smarttorque.managers.WelderManager;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void storedWelderIsListedWithItsProfileCount() throws Exception {
        WelderManager.Welder welder = new WelderManager.Welder();
        welder.Name = "Ada Fitter";
        welder.Username = "ada";
        welder.Password = "1234";
        welder.Reference = "W-ADA";
        welder.Profiles = new WelderManager.WelderProfile[] { new WelderManager.WelderProfile(), new WelderManager.WelderProfile() };
        // The welder is saved before the screen is built, so the list is filled from storage at
        // setup.
        WelderManager.getInstance().SaveWelder(welder);

        Login login = Robolectric.buildActivity(Login.class).setup().get();

        ListView list = login.findViewById(R.id.user_list);
        assertEquals(1, list.getAdapter().getCount());
        @SuppressWarnings("unchecked")
        Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(0);
        assertEquals("Ada Fitter", row.get("line1"));
        assertEquals("2 available profile(s)", row.get("line2"));
    }
}
