/*
 * Shows HTML in a WebView inside the base dialog and adds a bottom panel with a "GOT IT" label and
 * a check box. The WebView, panel and button listeners are all created in buildContent, which runs
 * during the base constructor. The constructor body then loads the page, either fetched on a
 * background thread when url starts with the configured prefix, or taken directly as markup. The
 * right button opens link in an external app. dismiss stores savedValue in shared preferences when
 * the check box is ticked, then performs the base dismissal.
 */
package app.config.loader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import app.player.PreferenceStore;
import app.locale.LocaleStrings;
import app.settings.MessageToast;

import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Dialog for WebView HTML based dialog.
 *
 */
public class WebDialog extends BaseDialog {
    /**
     * Assigned in buildContent during super(); since the field has no initializer, the value
     * survives, and a null here tells the constructor the build failed.
     */
    public WebView webView;
    /**
     * Written under the preference key in dismiss() only when the check box is ticked.
     */
    public int savedValue;
    /**
     * Opened with ACTION_VIEW by the right button; when null, that button just dismisses.
     */
    public String link;
    /**
     * Either an address starting with prefixText, which is fetched, or HTML text loaded as is.
     */
    public String url;
    public CheckBox dontShowAgain;

    /**
     * position maps to sizeMode as follows: 1 and 3 keep their value, 4 gives SIZE_WRAP_CONTENT,
     * and anything else gives 2 (for example, position 0 yields 2).
     */
    public WebDialog(MusicMainActivity activity, String link, String url, int savedValue, int position, boolean fixed) {
        super(activity, new int[] {R.string.neulccaottnb_, R.string.tuto_obkn },
            null, null, (position == 1 ? 1 : position == 3 ? 3 : position == 4 ? SIZE_WRAP_CONTENT : 2) );
        // If buildContent failed, disabled is already true or webView is null; all setup is then
        // skipped and the dialog stays disabled.
        if( ! disabled && webView != null ) {
            try {
                this.savedValue = savedValue;
                this.url = url;
                this.link = link;
                if( this.url != null ) {
                    final LocaleStrings strings = LocaleStrings.getInstance();
                    if( this.url.startsWith( strings.prefixText ) ) {
                        // The download runs on its own thread, since Android rejects network
                        // access on the main thread. Lines are appended without separators, so
                        // newlines in the page are dropped.
                        Runnable obtain = new Runnable() {
                            public void run() {
                                StringBuilder obtained = new StringBuilder();
                                HttpURLConnection cl = null;
                                try {
                                    cl = (HttpURLConnection) new URL( url ).openConnection();
                                    cl.setRequestProperty( strings.localeText27 , strings.localeText36 );
                                    cl.setRequestProperty( strings.localeText21 , strings.localeText36 );

                                    // The body is always read through GZIPInputStream, so a
                                    // response that is not gzip data throws, and nothing is
                                    // loaded.
                                    BufferedReader br = new BufferedReader(new InputStreamReader(new GZIPInputStream(cl.getInputStream())));
                                    String inputLine;
                                    while ((inputLine = br.readLine()) != null)
                                        obtained.append(inputLine);
                                } catch (Exception e) {
                                    // A null builder marks failure, so the WebView is left empty
                                    // instead of showing partial text.
                                    obtained = null;
                                } finally {
                                    if( cl != null ) cl.disconnect();
                                }

                                if( obtained != null ) {
                                    final String fData = obtained.toString();
                                    // WebView must be used on the UI thread, so the load is posted
                                    // back through runOnUiThread.
                                    Runnable runLater = new Runnable() {
                                        @Override public void run() {
                                            webView.loadData(fData, strings.localeText14, strings.localeText13);
                                        }
                                    };
                                    activity.runOnUiThread( runLater );
                                }
                            }
                        };
                        Thread thread = new Thread( obtain );
                        thread.start();
                    }
                    else
                        webView.loadDataWithBaseURL( null, this.url, strings.localeText14, strings.localeText13, null);

                    // Transparent so the dialog's own background shows behind the page.
                    webView.setBackgroundColor( Color.TRANSPARENT );
                }

                // In fixed mode, the checkbox's parent (the whole "GOT IT" panel) is hidden, so
                // the "don't show again" choice cannot be made.
                if( fixed && dontShowAgain != null ) {
                    ViewParent parent = dontShowAgain.getParent();
                    if( parent != null && parent instanceof ViewGroup )
                        ((ViewGroup)parent).setVisibility( View.GONE );
                }
            }
            catch( Exception e ) {
                // Any setup failure tears the dialog down; a failure inside dismiss is swallowed
                // as well.
                try {
                    dismiss();
                }
                catch( Exception ee ) {}
            }
        }
        else
            disabled = true;
    }

