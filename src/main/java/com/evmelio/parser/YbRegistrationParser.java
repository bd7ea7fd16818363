/*
 * Creates an account and captures its user key from the reply's registration element. Only
 * doDummyRegistration is public. It generates an email from a random number and the stored UDID,
 * then registers it with a fixed name and password. userEmail stays set so the caller can keep it
 * alongside userKey.
 */
package com.evmelio.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Random;

import org.xml.sax.Attributes;

public class YbRegistrationParser extends YbRequestXml {

    public String	userKey		= null;
    public String	userEmail	= null;

    public YbRegistrationParser() {
        mTag = "YbRegistrationParser";
    }

    public void doDummyRegistration(Context context) {
        SharedPreferences settings = context.getSharedPreferences("YB", Context.MODE_PRIVATE);
        Random generator = new Random();
        // A number in 0..9999999 keeps repeated registrations from one UDID from reusing the same
        // email.
        int n = generator.nextInt(10000000);
        String UDID = settings.getString("UDID", null);

        userEmail = "ybusera-" + n + "-" + UDID + "@racetracker.example";

        execute(context, "DUMMY-USER", userEmail,
                "DUMMY-PASSWORD");
    }

    private void execute(Context context, String name, String login,
            String code) {

        // Any failure here, from encoding or from building the request, is only logged, and no
        // worker thread starts, so the delegate hears nothing.
        try {

            SharedPreferences settings = context
                    .getSharedPreferences("YB", Context.MODE_PRIVATE);

            String UDID = settings.getString("UDID", null);

            String nameEncode = URLEncoder.encode(name, "utf-8");

            login = URLEncoder.encode(login, "utf-8");

            code = URLEncoder.encode(code, "utf-8");

            startRequestWithURL("https://app.racetracker.example/App/register?email=" + login
                    + "&password=" + code + "&name=" + nameEncode + "&udid="
                    + UDID + "&platform=a&version=3");

        } catch (Exception e) {
            Log.d("YbRegistrationParser", e.toString());
        }

    }

    @Override
    public void startElement(String namespaceURI, String localName,
            String qualifiedName, Attributes atts) {

        if (localName.equals("registration")) {

            // userKey is set only when success is "1"; otherwise it stays null.
            if (atts.getValue("success").equals("1")) {

                userKey = atts.getValue("user-key");

            }
        }
    }
}
