/*
 * Base for local proxy servers. The constructor binds a server socket to a free port and starts a
 * daemon thread that serves one client at a time. For each client it closes the previous input and
 * output, asks isAcceptable, then calls createHandler, getClientAddress and handle in that order
 * before closing the socket. The shared input and output fields belong to whichever handler is
 * active, and the loop runs while running is true.
 */
package streamproxy;

import android.net.Uri;

import app.locale.LocaleStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This is an abstract class that contains the shared parts of all proxy servers;
 * namely the server socket and the accepting thread. The actual handling of the 
 * request is delegated to the ConnectionHandler class and uses 
 * the respective header information to decide what was requested and fulfill the
 * request.
 */
public abstract class ProxyServer {
	
	public LocaleStrings config;
	
	public ServerSocket serverSocket;
	public Thread thread;
	public boolean running = true;
	
	public OutputStream output = null;
	public InputStream input = null;
	
	public ProxyServer(final String... names) throws IOException {
		this.config = LocaleStrings.getInstance();
		// Port 0 lets the system choose a free port, which getUri reads back.
		serverSocket = new ServerSocket(0);

		this.thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(running) {
					try {
						Socket client = serverSocket.accept();
						// A one-second read timeout stops a silent client from holding up the
						// single accept thread.
						client.setSoTimeout(1000);
						if ( input != null ) {
							try {input.close(); input = null;} catch ( Exception e ) {}
						}
						closeOutput();
						if(isAcceptable()) {
							ConnectionHandler handler = createHandler(client, names);
							// getClientAddress runs before handle because handlers may read the
							// request there; its return value is ignored.
							handler.getClientAddress(handler.socket);
							handler.handle(handler.socket);
							try {handler.socket.close();} catch ( Throwable t ) {}
						} else {
							try {client.close();} catch ( Throwable t ) {}
						}
					} catch (Exception e) {}
				}
			}
		});

		this.thread.setPriority( Thread.MAX_PRIORITY );
		// The thread is named after names[0], so callers must pass at least one name.
		this.thread.setName( names[0] );
		this.thread.setDaemon(true);
		this.thread.start();
	}
	
	public abstract ConnectionHandler createHandler(Socket client, String... names);
	
	public abstract boolean isAcceptable();
	
	/**
	 * Clients reach the server through the configured base string followed by the chosen port.
	 */
	public Uri getUri(){
		final int localPort = serverSocket.getLocalPort();
		// base URL the local port is appended to
		String local = LocaleStrings.getInstance().localeText56;
		return Uri.parse(local + localPort);
	}

	/**
	 * Handler for one connection. Subclasses will create a custom handler in
	 * the createHandler() method.
	 */
	public abstract class ConnectionHandler {
		public final Socket socket;
		public long contentLength;

		public ConnectionHandler(Socket socket) {
			this.socket = socket;
		}

		public abstract void handle(Socket socket);
		
		public abstract String getClientAddress(Socket socket);
		
	};
	
	public void closeOutput() {
		if(output != null) try {output.close();} catch(Exception e) {}
	}
	
}
