/*
 * Application subclass that, when created, fills process-wide static values (application context,
 * version name, installer package, fireTv flag) that other classes such as FileStorage and
 * DeviceInfo read, and builds ExoPlayer data source factories with a user agent callers may
 * override and later reset. onCreate must run before any of these are used, because App.context
 * stays null and the user agent unset until then. The analytics tracker is created lazily on first
 * request.
 */
package eu.ixnolix.atv.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import eu.electricalforcesmartiptv.pro.R;

/**
 * Singleton App
 */
public class App extends Application {

    protected String userAgent;
    public static Context context;
    public static Boolean fireTv;
    final String fireTvFeature = "amazon.hardware.fire_tv";
    public static String versionName = "";
    /**
     * Stays "initial" until onCreate replaces it with the installer's package name, or "manual"
     * when none is reported; DeviceInfo sends it as "source".
     */
    public static String installerPackage = "initial";

    private Tracker tracker;

    public Tracker getTracker() {
        // Locking on the instance makes concurrent first calls share one tracker instead of each
        // creating its own.
        synchronized (this) {
            if (tracker == null) {
                tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            }
            return tracker;
        }
    }

    /**
     * Captured once in onCreate so resetUserAgent can undo setUserAgent.
     */
    private String defaultUserAgent;

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Wraps the HTTP factory so non-HTTP URIs also play; both use the given bandwidth meter, and
     * the user agent is read when the factory is built, so setUserAgent only affects factories
     * created after it.
     */
    public DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter listener) {
        return new DefaultDataSourceFactory(this, listener,
                createHttpDataSourceFactory(listener));
    }

    public HttpDataSource.Factory createHttpDataSourceFactory(DefaultBandwidthMeter listener) {
        return new DefaultHttpDataSourceFactory(userAgent, listener);
    }

    public void resetUserAgent() {
        userAgent = defaultUserAgent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Util.getUserAgent joins the given name with the app version and platform details.
        userAgent = Util.getUserAgent(this, "Smart IPTV");
        defaultUserAgent = userAgent;
        context = getApplicationContext();
        try {
            versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(e);
        }
        try {
            installerPackage = getPackageManager().getInstallerPackageName(getPackageName());
            if(installerPackage == null) installerPackage = "manual";
        } catch(Throwable e) {
            Logger.logError(e);
        }
        if (this.getPackageManager().hasSystemFeature(fireTvFeature)) {
            fireTv = true;
        } else {
            fireTv = false;
        }
    }
}
