/*
 * Shows a feed of social posts in a list and loads their thumbnails on demand. refresh cancels any
 * running YbSocialParser, clears the list and starts a new parse. When it succeeds, the parser's
 * list becomes mData on the UI thread. Thumbnails are requested only for visible rows: when
 * scrolling stops, and 500 ms after new data arrives. requestDownload records each URL in mQueue
 * so it is fetched at most once. Each Volley bitmap is cached in mCache under its URL and the
 * adapter is redrawn, and a row shows its icon only once that URL is cached. mData, mCache and
 * mQueue are only changed on the UI thread.
 */
package com.evmelio.raceviewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.evmelio.model.ybResponse;
import com.evmelio.model.ybSocial;
import com.evmelio.parser.YbSocialParser;

import java.util.ArrayList;
import java.util.Hashtable;

public class Social extends Fragment implements ybResponse, Response.ErrorListener
{
    private ListView mSocialListView;
    /**
     * Raw list of ybSocial items taken from the parser; null until the first successful parse, and
     * the adapter treats null as an empty list.
     */
    public ArrayList mData;
    private SocialAdapter mAdapter;

    private YbSocialParser socialParser;

    /**
     * Maps an image URL to the BitmapDrawable decoded from it.
     */
    private Hashtable mCache;
    /**
     * URLs already requested. A failed download stays listed, so that URL is not requested again
     * while this view exists.
     */
    private ArrayList mQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("Social", "SOCIAL");
        View view = inflater.inflate(R.layout.social, container, false);

        mCache = new Hashtable();
        mQueue = new ArrayList();

        mSocialListView = (ListView) view.findViewById(R.id.MyRaces);
        mSocialListView.setHorizontalScrollBarEnabled(false);
        mSocialListView.setVerticalScrollBarEnabled(false);
        mSocialListView.setAdapter(mAdapter = new SocialAdapter());

        mSocialListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Posts without a Link ignore taps.
                if(((ybSocial) mData.get(i)).Link != null)
                {
                    Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(((ybSocial) mData.get(i)).Link));
                    startActivity(openURL);
                }
            }
        });

        mSocialListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // load thumbnails once scrolling has stopped
                if(scrollState == 0) getIconsInView();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });

        // Runs on every view creation. The cache and the requested-URL list were just replaced, so
        // thumbnails are fetched again for the new view.
        this.refresh();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((AtlasContainer2)getActivity()).setupButtonsForTab("SOCIAL");
    }

    /**
     * Walks the visible range and requests each image URL not yet requested. For example, with
     * visible positions 3 to 7 and five items, only 3 and 4 are checked. Rows with a null Image
     * are skipped.
     */
    public void getIconsInView()
    {
        if(mData!=null)
        {
            // Positions come from the ListView; until it lays out again after mData changes they
            // may still refer to old rows, so only those inside mData are read.
            for(int i = mSocialListView.getFirstVisiblePosition(); i <= mSocialListView.getLastVisiblePosition() && i < mData.size(); i++)
            {
                if (((ybSocial) mData.get(i)).Image != null && mQueue.contains(((ybSocial) mData.get(i)).Image) == false)
                {
                    requestDownload(((ybSocial) mData.get(i)).Image);
                }
            }
        }
    }

    /**
     * The old parser is cancelled and dropped first, so the success callback only ever reads data
     * from the parser started here. Clearing mData and notifying shows an empty list while the new
     * parse runs.
     */
    public void refresh()
    {
        if(this.socialParser != null)
        {
            this.socialParser.cancel();
            this.socialParser = null;
        }

        if(this.mData != null)
        {
            this.mData.clear();
            this.mAdapter.notifyDataSetChanged();
        }

        this.socialParser = new YbSocialParser();
        this.socialParser.setDelegate(this);
        this.socialParser.execute();
    }

    @Override
    public void ybDidFinishWithSuccess(String value)
    {
        // Parser callbacks may come from a background thread; list and adapter state are only
        // touched on the UI thread. A fragment no longer in its activity takes no result.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The data comes from the parser field, not from the callback's string. Nulling
                // the field after taking it means a repeated callback finds nothing and does
                // nothing.
                if(socialParser != null && socialParser.mData != null)
                {
                    mData = socialParser.mData;
                    socialParser = null;
                    mAdapter.notifyDataSetChanged();

                    // This Handler is created inside the UI-thread runnable, so it posts to the
                    // main thread. The delay gives the ListView time to lay out the new rows
                    // before their visible positions are read.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getIconsInView();
                        }
                    }, 500);
                }
            }
        });
    }

    @Override
    public void ybDidFinishWithError(String value)
    {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // No new data on error: the current list is redrawn and its thumbnails are
                // requested.
                mAdapter.notifyDataSetChanged();
                getIconsInView();
            }
        });
    }

    private void requestDownload(final String url)
    {
        // Recorded before the request is sent, so a URL still being fetched is not requested again
        // by a later scroll.
        mQueue.add(url);

        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>()
        {
            // Holds the received bitmap. This field shadows the fragment's mData list inside the
            // listener.
            Bitmap mData;

            public void onResponse(Bitmap imgResponse)
            {
                mData = imgResponse;

                // The tab may have been left while the thumbnail was loading.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BitmapDrawable toCache = new BitmapDrawable(getResources(), mData);
                        mCache.put(url, toCache);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        };

        // A max width and height of 0 decode the image at full size. Failures go to
        // onErrorResponse on this fragment.
        ImageRequest ir = new ImageRequest(url, listener, 0, 0, ImageView.ScaleType.CENTER, null, this);
        // Sent on the application-wide Volley queue.
        AtlasApplication.getRequestQueue().add(ir);
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        // Only logs the error; the row keeps its icon hidden.
        Log.e("Social", "VE " + error.toString());
    }

    public class SocialAdapter extends BaseAdapter
    {
        private final LayoutInflater mInflator;
        private SocialHolder tHolder;
        private ybSocial tSocial;

        public SocialAdapter()
        {
            // Needs the fragment attached to an activity; it is built in onCreateView, where
            // getActivity is set.
            this.mInflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = mInflator.inflate(R.layout.row_social, parent, false);
                // The holder stored in the view's tag saves the findViewById lookups when the row
                // is recycled.
                convertView.setTag(this.tHolder = new SocialHolder());
                this.tHolder.name = (TextView)convertView.findViewById(R.id.Name);
                this.tHolder.text = (TextView)convertView.findViewById(R.id.Text);
                this.tHolder.dateTime = (TextView)convertView.findViewById(R.id.DateTime);
                this.tHolder.icon = (ImageView)convertView.findViewById(R.id.Thumb);
            }
            else
            {
                this.tHolder = (SocialHolder)convertView.getTag();
            }

            if(mData != null)
            {
                // Recycled rows may have had views hidden, so visibility is reset before filling.
                this.tHolder.name.setVisibility(View.VISIBLE);
                this.tHolder.dateTime.setVisibility(View.VISIBLE);
                this.tHolder.icon.setVisibility(View.VISIBLE);

                this.tSocial = (ybSocial) mData.get(position);

                // Any exception while setting the texts is swallowed, leaving the row partly
                // filled. Html.fromHtml(...).toString() turns the HTML title into plain text.
                try
                {
                    this.tHolder.name.setText(this.tSocial.Sender);

                    if(this.tSocial.Title != null) this.tHolder.text.setText(Html.fromHtml(this.tSocial.Title).toString());
                    else this.tHolder.text.setText("");

                    this.tHolder.dateTime.setText(this.tSocial.Updated);
                } catch (Exception e){}

                // The icon stays hidden until its bitmap is in the cache; the download's
                // notifyDataSetChanged then redraws the row with it.
                if (this.tSocial.Image == null || (this.tSocial.Image != null && mCache.get(this.tSocial.Image) == null))
                {
                    this.tHolder.icon.setVisibility(View.INVISIBLE);
                }
                else
                {
                    this.tHolder.icon.setVisibility(View.VISIBLE);
                    this.tHolder.icon.setImageDrawable((Drawable) mCache.get(this.tSocial.Image));
                }
            }

            return convertView;
        }

        @Override
        public int getCount()
        {
            // A null list counts as 0 rows, so getView is not called before the first result
            // arrives.
            return (mData != null) ? mData.size() : 0;
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        /**
         * Per-row view references, kept in the row view's tag.
         */
        public class SocialHolder
        {
            TextView name;
            TextView text;
            TextView dateTime;
            ImageView icon;
        }
    }
}
