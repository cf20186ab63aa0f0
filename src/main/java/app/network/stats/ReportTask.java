/*
 * Posts one event message, plus device, app and locale fields, as a request body to the stats
 * server. The connection comes from StatsClient.openConnection(null), which enables output.
 * Creating it is retried up to 20 times, 500 ms apart. The body is then written, the response code
 * read and the connection closed. Every error is printed and none reaches the caller.
 */
package app.network.stats;

import android.os.Build;

import com.selnemex.forel.skumbria.CustomApplication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

public class ReportTask implements Runnable {
    public final StatsClient client;
    public final String message;
    public final int requestType;

    public ReportTask(StatsClient client, String message, int requestType) {
        this.client = client;
        this.message = message;
        this.requestType = requestType;
    }

    public void run() {
        try {
            int count = 0;
            OutputStream out = null;
            HttpURLConnection cnx = null;

            // Up to 20 attempts; each failure waits 500 ms, so at most about 10 s is spent
            // waiting. wait() requires holding this object's monitor, hence the synchronized
            // block.
            while( true ) {
                count++;
                try {
                    cnx = client.openConnection( null );
                    break;
                } catch(Exception e ) {
                    // Wait before internal retry
                    synchronized (this) {
                        try { wait( 500 ); } catch (Exception ee) {}
                    }
                }
                if( count == 20 ) break;
            }

            // Escape ampersands so they do not split the form fields; the message is then form-encoded.
            String fixedMsg = URLEncoder.encode( this.message.replaceAll( "\\&", "_amp_" ), "UTF-8" );

            // For example, message "a&b" with requestType 6 gives
            // "message=_a_amp_b_&rqst=6&v=...". getBytes uses the platform default charset.
            byte[] bytes = (
                "message=_" + fixedMsg + "_&rqst=" + this.requestType +
                "&v="       + android.os.Build.VERSION.SDK_INT +
                "&app_v=15" +
                "&model="   + Build.MANUFACTURER + "_" + Build.MODEL +
                "&pac="     + CustomApplication.instance.getPackageName() +
                "&locale="  + Locale.getDefault().getLanguage()
            ).getBytes();

            // Throws when every connection attempt failed; caught below.
            cnx.setRequestProperty( this.client.config.localeText26 , String.valueOf( bytes.length) );

            // The body is written before connect(); getResponseCode sends the request and waits
            // for the reply.
            try {
                out = cnx.getOutputStream();
                out.write( bytes );

                cnx.connect();
                cnx.getResponseCode();

                try {
                    cnx.getInputStream().close();
                } catch( Exception e ) {}
            } catch( Exception e ) {
                e.printStackTrace();
            } finally {
                // Close.
                if( out != null ) out.close();
                // Runs on success and failure alike, releasing the connection.
                cnx.disconnect();
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
}
