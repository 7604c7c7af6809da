/*
 * Main activity that owns the app's controller stack and relays Android lifecycle, key, menu,
 * configuration, preference and activity-result callbacks to controllers known to WM. onCreate
 * sets up logging, display metrics, controller protocols, templates, shared storage and
 * preferences, then posts a Starter. The Starter reuses a main controller parked in the sync
 * service by an earlier onDestroy, or builds a new one once the root view has a size and the
 * window insets listener has run. Controllers use push, pop, peek and their safe variants to move
 * the stack, and the stack's top decides where volume, back, menu and search keys go.
 */
package com.welvavia.feedly;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;

import com.welvavia.feedly.bridge.Events;
import com.welvavia.feedly.command.Application;
import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.miro.templates_nanohttp;
import com.welvavia.feedly.miro.templates_twitter;
import com.welvavia.feedly.miro.templates_video;
import com.welvavia.feedly.miro.templates_wm;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.style.VisibilityAnimationType;
import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.utils.Logger;
import com.welvavia.feedly.utils.NotificationCenter;

import welvavia.miro.TemplateRegistry;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

/**
 * The main thing - main activity of the app.
 * 
 */
public class Main extends FragmentActivity 
                  implements IConstants, SharedPreferences.OnSharedPreferenceChangeListener {
    
    static Controller[] EMPTY_CONTROLLERS = new Controller[0];
    
    //-------------------------------------------------------------------------
    // member fields
    //-------------------------------------------------------------------------
    
    /** number of times we'll try before giving up */
    int fMagicCount = 10;
    
    /** initial controller name, read from the activity's "initial.controller" meta-data. */
    String fInitialController = null;
    
    /*package*/ MainController fMainController;
    
    /** main controller stack */
    final Stack<Controller> fControllers = new Stack<Controller>();
    
    /*package*/ final Logger fLog  = Logger.getLogger("main.activity");
    
    /*package*/ Streets streets;
    
    /*package*/ SharedStorage fSharedStorage;
    
    private ContentObserver fOrientationLockObserver;
    
    /*package*/ FeedlyPreferences fPrefs;
    
    /*package*/ boolean fSystemWindowInsetResolved = false;
    
    /**
     * Created along with the activity, so it posts to the activity's main looper; the Starter,
     * createMain's retries, the splash removal and the rotation updates all run through it.
     */
    private final Handler fHandler = new Handler();
    
    final VideoPlayers fPlayers = new VideoPlayers(this);
    
    /**
     * Returns the VideoPlayers instance made once per activity with this activity passed to it.
     */
    public VideoPlayers getVideoPlayers() {
        return fPlayers;
    }
    
    /**
     * Controllers in the stack plus any other controllers that are shown
     * and visible.
     */
    List<Controller> tier1Controllers() {
        // Stack controllers come first, in stack order, even if WM does not list them; then each
        // WM controller that is shown and visible is added once, since the contains check drops
        // repeats.
        List<Controller> tier1 = new ArrayList<Controller>(fControllers);
        for (Controller c : WM.allControllers()) {
        	if (tier1.contains(c) == false && c.isShown() && c.isViewVisible()) {
        		tier1.add(c);
        	}
        }
        return tier1;
    }
    
    /**
     * Controllers that are not in the stack and are not shown and visible.
     */
    List<Controller> tier2Controllers() {
        // tier1 is rebuilt here only so that a controller already counted as shown and visible is
        // not also counted as hidden; the result holds WM controllers that are outside the stack
        // and not both shown and visible.
        List<Controller> tier2 = new ArrayList<Controller>();
        List<Controller> tier1 = new ArrayList<Controller>(fControllers);
        for (Controller c : WM.allControllers()) {
            if (tier1.contains(c) == false && c.isShown() && c.isViewVisible()) {
            	tier1.add(c);
            } else if (tier1.contains(c) == false) {
            	tier2.add(c);
            }
        }
        return tier2;
    }
    
    /**
     * Every WM controller is stopped, whatever its tier, before Streets is told to stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        for (Controller c : WM.allControllers()) {
            c.onStop();
        }
        Streets.getInstance().onStop();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (Controller c : WM.allControllers()) {
           c.onLowMemory();
        }
    }
    
    /**
     * Whatever the trim level, every WM controller gets the same onLowMemory call that onLowMemory
     * makes.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        for (Controller c : WM.allControllers()) {
            c.onLowMemory();
        } 
    }
    
    
    /**
     * onCreate locks the screen to portrait, and this clears that lock, so rotation is only
     * allowed after the activity has been stopped and restarted once.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Visible controllers restart before hidden ones; onResume keeps this order and onPause
        // and onDestroy reverse it.
        for (Controller c : tier1Controllers()) {
            c.onRestart();
        }
        for (Controller c : tier2Controllers()) {
            c.onRestart();
        }
    }
    
    /**
     * Only stores the intent; controllers see it at the next onResume, which reads it back with
     * getIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        fLog.i("intent: ", intent);
        for (Controller c : tier1Controllers()) {
            c.onResume(intent);
        }
        for (Controller c : tier2Controllers()) {
            c.onResume(intent);
        }
        
        // Observers registered for "onResume" run after every controller has handled the intent.
        NotificationCenter.INSTANCE.postNotification(this, "onResume", intent);
    }

    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Hidden controllers pause before visible ones, the reverse of the resume order.
        for (Controller c : tier2Controllers()) {
            c.onPause();
        }
        for (Controller c : tier1Controllers()) {
            c.onPause();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The sync service outlives the activity, so the main controller parked here is what
            // Starter gets back from getParked when the activity is next created.
            SyncService sync = Streets.getInstance().getSyncService();
            if (sync != null) {
                if (fMainController != null) {
                    // give the main controller a chance to clear big
                    // bitmaps from memory
                    fMainController.onLowMemory();
                    sync.park(fMainController);
                }
            } else {
                fLog.i("sync service is undefined, parking disabled.");
            }
            // Teardown goes hidden tier first, then visible tier, mirroring onPause.
            for (Controller c : tier2Controllers()) {
                c.onDestroy();
            }
            for (Controller c : tier1Controllers()) {
                c.onDestroy();
            }
            if (null != fOrientationLockObserver) {
                getContentResolver().unregisterContentObserver(fOrientationLockObserver);
                fOrientationLockObserver = null;
            }
            // All these steps share one try block, so an exception in any of them skips the
            // remaining ones, such as closing shared storage or unbinding services, and is only
            // logged.
            fPrefs.unregisterListener(this);
            WM.destroy();
            fSharedStorage.close();
            streets.unbindServices();
            if (sync != null) {
                Runtime.getRuntime().gc();
            }
        } catch (Exception e) {
            fLog.e("destroy failed", e);
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // volume keys navigate only while the main controller is on top of
        // the stack; otherwise the event goes to the default handling
        int action = ev.getAction();
        // Only the two volume keys are considered; every other key goes straight to
        // super.dispatchKeyEvent.
        int keyCode = ev.getKeyCode();
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            // volume stuff
            if (fPrefs.isVolumeUpDownNavigationEnabled() 
                    && fMainController != null && peek() == fMainController) {
                if (action == KeyEvent.ACTION_DOWN) {
                    fMainController.onevent(Events.ON_VOLUME_UP);
                }
                // Returning true for ACTION_UP as well as ACTION_DOWN keeps the whole key press
                // away from the default handling, so the system volume does not change while
                // volume navigation is active.
                return true;
            }
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // volume stuff
            if (fPrefs.isVolumeUpDownNavigationEnabled() 
                    && fMainController != null && peek() == fMainController) {
                if (action == KeyEvent.ACTION_DOWN) {
                    fMainController.onevent(Events.ON_VOLUME_DOWN);
                }
                return true;
            }
            break;
        }
        return super.dispatchKeyEvent(ev);
    }
    
    /**
     * Converts density-independent pixels using densityDpi over the 160 dpi baseline; for example
     * 25 dp on a 480 dpi screen gives 25 * 3 = 75 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    
    //-------------------------------------------------------------------------
    // Activity callbacks
    //-------------------------------------------------------------------------
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in order: window feature, portrait lock, preference context, package info and
        // logging, display metrics, protocols and templates, shared storage, preferences, the
        // insets listener, and finally posting Starter.
        super.onCreate(savedInstanceState);
        
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FeedlyPreferences.setContext(getApplicationContext());
        HackPredicates.setContet(getApplicationContext());
        
        // scan the manifest for debugging enabler
        boolean debuggable = false;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            FeedlyPreferences.setPackageInfo(packageInfo);
            // Reads the manifest's debuggable flag; it switches both loggers on or off and decides
            // whether WebView content debugging is enabled below.
            debuggable = (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            
            /*
             * Set the logging subsystem from the debuggable flag.
             */
            Logger.sEnabled = debuggable;
            com.welvavia.feedlyremotelib.Logger.sEnabled = debuggable;
            // The "initial.controller" meta-data of this activity picks the start path in
            // startMainController.
            fInitialController = getPackageManager().getActivityInfo(getComponentName()
                    ,  PackageManager.GET_META_DATA).metaData.getString("initial.controller");
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry for the app's own name is turned into an unchecked
            // exception, which stops creation.
            throw new RuntimeException(e);
        }
        
        streets = new Streets(this);
        streets.load();
        registerDisplayInfo();
        AnalyticsTracker.getInstance().setContext(getApplicationContext());
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && debuggable) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        
        // Translucent status lets content reach under the status bar, which is why the top inset
        // is measured below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        
        if (debuggable) {
            // intentional - only log with error to avoid testing in prod
            fLog.e("application is DEBUGGABLE - make sure to turn off before shipment :-)");
        } else {
            fLog.i("feedly", "production build - logging disabled");
        }
        
        if (null != fInitialController) {
            fLog.i("initial.controller = ", fInitialController);
        }
        
        // initialize controller protocols
        registerWM_Protocols();
        registerTemplatesInRegistry();
        
        fSharedStorage = new SharedStorage(getApplicationContext());
        fSharedStorage.open();
        
        fPrefs = FeedlyPreferences.INSTANCE;
        // Preferences must be wired and this activity registered as a listener before any
        // controller exists, because onSharedPreferenceChanged forwards to every WM controller.
        fPrefs.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()));
        fPrefs.setMain(this);
        fPrefs.registerListener(this);
        
        // pick the theme from the system window insets and remember them
        top().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // A top inset taller than 25 dp (75 px at 480 dpi) picks NotchedTheme; anything
                // smaller or equal picks TranslucentTheme.
                if (insets.getSystemWindowInsetTop() > Main.convertDpToPixel(25.0f, Main.this.getApplicationContext())) {
                    Main.this.setTheme(R.style.NotchedTheme);
                } else {
                    Main.this.setTheme(R.style.TranslucentTheme);
                }
                fPrefs.setWindowInsets(insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
                // createMain waits on this flag, so the main controller is never built before the
                // insets have been stored in the preferences.
                Main.this.fSystemWindowInsetResolved = true;
                return insets;
            }
        });
        
        // Posting delays start-up until the message loop runs again after onCreate has returned.
        fHandler.post(new Starter());
    }
    
    class Starter implements Runnable {
        public void run() {
            SyncService sync = streets.getSyncService();
            if (sync != null) {
                // A parked main controller, if any, is reused as is, and the splash layout is
                // skipped because the existing content is re-attached instead.
                fMainController = sync.getParked();
            }
            if (null == fMainController) {
                Main.this.setContentView(R.layout.splash);
            }
            startMainController();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Streets.getInstance().onStart();
    }
    
    protected void startMainController() {
        // Only the exact meta-data value "com.welvavia.unitTest" opens the web demo shell; any
        // other value, or none, builds the normal main controller.
        if ("com.welvavia.unitTest".equals(fInitialController)) {
            createWebDemoController();
        } else {
            createMain();
        }
    }
    
    int getDisplayHeight() {
        // Reads the size of the content view, which is 0 until the first layout pass, the case
        // createMain waits out.
        return top().getHeight();
    }
    
    int getDisplayWidth() {
        return top().getWidth();
    }
    
    private void createMain() {
        // fMagicCount starts at 10 and each call takes one before deciding, so calls run at counts
        // 10 down to 0, eleven attempts about 20 ms apart; after that createMain returns without
        // building anything.
        if (fMagicCount < 0) {
            return;
        }
        fMagicCount--;
        int width = getDisplayWidth();
        int height = getDisplayHeight();
        // Needs both a laid-out root view and the insets flag set by the listener in onCreate;
        // otherwise it tries again later.
        if (width > 0 && height > 0 && fSystemWindowInsetResolved) {
            doCreateMain(width, height);
        } else {
            fHandler.postDelayed(new Runnable() {
                /**
                 * Retry until the view is laid out and the window insets are known.
                 */
                public void run() {
                    createMain();
                }
            }, 20);
        }
    }
    
    private void doCreateMain(int width, int height) {
        fLog.i(">>> main controller being created from scratch.", width, height);
        if (null == fMainController) {
            fLog.i("main controller being created from scratch.");
            JSONObject json = new JSONObject();
            Json.put(json, "height", height);
            Json.put(json, "width", width);
            // A new controller gets the measured width and height through its main JSON before
            // building its view, so its first layout uses the real screen size.
            fMainController = new MainController();
            fMainController.init("main", this);
            fMainController.setMainJson(json);
            fMainController.buildView();
            fMainController.attachView();
            fMainController.fContentView.setMinimumHeight(height);
            fMainController.fContentView.setMinimumWidth(width);
        } else {
            fLog.i("main controller was parked, re-attaching to view");
            // A parked controller still points at the activity that parked it; setMain rebinds it
            // to this one before its view is attached again.
            fMainController.setMain(Main.this);
            fMainController.attachView();
            fMainController.fContentView.setMinimumHeight(height);
            fMainController.fContentView.setMinimumWidth(width);
        }
        // Registers the main controller with WM under its given name, which makes it one of the
        // controllers the lifecycle callbacks fan out to.
        WM.setByName(fMainController);
        fMainController.show();
        // On a cold start onResume ran before the main controller existed: it gets the intent now.
        fMainController.onResume(getIntent());
        // Streets is initialised only after the main controller is shown and has handled the
        // intent.
        streets.init();
    }
    
    private void createTwitterController() {
        Map<String, String> document = new HashMap<String, String>();
        document.put("url", "http://www.feedly.com/");
        document.put("title", "Twitter Demo");
        // Builds and shows a controller named "twitter" that fades in, with a fixed URL and title
        // as its document info.
        TwitterController dc = new TwitterController();
        dc.init("twitter", this);
        dc.getStyle().setEffect(VisibilityAnimationType.FADE);
        dc.setDocumentInfo(document);
        dc.buildView();
        dc.show();
    }
    
    private void createWebDemoController() {
        // new main window - we're the ones
        // creating the default one on inception
        WM wm = WM.getInstance();
        // WM gets this activity as its main before opening anything, then opens a window named
        // "main" on the bundled shell page with an entry JSON and a style JSON, and shows it by
        // name.
        wm.setMain(this);
        Object[] args = new Object[] { "main", "miro://assets/shell.html", 
                Json.parse("{foo: 'main entry json'}"), 
                Json.parse("{css:[ ], js:[] , "
                        + "effectName: 'zoom', focusable: true}") };
        wm.open(args);
        wm.show(new Object[] { "main" });
    }
    
    public SharedStorage getSharedStorage() {
        return fSharedStorage;
    }
    
    public MainController getRootController() {
        return fMainController;
    }
    
    public boolean hasController(Controller c) {
        return fControllers.contains(c);
    }
    
    /**
     * Allows controllers to directly push on the current stack.
     * Throws if the controller is already in the stack.
     */
    public void push(Controller c)  {
        // Throws an Error, not an Exception, so the catch blocks in this class that take Exception
        // do not stop it; safePush is the variant that checks first.
        if (fControllers.contains(c)) {
            throw new Error("Already in the stack !! " + c);
        }
        fControllers.push(c);
    }
    
    /**
     * Ask the main view to remove the splash screen.
     */
    public void removeSplash() {
        // No splash frame means nothing to remove, for example when a parked controller was
        // re-attached and the splash layout was never set.
        final View top = top();
        final View view = top.findViewById(R.id.splashFrame);
        if (null == view) {
            return;
        }
        fHandler.postDelayed(new Runnable() {
            public void run() {
                fLog.w("removing splash screen [setting up]");
                Animation animation;
                // The exit animation follows the navigation setting: slide left when swipe
                // navigation is on, fade out otherwise.
                if (fPrefs.isNavigationSwipe()) {
                    animation = AnimationUtils.loadAnimation(Main.this, R.anim.to_left);
                } else { 
                    animation = AnimationUtils.loadAnimation(Main.this, R.anim.fadeout);
                }
                animation.setAnimationListener(new DefAnimListener() {
                    public void onAnimationEnd(Animation animation) {
                        fLog.w("removing splash screen [animation done]");
                    }
                });
                // The view is removed in the same run as its animation is set, and the listener's
                // end callback only logs.
                view.setAnimation(animation);
                ((ViewGroup)view.getParent()).removeView(view);
            }
        }, 100);
    }
    
    /**
     * Currently does nothing.
     */
    private void adjustVisibility(String when) {
    }
    
    public void adjustVisibility() {
        // Delegates to the private overload with "after-show"; pop calls the same overload with
        // "after-hide".
        adjustVisibility("after-show");
    }
    
    public void safePush(final Controller c) {
        // do nothing if we are already on top or anywhere in the stack.
        // This is a safe version for lazy controllers.
        if (peek() == c) {
            return;
        }
        if (fControllers.contains(c)) {
            fLog.w("The controller ", c, " is already in the stack - "
                    + "WILL NOT (and don't) push it again");
            return;
        }
        push(c);
    }
    
    /**
     * Remove a controller from the main window if it is last.
     */
    public Controller safePop(final Controller c) {
        // if we are not on top of the stack, leave the stack alone.
        // This is a safe version for lazy controllers.
        Controller top = peek();
        
        // Returns null, not an exception, when the stack is empty or c is not its top, leaving the
        // stack untouched.
        if (top != c) {
            return null;
        }
        return pop();
    }
    
    public Controller pop()  {
        // An empty stack gives null.
        Controller top = fControllers.size() > 0 ? fControllers.pop() : null;
        adjustVisibility("after-hide");
        return top;
    }
    
    public Controller peek() {
        if (fControllers.size() == 0) {
            return null;
        }
        return fControllers.peek();
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Jelly Bean and later use removeOnGlobalLayoutListener; older versions use the deprecated
        // removeGlobalOnLayoutListener in onConfigChange0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // change of orientation.
            onConfigChangeJB(newConfig);
        } else {
            onConfigChange0(newConfig);
        }
    }

    private void onConfigChangeJB(final Configuration newConfig) {
        fLog.i("onConfigurationChanged(...)");
        // Both tiers are taken when the change arrives, so a controller added during the delays
        // below is not told of this change.
        final List<Controller> list1 = tier1Controllers();
        final List<Controller> list2 = tier2Controllers();
    
        // The listener waits for the first layout after the change so the root view's new size can
        // be read, then removes itself so it fires once per change.
        top().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final View top = top();
                // Visible controllers get the new size after 150 ms and hidden ones after 2000 ms,
                // so the controllers on screen adapt first.
                fHandler.postDelayed(new Runnable() {
                    public void run() {
                        int width = top.getWidth();
                        int height = top.getHeight();
                        for (Controller c: list1) {
                            fLog.i(String.format("%s --visible--> new width=%d; new height=%d", 
                                    c.getGivenName(), width, height));
                            c.onRotate(width, height);
                            c.onConfigurationChanged(newConfig);
                        }
                    }
                }, 150);
                
                fHandler.postDelayed(new Runnable() {
                    public void run() {
                        int width = top.getWidth();
                        int height = top.getHeight();
                        for (Controller c: list2) {
                            fLog.i(String.format("%s --hidden--> new width=%d; new height=%d", 
                                    c.getGivenName(), width, height));
                            c.onRotate(width, height);
                            c.onConfigurationChanged(newConfig);
                        }
                    }
                }, 2000);
                
                top.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
    
    private void onConfigChange0(final Configuration newConfig) {
        fLog.i("onConfigurationChanged(...)");
        final List<Controller> list1 = tier1Controllers();
        // Unlike the Jelly Bean path, visible controllers are updated straight away in the layout
        // callback and only the hidden ones wait 2000 ms.
        final List<Controller> list2 = tier2Controllers();
    
        top().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                final View top = top();
                int width = top.getWidth();
                int height = top.getHeight();
                for (Controller c: list1) {
                    fLog.i(String.format("%s --visible--> new width=%d; new height=%d", 
                            c.getGivenName(), width, height));
                    c.onRotate(width, height);
                    c.onConfigurationChanged(newConfig);
                }
                
                fHandler.postDelayed(new Runnable() {
                    public void run() {
                        View view = top();
                        int width = view.getWidth();
                        int height = view.getHeight();
                        for (Controller c: list2) {
                            fLog.i(String.format("%s --hidden--> new width=%d; new height=%d", 
                                    c.getGivenName(), width, height));
                            c.onRotate(width, height);
                            c.onConfigurationChanged(newConfig);
                        }
                    }
                }, 2000);
                top.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        
        // These calls run at once, before the layout listener fires, so on this path each visible
        // controller receives onConfigurationChanged twice: now without a size and later with
        // onRotate.
        for (Controller c: list1) {
            c.onConfigurationChanged(newConfig);
        }
    }
    
    
    void registerDisplayInfo() {
        // Metrics of the default display are stored in both Utils and FeedlyPreferences before any
        // controller is built, so both can serve them later.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Utils.setDisplayMetrics(metrics);
        FeedlyPreferences.setDisplayMetrics(metrics);
        fLog.i("metrics=",metrics);
        fLog.i("metrics-screen=", Utils.getScreenDiagonalSize(), " inches");
        fLog.i("metrics-kind= ", Utils.getDpiKind(), " [res-*, layout-*]");
    }

    public ViewGroup top() {
        // The framework's content frame is the root every size, inset and splash lookup in this
        // class is made against.
        return (ViewGroup) findViewById(android.R.id.content);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false means the options menu is never shown; the menu key only reaches the top
        // controller through onCreateOptionsMenu.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu key is forwarded as the hardware event "menu" to the stack's top, and false
        // keeps the system menu from being created.
        Controller controller = peek();
        if (null != controller) {
            controller.hardwareButtonPressed("menu");
        }
        return false;
    }
    
    @Override
    public boolean onSearchRequested() {
        Controller controller = peek();
        if (null != controller) {
            // Search is forwarded as "search" to the top controller, and false stops the default
            // search UI.
            controller.hardwareButtonPressed("search");
        }
        return false;
    }
    
    @Override
    public void onBackPressed() {
        Controller controller = peek();
        fLog.i("BACK-BUTTON - top controller ", controller);
        // Selector on top, or main on top without a registered "back" event, goes straight to the
        // default back handling, which ends the activity; any other top controller is asked first.
        if (controller != null && !controller.getGivenName().equals("selector")
                && (!controller.getGivenName().equals("main") || controller
                        .isRegisteredHardwareEvent("back"))) {
            if (null != controller && controller.hardwareButtonPressed("back")) {
                fLog.i("BACK-BUTTON - handled by ", controller);
                return;
            } else if (fControllers.size() <= 1) {
                fLog.i("BACK-BUTTON - calling super");
                super.onBackPressed();
            } else {
                fLog.w("Controller STACK IS: ", fControllers);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The result goes to Streets, then the callback manager, then every WM controller, and
        // last to notification observers.
        Streets.getInstance().onActivityResult(requestCode, resultCode, data);
        Application.sCallbackManager.onActivityResult(requestCode, resultCode, data);
        for (Controller c: WM.allControllers()) {
        	c.onActivityResult(requestCode, resultCode, data);
        }
        // The notification name is the request code as text, so request code 7 reaches observers
        // registered for "7".
        NotificationCenter.INSTANCE.postNotification(this, 
                String.valueOf(requestCode), resultCode, data);
    }

    private void registerWM_Protocols() {
        WM.registerProtocol(URI.create("miro://*/"), WebController.class);
        WM.registerProtocol(URI.create("http://*/"), WebController.class);
        WM.registerProtocol(URI.create("https://*/"), WebController.class);
        
        WM.registerProtocol(URI.create("ctrl://main/"), MainController.class);
        WM.registerProtocol(URI.create("ctrl://twitter/"), TwitterController.class);
        WM.registerProtocol(URI.create("ctrl://article/"), ArticleController.class);
        WM.registerProtocol(URI.create("ctrl://oauth2/"), OAuth2Controller.class);
        WM.registerProtocol(URI.create("ctrl://group/"), GroupController.class);
    }
    
    private void registerTemplatesInRegistry() {
        // Each generated template set adds its templates to the one shared TemplateRegistry
        // instance.
        templates_wm.register(TemplateRegistry.INSTANCE);
        templates_nanohttp.register(TemplateRegistry.INSTANCE);
        templates_video.register(TemplateRegistry.INSTANCE);
        templates_twitter.register(TemplateRegistry.INSTANCE);
        templates_wm.register(TemplateRegistry.INSTANCE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only keys starting with "feedly_" are forwarded; other preference keys are ignored here.
        if (key.startsWith("feedly_")) {
            fLog.i("preference has changed: ", key);
            for (Controller c: WM.allControllers()) {
                // Only controllers that implement the preference listener interface receive the
                // change.
                if (c instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
                    ((SharedPreferences.OnSharedPreferenceChangeListener)c).onSharedPreferenceChanged(prefs, key);
                }
            }
        }
    }
    
    public boolean hasOwnServiceDefined(String serviceName) {
    	// The service name is resolved against this class's package, so "SyncService" becomes
    	// "com.welvavia.feedly.SyncService", and it is compared without regard to case.
    	String name = getClass().getPackage().getName() + "." + serviceName;
    	try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SERVICES);
			if (null != info.services) {
				for (ServiceInfo i: info.services) {
					if (i.name.equalsIgnoreCase(name)) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// true or false - who cares at this stage
		}
    	// Also reached when the package has no services or its own package info cannot be found,
    	// which are both reported as false.
    	return false;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 2 is handled, and only the first grant result decides which message is
        // shown.
        if(requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Sign.showMessage("Access granted, saving will work now");
            } else {
                Sign.showError("You need to grant access to save images");
            }
        }
    }
}
