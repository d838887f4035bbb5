// Lets TabHost run its own code under Robolectric, as on a device: the host's built-in shadows keep
// tabs and their specs in lists of their own and never add the indicators or switch the content.
package device;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }
}
