/*
 * Builds the Main tab host from an intent that carries the "tab" extra, then checks each tab's
 * tag, label and activity class. It then switches to another tab and cycles pause and resume,
 * expecting the host to return to the tab named in the extra, which is the tab a news notification
 * opens.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void showsThreeTabsAndReturnsToNewsForTheNotificationExtra() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("tab", "tag3");
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
        TabHost tabHost = controller.get().getTabHost();
        ShadowTabHost tabs = shadowOf(tabHost);
        String[][] expected = {{"tag3", "Новости", "MainActivity"}, {"tag1", "Маршрут", "RouteList"}, {"tag2", "График", "Chart"}};
        for (String[] tab : expected) {
            ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getSpecByTag(tab[0]));
            assertEquals(tab[1], spec.getIndicatorLabel());
            assertEquals("activity." + tab[2], spec.getContentAsIntent().getComponent().getClassName());
        }
        tabHost.setCurrentTabByTag("tag2");
        // Resuming reads the extra again, so the current tab goes back to tag3 after the switch to
        // tag2.
        controller.pause().resume();
        assertEquals("tag3", tabHost.getCurrentTabTag());
    }
}
