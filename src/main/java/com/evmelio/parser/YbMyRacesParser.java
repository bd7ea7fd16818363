/*
 * Fetches the user's own races and builds a one-level tree of ybRace objects from the XML.
 * Top-level races go to Races, while races inside a children element go into their parent's
 * children list. tRace is the race being filled and pRace is its parent while inside children.
 * endElement copies text from the shared buffer into tRace as each known element closes. The
 * upgrade flag comes from the r element's attribute.
 */
package com.evmelio.parser;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.ImmutableBiMap;
import com.evmelio.model.ybRace;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class YbMyRacesParser extends YbRequestXml {

    public Boolean                upgrade         = false;

    /**
     * Maps the text of a pro element to a ViewerType; text not in the map gives null from get.
     */
    public ImmutableBiMap         VIEWER_TYPE_MAP = new ImmutableBiMap.Builder()
                                                          .put("VIEWER_LEGACY", ybRace.ViewerType.VIEWER_LEGACY)
                                                          .put("VIEWER_PRO", ybRace.ViewerType.VIEWER_PRO)
                                                          .put("VIEWER_PICK", ybRace.ViewerType.VIEWER_PICK).build();

    public ArrayList              Races           = new ArrayList();

    private ybRace				  tRace;
    private ybRace				  pRace;
    private StringBuilder		  tString;

    public YbMyRacesParser() {
        mTag = "YbMyRacesParser";
    }

    public void execute(Context context) {
        SharedPreferences settings = context.getSharedPreferences("YB", Context.MODE_PRIVATE);
        // / Prepare request
        String UDID = settings.getString("UDID", null);
        startRequestWithURL("https://app.racetracker.example/App/MyRaces?version=5&user-key=" + settings.getString("KEY", null) + "&udid=" + UDID + "&platform=a");

    }

    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {
        // The base class ends parsing once the request is stopped.
        super.startElement(namespaceURI, localName, qualifiedName, atts);

        if (localName.equals("r")) {
            // Boolean.valueOf gives true only for "true" in any case; a missing attribute gives
            // false.
            upgrade = Boolean.valueOf(atts.getValue("upgrade"));
        }

        if (localName.equals("children")) {
            // Remembering the current race as parent makes the following race elements its nested
            // entries; a second children level would overwrite it, so only one level is tracked.
            pRace = tRace;
        }

        if (localName.equals("race")) {
            tRace = new ybRace();
            tRace.raceId = atts.getValue("race-id");
            tRace.date = atts.getValue("date");
        }

        tString = new StringBuilder();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        tString.append(ch, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName) {

        if (localName.equals("race")) {
            // / Nested races belong to their parent, top-level races to the list
            if (pRace != null) {
                pRace.children.add(tRace);
            }
            else {
                Races.add(tRace);
            }

        }

        if (localName.equals("children")) {
            // Restoring the parent lets fields after the children block still land on it. Example:
            // race A, children [B], then A's url-logo; on children close tRace becomes A again, so
            // the logo goes to A, and with pRace null, A's closing tag adds A to Races.
            tRace = pRace;
            pRace = null;
        }

        if (localName.equals("title")) {
            tRace.title = tString.toString();
        }

        if (localName.equals("url-logo")) {
            tRace.logo = tString.toString();
        }

        if (localName.equals("base-url")) {
            tRace.urlBase = tString.toString();
        }

        if (localName.equals("endpoint")) {
            tRace.endpoint = tString.toString();
        }

        if (localName.equals("pro")) {
            // Text such as "VIEWER_PRO" becomes ybRace.ViewerType.VIEWER_PRO.
            tRace.viewerType = (ybRace.ViewerType) VIEWER_TYPE_MAP.get(tString.toString());
        }

        if (localName.equals("pro-url")) {
            tRace.proUrl = tString.toString();
        }

    }

}
