/*
 * Sends usage events to a stats server, only while AppPreferences reports stats as enabled and its
 * feature list contains the config string tied to the event group. logEvent hands each accepted
 * event to a ReportTask on a new thread. reportTracksCompleted and reportAdvertiserWork also start
 * their own threads. reportFailure and reportCaptchaStatus connect on the caller's thread. Each
 * sender builds a query string that openConnection appends to the configured base URL; a null
 * query instead prepares a connection that carries a body.
 */
package app.network.stats;

import app.locale.AppPreferences;
import app.locale.LocaleStrings;

import com.selnemex.forel.skumbria.CustomApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sends usage statistics to the stats server.
 */
public class StatsClient {

    public final String tag = StatsClient.class.getSimpleName();

    // Remote configuration strings.
    public LocaleStrings config = LocaleStrings.getInstance();
    private static Map<String, Boolean> sCaptcha = new HashMap<>();

    /**
     * Reports an event to the stats server.
     *
     * @param requestType event code.
     * @param appMessage message that needs to be reported.
     */
    public void logEvent(int requestType, String appMessage) {
        // Each event code belongs to a group that needs its own feature string, and codes not
        // listed are never sent; for example, code 61 is sent only if the features contain
        // localeText88.
        boolean reportStats = AppPreferences.getInstance().enabled;

        if( reportStats ) {
            boolean trueConfig = false;
            switch( requestType  ) {
                case 4:
                case 5:
                    trueConfig = AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText87 );
                    break;

                case 6:
                    // Creates the shared Session on first use. This path does not set its value,
                    // so a fresh Session appends "(null)"; message "x" with value "abc" becomes "x
                    // (abc)  ".
                    appMessage += "  (" + ((Session.instance == null ? Session.instance = new Session() : Session.instance).value) + ")  ";
                    trueConfig = AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText87 );
                    break;

                case 50:
                case 51:
                    // Codes 50 and 51 may also send a failure report synchronously on this thread,
                    // before the feature check for the event itself.
                    if( AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText83 ) ) reportFailure(false);
                    trueConfig = AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText84 );
                    break;

                case 34:
                case 35:
                case 36:
                    trueConfig = AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText87 );
                    break;

                case 79:
                case 102:
                case 202:
                case 205:
                case 206:
                case 207:
                    trueConfig = AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText84 );
                    break;

                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                    trueConfig = AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText88 );
                    break;

                case 120:
                case 121:
                case 122:
                case 123:
                    trueConfig = AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText89 );
                    break;

                case 208:
                    trueConfig = AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText86 );
                    break;

                case 250:
                case 251:
                case 252:
                    trueConfig = AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText91 );
                    break;

                default:
                    trueConfig = false;
            }
            if( trueConfig) {
                ReportTask task = new ReportTask(this, appMessage, requestType);
                try {
                    // If the thread cannot be started, memory is collected and one more start is
                    // tried; a second failure reaches the caller.
                    new Thread(task).start();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.gc();
                    new Thread(task).start();
                }
            }
        }
    }

    /**
     * Sent when feature localeText83 is present, or when a channel id is set and feature
     * localeText92 is present. The request is made on the caller's thread and errors are ignored.
     */
    public void reportFailure( boolean debug ) {
        boolean reportStats = AppPreferences.getInstance().enabled;
        if( reportStats &&
            ( AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText83 ) ||
              (AppPreferences.getInstance().channelId != null && AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText92 ) ))
        ) {
            // When debug is true, "NEW" is appended directly to the package name value.
            String fail = debug ? "NEW" : "";
            // The channel parameter is added only when a channel id exists.
            String chanaddon = AppPreferences.getInstance().channelId != null ? "&chlcl=" + AppPreferences.getInstance().channelId : "";

            try {
                HttpURLConnection cnx = openConnection("?action=increment_failure" + "&app_v=15" + "&pac=" + CustomApplication.instance.getPackageName() + fail + chanaddon);
                cnx.connect();
                cnx.getResponseCode();
            } catch( Exception e ) {}
        }
    }

    /**
     * Like reportFailure, this makes a synchronous request on the caller's thread and ignores
     * errors.
     */
    public void reportCaptchaStatus( int status ) {
        boolean reportStats = AppPreferences.getInstance().enabled;
        if( reportStats && AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText83 ) ) {
            try {
                HttpURLConnection cnx = openConnection( "?action=captcha_status" + "&app_v=15" + "&pac="+CustomApplication.instance.getPackageName()+"&status="+status );
                cnx.connect();
                cnx.getResponseCode();
            } catch (Exception e) {}
        }
    }

    /**
     * With a null paramsTag, the bare base URL is used and output is enabled for ReportTask's
     * body. Otherwise the tag is appended as a query and output is off. The request method also
     * depends on this choice. Both timeouts are 50 s.
     */
    public final HttpURLConnection openConnection(String paramsTag) throws Exception {
        String url  = LocaleStrings.getInstance().localeText20 + ( paramsTag == null ? "" : paramsTag );
        HttpURLConnection cnx = (HttpURLConnection) new URL( url ).openConnection();
        cnx.setReadTimeout   ( 50000 );
        cnx.setConnectTimeout( 50000 );
        cnx.setRequestMethod ( paramsTag != null ? config.localeText10 : config.localeText09 );
        cnx.setRequestProperty( config.localeText24 , config.localeText23 );
        cnx.setDoInput       ( true );
        cnx.setDoOutput      ( paramsTag == null );

        return cnx;
    }

    /**
     * server and result are final so the anonymous task can capture them. The locale is sent as
     * the language code, such as "en".
     */
    public void reportTracksCompleted(final int server, final int result) {
        boolean reportStats = AppPreferences.getInstance().enabled;
        if( reportStats &&
            ( AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText85 ) ||
            (AppPreferences.getInstance().channelId != null && AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText92 ) ))
            ) {
            Runnable task = new Runnable() {
                public void run() {
                    try {
                        String chanaddon = AppPreferences.getInstance().channelId != null ? "&chlcl=" + AppPreferences.getInstance().channelId : "";
                        String url =
                            "?action=tracks_completed" +
                            "&app_v=15" +
                            "&pac="   + CustomApplication.instance.getPackageName() +
                            "&" + "server" + "=" + server +
                            "&" + "result" + "=" + result +
                            "&" + "locale" + "=" + Locale.getDefault().getLanguage()

                            + chanaddon;

                        HttpURLConnection cnx = openConnection(url);
                        cnx.connect();
                        cnx.getResponseCode();
                    } catch( Exception e ) {}
                }
            };
            Thread thread = new Thread( task );
            thread.start();
        }
    }

    /**
     * The request is built and sent on a new thread; the id is appended to the query as given.
     */
    public void reportAdvertiserWork(int bannertype, final String id, int bannerstatus, int banner ) {
        boolean reportStats = AppPreferences.getInstance().enabled;
        if( reportStats && AppPreferences.getInstance().features.contains( LocaleStrings.getInstance().localeText90 ) ) {
            Runnable task = new Runnable() {
                public void run() {
                    try {
                        String url = "?action=advertiser_work" +
                                   "&app_v=15" +
                                   "&pac="    + CustomApplication.instance.getPackageName() +
                                   "&advID="  + id +
                                   "&status=" + bannerstatus +
                                   "&fb="     + banner +
                                   "&banner=" + bannertype;

                        HttpURLConnection cnx = openConnection(url);
                        cnx.connect();
                        cnx.getResponseCode();
                    }
                    catch( Exception e ) {}
                }
            };
            Thread thread = new Thread( task );
            thread.start();
        }
    }
}
