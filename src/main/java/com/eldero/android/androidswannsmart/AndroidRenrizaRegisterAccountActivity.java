/*
 * Lets a user sign up for an account: the form is checked on the UI thread, posted to a
 * registration server on a worker thread, and the outcome is shown back on the UI thread.
 * doRegister validates the fields and starts a thread that runs httpPost. httpPost sends the form
 * and reads the reply through inputStreamToString, which marks success when a reply line is OK,
 * then schedules showResponse on the UI thread. The fields m_success, m_uname, m_pwd and m_msg
 * carry results from the worker to showResponse, which dismisses the progress dialog, reports the
 * result and, on success, saves the login in the default shared preferences.
 */
package com.eldero.android.androidswannsmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AndroidRenrizaRegisterAccountActivity extends Activity 
{
    /**
     * Created by doRegister just before the worker starts, then dismissed and cleared by
     * showResponse.
     */
    private ProgressDialog m_runningDlg=null;
    private String m_uname=null;
    private String m_pwd=null;
    /**
     * Written on the worker thread (reset in httpPost, set in inputStreamToString) and read by
     * showResponse once the worker is done.
     */
    private boolean m_success=false;
    /**
     * Raw reply body, shown as the dialog text when registration does not succeed.
     */
    private String m_msg=null;
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Any exception during setup is swallowed, so a missing view leaves the remaining
        // listeners unset instead of crashing the screen.
        try
        {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            setContentView(R.layout.registeraccount);

            Button btn=(Button)findViewById(R.id.RegisterRegisterButton);
            btn.setOnClickListener(  
                    new Button.OnClickListener()
                    {  
                        public void onClick(View v) { doRegister(); }  
                    }  
            );
            
            Button finishbtn = (Button)findViewById(R.id.RegisterAccountTitleBackButton);
            finishbtn.setOnClickListener(  
                    new Button.OnClickListener()
                    {  
                        public void onClick(View v) { finish(); }  
                    }  
            );
            
            final EditText emailEditText = (EditText)findViewById(R.id.RegisterEmailEditText);
            emailEditText.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret=false;
                    // Only key-down of Enter or D-pad center is consumed, which hides the keyboard
                    // and keeps the key from reaching the field; every other key returns false and
                    // is handled normally.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                        switch(keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
                            ret=true;
                            break;
                        default:
                            break;
                        }
                    }
                    return ret;
                }
            });
            emailEditText.setOnEditorActionListener(new OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean ret=false;
                    // Go, Next and Done only hide the keyboard; none of them submits the form,
                    // which only the register button does.
                    switch(actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
                        ret=true;
                        break;
                    default:
                        break;
                    }
                    return ret;
                }
            });
            
            LinearLayout mainLayout = (LinearLayout)findViewById(R.id.RegisterMainLayout);
            mainLayout.setOnTouchListener(new OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Tapping the background hides the keyboard; when no view has focus,
                        // getCurrentFocus returns null and the resulting exception is ignored.
                        // Returning false leaves the touch to other handlers.
                        mgr.hideSoftInputFromWindow(AndroidRenrizaRegisterAccountActivity.this.getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {}
                    
                    return false;
                }
            });
            
            TextView termsText = (TextView)findViewById(R.id.RegisterTermsTextView);
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
            termsText.setText(R.string.terms_of_use);
            
            TextView privacyText = (TextView)findViewById(R.id.RegisterLicenseTextView);
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
            privacyText.setText(R.string.privacy_statement);
            
        } catch(Exception e) {}
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        // Reports foreground state to MyStaticObject on every resume and pause.
        MyStaticObject.setAppInForeground(true);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MyStaticObject.setAppInForeground(false);
    }
    
    private void doRegister() {
        EditText unameT = (EditText)findViewById(R.id.RegisterUnameEditText);        
        EditText pwdT = (EditText)findViewById(R.id.RegisterPasswordEditText);      
        EditText pwd2T = (EditText)findViewById(R.id.RegisterPassword2EditText);        
        EditText emailT = (EditText)findViewById(R.id.RegisterEmailEditText);          
        // The username is lowercased before validation and sending, so 'Bob' is checked and
        // registered as 'bob'.
        final String uname = unameT.getText().toString().toLowerCase();
        final String pwd = pwdT.getText().toString();
        final String pwd2 = pwd2T.getText().toString();
        final String email = emailT.getText().toString();
        // getText().toString() gives empty strings for blank fields, so the length checks catch
        // them; each failed check shows a dialog and returns before any network work.
        if (uname==null||pwd==null||email==null||pwd2==null||uname.length()==0||pwd.length()==0||email.length()==0||pwd2.length()==0) {
            new AlertDialog.Builder(this)  
            .setTitle(R.string.main_title)  
            .setMessage(R.string.input_unamepwd)  
            .setPositiveButton(R.string.close_button_title, null)  
            .show();
            return;
        }
        // only numbers,letters,underscore,.,-,@ 
        String unamerx = "^[a-zA-Z0-9]+([a-zA-Z0-9_\\.\\-@]*)$";
        String emailrx = "^[\\w-\\.]+@([\\w-]+\\.)+[\\w-]{2,4}$";
        // The first character must be a letter or digit, so 'bob_1' passes and '_bob' fails.
        if (!uname.matches(unamerx)) {
            new AlertDialog.Builder(this)  
            .setTitle(R.string.main_title)  
            .setMessage(R.string.invalid_username_format)  
            .setPositiveButton(R.string.close_button_title, null)  
            .show();
            return;
        }
        if (!email.matches(emailrx)) {
            new AlertDialog.Builder(this)  
            .setTitle(R.string.main_title)  
            .setMessage(R.string.invalid_email_format)  
            .setPositiveButton(R.string.close_button_title, null)  
            .show();
            return;
        }
        // Passwords are compared exactly, with no case folding.
        if (!pwd.equals(pwd2)) {
            new AlertDialog.Builder(this)  
            .setTitle(R.string.main_title)  
            .setMessage(R.string.pwd_not_match)  
            .setPositiveButton(R.string.close_button_title, null)  
            .show();
            return;
        }
        
        // The dialog is indeterminate and cancelable; cancelling it does not stop the worker,
        // whose result still reaches showResponse.
        m_runningDlg = ProgressDialog.show(this, "", getString(R.string.connecting_str), true, true);
        Thread thread = new Thread(new Runnable(){               
            @Override
            public void run() {
               // The username is sent both as the display name (cn) and as the login.
               httpPost(uname, uname, pwd, email);
            }
        });
        thread.start();
    }
    
    private void httpPost(final String disp,final String uname,final String pwd,final String email) {
        try {
            // Results are reset first, so a failed request cannot report the previous attempt's
            // success or credentials.
            m_success=false;
            m_uname=null;
            m_pwd=null;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://www.registration.example/cxs/iregister.do");
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
                nameValuePairs.add(new BasicNameValuePair("from", "register"));
                nameValuePairs.add(new BasicNameValuePair("action", "submit"));
                nameValuePairs.add(new BasicNameValuePair("token", ""));
                nameValuePairs.add(new BasicNameValuePair("state", "clean"));
                nameValuePairs.add(new BasicNameValuePair("cn", disp));
                nameValuePairs.add(new BasicNameValuePair("login", uname));
                nameValuePairs.add(new BasicNameValuePair("passwd", pwd));
                nameValuePairs.add(new BasicNameValuePair("email", email));
                // The pairs are sent URL-encoded as a form body.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                StringBuilder sb = inputStreamToString(response.getEntity().getContent());
                m_msg = sb.toString();
                
                // m_success was set while the reply was read above, so the credentials are kept
                // only when the reply contained an OK line.
                if (m_success) {
                    m_uname = uname;
                    m_pwd = pwd;
                }
            }catch (ClientProtocolException e1) {
                e1.printStackTrace();
                 
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            httpclient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Reached after success and after any caught exception, so the progress dialog is
        // dismissed and a result is shown on the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showResponse();
            }
        });
    }
    
    private StringBuilder inputStreamToString(InputStream is) {
        String line = "";
        StringBuilder total = new StringBuilder();
        
        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        
        // Read response until the end
        try {
            // readLine drops line endings, so lines are joined with no separator: a reply of 'OK'
            // then 'done' becomes 'OKdone'. Any line equal to OK in any case, such as 'ok', marks
            // success.
            while ((line = rd.readLine()) != null) {
                total.append(line);
                if (line.equalsIgnoreCase("OK"))
                    m_success = true;
                Log.i("S",line);
            }
        } catch (IOException e) {
            // A read error keeps whatever was read so far and leaves m_success as already set.
            e.printStackTrace();
        }
        
        // Return full string
        return total;
    }
    
    private void showResponse()
    {
        if (m_runningDlg!=null) {
            m_runningDlg.dismiss(); 
            m_runningDlg=null;
        }
        // the screen may have been left while the request ran: then it shows no dialog
        if (m_success) {
            if (!isFinishing()) new AlertDialog.Builder(this)  
                .setTitle(R.string.main_title)  
                .setMessage(R.string.register_ok)  
                .setPositiveButton(R.string.close_button_title, null)  
                .show(); 
            // Credentials are saved even if the screen is finishing; they go to the default shared
            // preferences under 'uname' and 'pwd', and commit writes them before returning.
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            prefsEditor.putString("uname", m_uname);
            prefsEditor.putString("pwd", m_pwd);
            prefsEditor.commit();
        } else if (!isFinishing()) {
            // On failure, the server's reply text is shown as the message.
            new AlertDialog.Builder(this)  
                .setTitle(R.string.main_title)  
                .setMessage(m_msg)  
                .setPositiveButton(R.string.close_button_title, null)  
                .show(); 
        }

    }
    
}
