/*
 * Initialises MyVolley once at process start, before any activity can queue requests.
 */
package sc.org.mobilelink;

import android.app.Application;

import org.linphone.volley.MyVolley;

public class MobileLinkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MyVolley.init(this);
    }
}
