package com.welvavia.feedly;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.welvavia.feedly.nanohttp.AssetsHandler;
import com.welvavia.feedly.nanohttp.TemplateHandler;
import com.welvavia.feedly.utils.Logger;
import com.welvavia.nanohttp.Server;
import com.welvavia.nanohttp.handlers.Context;
import com.welvavia.nanohttp.handlers.Echo;
import com.welvavia.nanohttp.handlers.Root;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SyncService extends Service {
	
	/**
	 * Callers bound in the same process get this service directly through getService().
	 */
	final IBinder mBinder = new LocalBinder();
	final Logger fLog = Logger.getLogger(this.getClass().getSimpleName());
	MainController parked;
	Server fServer;

	public class LocalBinder extends Binder {
		public SyncService getService() {
			return SyncService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		fLog.i("service started");
		// every start command comes here, but the server binds its port once
		if (fServer == null && isDebuggable()) {
			startnanoHttp();
		}
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// the next start of the service binds the port again
		if (fServer != null) {
			fServer.stop();
		}
		super.onDestroy();
	}
	
	/**
	 * onPark runs before the controller is kept. A later park replaces the one held.
	 */
	void park(MainController parked) {
		parked.onPark();
		this.parked = parked;
	}
	
	MainController getParked() {
		return parked;
	}
	
	/**
	 * Returns false when the package lookup fails, so the server is only started when the flag is
	 * actually read.
	 */
	private boolean isDebuggable() {
		boolean isDebuggable = false;
		try {
			int flags = getPackageManager().
				getPackageInfo(getPackageName(),0).applicationInfo.flags;
			isDebuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
		} catch (PackageManager.NameNotFoundException e) {	}
		return isDebuggable;
	}
	
	private void startnanoHttp() {
		// start the wi server
		Server server = fServer = new Server();
		// run this on the phone's loopback address (reached through adb forward), so that no other
		// host on the network gets at the files or the eval handler
		server.setHost(getLocalIpAddress());
		server.registerHandler(new Context());
		server.registerHandler(new Root("/root/", Environment.getRootDirectory()));
		server.registerHandler(new Root("/data/", Environment.getDataDirectory()));
		server.registerHandler(new Root("/cache/", Environment.getDownloadCacheDirectory()));
		server.registerHandler(new Root("/external/", Environment.getExternalStorageDirectory()));
		server.registerHandler(new Eval("/debug/"));
		server.registerHandler(new Echo("/echo/"));
		server.registerHandler(new TemplateHandler("/miro/"));
		server.registerHandler(new AssetsHandler("/assets/", this));
		Thread t = new Thread(server);
		// As a daemon thread, the server does not keep the process alive on its own.
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Returns the first loopback address without ":", that is, IPv4. If only IPv6 loopbacks exist,
	 * it returns the last one seen. If there are none, or enumeration fails, it returns
	 * "localhost".
	 */
	private String getLocalIpAddress() {
		// the setting "feedly.nanohttp.host" (a system property, e.g. 127.0.0.1) is bound instead
		String ip = System.getProperty("feedly.nanohttp.host");
		if (ip != null) {
			return ip;
		}
		ip = "localhost";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface ntwInterface = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = ntwInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.isLoopbackAddress()) {
						// that layout for IPv6 addresses sucks
						ip = inetAddress.getHostAddress().toString();
						if (ip.indexOf(":") < 0) {
							// FIXME: support IP6 support
							return ip;
						}
					}
				}
			}
		}
		catch (SocketException ex) {
			fLog.e("Failed to get localIP address", ex.toString(), ex);
		}
		return ip;
	}
}
