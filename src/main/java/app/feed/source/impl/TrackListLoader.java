/*
 * Loads one page of tracks for a query and section from a remote service and turns them into cache
 * entries. update() sets up the request: a new query resets paging, and a null query moves to the
 * next page; either way it rebuilds the inherited label from the section, query and settings.
 * fetch() calls fetchStream(), which makes two POST calls. The first gets a XOR-masked timestamp;
 * the second sends a gzip body of masked fields and, on HTTP 200, returns a gzip response stream.
 * fetch() reads that stream as JSON, and parseTracks() turns each track object into a CacheEntry
 * with a rewritten URL. The inherited fields buffer and pendingText hold a step trace and a
 * message for the user, so update() must run before fetch().
 */
package app.feed.source.impl;

import android.content.Context;
import android.util.Base64;

import app.cache.model.CacheEntry;
import app.cache.model.CacheEntryList;
import app.locale.FetchRequest;
import app.locale.HttpClient;
import app.locale.LocaleStrings;
import app.player.PreferenceStore;
import app.settings.AppConstants;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.R;
import com.selnemex.forel.skumbria.strings.ObfuscatedStrings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed source of kind 3 that keeps its paging and request state in fields between update() and
 * fetch() calls.
 */
public class TrackListLoader extends ResourceFeedSource {

	/**
	 * Paging offset: a new query sets it to 0, and each update(null) adds settings.stepSize (20),
	 * giving 0, 20, 40 and so on.
	 */
	public int offset;
	/**
	 * The constructor also assigns this object to the inherited strings field, so both names refer
	 * to one table.
	 */
	public LoaderSettings settings;
	/**
	 * Only randomLetters uses this; fetchStream creates a fresh Random for each random number it
	 * adds.
	 */
	public Random random;

	public TrackListLoader() {
		offset = 0;
		// Version 1 makes sourceVersion > 0, so the getters and the ternaries in this class pick
		// the V2 or primary fields.
		strings = settings = new LoaderSettings(1);
		random = new Random();
	}
	
	@Override
	public void update(String text, int sectionId) {
		// A non-null text starts a new search, and null means the next page of the previous
		// search, keeping its section and query.
		if(text != null){
			text = normalizeQuery(text);
			position = sectionId;
			lastUrl = text;
			offset = 0;
		} else {
			offset += settings.stepSize;
		}
		
		// The section is read from position, not sectionId, so a paging call keeps the section
		// saved by the last real query.
		PreferenceStore.getInstance();int section = position;
		
		switch (section) {
		// Section 10001 ignores the query and builds its label only from the session and token
		// parameters.
		case 10001: {
			label = (settings.sourceVersion > 0 ? settings.sessionHeader : settings.separatorV1) + settings.sessionParam + settings.tokenParam;
			break;
		}
		default: {
			String sectionPath;
			// Sections 4, 5 and 6 share one path, and any unlisted section, such as 3 or 7, uses
			// errorTextA.
			switch (section) {
			case 0: {
				sectionPath = settings.fallbackErrorText;
				break;
			}		
			case 1: {
				sectionPath = settings.timeoutErrorText;
				break;
			}	
			case 2:	{
				sectionPath = settings.networkErrorText;
				break;
			}
			case 4:
			case 5:
			case 6: {
				sectionPath = settings.errorHostKey;
				break;
			}
			default: {
				sectionPath = settings.errorTextA;
				break;
			}
			}	
			String encodedUrl = lastUrl;
			// If encoding throws, the exception is swallowed and the normalized but unencoded
			// query is used.
			try{
				encodedUrl = URLEncoder.encode(encodedUrl, LocaleStrings.getInstance().localeText13);
			} catch(Exception ignored){
				
			}
			label = (settings.sourceVersion > 0 ? settings.sessionHeader : settings.separatorV1) + sectionPath + encodedUrl + settings.cacheParamA;
		}
		}
		
		// The label is rebuilt from scratch on each call, so the suffix never piles up; the second
		// update(null) after a query appends counterSuffix plus "40".
		if(text == null){//	append offset
			label += settings.counterSuffix + offset;
		}
	}

