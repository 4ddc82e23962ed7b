package rgmt.intrum.intrumcalls;

import android.support.v4.app.Fragment;

/**
 * Adds nothing to the support library Fragment it extends.
 */
public class RuntimePermissionsFragment extends Fragment {
}
