/*
 * Sends one file and three text fields to the server as a hand-built multipart/form-data POST and
 * hands back the raw response text. The body is written in a fixed order: each text part, then the
 * file part with a content type guessed from its name, then the closing boundary. The reply is
 * read from the input stream or the error stream depending on the status code. Every IOException
 * is logged and turned into null, and the connection is always disconnected.
 */
package com.torderio.android.chat.network;

import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.TordeRioLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * Uploads a chat attachment to the server, blocking: call it off the main thread.
 */
public class UploadTask {

	private static final String LINE_END = "\r\n";

	/**
	 * Posts the file at path as multipart/form-data (fields file, type, access_token, topicId) to
	 * the server's chat/attachment and returns the answer's body, a JSON object as text: its data
	 * holds attachmentId and url (and thumb, width, height for an image). Null when the file or
	 * the server cannot be reached.
	 *
	 * @param type "image" or "voice"
	 */
	public static String uploadAttachment(String path, String type, String accessToken, String topicId) {
		File file = new File(path);
		// A boundary such as "TordeRio" followed by the 32 hex digits of a UUID without dashes is
		// very unlikely to occur inside the file's bytes.
		String boundary = "TordeRio" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = null;
		try {
			// The URL comes from TordeRioWS's base URL, so TordeRioWS.initialize must have run
			// before an upload.
			conn = (HttpURLConnection) new URL(TordeRioWS.getInstance().getBaseUrl() + "chat/attachment").openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			// Opening the output stream starts the request, so every request property has to be
			// set above this line.
			OutputStream os = conn.getOutputStream();
			try {
				writeField(os, boundary, "type", type);
				writeField(os, boundary, "access_token", accessToken);
				writeField(os, boundary, "topicId", topicId);

				// The type comes from the file name alone. For example, "photo.jpg" gives
				// "image/jpeg", while an unknown extension falls back to application/octet-stream.
				String contentType = URLConnection.guessContentTypeFromName(file.getName());
				if (contentType == null) {
					contentType = "application/octet-stream";
				}
				write(os, "--" + boundary + LINE_END);
				write(os, "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END);
				write(os, "Content-Type: " + contentType + LINE_END + LINE_END);
				InputStream fis = new FileInputStream(file);
				try {
					StorageUtil.copyStream(fis, os);
				} finally {
					fis.close();
				}
				// The CRLF ends the file's bytes, and the boundary with two trailing dashes closes
				// the whole body.
				write(os, LINE_END + "--" + boundary + "--" + LINE_END);
			} finally {
				os.close();
			}

			// A status of 400 or more puts the body on the error stream, so an error reply is
			// returned just like a success and the caller must inspect its JSON. Null results when
			// the connection offers no stream.
			InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (is == null) {
				return null;
			}
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				StorageUtil.copyStream(is, body);
				String result = body.toString("UTF-8");
				TordeRioLog.d("upload " + type + ": " + result);
				return result;
			} finally {
				is.close();
			}
		} catch (IOException e) {
			// Only IOException is caught here, and the finally block below still disconnects.
			TordeRioLog.e("upload " + type + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void writeField(OutputStream os, String boundary, String name, String value) throws IOException {
		write(os, "--" + boundary + LINE_END);
		write(os, "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END);
		// A null value is sent as an empty part rather than being left out.
		write(os, (value == null ? "" : value) + LINE_END);
	}

	private static void write(OutputStream os, String text) throws IOException {
		os.write(text.getBytes("UTF-8"));
	}
}
