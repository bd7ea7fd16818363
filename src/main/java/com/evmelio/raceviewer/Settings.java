/*
 * Shows a fixed three-row settings list and acts on taps by row position. The adapter draws the
 * rows and the item click listener handles them, so both must agree that row 0 is email help, row
 * 1 is the version and row 2 is the login entry. Row 2 starts the login screen for a result, and
 * onActivityResult closes Settings when that screen returns RESULT_FIRST_USER. onResume rebuilds
 * the header on every return: a Back button on the left and no right button.
 */
package com.evmelio.raceviewer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivio.shopkeeper.ShopKeeperDelegate;

public class Settings extends Activity implements ShopKeeperDelegate
{
    /**
     * Header buttons, looked up in onCreate; setLeftButton and setRightButton dereference them, so
     * neither may be called before onCreate.
     */
    private Button mLeftButton;
    private Button mRightButton;
    private ListView settings;
    private SettingsAdapter settingsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_settings);
        this.mLeftButton = (Button) findViewById(R.id.LeftButton);
        this.mRightButton = (Button) findViewById(R.id.RightButton);

        this.settings = (ListView)findViewById(R.id.settings);
        this.settings.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The adapter is also kept in a field, although its row content is fixed.
        this.settings.setAdapter(settingsAdapter = new SettingsAdapter());

        settings.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Positions here must match the rows built in SettingsAdapter.getView; changing
                // the order in one place without the other makes a tap run the wrong action. Row 1
                // (version) has no tap action.
                if(i == 0)
                {

                    // ACTION_SENDTO with a mailto: URI is answered only by apps that can compose
                    // email, and the extra pre-fills the subject line.
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                    mailIntent.setType("text/plain");
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, "YB Races (Android)");
                    mailIntent.setData(Uri.parse("mailto:help@company.example"));
                    mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mailIntent);
                }
                else if(i == 1)
                {

                }
                else if(i == 2)
                {
                    // The request code 1 is passed, but onActivityResult looks only at the result
                    // code.
                    Intent intent = new Intent(Settings.this, Login.class);
                    startActivityForResult(intent, 1);
                    // Slides in from the left; onBackPressed uses the right-hand pair, so leaving
                    // reverses the entry animation.
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
            }
        });

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set in onResume rather than onCreate, so the header is restored each time this screen
        // comes back to the front.
        setLeftButton("Back", new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        // A null title only hides the right button; the null callback is never applied.
        setRightButton(null, null);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Called after super.onBackPressed has finished the activity, so this slide replaces the
        // default exit animation.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_FIRST_USER from the launched screen also closes Settings. Any other result code,
        // including a cancel, leaves it open.
        if(resultCode == RESULT_FIRST_USER) onBackPressed();
    }

    /**
     * A null title hides the button and keeps whatever listener it had; otherwise it sets the
     * text, replaces the listener and shows the button. INVISIBLE rather than GONE keeps the
     * header layout the same width whether or not the button is shown.
     */
    public void setLeftButton(String title, View.OnClickListener callback)
    {
        if(title == null)
        {
            this.mLeftButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            this.mLeftButton.setText(title);
            this.mLeftButton.setOnClickListener(callback);
            this.mLeftButton.setVisibility(View.VISIBLE);
        }
    }

    public void setRightButton(String title, View.OnClickListener callback)
    {
        if(title == null)
        {
            this.mRightButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            this.mRightButton.setText(title);
            this.mRightButton.setOnClickListener(callback);
            this.mRightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Has a fixed count of 3; getItem returns null and every id is 0, so rows can be told apart
     * only by their position.
     */
    private class SettingsAdapter extends BaseAdapter
    {
        /**
         * Scratch references, overwritten on each getView call for whichever row is being drawn.
         */
        private TextView title;
        private TextView action;
        private final LayoutInflater mInflator;

        public SettingsAdapter()
        {
            mInflator = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return 3;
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

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            // Recycled rows are reused as they are. This works because each of the three position
            // branches below sets both texts.
            if(convertView == null)
            {
                convertView = mInflator.inflate(R.layout.row_settings_row, viewGroup, false);
            }

            title = (TextView)convertView.findViewById(R.id.title);
            action = (TextView)convertView.findViewById(R.id.action);
            title.setTextColor(Color.BLACK);
            // Row values are drawn in the light-blue colour parsed from this hex string; titles
            // are black.
            action.setTextColor(Color.parseColor("#03A9F4"));

            if(i == 0)
            {
                title.setText("Need additional help? E-Mail Us!");
                action.setText("help@company.example");
            }

            if(i == 1)
            {
                // Stays empty if the package lookup fails, so the Version row then shows a blank
                // value.
                String versionName = "";

                try
                {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }

                title.setText("Version");
                action.setText(versionName);
            }

            if(i == 2)
            {
                title.setText("Click here if you have been given specific race organiser login details by a member of YB staff");
                action.setText("Race Management account");
            }

            return convertView;
        }
    }


    @Override
    public void shopKeeperPurchaseSuccess(String s) {

    }
}
