/*
 * Serves one remote audio track to local clients and copies it into the cache while it streams.
 * The accept thread inherited from ProxyServer first asks isAcceptable. It then runs an
 * HttpConnectionHandler, whose openTrackStream opens the track URL and follows short bodies as new
 * URLs until a long enough body arrives. sendResponse writes a status line and headers, and then
 * cacheStream copies the body to the client and into a timestamped cache file. The server's track
 * field must be set before a client connects, and the input, output and cacheFile fields are
 * shared by every handler.
 */
package streamproxy;

import app.cache.model.CacheEntry;
import app.locale.HttpClient.NameValuePair;
import app.network.stats.StatsClient;
import java.util.zip.InflaterInputStream;
import app.settings.AppConstants;

import com.selnemex.forel.skumbria.CustomApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/**
 * A wrapper for a remote stream. A ConnectingHandler for this proxy server will 
 * basically connect to a remote server using an HttpURLConnection, return the
 * resulting stream, and, if a content length has been present in the header, use it
 * appropriately. The streamed data is also written to a cache file.
 */
public class HttpProxyServer extends ProxyServer {

	/**
	 * Content type sent with every response, read from AppConstants once at construction.
	 */
	public String mimeType;
	
	/**
	 * Track that every new connection streams; handlers read it when the request arrives, so it
	 * must be assigned before a client connects.
	 */
	public CacheEntry track;
	/**
	 * Cache file writer shared across handlers; cacheStream closes any previous one before opening
	 * a new file.
	 */
	public FileOutputStream cacheFile = null;
	
	/**
	 * Tracks that reached end of stream; cacheStream puts true for a track once the whole remote
	 * body was read.
	 */
	public HashMap<CacheEntry, Boolean> trackStatus = new HashMap<CacheEntry, Boolean>();

	/**
	 * Standard constructor. Grabs a new ServerSocket and creates a corresponding 
	 * Thread.
	 */
	public HttpProxyServer() throws IOException {
		super("Stream over HTTP");
		this.mimeType = AppConstants.getInstance().audioMimeType;
	}

	/**
	 * @see ProxyServer#createHandler(Socket, String...)
	 */
	@Override
	public ConnectionHandler createHandler(Socket client, String... names) {
		return new HttpConnectionHandler(client);
	}

