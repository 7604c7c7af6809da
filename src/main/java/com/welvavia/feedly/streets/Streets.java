/*
 * Keeps one application-wide holder, reachable through getInstance once constructed, that creates
 * the app's outside services lazily, each bound to the main Activity. It fans lifecycle,
 * preference and session calls out to the list built in the constructor. It also builds default
 * HTTP requests, picks a media resolver for a URL, loads three URL filters from assets on a worker
 * thread, and starts and binds the sync and audio Android services when the main activity declares
 * them. When the preferences screen returns with its request code, every listed service is
 * revalidated.
 */
package com.welvavia.feedly.streets;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.text.Html;

import com.welvavia.feedly.AudioService;
import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.IConstants;
import com.welvavia.feedly.Main;
import com.welvavia.feedly.SyncService;
import com.welvavia.feedly.action.ShowPreferencesAction;
import com.welvavia.feedly.utils.Logger;
import com.welvavia.feedlyremotelib.RemoteRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Steets is singleton container for holding different streets per session.
 * Instances of service protocol stacks are associated with the session.
 */
public class Streets implements IConstants {

	/**
	 * Set by the constructor, so getInstance returns null until a Streets exists and returns the
	 * most recently built one afterwards.
	 */
	private static Streets instance;
	private final static Logger sLog = Logger.getLogger("streets");
	public static String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
	static List<String> READ_STREAM = Arrays.asList("read_stream");

	/**
	 * Only services in this list receive the init, uninit, preference, session and activity
	 * callbacks.
	 */
	final List<Service> mServices = new ArrayList<Service>();
	final Main fMain;
	private final FeedlyPreferences prefs;

	Instapaper instapaper;
	Bitly bitly;
	Twitter twitter;
	YouTube youtube;
	TinyFeedly tinyFeedly;
	GoogleLogin googleLogin;
	AVResolver avresolver;
	AudioResolver audio;
	Dummy dummy;
	private String fUser;

	/**
	 * A sync service that is used to sync with the back end.
	 */
	SyncService mSyncService;
	AudioService mAudioService;
	boolean fSyncServiceStart = false;
	boolean fAudioServiceStart = false;
	boolean fSyncServiceBound = false;
	boolean fAudioServiceBound = false;

	public Streets(Main m) {
		fMain = m;
		instance = this;
		prefs = FeedlyPreferences.INSTANCE;
		/** Build list of services **/
		mServices.add(getBitly());
		mServices.add(getInstapaper());
		mServices.add(getTwitter());
		mServices.add(getAVResolver());
		mServices.add(getYouTube());
		mServices.add(getDummy());
		mServices.add(getTinyFeedly());
		mServices.add(getGooglePlus());

		// Whether each Android service is started is decided once, here, from the activity's
		// declaration.
		fSyncServiceStart = fMain.hasOwnServiceDefined("SyncService");
		fAudioServiceStart = fMain.hasOwnServiceDefined("AudioService");
	}

	public static Streets getInstance() {
		return instance;
	}

	/**
	 * The setting "feedly.services.base" (a system property, e.g. http://127.0.0.1:8099) points the
	 * outside services' hosts at a local replacement; unset, the URL stays as it is.
	 */
	static String local(String url) {
		String base = System.getProperty("feedly.services.base");
		return base == null ? url : url.replaceFirst("^https?://[^/]+", base);
	}

	public void init() {
		for (Service service : mServices) {
			service.init();
		}
	}

	public void uninit() {
		for (Service service : mServices) {
			service.uninit();
		}
	}

	public void preferencesMayHaveChanged() {
		for (Service service : mServices) {
			service.preferencesMayHaveChanged();
		}
	}

	public void clearSession() {
		for (Service service : mServices) {
			service.clearSession();
		}
	}

	/**
	 * Creates a default RemoteRequest instance.
	 * 
	 * @return an HTTP Remote request for generic purposes.
	 */
	public RemoteRequest newHttpRequest() {
		// Each call returns a new GET request with fixed timeouts and string output, which callers
		// such as Instapaper then give a URL.
		RemoteRequest rr = new RemoteRequest();
		rr.setMethod(RemoteRequest.EMethod.GET);
		rr.setConnectTimeout(3000);
		rr.setReadTimeout(5000);
		rr.setOutputFormat(RemoteRequest.EOutputFormat.STRING);
		return rr;
	}

