/*
 * Loads the tweets for the current race session and turns them into ybSocial items in mData.
 * execute adds the tweets path to the session's race URL. processFromUrl queues a Volley
 * JsonArrayRequest whose success listener parses the array and then notifies the delegate, and
 * whose error listener only notifies. process(JSONArray) wraps the array under "items" so that the
 * JSONObject overload does the parsing.
 */
package com.evmelio.parser;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.common.base.Strings;
import com.evmelio.model.ybRaceSession;
import com.evmelio.model.ybSocial;
import com.evmelio.raceviewer.AtlasApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YbSocialParser extends JsonRequest {

    // //////////////////////////////////////////////////////////////////////////////
    // / class members
    // //////////////////////////////////////////////////////////////////////////////

    public ArrayList       mData = new ArrayList();

    // //////////////////////////////////////////////////////////////////////////////
    // / Issuing +execute+ triggers the request.
    // //////////////////////////////////////////////////////////////////////////////

    public void execute () {
        ybRaceSession race=ybRaceSession.getSession();
        String url=race.RaceURL;
        url+="/Tweets?version=2";
        processFromUrl(url);
    }

    // //////////////////////////////////////////////////////////////////////////////
    // / Issuing +processFromUrl+ sends a JSON request to the given +url+. Any existing
    // / request is cancelled.
    // //////////////////////////////////////////////////////////////////////////////

    @Override
    public void processFromUrl (String url,  RetryPolicy retryPolicy) {
        // Any request still held in request is cancelled before a new one replaces it.
        cancel();

        // Volley listener for the JSON array of tweets
        Response.Listener<JSONArray> volley_json_listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                // mData is filled before sendSuccess, so the delegate sees the complete list when
                // notified.
                process(jsonArray);
                sendSuccess();
            }
        };

        // Volley errorlistener
        Response.ErrorListener volley_error_listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendError();
            }
        };
        Log.i("SOCIAL", "Requesting " + url);
        // A JSON request
        request = new JsonArrayRequest(Request.Method.GET, url, null, volley_json_listener, volley_error_listener);

        // The tag lets queued requests be cancelled as a group through the RequestQueue.
        request.setTag(tag);
        request.setRetryPolicy(retryPolicy);

        // / Queue request

        AtlasApplication.getRequestQueue().add(request);
    }

    // //////////////////////////////////////////////////////////////////////////////
    // / YbRequest - Override
    // //////////////////////////////////////////////////////////////////////////////

    public Boolean process (JSONArray data) {

        // / Wrap the array in an object so it is parsed like an "items" list
        JSONObject jsonObject=new JSONObject();
        try {
        jsonObject.put("items",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns whatever the JSONObject overload returns, which is true in every path.
        return process(jsonObject);
    }

    @Override
    public Boolean process (JSONObject data) {

        try {
            // An object without "items" yields no entries and still returns true.
            if (data.has("items") == true) {
                JSONArray item_array = data.getJSONArray("items");

                // A missing field in any item throws into the outer catch and ends the loop: items
                // already added stay in mData and later ones are dropped.
                for (int i = 0; i < item_array.length(); i++) {
                    JSONObject jo = item_array.getJSONObject(i);
                    ybSocial mybSocial=new ybSocial();
                    mybSocial.Updated=jo.getString("created_at");
                    mybSocial.Title=jo.getString("text");
                    mybSocial.Sender=jo.getJSONObject("user").getString("name");
                    mybSocial.Image=jo.getJSONObject("user").getString("profile_image_url");
                    if(!Strings.isNullOrEmpty(mybSocial.Image)){
                        // Swaps the avatar size suffix, e.g. "pic_normal.png" becomes
                        // "pic_bigger.png"; replace changes every occurrence.
                        mybSocial.Image=mybSocial.Image.replace("_normal.","_bigger.");
                    }
                    if(jo.has("entities")&&jo.getJSONObject("entities").has("urls")){
                        try{
                            // Only the first entry of the urls array is kept; an empty array or
                            // one missing "url" leaves Link unset.
                            mybSocial.Link=jo.getJSONObject("entities").getJSONArray("urls").getJSONObject(0).getString("url");
                        }catch (Exception e){
                            try{
                            jo.getJSONObject("entities").getJSONArray("urls").getJSONObject(0).getString("url");
                            }catch (Exception e2){

                            }
                        }
                    }
                    mData.add(mybSocial);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // true whether or not parsing hit an error.
        return true;

    }

}
