/*
 * Sends form-encoded POST requests to one configured server endpoint and passes the JSON reply
 * back through a callback. Each public request method puts a Method name and its fields into a
 * map. encodeParams turns that map into a body string, and postRequest sends it on an AsyncTask.
 * The base URL, optional SSL context and both timeouts are read when each task runs, so setBaseUrl
 * must be called before any request. For a task that is not cancelled, callbacks arrive as
 * onStart, then onFinish, then exactly one of onSuccess or onError.
 */
package com.caldavia.brasanor.network;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TxnServerClient {
	/**
	 * Empty until setBaseUrl is called; an empty or malformed value makes new URL throw inside the
	 * task, which then ends as error M004.
	 */
	private String baseUrl = "";

	private SSLContext sslContext;	// null이면 시스템 기본 인증서 검증을 사용한다.
	
	/**
	 * Both timeouts are in milliseconds, so each wait is capped at 30 seconds; they are read when
	 * the background task runs, not when the request method is called.
	 */
	private int connectTimeout = 30000;
	private int readTimeout = 30000;
	
	/**
	 * Callbacks for one request; AsyncTask delivers them on the main thread, and onError receives
	 * one of the string codes chosen in onPostExecute.
	 */
	public interface ResponseListener {
		void onError(String errCode);
		void onStart();
		void onSuccess(String result);
		void onFinish();
	}
	
	/**
	 * Builds key=value pairs URL-encoded as UTF-8 on both sides; a null value becomes an empty
	 * value, so a null DeviceID yields "DeviceID=". Pair order follows HashMap iteration, which is
	 * not guaranteed to match insertion order, and an empty map yields an empty string.
	 */
	private String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for(Map.Entry<String, String> entry : params.entrySet()) {
			// The flag puts '&' only between pairs, so two entries give for example
			// "Method=a&TxnID=b" with no leading or trailing separator.
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * SSL 접속을 위해 인증서를 무시한다.
	 * 
	 * @param con
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	@SuppressLint("BadHostnameVerifier")
	private static void allowAllSsl(HttpsURLConnection con)
			throws KeyManagementException, NoSuchAlgorithmException {

		// SSL 접속을 위해 인증서를 무시한다.
		javax.net.ssl.TrustManager[] trustAllCerts = new javax.net.ssl.X509TrustManager[] { new javax.net.ssl.X509TrustManager() {
			@Override
			@SuppressLint("TrustAllX509TrustManager")
			public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
			}

			@Override
			@SuppressLint("TrustAllX509TrustManager")
			public void checkServerTrusted(X509Certificate[] arg0, String arg1) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		} };

		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustAllCerts, new java.security.SecureRandom());
		con.setSSLSocketFactory(sc.getSocketFactory());
		con.setHostnameVerifier(new HostnameVerifier() {
			@Override
			@SuppressLint("BadHostnameVerifier")
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}

	/**
	 * doInBackground returns the body String on HTTP 200, the Integer status code on any other
	 * status, and 0 after any exception; onPostExecute counts only a String whose top level is a
	 * JSON object as success.
	 */
	@SuppressLint("StaticFieldLeak")
	private void postRequest(final String params, final ResponseListener listener) {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... o) {
				URL url = null;
				HttpURLConnection con = null;
				DataOutputStream wr = null;
				BufferedReader in = null;
				OutputStream os = null;
				
				try {
					url = new URL(baseUrl);

					con = (HttpURLConnection) url.openConnection();
					// The configured SSL context replaces the socket factory only for HTTPS
					// connections; plain HTTP URLs never use it.
					if (con instanceof HttpsURLConnection) {
						if (sslContext != null) {
							((HttpsURLConnection) con).setSSLSocketFactory(sslContext.getSocketFactory());
						}
					}
					con.setReadTimeout(readTimeout);
					con.setConnectTimeout(connectTimeout);
					con.setRequestMethod("POST");
					con.setRequestProperty("Connection", "Keep-Alive");
					con.setRequestProperty("Charset", "UTF-8");
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// The body is URL-encoded and therefore ASCII, so its byte count equals its
					// character count, e.g. "Method=a" is 8 bytes.
					con.setRequestProperty("Content-Length", params.getBytes().length + "");
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.connect();
					
					os = con.getOutputStream();
					wr = new DataOutputStream(os);

					// post 데이터를 보낸다.
					wr.write(params.getBytes());
					wr.flush();
					wr.close();

					// 응답을 리턴한다.
					final int responseCode = con.getResponseCode();

					// Only 200 counts as a readable reply; other statuses such as 201 or 204 go to
					// the else branch and end as M004.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						con.getContentLength();

						in = new BufferedReader(new InputStreamReader(con.getInputStream()));
						String line;
						StringBuilder buf = new StringBuilder();

						// Lines are joined without their line breaks, which JSON parsing
						// tolerates. A cancel stops reading early, and AsyncTask then calls
						// onCancelled instead of onPostExecute, so the listener gets no final
						// callback.
						while(!isCancelled() && (line = in.readLine()) != null) {
							buf.append(line);
						}
						in.close();

						return buf.toString();
					} else {
						// Boxed as an Integer, so onPostExecute sees a non-String and reports
						// M004.
						return responseCode;
					}
				} catch (Exception e) {
					// Any failure while connecting, writing or reading, including a timeout, falls
					// through to the return of 0 after cleanup.
					e.printStackTrace();
				} finally {
					// Each stream is closed in its own try, so one failing close does not skip the
					// others or the disconnect.
					try {
						if(wr != null)
							wr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					try {
						if(in != null)
							in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if(os != null) {
						try {
							os.flush();
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if(con != null) {
						con.disconnect();
					}
				}

				// Reached only after a caught exception, since both branches of the try return.
				return 0;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Runs on the main thread before doInBackground starts, so onStart precedes the
				// network call.
				listener.onStart();
			}

			@Override
			protected void onPostExecute(Object o) {
				listener.onFinish();

				// Non-String results come from a non-200 status or a caught exception, and both
				// end as M004.
				if (o instanceof String) {
					try {
						// nextValue parses only the first JSON value. A top-level array, string or
						// number is rejected as M005, and empty or non-JSON text throws and also
						// gives M005.
						JSONTokener tk = new JSONTokener((String) o);
						Object result = tk.nextValue();

						if (result instanceof JSONObject) {
							// The raw response text is passed on rather than the parsed
							// JSONObject, so the listener parses it itself.
							listener.onSuccess((String) o);
						} else {
							listener.onError("M005"); // 서버 응답 메시지가 형식에 맞지않을 경우
						}
					} catch (JSONException e) {
						e.printStackTrace();

						listener.onError("M005"); // 서버 응답 메시지가 형식에 맞지않을 경우
					}
				} else {
					listener.onError("M004");  // 응답오류
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}
		}.execute();
	}
	
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	/**
	 * Like every request method here, this returns as soon as the task starts. The
	 * UnsupportedEncodingException branch cannot fire, because Java always supports UTF-8; if it
	 * did, no request would start and the listener would get no callback.
	 */
	public void requestServerTime(final String deviceId, final ResponseListener listener) {
		final Map<String, String> params = new HashMap<>();

		params.put("Method", "get_ServerTime");
		params.put("DeviceID", deviceId);

		try {
			postRequest(encodeParams(params), listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null txnId is still posted, as an empty TxnID value.
	 */
	public void requestXTxn(String deviceId, String txnId, ResponseListener listener) {
		final Map<String, String> params = new HashMap<>();

		params.put("Method", "get_XTxn");
		params.put("DeviceID", deviceId);
		params.put("TxnID", txnId);

		try {
			postRequest(encodeParams(params), listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * None of the six fields is checked before sending; each goes out as its own form field.
	 */
	public void requestSignupDevice(String userIdNum, String activPwd, String deviceData, String pushId, String deviceOs, ResponseListener listener) {
		final Map<String, String> params = new HashMap<>();

		params.put("Method", "signup_Device");
		params.put("UserIdNum", userIdNum);
		params.put("ActivPwd", activPwd);
		params.put("DeviceData", deviceData);
		params.put("PushID", pushId);
		params.put("DeviceOS", deviceOs);

		try {
			postRequest(encodeParams(params), listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the same device fields as requestSignupDevice, without UserIdNum and ActivPwd, and
	 * adds DeviceID.
	 */
	public void requestUpdatePerso(String deviceId, String deviceData, String pushId, String deviceOs, ResponseListener listener) {
		final Map<String, String> params = new HashMap<>();

		params.put("Method", "update_Perso");
		params.put("DeviceID", deviceId);
		params.put("DeviceData", deviceData);
		params.put("PushID", pushId);
		params.put("DeviceOS", deviceOs);

		try {
			postRequest(encodeParams(params), listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike requestSignupDevice, this request sends no ActivPwd or DeviceOS.
	 */
	public void requestSimpleSignup(String userIdNum, String deviceData, String pushId, ResponseListener listener) {
		final Map<String, String> params = new HashMap<>();

		params.put("Method", "simple_Signup");
		params.put("UserIdNum", userIdNum);
		params.put("DeviceData", deviceData);
		params.put("PushID", pushId);

		try {
			postRequest(encodeParams(params), listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only tasks that run after this call pick up the new context.
	 */
	public void setSslContext(SSLContext sslCtx) {
		this.sslContext = sslCtx;
	}
	
	public void requestXTxnList(String deviceId, ResponseListener listener) {
		final Map<String, String> params = new HashMap<>();

		params.put("Method", "get_XTxnList");
		params.put("DeviceID", deviceId);

		try {
			postRequest(encodeParams(params), listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call starts its own task, and repeated calls for the same TxnID are not merged.
	 */
	public void requestCancelTxn(String deviceId, String txnId, ResponseListener listener) {
		final Map<String, String> params = new HashMap<>();

		params.put("Method", "cancel_Txn");
		params.put("DeviceID", deviceId);
		params.put("TxnID", txnId);

		try {
			postRequest(encodeParams(params), listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The order of fields in the body follows the HashMap, not this argument list.
	 */
	public void requestCheckUpdate(String verNo, String osType, String deviceId, ResponseListener listener) {
		final Map<String, String> params = new HashMap<>();

		params.put("Method", "check_Update");
		params.put("VerNo", verNo);
		params.put("OsType", osType);
		params.put("DeviceID", deviceId);

		try {
			postRequest(encodeParams(params), listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts six fields including Method; any null argument is sent as an empty field rather than
	 * left out.
	 */
	public void requestVerifySignOtp(String deviceId, String txnId, String signOtp, String signStamp, String esn, ResponseListener listener) {
		final Map<String, String> params = new HashMap<>();

		params.put("Method", "verify_SignOTP");
		params.put("DeviceID", deviceId);
		params.put("TxnID", txnId);
		params.put("SignOTP", signOtp);
		params.put("SignStamp", signStamp);
		params.put("ESN", esn);

		try {
			postRequest(encodeParams(params), listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public void requestDevInfo(String deviceId, ResponseListener listener) {
		final Map<String, String> params = new HashMap<>();

		params.put("Method", "get_DevInfo");
		params.put("DeviceID", deviceId);

		try {
			postRequest(encodeParams(params), listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Timestamp is sent as the caller's string, changed only by URL encoding, e.g. ':' becomes
	 * %3A.
	 */
	public void requestConfirmSignup(String deviceId, String otp, String timestamp, ResponseListener listener) {
		final Map<String, String> params = new HashMap<>();

		params.put("Method", "confirm_Signup");
		params.put("DeviceID", deviceId);
		params.put("OTP", otp);
		params.put("Timestamp", timestamp);

		try {
			postRequest(encodeParams(params), listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public void requestRegisterDevice(String deviceId, String pushId, String deviceOs, ResponseListener listener) {
		final Map<String, String> params = new HashMap<>();

		params.put("Method", "register_Device");
		params.put("DeviceID", deviceId);
		params.put("PushID", pushId);
		params.put("DeviceOS", deviceOs);

		try {
			postRequest(encodeParams(params), listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The outcome arrives only through the listener; this method returns nothing.
	 */
	public void requestSetXDevInfo(String deviceId, String deviceName, String esn, ResponseListener listener) {
		final Map<String, String> params = new HashMap<>();

		params.put("Method", "set_XDevInfo");
		params.put("DeviceID", deviceId);
		params.put("DeviceName", deviceName);
		params.put("ESN", esn);

		try {
			postRequest(encodeParams(params), listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
