package com.welvavia.feedlyremotelib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to deal with all HTTP communications.
 * 
 */
public class HttpUtil {

	private final static Logger sLog = Logger.getLogger("rview.http");
	private static final int HTTP_STATUS_OK = 200;
	private static final int HTTP_STATUS_PERM_REDIRECT = 301;
	@SuppressWarnings("unused")
	private static final int HTTP_STATUS_TEMP_REDIRECT = 302;
	private static String sUserAgent;

	/**
	 * if necessary, calculates the user-agent string to use by all requests to the Feedly API
	 */
	public synchronized static void init(Context context) {
		// Both the null check and the assignment happen under the class lock, so concurrent
		// callers compute the agent only once; readers take the same lock before using it.
		if (sUserAgent == null) {
			prepareUserAgent(context);
		}
	}

	/**
	 * sets the static user agent property
	 */
	private static void prepareUserAgent(Context context) {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// Built from the package name and version name, for example "com.example/1.2 (Linux;
			// Android)".
			sUserAgent = String.format("%s/%s (Linux; Android)", info.packageName, info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			sLog.e("Couldn't find package information in PackageManager", e);
			// A fixed fallback keeps the header non-null even when package lookup fails.
			sUserAgent = "unknown (Linux; Android)";
		}
		sLog.i("user agent=", sUserAgent);
	}

