/*
 * Background task that fetches an XML string list with a blocking GET and parses it with a pull
 * parser. Each entry becomes a Strings record tagged with the language code, and the list is
 * stored through DaoManager. Any failure is logged and reported as a count of 0, which
 * onPostExecute logs on the main thread.
 */
package com.torderio.android.core.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Strings;
import com.torderio.android.core.utility.TordeRioLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the texts of one language, an XML of
 * {@code <resources><string name="key">value</string>...</resources>}, and stores each as a
 * Strings row of that language's code. execute(url of the XML).
 */
public class DownloadXMLTask extends AsyncTask<String, Void, Integer> {

	private Context context;
	private String code;
	/**
	 * Whether the track answer carried no language list.
	 */
	private boolean isNull;

	public DownloadXMLTask(Context context, String code, boolean isNull) {
		this.context = context;
		this.code = code;
		this.isNull = isNull;
	}

	@Override
	protected Integer doInBackground(String... urls) {
		try {
			// Only the first URL passed to execute is used.
			List<Strings> list = parse(TordeRioWS.httpRequest(urls[0]));
			DaoManager.getInstance(context).addStringsToDB(code, list);
			return list.size();
		} catch (Exception e) {
			TordeRioLog.e("Language " + code + " not loaded: " + e);
			// A result of 0 stands both for a failure and for an XML with no string entries.
			return 0;
		}
	}

	@Override
	protected void onPostExecute(Integer count) {
		TordeRioLog.d("Language " + code + ": " + count + " strings");
	}

	private List<Strings> parse(String xml) throws Exception {
		List<Strings> list = new ArrayList<Strings>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			// Only string elements count. For example, a string element named "ok" with text "OK"
			// gives key "ok" and value "OK", and other tags are skipped.
			if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
				Strings str = new Strings();
				// A missing name attribute gives a null key.
				str.setKey(parser.getAttributeValue(null, "name"));
				// nextText leaves the parser on the end tag, so the next() below carries on past
				// it.
				str.setValue(parser.nextText());
				str.setCode(code);
				list.add(str);
			}
			event = parser.next();
		}
		return list;
	}
}
