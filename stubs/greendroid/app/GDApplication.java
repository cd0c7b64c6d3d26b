// Stand-in for the GreenDroid library, which is not served here.
package greendroid.app;

import android.app.Application;

public abstract class GDApplication extends Application {

   public abstract Class<?> getHomeActivityClass();
}
