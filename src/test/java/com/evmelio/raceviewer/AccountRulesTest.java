/*
 * Runs the app's XML parsers directly over inline XML and drives ShopKeeper's finish callback, all
 * under Robolectric. Each parser is fed through the JDK's SAX parser by the parse helper, and the
 * test then reads the parser's public fields. The ShopKeeper test clears the singleton by
 * reflection, plants parsers in its private fields as if requests had been sent, and checks which
 * finishes reach the delegate or change stored account data.
 */
package com.evmelio.raceviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import com.elrivio.shopkeeper.ShopKeeper;
import com.elrivio.shopkeeper.ShopKeeperDelegate;
import com.evmelio.model.ybRace;
import com.evmelio.parser.YbBuyRacesParser;
import com.evmelio.parser.YbLoginParser;
import com.evmelio.parser.YbMyRacesParser;
import com.evmelio.parser.YbRegistrationParser;
import com.evmelio.parser.YbRequestXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/** The rules the account and race-list jobs rest on: the XML parsers' handling, ShopKeeper's dispatch. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Returns the same handler so its fields can be read straight after; SAXExceptions thrown by
     * the handler reach the caller.
     */
    private static <T extends DefaultHandler> T parse(T handler, String xml) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        return handler;
    }

    @Test
    public void myRacesNestChildrenUnderTheirFolderAndMapViewerTypes() throws Exception {
        // The test expects a race inside children to belong to its folder rather than the
        // top-level list, so only two top-level races remain.
        YbMyRacesParser parser = parse(new YbMyRacesParser(), "<r upgrade=\"true\">"
                + "<race race-id=\"5\" date=\"2023-09-01\"><title>Series</title><pro>VIEWER_PICK</pro>"
                + "<children><race race-id=\"6\" date=\"2023-09-02\"><title>Leg 1</title><base-url>leg1</base-url>"
                + "<endpoint>https://other.example</endpoint></race></children><base-url>series</base-url></race>"
                + "<race race-id=\"9\" date=\"2023-11-02\"><title>Solo</title><pro>UNKNOWN</pro></race></r>");

        assertTrue(parser.upgrade);
        ArrayList races = parser.Races;
        assertEquals(2, races.size());
        ybRace folder = (ybRace) races.get(0);
        assertEquals("series", folder.urlBase);
        assertEquals(ybRace.ViewerType.VIEWER_PICK, folder.viewerType);
        assertEquals(1, folder.children.size());
        assertEquals("Leg 1", folder.children.get(0).title);
        assertEquals("https://other.example", folder.children.get(0).endpoint);
        // The folder has no endpoint element, yet the test expects a default one, while its child
        // keeps the endpoint it was given.
        assertEquals("https://app.tracker.example", folder.endpoint);
        // An unrecognised pro value is expected to leave viewerType null rather than fail the
        // parse.
        assertNull(((ybRace) races.get(1)).viewerType);
    }

    @Test
    public void stoppedRequestsReadNoFurther() throws Exception {
        // Each parser, once stopRequest has been called, is expected to abort with a SAXException;
        // fail() catches a parse that runs to the end.
        for (YbRequestXml stopped : new YbRequestXml[]{new YbMyRacesParser(), new YbLoginParser(), new YbBuyRacesParser()}) {
            stopped.stopRequest();
            try {
                parse(stopped, "<r><login success=\"1\" user-key=\"K\"/></r>");
                fail();
            } catch (SAXException expected) {
            }
        }
    }

    @Test
    public void catalogueReadsPriceTypeAndPurchase() throws Exception {
        YbBuyRacesParser parser = parse(new YbBuyRacesParser(), "<races>"
                + "<race race-id=\"8\" android-productid=\"p8\" date=\"2023-10-20\" price-type=\"PAID\" purchased=\"true\"><title>Paid</title></race>"
                + "<race race-id=\"3\" android-productid=\"FRE3\" date=\"2023-07-01\" price-type=\"free\" purchased=\"false\"><title>Free</title><url-logo>u</url-logo></race></races>");

        ybRace paid = (ybRace) parser.Races.get(0);
        ybRace free = (ybRace) parser.Races.get(1);
        // Upper-case "PAID" counts as chargeable and lower-case "free" does not; the purchased
        // strings become booleans.
        assertTrue(paid.isChargable);
        assertTrue(paid.isPurchased);
        assertEquals("p8", paid.productId);
        assertFalse(free.isChargable);
        assertFalse(free.isPurchased);
        assertEquals("u", free.logo);
    }

    @Test
    public void loginAndRegistrationKeepAKeyOnlyOnSuccess() throws Exception {
        // A key is expected only when success is "1"; with "0" the field stays null even though
        // the attribute is present.
        assertNull(parse(new YbLoginParser(), "<login success=\"0\" user-key=\"K\"/>").UserKey);
        assertEquals("K", parse(new YbLoginParser(), "<login success=\"1\" user-key=\"K\"/>").UserKey);
        assertNull(parse(new YbRegistrationParser(), "<registration success=\"0\" user-key=\"R\"/>").userKey);
        assertEquals("R", parse(new YbRegistrationParser(), "<registration success=\"1\" user-key=\"R\"/>").userKey);
    }

    @Test
    public void shopKeeperDispatchesBySender() {
        // Clearing the singleton makes getShopKeeper build a fresh one bound to this test's
        // application.
        ReflectionHelpers.setStaticField(ShopKeeper.class, "shopKeeper", null);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("YB", 0);
        ShopKeeper shop = ShopKeeper.getShopKeeper();
        shop.init(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda record that it was called.
        String[] told = new String[1];
        ShopKeeperDelegate delegate = message -> told[0] = "purchase";
        shop.delegate = new WeakReference<>(delegate);

        // no purchase was sent, so a purchase answer is not passed on
        shop.ybDidFinishWithSuccess("YbPurchaseParser");
        assertNull(told[0]);

        YbRegistrationParser registration = new YbRegistrationParser();
        registration.userKey = "NEW";
        registration.userEmail = "someone@racetracker.example";
        // A finished registration parser is planted as if a registration had been sent; a login
        // finish must then not create a user, while the registration finish must, saving the email
        // under "EMAIL" in prefs "YB".
        ReflectionHelpers.setField(shop, "registrationParser", registration);
        shop.ybDidFinishWithSuccess("YbLoginParser");
        assertFalse(shop.hasUser());
        shop.ybDidFinishWithSuccess("YbRegistrationParser");
        assertTrue(shop.hasUser());
        assertEquals("someone@racetracker.example", prefs.getString("EMAIL", null));

        // With a purchase parser in place, the same purchase finish is now expected to reach the
        // delegate.
        ReflectionHelpers.setField(shop, "purchaseParser", new com.evmelio.parser.YbPurchaseParser());
        shop.ybDidFinishWithSuccess("YbPurchaseParser");
        assertEquals("purchase", told[0]);
    }
}
