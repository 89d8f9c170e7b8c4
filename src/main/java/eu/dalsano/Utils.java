package eu.dalsano;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the web services: JSON feeds and XML feeds, over plain java.net.
 */
public class Utils {

	/** The URL's body as a JSONObject, or null when it can't be fetched or read. */
	public static JSONObject getJSONfromURL(String url) {
		try {
			InputStream is = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The whole body is read before parsing. It is decoded as UTF-8 whatever charset the
			// server declares.
			while ((n = is.read(buffer)) != -1)
				out.write(buffer, 0, n);
			is.close();
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("log_tag", "Error loading " + url + " : " + e.toString());
			return null;
		}
	}

	/**
	 * The URL's XML, parsed: the elements named tag that are not inside another element of that
	 * name, in document order; null when it can't be fetched or parsed.
	 */
	public static NodeList getXMLfromURL(String url, String tag) {
		try {
			InputStream is = new URL(url).openStream();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			is.close();
			NodeList all = doc.getElementsByTagName(tag);
			final ArrayList<Node> outer = new ArrayList<Node>();
			for (int i = 0; i < all.getLength(); i++) {
				Node parent = all.item(i).getParentNode();
				// Walks up to the document root. An element with an ancestor of the same name is
				// left out, so for tag "item" an item inside an item is dropped.
				while (parent != null && !tag.equals(parent.getNodeName()))
					parent = parent.getParentNode();
				if (parent == null)
					outer.add(all.item(i));
			}
			// A fixed list of the outer elements in document order. item() past the end returns
			// null, as a DOM NodeList does.
			return new NodeList() {
				public Node item(int index) {
					return index < outer.size() ? outer.get(index) : null;
				}

				public int getLength() {
					return outer.size();
				}
			};
		} catch (Exception e) {
			Log.e("log_tag", "Error loading " + url + " : " + e.toString());
			return null;
		}
	}
}
