/*
 * Collects an email and password, runs YbLoginParser with them and acts as its ybResponse
 * delegate. login shows a progress dialog and starts the parser. Both callbacks post to the UI
 * thread and dismiss that dialog. On success with a non-null UserKey, the key and email are saved
 * to the "YB" preferences and the screen closes with RESULT_FIRST_USER. A null key or an error
 * shows an alert and leaves the user on the screen to retry.
 */
package com.evmelio.raceviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmelio.model.ybResponse;
import com.evmelio.parser.YbLoginParser;

/**
 * Login screen; stores the returned user key on success
 */

public class Login extends Activity implements ybResponse {

    /**
     * Created in login and dismissed by both callbacks, so the callbacks rely on login having run
     * first.
     */
    ProgressDialog dialog;
    Button mLeftButton;
    TextView username, password;
    /**
     * Kept as a field so the success callback can read UserKey from it.
     */
    YbLoginParser loginParser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        username = (TextView)findViewById(R.id.Email);
        password = (TextView)findViewById(R.id.Password);
        TextView usernameLabel = (TextView)findViewById(R.id.UsernameLabel);
        TextView passwordLabel = (TextView)findViewById(R.id.PasswordLabel);
        Button loginButton = (Button)findViewById(R.id.LoginButton);

		// Setup the back button
        mLeftButton = (Button) findViewById(R.id.LeftButton);
        // Routes through onBackPressed so leaving by this button also gets the slide-out
        // animation.
        setLeftButton("Back", new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

    }

    private void login()
    {
        // This overload shows an indeterminate dialog that the user cannot cancel, so it stays up
        // until a callback dismisses it.
        dialog = ProgressDialog.show(Login.this, "", "Logging In", true);
        dialog.show();
        loginParser = new YbLoginParser();
        loginParser.execute(Login.this, username.getText().toString(), password.getText().toString());
        loginParser.setDelegate(Login.this);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    /**
     * A null text hides the button and leaves its old listener in place.
     */
    public void setLeftButton(String text, View.OnClickListener callback) {
        if (text == null) {
            this.mLeftButton.setVisibility(View.INVISIBLE);
        } else {
            this.mLeftButton.setText(text);
            this.mLeftButton.setOnClickListener(callback);
            this.mLeftButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Response from YbLoginParser
     *
     */
    @Override
    public void ybDidFinishWithSuccess(String result) {
        // UI work is posted with runOnUiThread because the parser may call back from another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                // A success callback with a null key means the credentials were rejected.
                if(loginParser.UserKey != null){
                    SharedPreferences sp = Login.this.getSharedPreferences("YB", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("KEY", loginParser.UserKey.toString());
                    editor.putString("EMAIL", username.getText().toString());
                    editor.commit();

                    // The result is set before onBackPressed finishes the activity, so the caller
                    // receives RESULT_FIRST_USER.
                    Login.this.setResult(RESULT_FIRST_USER);
                    Login.this.onBackPressed();

                }else{
                    AlertDialog alertDialog = new AlertDialog.Builder(Login.this).create();
                    alertDialog.setTitle("Login");
                    alertDialog.setMessage("Invalid login details - please try again");
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.show();


                }
            }
        });
    }

    @Override
    public void ybDidFinishWithError(String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();

                AlertDialog alertDialog = new AlertDialog.Builder(Login.this).create();
                alertDialog.setTitle("Login");
                alertDialog.setMessage("Unable to login - please try again");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
        });

    }
}
