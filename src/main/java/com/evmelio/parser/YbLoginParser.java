/*
 * Sends an email and password to the login endpoint. When the reply's login element reports
 * success "1", the returned user key is kept in UserKey for the caller to read once the delegate
 * hears of success.
 */
package com.evmelio.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class YbLoginParser extends YbRequestXml {

    /**
     * Stays null if no login element arrives or success is anything other than "1".
     */
    public String	UserKey	= null;

    public YbLoginParser() {
        mTag = "YbLoginParser";
    }

    public void execute(Context context, String login, String code) {

        // ///////////////////////// ENCODE VALUES ///////////////
        try {
            // Encoding keeps characters such as & or = in the credentials from breaking the query
            // string; if encoding throws, the raw value is sent and the error only logged.
            login = URLEncoder.encode(login, "utf-8");

            code = URLEncoder.encode(code, "utf-8");

        }
        catch (Exception e) {

            Log.d("YbLoginParser", e.toString());

        }

        SharedPreferences settings = context.getSharedPreferences("YB", Context.MODE_PRIVATE);

        startRequestWithURL("https://app.racetracker.example/App/login?email=" + login + "&password=" + code + "&udid=" + settings.getString("UDID", null) + "&platform=a&version=1");

    }

    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {
        // The base class ends parsing once the request is stopped.
        super.startElement(namespaceURI, localName, qualifiedName, atts);

        if (localName.equals("login")) {

            if (atts.getValue("success").equals("1")) {

                UserKey = atts.getValue("user-key");

            }
        }
    }

}
