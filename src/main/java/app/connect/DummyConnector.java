/*
 * Implements Connector without any network I/O. connect() starts an AsyncTask whose background
 * step only parses the address as a URL. Whatever is stored in result, set or null, then goes to
 * the listener on the main thread. Callers should set result and listener before calling
 * connect().
 */
package app.connect;

import android.os.AsyncTask;
import android.util.Log;

import app.ads.sdk.ConnectionResult;
import app.ads.sdk.core.ResultData;
import app.ads.sdk.core.connection.ResultHandler;
import app.ads.sdk.core.connection.Connector;
import app.ads.sdk.core.common.ResultCallback;
import app.ads.sdk.errors.ValidationException;

import java.net.URL;
import java.util.ArrayList;

public class DummyConnector implements Connector
{
    public class ConnectTask extends AsyncTask
    {
        @Override
        public Object doInBackground(Object[] url)
        {
            ResultData res;
            try
            {
                // only checks that the address is a valid URL
                new URL(((String[])url)[0]);
                 res = result;
            } catch (Exception e)
            {
                // A malformed address is only logged. The catch returns the same preset result, so
                // the listener sees the same outcome either way.
                Log.e("SOMA_DummyConnector", "");
                res = result;
            }
            return res;
        }

        @Override
        public void onPostExecute(Object result)
        {
            // The cast expects a ConnectionResult or null, and the listener must also be a
            // ResultHandler, or the casts throw ClassCastException.
            ConnectionResult connectionResult = (ConnectionResult) result;
            if (listener != null)
                ((ResultHandler) listener).onResult(connectionResult);
            super.onPostExecute(result);
        }

    }

    public static DummyConnector instance;

    public ResultCallback listener;
    public ResultData result;

    public DummyConnector()
    {
        new ArrayList<>();
        listener = null;
        this.result = null;
    }

    @Override
    public void setListener(ResultCallback l)
    {
        this.listener = l;
    }

    @Override
    public boolean connect(URL address) throws ValidationException
    {
        new ConnectTask().execute(address.toString()); // runs ConnectTask.doInBackground() on a worker thread
        // Returns true at once, before the task has run. The actual outcome arrives later through
        // the listener.
        return true;
    }
}
