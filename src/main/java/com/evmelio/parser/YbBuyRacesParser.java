/*
 * Fetches the races the user can buy and turns each race element of the XML reply into a ybRace in
 * Races. execute builds the request from the key and UDID stored in the "YB" preferences. The base
 * class then parses the reply on a worker thread and drives the SAX callbacks here: startElement
 * opens a race and resets the text buffer, characters fills the buffer, and endElement copies text
 * into the race and appends it.
 */
package com.evmelio.parser;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmelio.model.ybRace;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class YbBuyRacesParser extends YbRequestXml {

    /**
     * Raw list of ybRace objects, filled on the worker thread as race elements close; the
     * delegate's success call comes only after parsing ends.
     */
    public ArrayList			Races		= new ArrayList();

    private ybRace				tRace;
    private StringBuilder		tString;

    public YbBuyRacesParser() {
        mTag = "YbBuyRacesParser";
    }

    public void execute(Context context) {
        SharedPreferences settings = context.getSharedPreferences("YB", Context.MODE_PRIVATE);
        // / Prepare request
        String UDID = settings.getString("UDID", null);
        startRequestWithURL("https://app.racetracker.example/App/Races?version=3&user-key=" + settings.getString("KEY", null) + "&udid=" + UDID + "&platform=a");
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {
        // The base class ends parsing once the request is stopped.
        super.startElement(namespaceURI, localName, qualifiedName, atts);

        if (localName.equals("race")) {
            tRace = new ybRace();
            tRace.raceId = atts.getValue("race-id");
            tRace.productId = atts.getValue("android-productid");
            tRace.date = atts.getValue("date");

            // "paid" in any letter case marks the race chargeable; any other value marks it free.
            if (atts.getValue("price-type").equalsIgnoreCase("paid")) {
                tRace.isChargable = true;
            }
            else {
                tRace.isChargable = false;
            }

            tRace.isPurchased = Boolean.parseBoolean(atts.getValue("purchased"));
        }

        // A fresh buffer for every element means the text read when title or url-logo closes holds
        // only what came after that element opened.
        tString = new StringBuilder();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        tString.append(ch, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName) {

        if (localName.equals("title")) {
            tRace.title = tString.toString();
        }

        if (localName.equals("race")) {
            Races.add(tRace);
        }

        if (localName.equals("url-logo")) {
            tRace.logo = tString.toString();
        }

    }

}