	/**
	 * takes a request and reads it data, converting it into the proper output format
	 * 
	 * @param request
	 * @return a RemoteResponse
	 * @throws IOException - if the url is invalid, or an error occurred accessing the url
	 */
	private static RemoteResponse getUrlContent(RemoteRequest request) throws IOException, HttpException {
		// read the user agent
		String useragent;
		// Same lock as init, so a value written there is visible here; it stays null if init was
		// never called.
		synchronized (HttpUtil.class) {
			useragent = sUserAgent;
		}
		URL url;
		HttpURLConnection connection;
		try {
			url = new URL(request.getUrl());
			connection = (HttpURLConnection) url.openConnection();
			// A per-request user agent overrides the shared one.
			connection.setRequestProperty("User-Agent", request.getUserAgent() != null ? request.getUserAgent() : useragent);
			Map<String, String> headers = request.getHeaders();
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// Zero or negative values leave the connection's default timeouts in place.
			if (request.getReadTimeout() > 0) {
				connection.setReadTimeout(request.getReadTimeout());
			}
			if (request.getConnectTimeout() > 0) {
				connection.setConnectTimeout(request.getConnectTimeout());
			}
		} catch (Exception e) {
			// Any failure while building the URL or setting up the connection is reported as an
			// invalid URL, and the original cause is dropped.
			throw new IOException("invalid url " + request.getUrl());
		}
		// handle POST or PUT requests
		if (request.getMethod() == RemoteRequest.EMethod.POST || request.getMethod() == RemoteRequest.EMethod.PUT) {
			// Only POST and PUT send a body; every other method keeps the connection default.
			connection.setRequestMethod(request.getMethod().toString());
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			connection.setDoOutput(true);
			Writer wr = new OutputStreamWriter(new BufferedOutputStream(connection.getOutputStream()), "UTF-8");
			try {
				// send the request
				wr.write(request.getData());
			} finally {
				// Closing the writer flushes the buffered body before the response is read.
				wr.close();
			}
		}

		// read and return the response
		InputStream in = null;
		try {
			// read the raw bytes
			int statusCode = connection.getResponseCode();
			// Only 200 counts as success; any other status, redirects included, raises an
			// HttpException that carries the code.
			if (statusCode != HTTP_STATUS_OK) {
				throw new HttpException(statusCode, request.getUrl() + " - Invalid response from server: " + connection.getResponseMessage());
			}
			in = new BufferedInputStream(connection.getInputStream());
			if (request.getOutputFormat() == RemoteRequest.EOutputFormat.STREAM) {
				// The stream is handed over open and unread, so the caller owns it and must close
				// it.
				return new RemoteResponse(in, connection.getHeaderFields());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			if (request.getOutputFormat() == RemoteRequest.EOutputFormat.STRING) {
				// convert into a string using the content type's charset
				String encoding = "UTF-8";
				// The charset is read from the Content-Type's charset parameter, and UTF-8 is used
				// when it is missing or not a supported charset name.
				String contentType = connection.getContentType();
				int charsetAt = contentType != null ? contentType.toLowerCase().indexOf("charset=") : -1;
				String contentEncoding = charsetAt >= 0 ? contentType.substring(charsetAt + 8).split(";")[0].trim() : null;
				try {
					// Charset.isSupported throws on an illegal name, which is caught below so
					// decoding falls back to UTF-8.
					if (contentEncoding != null && Charset.isSupported(contentEncoding)) {
						encoding = contentEncoding;
					}
				} catch (Exception ignore) {
					// maybe the encoding is invalid?
					sLog.w("unsupported encoding [", contentEncoding, "], trying UTF-8!");
				}
				in.close();
				return new RemoteResponse(new String(out.toByteArray(), encoding), connection.getHeaderFields());
			}
			in.close();
			return new RemoteResponse(out.toByteArray(), connection.getHeaderFields());
		} catch (IOException e) {
			// The input stream is closed only on IOException; an HttpException thrown above leaves
			// it unopened.
			if (in != null) {
				in.close();
			}
			throw e;
		}
	}

	/**
	 * performs an http request, handling token refresh operations if necessary
	 * 
	 * @param request - the HTTP request
	 * @return a RemoteResponse
	 */
	public static RemoteResponse doRequest(RemoteRequest request) throws UnsupportedEncodingException, IOException, HttpException,
			JSONException {
		RemoteResponse response;
		Map<String, String> headers = request.getHeaders();
		SessionInfo session = request.getSession();
		// The access token is added only when there is a session and the request needs auth; a
		// header map is created if the request had none.
		if (session != null && request.getAuthRequired()) {
			if (headers == null) {
				headers = new HashMap<String, String>();
				request.setHeaders(headers);
			}
			headers.put("X-Feedly-Access-Token", session.getAccessToken());
		}
		try {
			response = getUrlContent(request);
		} catch (HttpException e) {
			// On a 401 the token is refreshed and the request retried exactly once; a second
			// failure goes to the caller.
			if (e.getStatusCode() == 401 && request.getAuthRequired()) {
				HttpUtil.refreshToken(session);
				// Writing into the same map also updates the request's headers, because setHeaders
				// was given this map.
				headers.put("X-Feedly-Access-Token", session.getAccessToken());
				response = getUrlContent(request);
			} else {
				sLog.e("error refreshing token");
				throw e;
			}
		}
		return response;
	}

	/**
	 * returns the value of the specified header in the given connection
	 * 
	 * @param connection - the http url connection
	 * @param name - the header to read
	 * @return the String value of the header or null if the header was not not there
	 */
	private static String header(HttpURLConnection connection, String name) {
		Map<String, List<String>> headers = connection.getHeaderFields();
		// The lookup uses the exact key, so it depends on the case of the header name the
		// connection reports.
		List<String> values = headers.get(name);
		if (values != null && !values.isEmpty()) {
			return values.get(0);
		}
		return null;
	}

	/**
	 * issues a refresh token request and updates the given sessionInfo , if successful
	 */
	static void refreshToken(SessionInfo session) throws HttpException, IOException, JSONException {
		if (session == null) {
			// A missing session is reported as a 401, the same code an expired token would give.
			throw new HttpException(401, "null token");
		}

		// generate the json request
		JSONObject json = new JSONObject();
		json.put("refresh_token", session.getRefreshToken());
		json.put("client_id", "YOUR_CLIENT_ID");
		json.put("client_secret", "YOUR_CLIENT_SECRET");
		json.put("grant_type", "refresh_token");

		// generate the http request
		RemoteRequest request = new RemoteRequest();
		// Auth stays off so this request never adds a token of its own.
		request.setAuthRequired(false);
		request.setData(json.toString());
		request.setMethod(RemoteRequest.EMethod.POST);
		request.setOutputFormat(RemoteRequest.EOutputFormat.STRING);
		request.setUrl("https://cloud.feedly.com/v3/auth/token");
		// do it
		RemoteResponse response = getUrlContent(request);
		// grab the tokens from the JSON response
		JSONObject result = new JSONObject(response.getString());
		String token = result.getString("access_token");
		session.setAccessToken(token);
		// expires_in is in seconds; 3600 becomes an expiry one hour (3,600,000 ms) from now.
		session.setExpiry(System.currentTimeMillis() + result.getLong("expires_in") * 1000L);
	}
}