	@Override
	public String[] getSectionNames(Context context) {
		return settings.titles;
	}
	
	/**
	 * Replaces each space with userAgentPrefix through replaceAll, so '$' or '\' in that
	 * replacement would be treated specially, then drops at most one trailing '+'; "a b++" keeps
	 * one '+'.
	 */
	public String normalizeQuery(String text) {
		text = text.replaceAll(" ", settings.userAgentPrefix);
		if(text.endsWith("+")){
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}
	
	/**
	 * Hashes the platform-default bytes of input, reads the digest as a positive BigInteger and
	 * prints it in base 16; leading zero bytes vanish in that step, so the loop prepends the
	 * decoded pad until the text has at least 32 characters. A missing algorithm is rethrown
	 * unchecked.
	 */
	public String md5Hex(String input) {

	    try {
	        MessageDigest md = MessageDigest.getInstance("");
	        byte[] messageDigest = md.digest(input.getBytes());
	        BigInteger number = new BigInteger(1, messageDigest);
	        String hashtext = number.toString(16);

	        while (hashtext.length() < 32) hashtext = ObfuscatedStrings.getInstance().decode("") + hashtext;

	        return hashtext;
	    }

	    catch (NoSuchAlgorithmException e) {
	        throw new RuntimeException(e);
	    }
	}

	@Override
	public int getKind() {
		return 3;
	}
	
	/**
	 * Ten characters, each 97 + floor(nextFloat() * 26); since nextFloat() < 1 this is 97..122,
	 * the letters 'a' to 'z'; used as throwaway parameter names.
	 */
	public final String randomLetters(){
		StringBuilder builder = new StringBuilder(10);
		for(int index = 0; index < 10; ++index){
			builder.append((char) ((int) (random.nextFloat() * 26) + 97));
		}
		return builder.toString();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Resets buffer to "position_query:" and then appends markers (" 1 ", " 1.1 ", " 2 ", " 3- n",
	 * " 3.1 ") showing how far the request got. An empty track array or a JSON error sets
	 * pendingText and returns an empty list.
	 */
	@Override
	public CacheEntryList fetch(FetchRequest request) throws IOException {
		
		buffer = new StringBuilder();
		buffer.append(position + "_" + lastUrl + ":");

	    InputStream is = null;
	    try{
	    	is = fetchStream();
	    	buffer.append(" 1 ");
	    } catch(Exception ex){
	    	ex.printStackTrace();
	    	buffer.append(" 1.1 ").append(ex.getMessage());
	    }
	    CacheEntryList entries = new CacheEntryList();
	    try {

	        buffer.append(" 2 ");
	        StringBuilder sb = new StringBuilder();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, AppConstants.getInstance().charsetName));
	        String line = null;
	        while ((line = reader.readLine()) != null) {
	            // readLine drops line breaks, so lines join directly; JSON treats whitespace
	            // between tokens as insignificant.
	            sb.append(line);
	        }
	        reader.close();
	        is.close();

	        JSONObject jObj = new JSONObject(sb.toString());

	        JSONArray dataArray  = jObj.getJSONArray(settings.trackListKey);
	        buffer.append(" 3- ").append(dataArray.length());
	        if(dataArray.length() == 0){
	        	pendingText = LocaleStrings.getInstance().localeText58;
	        } else {
		        parseTracks(dataArray, entries);
	        }
	    } catch (JSONException ex) {
	    	buffer.append(" 3.1 ").append(ex.getMessage());

	        ex.printStackTrace();
	        pendingText = CustomApplication.instance.getLocalizedString(R.string.errro) + ObfuscatedStrings.getInstance().decode("");
	    }
	    finally {
            // is may already be closed above, and Closeable says closing twice has no effect.
            if (is != null) {
                try {
                	is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

	    return entries;
	}
	
	/**
	 * Step one POSTs to getBaseUrl() + fetchPathV2 and decodes the reply into timeSend; if any
	 * part fails, timeSend stays -1. Step two builds the masked fields, gzips them, POSTs them to
	 * fetchPathV1 and returns the gzip-wrapped response, or null when the status is not 200.
	 */
	@SuppressWarnings("resource")
	public final InputStream fetchStream() throws Exception{
		InputStream is = null;
		HttpClient connection = HttpClient.create(100000, 80000);
		connection.setRequest(new HttpClient.HttpHeader(HttpClient.POST, settings.getBaseUrl() + settings.fetchPathV2));

		long timeSend = -1L;
		try{
			connection.execute();
			String retrieved = readStream(connection.getInputStream());
	    	byte[] retrievedBytes = Base64.decode(retrieved, Base64.DEFAULT);

			byte[] keyBytes = settings.getXorKey().getBytes();
			byte[] decodedBytes = new byte[retrievedBytes.length];

			for (int index = 0; index < retrievedBytes.length; index++) {

				// The key repeats over the data: with a 4-byte key, byte 5 is XORed with key[1].
				// The outgoing values below use the same scheme.
				decodedBytes[index] = (byte) (retrievedBytes[index] ^ keyBytes[index % keyBytes.length]);
			}
			retrieved = new String(decodedBytes);
			timeSend = Long.parseLong(retrieved);
			// The decoded number is divided by 33 (integer division), so 33000 gives 1000.
			timeSend /= 33;

		} catch(Exception ex){
			ex.printStackTrace();
		} finally{
			connection.close();
		}
		
		long nowTime = System.currentTimeMillis();
		TimeZone defaultTime = TimeZone.getDefault();
		
		// Shifts UTC milliseconds by the zone's offset at that instant, daylight saving included,
		// to give local wall time.
		nowTime = nowTime + defaultTime.getOffset(nowTime);
		
		// The gap is rounded to whole hours: 5,400,000 ms is 1.5 h and rounds to 2.
		int hours = Math.round(Math.abs(timeSend - nowTime) / 3600000.0f);

		// Local time times 47, then masked and base64-encoded like the received value.
		long sentTime = nowTime * 47;

		byte[] timeBytes = ("" + sentTime).getBytes();
		byte[] timeKey = settings.getXorKey().getBytes();
		byte[] timeEncoded = new byte[timeBytes.length];

		for (int index = 0; index < timeBytes.length; index++) {

			timeEncoded[index] = (byte) (timeBytes[index] ^ timeKey[index % timeKey.length]);
		}
		String base64TimeSend = new String(Base64.encode(timeEncoded, Base64.DEFAULT));

		byte[] hourBytes = ("" + hours).getBytes();
		byte[] hourKey = settings.getXorKey().getBytes();
		byte[] hourEncoded = new byte[hourBytes.length];

		for (int index = 0; index < hourBytes.length; index++) {

			hourEncoded[index] = (byte) (hourBytes[index] ^ hourKey[index % hourKey.length]);
		}
		String base64HourSend = new String(Base64.encode(hourEncoded, Base64.DEFAULT));
		
		
		String encoded;
		
		try{
			// Takes the digits of timeSend after the eighth character: 1234567890123 gives 90123.
			// With eight or fewer characters, as with -1, substring throws, the catch skips
			// building the body, and the code goes straight to the response code.
			int codeDelim = Integer.valueOf(String.valueOf(timeSend).substring(8));
			StringBuilder builder = new StringBuilder();
			byte[] localeBytes = Locale.getDefault().getLanguage().getBytes();
			int counter = 0;
			// Each language byte becomes byte*codeDelim, then the delimiter, then a random 0..252
			// times codeDelim, with a delimiter between bytes but not after the last: "en" with
			// codeDelim 2 gives "202 D r1 D 220 D r2".
			for(byte localeByte : localeBytes){
				counter++;
				builder.append(localeByte * codeDelim);
				builder.append(settings.getDelimiter());
				builder.append(new Random().nextInt(253) * codeDelim);
				if(counter != localeBytes.length){
					builder.append(settings.getDelimiter());
				}
			}
			String base64locale = Base64.encodeToString(builder.toString().getBytes(), Base64.DEFAULT);
			
			builder.setLength(0);
			
			// Four multiples of codeDelim, where only the third is fixed, at 15*codeDelim.
			builder.append(new Random().nextInt(253) * codeDelim);
			builder.append(settings.getDelimiter());
			builder.append(new Random().nextInt(253) * codeDelim);
			builder.append(settings.getDelimiter());
			builder.append(15 * codeDelim);
			builder.append(settings.getDelimiter());
			builder.append(new Random().nextInt(253) * codeDelim);
			
			String base64MagicCode = Base64.encodeToString(builder.toString().getBytes(), Base64.DEFAULT);
			
			byte[] innerTimeBytes = ("" + timeSend).getBytes();
			// The inner time is masked with the alternate key instead of the primary one.
			byte[] innerTimeKey = settings.getAltXorKey().getBytes();
			byte[] innerTimeEncoded = new byte[innerTimeBytes.length];

			for (int i = 0; i < innerTimeBytes.length; i++) {
				
				innerTimeEncoded[i] = (byte) (innerTimeBytes[i] ^ innerTimeKey[i % innerTimeKey.length]);
			}
			String base64InnerTime = new String(Base64.encode(innerTimeEncoded, Base64.DEFAULT));
			
			// Flag 11 is NO_PADDING | NO_WRAP | URL_SAFE (1 + 2 + 8).
			String base64LabelSend = Base64.encodeToString((label).getBytes(), 11);
			base64LabelSend = URLEncoder.encode(base64LabelSend, LocaleStrings.getInstance().localeText13);

			// Names are random, so fields are told apart only by position. The pairs are joined
			// directly in a fixed order: label, time, hour, hash, inner time, magic code, locale.
			encoded = randomLetters() + "=" + base64LabelSend;
			
			encoded += "" + randomLetters() + "=" + URLEncoder.encode(base64TimeSend, LocaleStrings.getInstance().localeText13);
			encoded += "" + randomLetters() + "=" + URLEncoder.encode(base64HourSend, LocaleStrings.getInstance().localeText13);
			// The hash covers the key, the base64 time and hour, and the decimal timeSend; hex
			// output needs no URL encoding.
			encoded += "" + randomLetters() + "=" + md5Hex(settings.getXorKey() + base64TimeSend + base64HourSend + timeSend);
			encoded += "" + randomLetters() + "=" + URLEncoder.encode(base64InnerTime, LocaleStrings.getInstance().localeText13);
			encoded += "" + randomLetters() + "=" + URLEncoder.encode(base64MagicCode, LocaleStrings.getInstance().localeText13);
			encoded += "" + randomLetters() + "=" + URLEncoder.encode(base64locale, LocaleStrings.getInstance().localeText13);
			
			connection.setRequest(new HttpClient.HttpHeader(HttpClient.POST, settings.getBaseUrl() + settings.fetchPathV1));
			
			connection.addParam("small", "true");
			
			// The body is gzip-compressed, and the response is read through GZIPInputStream below.
			ByteArrayOutputStream boas = new ByteArrayOutputStream(encoded.length());
			GZIPOutputStream gzos = new GZIPOutputStream(boas);
			gzos.write(encoded.getBytes());
			gzos.close();
			byte[] gzdata = boas.toByteArray();
			boas.close();
			
			connection.writeBody(gzdata);
	    } catch(SocketTimeoutException | SocketException | UnknownHostException e){
	    	pendingText = LocaleStrings.getInstance().localeText61;
	    } catch(Exception ex){
			
		}
		int code = connection.getResponseCode();
		buffer.append("" + code);
		connection.setUserAgent(LocaleStrings.getInstance().localeText26);
		
	    is = code == HttpURLConnection.HTTP_OK ? new GZIPInputStream(connection.getInputStream()) : null;
	    if (is == null) {
	    	connection.close();
	    }
		return is;
	}
	
	/**
	 * Reads five fields per track, where a missing field throws JSONException and keeps the
	 * entries already added. Prefix B is tested before prefix A, and only one is applied, but
	 * String.replace changes every occurrence, not just the prefix. Four unconditional
	 * replacements follow, and one inserts "/" + id.
	 */
	public final void parseTracks(JSONArray dataArray, ArrayList<CacheEntry> list) throws JSONException{
		for(int count = 0; count < dataArray.length(); count++){
		    JSONObject track = dataArray.getJSONObject(count);

		    String id = track.getString(settings.trackIdField);
		    String title = track.getString(settings.trackTitleField);
		    String artist = track.getString(settings.trackArtistField);
		    String url = track.getString(settings.trackUrlField);
		    if(url.startsWith(settings.replaceFromPrefixB)){
			    url = url.replace(settings.replaceFromPrefixB, settings.replaceToPrefixB);
		    } else if(url.startsWith(settings.replaceFromPrefixA)){
			    url = url.replace(settings.replaceFromPrefixA, settings.replaceToPrefixA);
		    }
		    url = url.replace(settings.replaceFromAll, settings.replaceToAll);
		    url = url.replace(settings.replaceFromHost, settings.replaceToHost);
		    url = url.replace(settings.replaceFromPathSlash, "/" + id);
		    url = url.replace(settings.replaceFromSuffix, settings.replaceToSuffix);
		    // Duration in seconds, stored below as milliseconds in int arithmetic: 245 gives
		    // 245000.
		    int length = track.getInt(settings.trackDurationField);

		    // With sourceVersion > 0 the cover URL is baseUrlV1 with coverPlaceholder replaced by
		    // the track id.
		    String cover = (settings.sourceVersion > 0 ? settings.baseUrlV1 : settings.separatorV1).replace(settings.coverPlaceholder, id);

		    CacheEntry entry = new CacheEntry(3, id, title, cover);
		    entry.fallbackPath = cover;
		    entry.priority = 5;
		    entry.label = artist;
		    entry.url = url;
		    entry.timestamp = length * 1000;
		    
		    list.add(entry);
		}
	}

	/**
	 * Copies the stream byte by byte until -1, then decodes it with the same charset name used for
	 * URL encoding.
	 */
	public final String readStream(InputStream in) throws Exception{
	      BufferedInputStream buffInputStream = new BufferedInputStream(in);
	      ByteArrayOutputStream baos = new ByteArrayOutputStream();
	      int next = buffInputStream.read();

	      while(next != -1){
	         baos.write(next);
	         next = buffInputStream.read();
	      }
	      return baos.toString(LocaleStrings.getInstance().localeText13);
	}

	/**
	 * Each string is decoded once at construction. sourceVersion picks the V2 or primary variants;
	 * at 0 or below, the getters for base URL and both keys return separatorV1.
	 */
	public static class LoaderSettings extends ResourceFeedSource.StringTable {
		public String userAgentPrefix;
		public int stepSize;
		public String errorHostKey;
		public String errorTextA;
		public String sessionParam;
		public String tokenParam;
		public String counterSuffix;
		public String networkErrorText;
		public String timeoutErrorText;
		public String fallbackErrorText;
		public String trackIdField;
		public String trackTitleField;
		public String trackArtistField;
		public String trackUrlField;
		public String trackDurationField;
		public String trackListKey;
		public int sourceVersion;
		public String xorKeyPrimary;
		public String xorKeyAlt;
		public String baseUrlV2;
		public String baseUrlV1;
		public String cacheParamA;
		public String fetchPathV2;
		public String fetchPathV1;
		public String coverPlaceholder;
		public final String replaceFromPrefixA;
		public final String replaceFromPrefixB;
		public final String replaceFromAll;
		public final String replaceFromHost;
		public final String replaceFromSuffix;
		public final String replaceFromPathSlash;
		public final String replaceToPrefixA;
		public final String replaceToPrefixB;
		public final String replaceToAll;
		public final String replaceToHost;
		public final String replaceToSuffix;
		public String sessionKey;
		public String sessionHeader;
		public String separatorV2;
		public String separatorV1;

		public LoaderSettings(int version){
			replaceFromPrefixA = ObfuscatedStrings.getInstance().decode("");
			replaceFromPrefixB = ObfuscatedStrings.getInstance().decode("");
			replaceFromAll = ObfuscatedStrings.getInstance().decode("");
			replaceFromHost = ObfuscatedStrings.getInstance().decode("");
			replaceFromSuffix = ObfuscatedStrings.getInstance().decode("");
			replaceFromPathSlash = ObfuscatedStrings.getInstance().decode("");
			replaceToPrefixA = ObfuscatedStrings.getInstance().decode("");
			replaceToPrefixB = ObfuscatedStrings.getInstance().decode("");
			replaceToAll = ObfuscatedStrings.getInstance().decode("");
			replaceToHost = ObfuscatedStrings.getInstance().decode("");
			replaceToSuffix = ObfuscatedStrings.getInstance().decode("");
			separatorV2 = ObfuscatedStrings.getInstance().decode("");
			separatorV1 = ObfuscatedStrings.getInstance().decode("");
			coverPlaceholder = ObfuscatedStrings.getInstance().decode("");
			fetchPathV2 = ObfuscatedStrings.getInstance().decode("");
			fetchPathV1 = ObfuscatedStrings.getInstance().decode("");
			cacheParamA = ObfuscatedStrings.getInstance().decode("");
			baseUrlV2 = ObfuscatedStrings.getInstance().decode("");
			baseUrlV1 = ObfuscatedStrings.getInstance().decode("");
			xorKeyPrimary = ObfuscatedStrings.getInstance().decode("");
			xorKeyAlt = ObfuscatedStrings.getInstance().decode("");
			trackListKey = new StringBuilder().append("").append("").toString();
			trackDurationField = ObfuscatedStrings.getInstance().decode("");
			trackUrlField = ObfuscatedStrings.getInstance().decode("");
			trackArtistField = ObfuscatedStrings.getInstance().decode("");
			trackTitleField = ObfuscatedStrings.getInstance().decode("");
			trackIdField = ObfuscatedStrings.getInstance().decode("");
			userAgentPrefix = ObfuscatedStrings.getInstance().decode("");
			stepSize = 20;
			errorHostKey = ObfuscatedStrings.getInstance().decode("");
			errorTextA = ObfuscatedStrings.getInstance().decode("");
			sessionParam = ObfuscatedStrings.getInstance().decode("");
			tokenParam = ObfuscatedStrings.getInstance().decode("");
			counterSuffix = ObfuscatedStrings.getInstance().decode("");
			networkErrorText = ObfuscatedStrings.getInstance().decode("");
			timeoutErrorText = ObfuscatedStrings.getInstance().decode("");
			fallbackErrorText = ObfuscatedStrings.getInstance().decode("");
			sessionKey = ObfuscatedStrings.getInstance().decode("");
			// Must come after the sessionKey assignment, because it appends that value to a
			// decoded prefix.
			sessionHeader = new StringBuilder().append(ObfuscatedStrings.getInstance().decode("")).append(sessionKey).append("").toString();
			sourceVersion = -1;
			// The -1 is overwritten at once, so the stored version is always the constructor
			// argument.
			this.sourceVersion = version;
		}
		
		public String getDelimiter(){
			return (sourceVersion > 0 ? separatorV2 : separatorV1);
		}
		
		public String getBaseUrl(){
			return (sourceVersion > 0 ? baseUrlV2 : separatorV1);
		}
		
		public String getXorKey(){
			return (sourceVersion > 0 ? xorKeyPrimary : separatorV1);
		}
		
		public String getAltXorKey(){
			return (sourceVersion > 0 ? xorKeyAlt : separatorV1);
		}
	}
}
