/*
 * Resolves a media link through a remote job service in stages: fetch posts the entry's type as a
 * JSON crawler request, reads a job id from the reply, sends a HEAD to the job address, then polls
 * that address until a first format URL appears, the job reports "failed", or attempts run out. A
 * found URL is written to the entry's fallbackPath, and the returned string is otherwise a status
 * or error message. Each request goes through the one inherited http client, so each is set up,
 * executed and closed before the next. The cancelled flag is checked between stages and cleared
 * whenever it is honored.
 */
package app.net.request;

import app.locale.HttpClient;
import app.locale.LocaleStrings;
import app.cache.model.CacheEntry;
import app.settings.AppConstants;
import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.R;
import com.selnemex.forel.skumbria.strings.ObfuscatedStrings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResolver extends BaseFetcher {
    /**
     * Holds the request header values and the JSON key names used to read replies; one instance is
     * created with the params field, and its private constructor keeps creation inside
     * ApiResolver.
     */
    public class CrawlerParams {

        private final String videoUrlHeader = ObfuscatedStrings.getInstance().decode("");
        private final String baseUrl = ObfuscatedStrings.getInstance().decode("");

        private final String userAgentHeader = ObfuscatedStrings.getInstance().decode("");
        private final String userAgentValue = ObfuscatedStrings.getInstance().decode("");
        private final String refererValue = ObfuscatedStrings.getInstance().decode("");

        private final String resultKey = ObfuscatedStrings.getInstance().decode("");
        private final String idKey = ObfuscatedStrings.getInstance().decode("");
        private final String urlKey = ObfuscatedStrings.getInstance().decode("");
        private final String stateKey = ObfuscatedStrings.getInstance().decode("");
        private final String formatsKey = ObfuscatedStrings.getInstance().decode("");

        private CrawlerParams() {
        }

        /**
         * Builds the body by concatenation, escaping backslashes before quotes so the backslashes
         * added for quotes are not doubled; for example a"b\c becomes a\"b\\c inside the video_url
         * string.
         */
        public String buildRequestBody(String entryType) throws UnsupportedEncodingException {
            return "{\"type\": \"crawler\", \"params\": {\"video_url\":\""
                    + entryType.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\"}}";
        }
    }

    public CrawlerParams params = new CrawlerParams();

    public ApiResolver(FetchManager.Settings constants) {
        // The kind 5 passed here is the same value getKind returns.
        super(constants, 5);
    }

    /**
     * Probes the resolved link with a check-only GET and rejects it only on a 403 or a reported
     * length under 30000 bytes; for example a 200 with length 12000 gives false, while a 200 with
     * length 500000 gives true.
     */
    @Override
    public boolean checkUrl(CacheEntry entry) {
        this.http.setRequest(new HttpClient.HttpHeader(HttpClient.GET, entry.fallbackPath));
        try {
            this.http.setCheckOnly(true);
            this.http.execute();
            this.statusLog.append(this.settings.lineSeparator).append("ch_link: ").append(this.http.getResponseCode()).append("").append(this.http.getContentLength());
            return !((this.http.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) || (this.http.getContentLength() < 30000));
        } catch (Exception e) {
            e.printStackTrace();
            // a check that fails with an error does not reject the link
            return true;
        } finally {
            // Closing in finally frees the shared client whether the probe returned or threw, so
            // the next request can reuse it.
            try {
                this.http.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public String fetch(CacheEntry entry, String password) {
        InputStream stream;

        this.statusLog.append(entry.getType()).append(this.settings.lineSeparator);
        // The cache subdirectory is set before any request, so it stays set even when resolution
        // fails.
        entry.cacheSubdir = AppConstants.getInstance().webmExtension;
        String result = null;
        try {
            // The first request pairs videoUrlHeader with the escaped JSON body; the accept, user
            // agent, referer and extra headers added below go with it.
            this.http.setRequest(new HttpClient.HttpHeader(this.params.videoUrlHeader, this.params.buildRequestBody(entry.getType())));
            this.http.addHeader(LocaleStrings.getInstance().acceptHeader, "*/*");
            this.http.addHeader(this.params.userAgentHeader, this.params.userAgentValue);
            this.http.addHeader(LocaleStrings.getInstance().refererHeader, this.params.refererValue);
            this.http.addHeader(LocaleStrings.getInstance().extraHeaderName, LocaleStrings.getInstance().extraHeaderValue);
            this.http.execute();

            this.statusLog.append("1 resp: ").append(this.http.getResponseCode()).append(this.settings.lineSeparator);
            stream = this.http.getInputStream();
            String idValue = null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, LocaleStrings.getInstance().charsetName));
            StringBuilder response = new StringBuilder();
            String line;
            // Lines are joined with no separator, which leaves the JSON unchanged since line
            // breaks between tokens carry no meaning.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            String info = ">> " + response;
            this.statusLog.append("").append(response).append(this.settings.lineSeparator);
            // A reply without the result object or the id key throws here, and the final generic
            // catch then returns the exception message.
            JSONObject json = new JSONObject(response.toString());
            json = json.getJSONObject(this.params.resultKey);
            idValue = json.getString(this.params.idKey);
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.http.close();
            // Cancellation is checked once the first exchange is closed, before any job request is
            // sent.
            if (this.cancelled) {
                this.cancelled = false;
                return this.settings.cancelledValue;
            }

            // The HEAD to baseUrl plus the job id is only logged; its reply is not read.
            this.http.setRequest(new HttpClient.HttpHeader(HttpClient.HEAD, this.params.baseUrl + idValue));
            this.http.addHeader(LocaleStrings.getInstance().acceptHeader, "*/*");
            this.http.addHeader(this.params.userAgentHeader, this.params.userAgentValue);
            this.http.addHeader(LocaleStrings.getInstance().refererHeader, this.params.refererValue);
            this.http.addHeader(LocaleStrings.getInstance().extraHeaderName, LocaleStrings.getInstance().extraHeaderValue);
            this.http.execute();

            this.http.getResponseCode();
            this.statusLog.append("2 resp: ").append(this.http.getResponseCode()).append(this.settings.lineSeparator);

            // poll the job until it yields a format URL or reports failure
            int attempts = 10;
            // With attempts starting at 10 and the test being >= 0, up to 11 polls run, each after
            // a 1500 ms wait, so about 16.5 seconds of waiting before request time.
            while (attempts >= 0) {

                if (this.cancelled) {
                    this.cancelled = false;
                    result = this.settings.cancelledValue;
                    break;
                }
                this.statusLog.append("").append(10 - attempts).append(" : ");

                // wait needs the monitor of this object; a notify on it or an interrupt ends the
                // pause early, and an interrupt while cancelled stops the polling with the
                // cancelled value.
                synchronized (this) {
                    try {
                        this.wait(1500);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (this.cancelled) {
                            this.cancelled = false;
                            result = this.settings.cancelledValue;
                            break;
                        }
                    }
                }

                this.http.setRequest(new HttpClient.HttpHeader(HttpClient.GET, this.params.baseUrl + idValue));
                this.http.addHeader(LocaleStrings.getInstance().acceptHeader, "*/*");
                this.http.addHeader(this.params.userAgentHeader, this.params.userAgentValue);
                this.http.addHeader(LocaleStrings.getInstance().refererHeader, this.params.refererValue);
                this.http.addHeader(LocaleStrings.getInstance().extraHeaderName, LocaleStrings.getInstance().extraHeaderValue);
                this.http.addHeader(LocaleStrings.getInstance().refererHeader, LocaleStrings.getInstance().defaultReferer);
                this.http.addHeader(LocaleStrings.getInstance().userAgentHeader, this.settings.userAgentProvider.getUserAgent());

                this.statusLog.append("3 resp: ").append(this.http.getResponseCode()).append(this.settings.lineSeparator);

                stream = this.http.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream, LocaleStrings.getInstance().charsetName));
                response = new StringBuilder();
                info = ObfuscatedStrings.getInstance().decode("");
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                // A poll reply missing the result object or the state key throws and leaves the
                // loop through the outer catch.
                json = new JSONObject(response.toString());
                json = json.getJSONObject(this.params.resultKey);
                String stateValue = json.getString(this.params.stateKey);
                String urlValue = null;
                // A missing or malformed formats array is only logged as noformats and polling
                // goes on; when present, only the URL of its first element is taken.
                try {
                    JSONArray formats = json.getJSONArray(this.params.formatsKey);
                    if (formats.length() > 0) {
                        JSONObject format = formats.getJSONObject(0);
                        urlValue = format.getString(this.params.urlKey);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.statusLog.append(" noformats | ");
                }

                this.statusLog.append("").append("state: ").append(stateValue).append("; url: ").append(urlValue).append(this.settings.lineSeparator);
                // A URL is taken before the state is looked at, so a reply that has both a URL and
                // a "failed" state still succeeds.
                if (urlValue != null) {
                    entry.fallbackPath = urlValue;
                    break;
                } else {
                    // Only the exact state "failed" stops polling with the localized error; any
                    // other state keeps polling.
                    if (stateValue.equals("failed")) {
                        result = CustomApplication.getInstance().getLocalizedString(R.string.errro);
                        this.statusLog.append("FAILED");
                        break;
                    }
                }

                attempts--;
            }
            // This covers running out of attempts: nothing resolved and no message set yields
            // noResultValue.
            if ((entry.resolvePath() == null) && (result == null)) {
                result = this.settings.noResultValue;
                this.statusLog.append(this.settings.noResultValue).append(this.settings.lineSeparator);
            }
        } catch (UnknownHostException e) {
            result = this.settings.networkErrorMessage;
            e.printStackTrace();
        } catch (SocketException e) {
            result = this.settings.networkErrorMessage;
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            result = this.settings.noResultValue;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if (this.cancelled) {
                result = this.settings.cancelledValue;
                this.cancelled = false;
            } else {
                result = e.getMessage();
                this.statusLog.append("").append(result);
            }
        }

        return result;
    }

    @Override
    public int getKind() {
        return 5;
    }
}
