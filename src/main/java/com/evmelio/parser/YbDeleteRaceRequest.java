/*
 * Asks the server to remove one race, by id, for the stored user; the base class tells the
 * delegate only whether the request and parse finished. The handlers are empty, so the reply is
 * ignored, and because startElement skips the base call, stopRequest only suppresses the final
 * delegate callback.
 */
package com.evmelio.parser;

import android.content.Context;
import android.content.SharedPreferences;

import org.xml.sax.Attributes;

public class YbDeleteRaceRequest extends YbRequestXml {

    public YbDeleteRaceRequest() {
        mTag = "YbDeleteRaceRequest";
    }

    public void execute(Context context, String raceId) {
        SharedPreferences settings = context.getSharedPreferences("YB", Context.MODE_PRIVATE);
        // / Prepare request
        String UDID = settings.getString("UDID", null);
        startRequestWithURL("https://app.racetracker.example/App/remove?version=5&user-key=" + settings.getString("KEY", null) + "&udid=" + UDID + "&platform=a&id=" + raceId);

    }

    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) {
    }

    @Override
    public void characters(char[] ch, int start, int length) {
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName) {
    }
}
