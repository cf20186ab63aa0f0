/*
 * Serves a fixed page and files from mediaDir on a local port. The accept thread calls
 * getClientAddress first, which reads the request line and loads the whole answer into body, and
 * then calls handle, which writes headers and that body. mediaDir and the three prefixes must be
 * set before any request arrives. The page given to the constructor reaches each handler as
 * names[1].
 */
package streamproxy;

import app.locale.HttpClient.NameValuePair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;

public class YtLocalServer extends ProxyServer {
	
	public File mediaDir;
	public String streamPrefix = null;
	public String altPrefix = null;
	public String filePrefix = null;
	public Socket activeSocket = null;

	/**
	 * Standard constructor. Grabs a new ServerSocket and creates a corresponding 
	 * Thread.
	 */
	public YtLocalServer(String page) throws IOException {
		super("YT localhost", page);
	}

	/**
	 * @see ProxyServer#createHandler(Socket, String...)
	 */
	@Override
	public ConnectionHandler createHandler(Socket client, String... args) {
		// Remembers the latest client socket; args[1] is the page passed to the constructor.
		activeSocket = client;
		return new YtConnectionHandler(client, args[1]);
	}
	
	@Override
	public boolean isAcceptable() {
		return true;
	}
	
	/**
	 * Handler for the local server. It answers with the page or with a
	 * file from the media directory, depending on the requested path.
	 */
	public class YtConnectionHandler extends ConnectionHandler {
		public String contentType;
		public byte[] body;
		public String page;
		
		public YtConnectionHandler(Socket socket, String page) {
			super(socket);
			this.page = page;
		}
		
		/**
		 * Reads lines until one starts with "GET /", and the text after that prefix picks the
		 * answer. " H" (empty path) returns the page as UTF-8. streamPrefix or altPrefix loads
		 * that file from mediaDir, and filePrefix loads the last directory entry containing it.
		 * Anything else leaves body null, so handle sends the fallback reply.
		 */
		@Override
		public String getClientAddress(Socket socket) {
			try {
				input = socket.getInputStream();
				BufferedReader request = new BufferedReader(new InputStreamReader(input));
				do {
					String line = request.readLine();
					String path = null;
					if(line != null) {
						// skip lines until the request line
						if(!line.startsWith("GET /")) {
							body = null;
							continue;
						}
						String req = line.substring(5);
						if ( req.startsWith(" H") ) {
							body = page.getBytes("UTF-8");
							contentType = config.localeText14;
							// A non-null path keeps body past the check below; clearing page means
							// a handler serves the page at most once.
							path = "zz";
							page = null;
						} else {
							if ( req.startsWith(streamPrefix ) ) {
								path = streamPrefix;
								contentType = config.localeText15;
							} else if ( req.startsWith(altPrefix ) ) {
								path = altPrefix;
								contentType = config.localeText15;
							} else if ( req.startsWith(filePrefix) ) {
								String prevPath = null;
								// The last matching name in the order list() returns wins, and the
								// split keeps only the part after any slash.
								for(String filePath : mediaDir.list()) {
									if(filePath.contains(filePrefix)) {
										prevPath = filePath;
									}
								}
								String[] spl = prevPath.split("/");
								path = spl[spl.length - 1];
								contentType = config.localeText14;
							} else {
								body = null;
								path = page = null;
							}
							if(path != null) {
								File mediaFile = new File(mediaDir, path);
								InputStream fin = new FileInputStream( mediaFile );
								// The whole file is read into memory, and reads repeat until one
								// returns 0 or -1.
								body = new byte[(int) mediaFile.length()];
								int num = 0;
								int read = 0;
								do {
									read = fin.read(body, num, body.length - num);
									num += Math.max(read, 0);
								} while ( read > 0 );
								fin.close();
							} else {
								page = null;
							}
						}
					}
					// With no matched path, page and body are cleared so handle takes the short
					// reply branch.
					if ( path == null ) {
						page = null;
						body = null;
					}
					// Only the first GET line is handled; this break ends reading after it.
					break;
				} while(true);
			} catch(Exception e) {
				
			}
			String clientAddress = socket.getInetAddress().toString();
			return clientAddress;
		}

		@Override
		public void handle(Socket socket) {

			try {
				socket.setKeepAlive(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// With a body it sends the status line, four headers including the body length, a
			// blank line and the bytes. Without a body it sends the status line and a bare "Z"
			// line. Both branches finish by closing the shared output and input.
			try {
				output = socket.getOutputStream();
				if(body != null) {
					this.contentLength = body.length;
					ArrayList<NameValuePair> response = new ArrayList<NameValuePair>();
					
					String contentLength = String.valueOf(this.contentLength);
					response.add(new NameValuePair(config.localeText26, contentLength));
					response.add(new NameValuePair(config.localeText39, "none"));
					response.add(new NameValuePair(config.localeText24, contentType));
					response.add(new NameValuePair(config.localeText31, config.localeText32));
					
					String statusString = config.localeText57;
					output.write(statusString.getBytes());
					for(NameValuePair v : response) {
						String head = v.name + ": " + v.value + "\r\n";
						output.write(head.getBytes());
					}
					output.write("\r\n".getBytes());
					output.write(body);
				} else {
					this.contentLength = 0;
					String statusString = config.localeText57;
					output.write(statusString.getBytes());
					output.write("Z\r\n".getBytes());
					closeOutput();
				}
			} catch(Exception e) {
			} finally {
				closeOutput();
				if(input != null) {
					try {
						input.close();
					} catch ( Exception e ) {}
				}
			}
		}
		
	}
	

}