	public Instapaper getInstapaper() {
		if (instapaper == null) {
			instapaper = new Instapaper();
			instapaper.setContext(fMain);
		}
		return instapaper;
	}

	public Twitter getTwitter() {
		if (twitter == null) {
			twitter = new Twitter();
			twitter.setContext(fMain);
		}
		return twitter;
	}

	public Bitly getBitly() {
		if (bitly == null) {
			bitly = new Bitly();
			bitly.setContext(fMain);
		}
		return bitly;
	}

	public TinyFeedly getTinyFeedly() {
		if (tinyFeedly == null) {
			tinyFeedly = new TinyFeedly();
			tinyFeedly.setContext(fMain);
		}
		return tinyFeedly;
	}

	public GoogleLogin getGooglePlus() {
		if (googleLogin == null) {
			googleLogin = new GoogleLogin();
			googleLogin.setContext(fMain);
		}
		return googleLogin;

	}

	/**
	 * Services see the result before revalidation runs.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (Service service : mServices) {
			service.onActivityResult(requestCode, resultCode, data);
		}
		// request code 1: the preferences screen has returned
		if (requestCode == ShowPreferencesAction.REQUEST_CODE) {
			preferencesMayHaveChanged();
		}
	}

	public void onStart() {
		for (Service service : mServices) {
			service.onStart();
		}
	}

	/**
	 * Called when the activity is stopped.
	 */
	public void onStop() {
		for (Service service : mServices) {
			service.onStop();
		}
	}

	public YouTube getYouTube() {
		if (youtube == null) {
			youtube = new YouTube();
			youtube.setContext(fMain);
		}
		return youtube;
	}

	public AVResolver getAVResolver() {
		if (avresolver == null) {
			avresolver = new AVResolver();
			avresolver.setContext(fMain);
		}
		return avresolver;
	}

	/**
	 * This resolver is not added to mServices, so it receives none of the fanned-out lifecycle
	 * calls.
	 */
	AudioResolver getAudioResolver() {
		if (audio == null) {
			audio = new AudioResolver();
			audio.setContext(fMain);
		}
		return audio;
	}

	/**
	 * Given a URL, this will attempt to find an object that can resolve it.
	 * 
	 * @param url
	 *            of the media resource to resolve
	 * @return resolver to resolve the stream with. will be null if no resolver
	 *         exists.
	 */
	public IVideoStreamResolver findVideoStreamResolver(String url) {
		// Order matters: the first resolver returning metadata wins, so audio is tried before
		// YouTube and the general AV resolver, and each is created on first need.
		for (IVideoStreamResolver resolver : new IVideoStreamResolver[] {
				getAudioResolver(), getYouTube(), getAVResolver() }) {
			if (resolver.getVideoMeta(url) != null) {
				return resolver;
			}
		}
		return null;
	}

	public Dummy getDummy() {
		if (dummy == null) {
			dummy = new Dummy();
			dummy.setContext(fMain);
		}
		return dummy;
	}

	public Html.ImageGetter getImageGetter() {
		return null;
	}

	public Html.ImageGetter getNullImageGetter() {
		return new NullImageFetcher();
	}

	/**
	 * Filled asynchronously by load; until that task runs, each is in its freshly constructed
	 * state.
	 */
	Filter visualExcludes = new Filter();
	Filter tinyIncludes = new Filter();
	Filter tinyExcludes = new Filter();

	public Filter getVisualExcludes() {
		return visualExcludes;
	}

	public Filter getTinyIncludes() {
		return tinyIncludes;
	}

	public Filter getTinyExcludes() {
		return tinyExcludes;
	}

	/**
	 * Loads a filter from the application assets.
	 */
	private void loadFilter(String resource, Filter filter) {
		AssetManager am = fMain.getAssets();
		try {
			// A missing or unreadable asset is logged and not rethrown, so the remaining filters
			// still load.
			InputStream is = am.open(resource);
			filter.loadFrom(is);
			sLog.i("There are ", filter.size(), " items in ", resource);
		} catch (Exception e) {
			sLog.e("Problem loading ", resource, e);
		}
	}

