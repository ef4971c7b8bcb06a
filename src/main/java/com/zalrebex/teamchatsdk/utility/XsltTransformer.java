package com.zalrebex.teamchatsdk.utility;

import android.content.Context;
import android.text.TextUtils;

import com.zalrebex.teamchatsdk.dao.DatabaseManager;
import com.zalrebex.teamchatsdk.dao.StyleSheetXSLT;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Renders a smart message to HTML with the stored XSLT stylesheet of its name, using the
 * platform's javax.xml.transform (on a device the factory TransformerFactory.newInstance names;
 * under Robolectric javax.* comes from the JDK, whose built-in XSLTC does the work).
 * <p>
 * The message JSON becomes XML: each key an element, an array one element per item under the
 * key's name, a string holding JSON text ("[{\"val\":..}]", as the compose screen stores list
 * options) the structure it holds. String values have the HTML codes StringsUtility.escapeString
 * put in decoded (the stylesheet's output escapes them again) and carry their URL-encoded text in
 * the attribute "u", for links. Names that are no XML names get '_' for each bad character.
 * The stylesheets get the parameters formid, interactive and unescaperichhtml ("true"/"false").
 */
public class XsltTransformer {

    private final Context mContext;

    public XsltTransformer(Context context) {
        mContext = context;
    }

    /**
     * @param json             {"msg":{"msgid", "crv", "msg":{message}, "mresps"}} as Message builds it
     * @param xsltName         the stylesheet's name
     * @param interactive      whether the reply and comment links are shown
     * @param unescapeRichHtml whether rich HTML values are written unescaped
     * @param formId           the chatlet's form id, which its links carry
     * @return the HTML, or Constants.ERROR_CHATLET when the stylesheet is not downloaded or fails
     */
    public String getHtmlUsingXslt(JSONObject json, String xsltName, boolean interactive, boolean unescapeRichHtml, String formId) {
        StyleSheetXSLT styleSheet = DatabaseManager.getInstance(mContext).getStyleSheet(xsltName);
        if (styleSheet == null || TextUtils.isEmpty(styleSheet.getData())) {
            DebugUtility.debugLog("no stylesheet " + xsltName);
            return Constants.ERROR_CHATLET;
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(styleSheet.getData())));
            transformer.setParameter("formid", formId == null ? "" : formId);
            transformer.setParameter("interactive", String.valueOf(interactive));
            transformer.setParameter("unescaperichhtml", String.valueOf(unescapeRichHtml));
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            appendValue(document, document, "msg", json.opt("msg"));
            StringWriter html = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(html));
            return html.toString();
        } catch (Exception e) {
            DebugUtility.printStackTrace(e);
            return Constants.ERROR_CHATLET;
        }
    }

    private static void appendValue(Document document, Node parent, String key, Object value) throws Exception {
        String text = value instanceof String ? (String) value : null;
        if (text != null && (text.startsWith("[") || text.startsWith("{"))) {
            try {
                value = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
            } catch (Exception notJson) {
                // plain text that only starts like JSON
            }
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                appendValue(document, parent, key, array.opt(i));
            }
            return;
        }
        Element element = document.createElement(xmlName(key));
        parent.appendChild(element);
        if (text != null) {
            text = StringsUtility.reverseEscapeHTMLCodes(text);
            element.setAttribute("u", URLEncoder.encode(text, "UTF-8"));
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String childKey = keys.next();
                appendValue(document, element, childKey, object.opt(childKey));
            }
        } else if (text != null) {
            element.setTextContent(text);
        } else if (value != null && value != JSONObject.NULL) {
            element.setTextContent(String.valueOf(value));
        }
    }

    private static String xmlName(String key) {
        String name = key.replaceAll("[^A-Za-z0-9_.-]", "_");
        return name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_') ? "_" + name : name;
    }
}