	/**
	 * Refuses a connection only when the current track is mapped to true, meaning it was already
	 * streamed to the end; an empty map, or a missing or false entry, accepts.
	 */
	@Override
	public boolean isAcceptable() {
		if(trackStatus.isEmpty()) {
			return true;
		}
		else if(!Boolean.TRUE.equals(trackStatus.get(track))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Standard handler for the proxy. It returns the configured content type 
	 * regardless of the requested file/URL.
	 */
	public final class HttpConnectionHandler extends ConnectionHandler {

		public HttpConnectionHandler(Socket socket) {
			super(socket);
		}

		@Override
		public String getClientAddress(Socket socket) {
			String clientAddress = socket.getInetAddress().toString();
			return clientAddress;
		}

		/**
		 * Opens the remote stream into the shared input field and then streams it; the finally
		 * block closes both shared streams even when opening or sending threw, and exceptions are
		 * swallowed.
		 */
		@Override
		public void handle(Socket socket) {

			try {
				 input =  openTrackStream(track);
				 sendResponse(socket);
			} catch(Exception e) {
			} finally {
				if ( input != null ) {
					try {input.close(); input = null;} catch ( Exception e ) {}
				}
				if ( output != null ) {
					try {output.close(); output = null;} catch ( Exception e ) {}
				}
			}
		}
		
		/**
		 * The header block is a status line, then a length header carrying the contentLength that
		 * openTrackStream stored, then the content type, each as "name: value" with CRLF.
		 */
		public final void sendResponse(Socket socket) {
			try {
				output = socket.getOutputStream();
				PrintWriter printWriter = new PrintWriter(output);
				
				ArrayList<NameValuePair> response = new ArrayList<NameValuePair>();
				
				String contentLength = String.valueOf(this.contentLength);
				response.add(new NameValuePair(config.localeText26, contentLength));
				response.add(new NameValuePair(config.localeText24, mimeType));
				
				String statusString = config.localeText57;
				printWriter.print(statusString);
				for(NameValuePair v : response) {
					printWriter.print(v.name + ": " + v.value + "\r\n");
				}
				// A blank line ends the headers, and flushing the PrintWriter before cacheStream
				// writes raw bytes keeps the headers ahead of the body.
				printWriter.print("\r\n");
				printWriter.flush();
				
				cacheStream(output, input);
				
				output.flush();
				
				output.close(); output = null;
				input.close(); input = null;
			} catch (IOException e) {
				if ( input != null ) {
					try {input.close(); input = null;} catch ( Exception e1 ) {}
				}
				if ( output != null ) {
					try {output.close(); output = null;} catch ( Exception e1 ) {}
				}
				// The cache writer is shared as well, so it is closed here whether or not
				// cacheStream finished normally.
				if ( cacheFile != null ) {
					try {cacheFile.close(); cacheFile = null;} catch ( Exception e1 ) {}
				}
			
			} finally {
				if ( input != null ) {
					try {input.close(); input = null;} catch ( Exception e ) {}
				}
				if ( output != null ) {
					try {output.close(); output = null;} catch ( Exception e ) {}
				}
				if ( cacheFile != null ) {
					try {cacheFile.close(); cacheFile = null;} catch ( Exception e ) {}
				}
			}
		}
		
		/**
		 * Each attempt opens track.url and parses the length header. A missing or unparsable
		 * length disconnects, waits one second and tries again. A length under 2000 means the body
		 * is read as text and becomes the next track.url, while 2000 or more ends the loop with
		 * that stream still open. For example, a 150-byte first reply redirects, and a 3 MB second
		 * reply is returned. Any other exception is logged and ends the loop.
		 */
		public final InputStream openTrackStream(CacheEntry track) {
			InputStream unclosed = null;
			long total = 0;
			String result = "";
			int count = 0;
			InputStream in = null;
			while (true) {
				count++;
				attempt: {
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(track.url).openConnection();
						String lengthHeader = config.localeText26;
						String contentLength = conn.getHeaderField(lengthHeader);
						if ( contentLength == null ) contentLength = conn.getHeaderField(lengthHeader.toLowerCase());
						try {
							// Response code and message are collected only for the failure report
							// sent to StatsClient.
							result = "RC " + conn.getResponseCode() + " : " + conn.getResponseMessage() + "\n";
						} catch ( Exception e ) {}
						try {
							total = Long.parseLong(contentLength);
						} catch ( Exception e ) {
							// no usable length yet: wait a second and try again
							conn.disconnect();
							synchronized(this) {
								try {
									this.wait(1000);
								} catch ( Exception e1 ) {}
							}
							// On the 30th attempt the parse exception is rethrown to the outer
							// catch, which logs it and stops retrying.
							if ( count >= 30 ) throw e;
							break attempt;
						}
						result += "CL " + total + "\n";
						in = wrapResponseStream(conn, in);
						// Bytes are appended as characters until end of stream, and the whole text
						// replaces track.url, so the next pass requests that address.
						if(total < 2000) {
							// a short body holds the URL to request next
							String url = "";
							do {
								int c = in.read();
								if ( c < 0 ) {
									track.url = url;
									break;
								} else {
									url += (char) c;
								}
							} while(true);
							try{in.close();}catch(Exception ee1){}
						}
					} catch ( Exception e ) {
						// A stream that closes cleanly ends up as null; one whose close throws is
						// kept and returned.
						try{in.close();}catch(Exception ee){unclosed = in;}
						new StatsClient().logEvent(79, e.getClass().getSimpleName() + " : " + e.getMessage() + "\n" + result + "    " + count + "    track.getDirectUri() " + track.resolvePath());
						in = unclosed;
						break;
					}
				}
				// The loop stops once a long body is open or after 30 attempts; result is cleared,
				// and the next attempt starts its log text afresh.
				if ( total >= 2000 || count >= 30 ) break;
				result = null;
			}
			// This replaces the length that wrapResponseStream stored with the parsed header
			// value, and sendResponse advertises it.
			this.contentLength = total;
			return in;
		}
		
		/**
		 * Picks a decoder from the encoding header named by config.localeText38. One configured
		 * value wraps the body in InflaterInputStream and another in GZIPInputStream; anything
		 * else, or no header, gives the raw stream. The input argument is always replaced, and
		 * contentLength becomes getContentLength, which is -1 when unknown.
		 */
		public final InputStream wrapResponseStream(HttpURLConnection conn, InputStream input) throws Exception {
			String contentEncoding =  conn.getHeaderField(config.localeText38);
			if(contentEncoding == null) contentEncoding = conn.getHeaderField(config.localeText38.toLowerCase());
			
			if ( contentEncoding != null && contentEncoding.equals(config.localeText37) ) {
				input = new InflaterInputStream(conn.getInputStream());
			} else if ( contentEncoding != null && contentEncoding.equals(config.localeText36) ) {
				input = new GZIPInputStream(conn.getInputStream());
			} else {
				input = conn.getInputStream();
			}
			this.contentLength = conn.getContentLength();
			return input;
		}
		
		 /**
		  * Copies the remote body to the client in 16 KB reads and writes each chunk to a file
		  * named by track key plus the current milliseconds. The loop ends when running turns
		  * false, when track.key changes, when a client write fails, or at end of stream, which
		  * marks the track done. Reads that finish in under 15 ms are followed by a 30 ms wait,
		  * which slows copying from fast sources.
		  */
		 public final void cacheStream(OutputStream out, InputStream in) throws IOException {
			BufferedInputStream bin = null;
			byte[] buff = new byte[16384];
			String key = track.key;
			String path = CustomApplication.instance.getCacheDir().getAbsolutePath() + AppConstants.getInstance().cacheDirName;
			File dir = new File(path);
			if(!dir.exists()) {
				dir.mkdir();
			}
			File down = new File( dir, track.key + System.currentTimeMillis() );
			down.createNewFile();
			try{
				if ( cacheFile != null ) {
					try {cacheFile.close(); cacheFile = null;} catch ( Exception e ) {}
				}
				try {cacheFile = new FileOutputStream( down );} catch ( Exception e ) {}
				bin = new BufferedInputStream(in);
				while ( running ) {
					if(!key.equals(track.key)) {
						break;
					}
					long readStart = System.currentTimeMillis();
					int len = bin.read( buff, 0, buff.length );
					if ( len < 0 ) {
						try{out.write(buff, 0, 0);}catch(IOException e){break;}
						trackStatus.put(track, true); 
						break;
					}
					long time = System.currentTimeMillis() - readStart;
					try{
						out.write(buff, 0, len);
						if ( time < 15 ) {
							synchronized(this) {
								try {
									this.wait(30);
								} catch ( Exception e ) {
									e.printStackTrace();
								}
							}
						}
					}catch(IOException e){
						out.write(buff, 0, len);
						break;
					}
					try{cacheFile.write(buff, 0, len);}catch(Exception e){e.printStackTrace();}
				}
			} catch(Exception e) {
			} finally {
				if ( out != null ) {
					try {out.close(); out = null;} catch ( Exception e ) {}
				}
				if ( bin != null ) {
					try {bin.close(); bin = null;} catch ( Exception e ) {}
				}

				// The file is kept under the bare key when it is at most 100 bytes short of
				// contentLength, otherwise it is deleted; with contentLength 500000, a 499950-byte
				// file is kept and a 400000-byte one removed.
				if(down.length() >= contentLength - 100){
					File newDown = new File( dir, track.key );
					down.renameTo(newDown);
				} else{
					down.delete();
				} 

			}
		}
		
	}

	

}
