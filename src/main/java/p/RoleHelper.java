package p;

import android.app.role.RoleManager;
import android.content.Intent;

/**
 * Home-role calls of API 29, kept apart so older devices never load them; the caller checks
 * Build.VERSION and that a RoleManager exists before calling.
 */
public final class RoleHelper {
    private RoleHelper() {}

    public static boolean isHomeRoleAvailable(RoleManager roleManager) {
        // false means the system offers no home role to request.
        return roleManager.isRoleAvailable(RoleManager.ROLE_HOME);
    }

    public static boolean isHomeRoleHeld(RoleManager roleManager) {
        // true only when this app already holds the home role.
        return roleManager.isRoleHeld(RoleManager.ROLE_HOME);
    }

    // The intent that asks the user to make this app the home app.
    public static Intent createHomeRoleRequestIntent(RoleManager roleManager) {
        // Worth asking for only while the role is available and not yet held.
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
    }
}
