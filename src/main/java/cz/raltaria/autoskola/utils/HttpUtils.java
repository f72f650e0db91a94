package cz.raltaria.autoskola.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class HttpUtils {

    private final static int CONN_TIMEOUT = 3000;

    /** Callback interface */
    public interface ProgressListener {

        /**
         * Called when progress status is changed
         * @param completed Completed, in % <0 - 100>
         */
        void onProgress(double completed);
    }

    /**
     * Download file from given URL
     * @param fileFolder Downloaded file will be in this folder
     * @param fileName Downloaded file will have this file name
     * @param urlPrefix URL prefix, usually base url, e.g. "http://www.google.com"
     * @param urlSuffix URL suffix, e.g. "search.html". If <code>null</code> or empty, urlPrefix param will be used for whole URL
     * @return <code>true</code> if download was successful, otherwise <code>false</code>
     */
	public static boolean downloadFile(String fileFolder, String fileName, String urlPrefix, String urlSuffix, ProgressListener progressListener) {
        final int BUFFER_SIZE = 5000;
		URL url;
		HttpURLConnection conn = null;
    	InputStream is;
		FileOutputStream fos;
		byte[] bufferArr = new byte[BUFFER_SIZE];
		int readLen = 0;
        long fileLength = 0;
        long fileCompletedLength = 0;
        double completed;

        File folder = new File(fileFolder);
        // The result of mkdirs is ignored because it is false for a folder that already exists.
        // The exists check covers both cases.
        folder.mkdirs();
    	if (!folder.exists()) {
    		return false;
    	}

    	File file = new File(fileFolder + "/" + fileName);

		try {
		    if (urlSuffix != null && !urlSuffix.isEmpty()) {
                url = new URL(urlPrefix + "/" + urlSuffix);
            } else {
		        url = new URL(urlPrefix);
            }
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}

		try {
			// Passing false truncates any existing file with the same name.
			fos = new FileOutputStream(file, false);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		try {
			conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setConnectTimeout(CONN_TIMEOUT);
            conn.setReadTimeout(CONN_TIMEOUT);
			conn.connect();

			is = conn.getInputStream();
            // The progress percentage is the bytes read so far over this length. For example, 2500
            // of 10000 bytes reports 25.0.
            fileLength = conn.getContentLength();

            while (true) {
                readLen = is.read(bufferArr);

                // read returns -1 at end of stream, and any non-positive count also ends the loop.
                if (readLen > 0) {
                    fileCompletedLength += readLen;
                    fos.write(bufferArr, 0, readLen);

                    if (progressListener != null && fileLength > 0) {
                        completed = fileCompletedLength * 100.0 / fileLength;
                        progressListener.onProgress(completed);
                    }
                } else {
                    is.close();
                    conn.disconnect();
                    break;
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
			try {
				fos.close();
			} catch (IOException e1) {}
			if (conn != null)
				conn.disconnect();
			return false;
		}

        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return true;
	}

	/**
	 * Get json object from server by HttpPost
	 * @param address URL address
	 * @param params JSON object with list of params to send
	 * @param addAcceptEncoding Set to true, if client can decompress the received data
     * @param allowStoreCookies Set to <code>true</code> to save cookies received from server, if param cm is not null
	 * @return Returned data
	 */
	public static String httpPostJSON(String address, JSONObject params, boolean addAcceptEncoding, CookieManager cm, boolean allowStoreCookies) {
		// Sends the JSON text exactly as toString produces it.
		return httpPost(address, params.toString(), addAcceptEncoding, cm, allowStoreCookies);
	}

    /**
     * Convert object to json (includes all fields, even null), get json object from server by HttpPost
     * @param address URL address
     * @param object Object with list of params to send
     * @param addAcceptEncoding Set to true, if client can decompress the received data
     * @param allowStoreCookies Set to <code>true</code> to save cookies received from server, if param cm is not null
     * @return Returned data
     */
    public static String httpPostJSONWithNull(String address, Object object, boolean addAcceptEncoding, CookieManager cm, boolean allowStoreCookies) {
        // serializeNulls makes null fields appear as explicit null members instead of being left
        // out.
        Gson gson = new GsonBuilder().serializeNulls().create();
        return httpPost(address, gson.toJson(object), addAcceptEncoding, cm, allowStoreCookies);
    }

    /**
     * Get json object from server by HttpPost
	 * @param address URL address
     * @param params Data to send
     * @param addAcceptEncoding Set to true, if client can decompress the received data
     * @param allowStoreCookies Set to <code>true</code> to save cookies received from server, if param cm is not null
     * @return Returned data
     */
	public static String httpPost(String address, String params, boolean addAcceptEncoding, CookieManager cm, boolean allowStoreCookies) {
		URL url;
		HttpURLConnection conn = null;
		String output = null;
		byte[] data;

		try {
            // Content-Length below is the UTF-8 byte count, not the character count. For example,
            // "é" is 1 char but 2 bytes.
            data = params.getBytes("UTF-8");
			url = new URL(address);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(CONN_TIMEOUT);
			conn.setDoOutput(true);
            conn.setDoInput(true);
			
			// Stored cookies go back as one Cookie header joined with ";".
			if (cm != null && cm.getCookieStore().getCookies().size() > 0) {
				conn.setRequestProperty("Cookie", TextUtils.join(";",  cm.getCookieStore().getCookies()));
			}

			conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            if (addAcceptEncoding) {
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }
			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(data);
			outputStream.close();

			// Any status other than 200 leaves output null, the same as an exception does.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The body is unzipped only when the server labels it gzip, whatever
                // addAcceptEncoding requested.
                if ("gzip".equals(conn.getContentEncoding())) {
                    output = readStream(new GZIPInputStream(conn.getInputStream()));
                } else {
                    output = readStream(conn.getInputStream());
                }

				if (cm != null && allowStoreCookies) {
					try {
						List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
						// Cookies are stored only while the store is empty, so the first cookies
						// received are kept for later requests.
						if (cookies != null && cm.getCookieStore().getCookies().size() <= 0) {
							for (String cookie : cookies) {
								// Each header line is stored under a null URI, and only the first
								// cookie parsed from it is kept.
								cm.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            if (conn != null) {
			    conn.disconnect();
            }
		}

		return output;
	}

    /**
     * Get params to send (HttpGet)
     * @param params List of params to send. If null, empty string will be returned
     * @return List of params, null if error
     */
    private static String getParams(Map<String, String> params) {
        StringBuilder sbParams;
        String paramsStr;

        if (params != null) {
            sbParams = new StringBuilder("?");
            //add all params to URL link
            for (String key : params.keySet()) {
                sbParams.append(key).append("=").append(params.get(key)).append("&");
            }

            try {
                paramsStr = URLEncoder.encode(sbParams.substring(0, sbParams.length() - 1), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        } else {
            paramsStr = "";
        }

        return paramsStr;
    }

    /**
     * Get output from InputStream
     * @param in InputStream to read from
     * @return Output
     */
    public static String readStream(InputStream in) {
        // Lines are joined without their terminators, so a multi-line body comes back as a single
        // line. Closing the reader also closes the given stream.
        BufferedReader reader = null;
        StringBuffer data = new StringBuffer();
        String line;

        try {
            reader = new BufferedReader(new InputStreamReader(in));
            while ((line = reader.readLine()) != null) {
                data.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return data.toString();
    }

    /**
     * Get json object from server by HttpGet
     * @param address URL address
     * @param params Query string appended after "?"
     * @return Returned data
     */
    public static String httpGet(String address, String params) {
        HttpURLConnection conn = null;
        String output = null;

        try {
            // The "?" is always appended, even when params is empty. The caller must pass params
            // already URL-encoded.
            conn = (HttpURLConnection) (new URL(address + "?" + params)).openConnection();
            conn.setConnectTimeout(CONN_TIMEOUT);

            // Any status other than 200 returns null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                output = readStream(conn.getInputStream());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return output;
    }
}