    @Override
    public void buildContent(MusicMainActivity parent) {
        try {
            dataHolder.setVisibility( View.VISIBLE );
            webView = new WebView( parent);

            // Add 'got it' panel
            RelativeLayout gotIt = new RelativeLayout( parent );
            gotIt.setPadding(4,4,4,4);
            // The fixed id lets the WebView's ABOVE rule refer to this panel.
            gotIt.setId( 7 );
            // The panel is 60 px tall and pinned to the bottom of dataHolder.
            RelativeLayout.LayoutParams godParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, 60 );
            godParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
            godParams.rightMargin = 10;
            godParams.topMargin   = 10;
            dataHolder.addView( gotIt, godParams );

            LinearLayout edge = new LinearLayout( parent );
            edge.setBackgroundColor( ContextCompat.getColor(this.activity, R.color.colorAccent) );
            // A 1 px accent line along the panel's bottom edge.
            RelativeLayout.LayoutParams edgeParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, 1 );
            edgeParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
            gotIt.addView( edge, edgeParams );

            TextView title = new TextView( parent );
            title.setTextColor( ContextCompat.getColor(this.activity, R.color.color_tint) );
            title.setText( "GOT IT" );
            title.setTypeface( null, Typeface.BOLD_ITALIC );
            RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
            topParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
            topParams.addRule( RelativeLayout.CENTER_VERTICAL );
            topParams.leftMargin   = 20;
            topParams.bottomMargin = 1;
            gotIt.addView( title, topParams );

            dontShowAgain = new AppCompatCheckBox( parent );
            dontShowAgain.setBackgroundColor( ContextCompat.getColor( this.activity, R.color.colorPrimary) );
            RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
            checkParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
            checkParams.rightMargin  = 40;
            checkParams.bottomMargin = 1;
            gotIt.addView(dontShowAgain, checkParams );

            // Anchored to the top and ending above the panel, the WebView fills the space over it.
            RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
            webViewParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
            webViewParams.addRule( RelativeLayout.ABOVE, gotIt.getId() );

            dataHolder.addView( webView, webViewParams );

            // A null left listener makes the left button dismiss by default.
            setButtonListeners( null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( link != null ) {
                        try {
                            // If no installed app can handle the link, startActivity throws and a
                            // toast is shown; both paths end in dismiss().
                            Intent intent = new Intent( Intent.ACTION_VIEW ).setData( Uri.parse(link) );
                            WebDialog.this.activity.startActivity( intent );
                            dismiss();
                        }
                        catch( Exception e ) {
                            MessageToast.makeText( activity, activity.getLocalizedString( R.string.tiantc_y_tvidfainc), Toast.LENGTH_SHORT ).show();
                            dismiss();
                        }
                    }
                    else
                        dismiss();
                }
            });
        }
        catch( Resources.NotFoundException e ) {
            disabled = true;
        }
        catch( Exception e ) {
            disabled = true;
        }
    }

    @Override
    public void dismiss() {
        try {
            if( dontShowAgain.isChecked() ) {
                PreferenceStore prefs = PreferenceStore.getInstance();
                String MARKET_SERIES_KEY = prefs.marketSeriesKey;
                SharedPreferences sharedPreferences = prefs.prefs;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt( MARKET_SERIES_KEY, savedValue );
                // apply() writes in the background, so dismissal does not wait for disk.
                editor.apply(); //async apply
            }
            super.dismiss();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