	public void load() {
		// The filters load in the background while binding starts at once on the calling thread,
		// so readers may see the filters before they are filled.
		Tasker.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				loadFilter("json/tinyurl_exclude.json", getTinyExcludes());
				loadFilter("json/tinyurl_include.json", getTinyIncludes());
				loadFilter("json/VisualExcludes.json", getVisualExcludes());
			}
		});
		doBindServices();
	}

  public void onUserIdentified(String user) {
    // Twitter state is cleared only when a known user changes: the first user leaves it alone, the
    // same user again does nothing, and a different user, or null after a user, clears the token
    // and name.
    boolean clearTwitter = false;
    if (fUser != null) {
      clearTwitter = !fUser.equals(user);
    }
    if (clearTwitter) {
      // The token is stored under the Twitter user, so it is cleared before the user.
      prefs.setTwitterAccessToken(null, prefs.getTwitterUser());
      prefs.setTwitterUser(null);
    }
    fUser = user;
  }
  
  public String getUser() {
    return fUser;
  }
  
  public void logout() {
    clearSession();
  }
  
  /**
   * True only while the sync service connection is established.
   */
  public boolean canPark() {
    return mSyncService != null;
  }
  
  void doBindServices() {
    // Both flags come from the constructor; when neither service is declared, nothing is started.
    if (!fSyncServiceStart && !fAudioServiceStart) {
      sLog.i("services are disabled.");
      return;
    } 
    
    if (fSyncServiceStart) {
      sLog.i("services SyncService - START");
      doBindSyncService();
    }
    
    if (fAudioServiceStart) {
      sLog.i("services AudioService - START");
      doBindAudioService();
    }
  }

  private void doBindSyncService() {
    // Skipped once connected. startService comes first so the service keeps running as a started
    // service after unbinding, and the bind result is kept for doUnbindServices.
    if (mSyncService == null) {
      Intent serviceIntent = new Intent(this.fMain, SyncService.class);
      fMain.startService(serviceIntent);
      fSyncServiceBound = fMain.bindService(new Intent(this.fMain, SyncService.class), mSyncConnection,
          Context.BIND_WAIVE_PRIORITY);
    }
  }

  private void doBindAudioService() {
    if (mAudioService == null) {
      Intent serviceIntent = new Intent(this.fMain, AudioService.class);
      fMain.startService(serviceIntent);
      fAudioServiceBound = fMain.bindService(new Intent(this.fMain, AudioService.class),
          mAudioConnection, Context.BIND_AUTO_CREATE);
    }
  }

  void doUnbindServices() {
    // Only bindings that bindService reported as successful are unbound, and references and flags
    // are cleared so a later bind starts fresh.
    if (fAudioServiceBound) {
      sLog.i("services AudioService - STOP");
      fMain.unbindService(mAudioConnection);
      mAudioService = null;
      fAudioServiceBound = false;
    }
    if (fSyncServiceBound) {
      sLog.i("services SyncService - STOP");
      fMain.unbindService(mSyncConnection);
      mSyncService = null;
      fSyncServiceBound = false;
    }
  }

  private ServiceConnection mAudioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The cast expects the binder to be the service's in-process LocalBinder.
      mAudioService = ((AudioService.LocalBinder) service).getService();
      sLog.i("Audio Service CONNECTED");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      mAudioService = null;
      sLog.i("Audio Service DISCONNECTED");
    }
  };

  private ServiceConnection mSyncConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      mSyncService = ((SyncService.LocalBinder) service).getService();
      sLog.i("Sync Service CONNECTED");

    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      mSyncService = null;
      sLog.i("Sync Service DISCONNECTED");
    }
  };
  
  /**
   * Binding completes asynchronously through mSyncConnection, so this may return null until
   * onServiceConnected has run; the same applies to getAudioService.
   */
  public SyncService getSyncService() {
    doBindServices();
    return mSyncService;
  }
  
  public AudioService getAudioService() {
    doBindServices();
    return mAudioService;
  }
  
  public void unbindServices() {
    doUnbindServices();
  }
}
