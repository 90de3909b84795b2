// Stand-in for Play Core's context holder: the application context its update client works with.
package appcontext;

import android.content.Context;

public class UpdateContext {
    public final Context context;

    public UpdateContext(Context context) {
        this.context = context;
    }
}
