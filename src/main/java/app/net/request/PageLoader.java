package app.net.request;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.strings.ObfuscatedStrings;
import app.cache.model.CacheEntry;
import java.util.zip.InflaterInputStream;
import app.locale.ExtensionBridge;
import app.locale.HttpClient;
import app.locale.LocaleStrings;
import app.network.stats.StatsClient;
import app.settings.AppConstants;
import app.settings.BaseWebViewClient;
import streamproxy.YtLocalServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public abstract class PageLoader extends BaseFetcher {

   public class Settings {
		   public  String prefix         = ObfuscatedStrings.getInstance().decode("");
		   public  String baseDir        = prefix + "";
		   public  String scheme         = ObfuscatedStrings.getInstance().decode("");
		   public  String domainPattern  = ObfuscatedStrings.getInstance().decode("");
		   public  String replaceFrom    = ObfuscatedStrings.getInstance().decode("");
		   public  String replaceTo      = ObfuscatedStrings.getInstance().decode("");
		   public  String bodyMarker     = ObfuscatedStrings.getInstance().decode("");
		   public  String bodyReplacement= ObfuscatedStrings.getInstance().decode("");
		   public  String relativePrefix = ObfuscatedStrings.getInstance().decode("");
		   public  String closingTag     = ObfuscatedStrings.getInstance().decode("");
		   public  String pathSuffix     = ObfuscatedStrings.getInstance().decode("");
		   public  String fileSuffix     = ObfuscatedStrings.getInstance().decode("");

		   public String sourceKey;
		   public String sourceName;
		   public String fileNameSuffix;
		   public String pageName;
		   public String scriptName;
		   public String stylesheetName;
		   public String imageName;

		   public String userAgentHeader;
		   public String cookieName;
		   public String referrerName;
		   public String acceptName;
		   public String timestampParam;
		   public String headerName;
		   public String[] userAgents;

        public Settings() {
            ObfuscatedStrings.getInstance().decode("");
			ObfuscatedStrings.getInstance().decode("");

			sourceKey      = ObfuscatedStrings.getInstance().decode("");
			ObfuscatedStrings.getInstance().decode("");
	  		ObfuscatedStrings.getInstance().decode("");
			ObfuscatedStrings.getInstance().decode("");
			sourceName     = ObfuscatedStrings.getInstance().decode("");
			fileNameSuffix = ObfuscatedStrings.getInstance().decode("");
			pageName       = ObfuscatedStrings.getInstance().decode("");
		    scriptName     = "" + "";
			stylesheetName = ObfuscatedStrings.getInstance().decode("");
			imageName      = ObfuscatedStrings.getInstance().decode("");

			userAgentHeader    = ObfuscatedStrings.getInstance().decode("");
			cookieName         = ObfuscatedStrings.getInstance().decode("");
			referrerName       = ObfuscatedStrings.getInstance().decode("");
			acceptName         = ObfuscatedStrings.getInstance().decode("");
		    timestampParam     = ObfuscatedStrings.getInstance().decode("");
			headerName         = ObfuscatedStrings.getInstance().decode("");
			userAgents         = new String[]{
                    ObfuscatedStrings.getInstance().decode(""),
					headerName + "",
					headerName + "",
					headerName + "",
					headerName + "",
					headerName + "",
					headerName + "",
					headerName + "",
					headerName + "",
			};
		}

    	 // picks a user agent once, from the extension if available, else from the built-in list
    	 public  String getUserAgent() {
			 if (userAgent == null) {
		         if (ExtensionBridge.getInstance().isAvailable()) {
		        	 ExtensionBridge bridge = ExtensionBridge.getInstance();
		        	 String[] agents;
		        	 try {
		        		 agents = (String[]) bridge.bridgeClass.getMethod("").invoke(bridge.bridgeInstance);
		        	 } catch (Exception x) {
		        		 agents = new String[]{""};
		        	 }
	                 userAgent = agents[new Random().nextInt(agents.length)];
		         } else {
	                 userAgent = userAgents[new Random().nextInt(userAgents.length)];
		         }
			 }
			 return userAgent;
		}
    }
    public final class WebPage {
		    public  WebView               webView = null;
		    public  boolean               pageLoading = false;
		    public  String                consoleLog = null;
		    public  CacheEntry          pageRequest;

		    public  WebChromeClient       chromeClient = new WebChromeClient() {

		    	@Override
		    	public boolean onConsoleMessage(ConsoleMessage message) {
		    		if (consoleLog ==  null) {
		    	        consoleLog = ObfuscatedStrings.getInstance().decode("");
		    		}
		    		consoleLog += message.message() + ObfuscatedStrings.getInstance().decode("");
		    		String msg = message.message();
		    		if (msg.startsWith("kkkkk")) {
		    			msg = message.message().substring(5);
		    			handleUrlMessage(msg);
		    			return true;
		    		}
		    		if (msg.contains(LocaleStrings.getInstance().primaryHost)) {
		    			msg = msg.substring(msg.indexOf(LocaleStrings.getInstance().prefixText));
		    			if (msg.indexOf(" ") != -1) {
		    				msg = msg.substring(0, msg.indexOf(" "));
		    			}
		    		    if (msg.endsWith("") || msg.endsWith("") || msg.endsWith("")) {
		    		    	msg = msg.substring(0, msg.length() - 1);
		    		    }
		    		    if (msg.length() > 50) {
			    			handleUrlMessage(msg);
		    		    }
		    		}
		    		return true;
		    	}
		    };

		    public  WebViewClient viewClient = new BaseWebViewClient() {

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				return resolveResponse(view, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					WebResourceRequest request) {
				return resolveResponse(view, request.getUrl().toString());
			}

			// serves the cached script file, lets the other listed files through, blocks the rest
			public final WebResourceResponse resolveResponse(WebView view,
					String url) {
				String[]   match;
				if (ExtensionBridge.getInstance().isAvailable()) {
					ExtensionBridge bridge = ExtensionBridge.getInstance();
					try {
						match = (String[]) bridge.bridgeClass.getMethod("").invoke(bridge.bridgeInstance);
					} catch (Exception x) {
						match = new String[]{""};
					}
				} else {
					match = new String[]{settings.scriptFileName, pageSettings.stylesheetName, pageSettings.scriptName};
				}
				if (url.endsWith(match[0])) {
		            try {
						return new WebResourceResponse(LocaleStrings.getInstance().scriptMimeType,
					            LocaleStrings.getInstance().responseEncoding,
								new FileInputStream(new File(cacheDir + pageSettings.fileNameSuffix, settings.scriptFileName)));
					} catch (FileNotFoundException x) {
						x.printStackTrace();
						return null;
					}
				}
				for (int i = 1 ; i < match.length ; i++) {
					if (url.endsWith(match[i])) {
						return super.shouldInterceptRequest(view, url);
					}
				}
				return null;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
	    		if (pageRequest ==  null   ||   pageRequest.resolvePath() ==  null) {
		    		result += ObfuscatedStrings.getInstance().decode("")
						+ url;
					result += ObfuscatedStrings.getInstance().decode("")
					        + consoleLog
							+ ObfuscatedStrings.getInstance().decode("")
							+ ObfuscatedStrings.getInstance().decode("")
							+ pageContent.length()
							+ ObfuscatedStrings.getInstance().decode("")
							+ ObfuscatedStrings.getInstance().decode("")
							+ (pageContent.indexOf(settings.scriptFileName) != -1);
	    		}
	    		pageLoading = false;
	    		view.stopLoading();
		    	synchronized (PageLoader.this) {
		            try {
		            	PageLoader.this.notify();
		            } catch (Exception x) {
		            }
	    		}
			}

		    };

	public void reset() {
		consoleLog = null;
		pageLoading = false;
		try {
			webView.stopLoading();
			webView.loadUrl("");

		} catch (Exception x) {
		}
		System.gc();
	}

		 	public void handleUrlMessage(String urlMessage) {
		    	String url = urlMessage;
		    	if (url != null   &&   url.contains(LocaleStrings.getInstance().primaryHost)) {
		    		url = url.replaceAll(owner().pageSettings.replaceFrom, owner().pageSettings.replaceTo);
					this.pageRequest.fallbackPath = url;
		    	} else {
					owner().result = ObfuscatedStrings.getInstance().decode("") + urlMessage;
		    	}
		    	pageLoading = false;
		    	webView.stopLoading();
			}
		}
    private		    PageLoader        owner() {
    		return PageLoader.this;
    }

    public static String        userAgent;

    public  String        errorMessage = null;
    public  String        debugLog;
    public  String        result = null;
    public  StringBuilder pageContent;
    public  WebPage   	  webPage;

    public boolean         useUrl = true;
    public boolean         preferHttps = true;
    public boolean         rewriteLinks = false;
    public Settings		   pageSettings = new Settings();
    public String          cacheDir;
	public YtLocalServer   pageWriter;


    public PageLoader(FetchManager.Settings      pageRequest, int    messageHandle) {
    	    	super(pageRequest, messageHandle);
    }

    public String         buildPage(final CacheEntry     pageRequest, boolean cacheNow) {
	  	if (this.pageContent != null   &&   this.pageContent.length() >= 100000) {
	  	    if (this.pageContent.indexOf("") == 0) {
	  	    	this.pageContent = this.pageContent.delete(0, 4);
	  	    }
	  	    final String[]     segment = Pattern.compile(pageSettings.domainPattern).split(this.pageContent);
	  	    if (segment.length < 10) {
		    	if (this.result ==  null) {
			    	this.result = ObfuscatedStrings.getInstance().decode("");
		    	}
		    	this.result += "";
	  	    	return this.result;
	  	    }
		    final String[]           urls = new String[8];
		    	 this.debugLog += ObfuscatedStrings.getInstance().decode("") + segment.length
		    	+ ObfuscatedStrings.getInstance().decode("");
			// the first segment holding the script name gives the script url
			String            scriptTagWithUrl = null;
			for (int i = 0;   i < segment.length;   i++) {
				if (this.cancelled) {
			    	if (this.result ==  null) {
				    	this.result = ObfuscatedStrings.getInstance().decode("");
			    	}
					this.result += settings.cancelledValue;
					return this.result;
				}
			    if (scriptTagWithUrl == null   &&   segment[i].contains(settings.scriptFileName)) {
			    	scriptTagWithUrl = segment[i].substring(0, segment[i].indexOf('"'));
			        if (scriptTagWithUrl.endsWith(pageSettings.pathSuffix)) {
			        	urls[2] = scriptTagWithUrl;
			        } else {
			    		scriptTagWithUrl = null;
			        }
			    }
			}
			this.debugLog += "";
			if (this.cancelled) {
		    	if (this.result ==  null) {
		    		this.result = ObfuscatedStrings.getInstance().decode("");
		    	}
				this.result += settings.cancelledValue;
				return this.result;
			}
		    if (cacheNow   &&   scriptTagWithUrl ==  null) {
		    	if (this.result ==  null) {
			    	this.result = ObfuscatedStrings.getInstance().decode("");
		    	}
				this.result += "";
		    	return this.result;
		    }
		    for (int i = 0; i < urls.length; i++) {
		    	final String     urlPath = urls[i];
		        if (urls[i] !=  null) {
					if (this.cancelled) {
				    	if (this.result ==  null) {
					    	this.result = ObfuscatedStrings.getInstance().decode("");
				    	}
						this.result += settings.cancelledValue;
						return this.result;
					}
			    	final String     fileName = urls[i].substring(urls[i].lastIndexOf(47));
			    	String     url = urls[i];
			    	if (urls[i].startsWith(LocaleStrings.getInstance().relativeUrlPrefix)) {
			    		url =  LocaleStrings.getInstance().urlScheme + urls[i] ;
			    	}
			    	if (this.rewriteLinks) {
			    		final int        idx = this.pageContent.indexOf(urls[i]);
			    		if (idx != -1     ) {
			    			this.pageContent = this.pageContent.replace( idx,  idx + urls[i].length(), fileName);
			    		}
			    		String urlPostfix = urlPath.startsWith(LocaleStrings.getInstance().relativeUrlPrefix) ? urlPath : urlPath.replace(pageSettings.relativePrefix, "");
			    		urlPostfix = urlPostfix.replace(LocaleStrings.getInstance().relativeUrlPrefix, "");
			    		final int idx2 = this.pageContent.indexOf(urlPostfix);
			    		if (idx2 != -1) {
			    			this.pageContent.replace(idx2,
					            idx2 + urlPostfix.length(), fileName);
			    		}
			    	}
			    	if (cacheNow) {
				    	try {
				    		this.result = downloadToFile(url    ,  pageRequest , null, null, null, fileName);
				    	} catch (Exception x) {
						// only the script file gets a second try
						if (url.endsWith(settings.scriptFileName)) {
							try {
								this.http.close();
							} catch (Exception x2) {}
							try {
				    			this.result = downloadToFile(url    ,  pageRequest , null, null, null, fileName);
				        	} catch (SocketTimeoutException e) {
								return settings.noResultValue;
							} catch (UnknownHostException
									| SocketException e) {
								return settings.networkErrorMessage;
							} catch (Exception e) {
								String message = e.getMessage() ==  null ? "" : e.getMessage();
							    this.debugLog += ObfuscatedStrings.getInstance().decode("") + url + ObfuscatedStrings.getInstance().decode("");
							    if (this.result ==  null) {
								    this.result = ObfuscatedStrings.getInstance().decode("");
							    }
							    this.result +=  ObfuscatedStrings.getInstance().decode("") + message
							    	+  ObfuscatedStrings.getInstance().decode("") + e.getClass().getSimpleName() + ObfuscatedStrings.getInstance().decode("")
								    + url;
							    return this.result;
							}
						}
				} finally {
					try {
						this.http.close();
					} catch (Exception x) {}
					if (this.cancelled) {
				    	if (this.result ==  null) {
					    	this.result = ObfuscatedStrings.getInstance().decode("");
				    	}
						this.result = settings.cancelledValue;
						return this.result;
					}
				}
			    	}
		        }
		    }

	    	try {
	    		if (this.rewriteLinks) {
	    			int           idx;
	    		// rewrite pageContent
	    		    while ((idx = this.pageContent.indexOf(pageSettings.relativePrefix)) != -1) {
	    		       	this.pageContent = this.pageContent.replace(idx, idx +
	    		    		   pageSettings.relativePrefix.length(), "" + pageSettings.fileNameSuffix  + "");
	    		    }

	    		    while ((idx = this.pageContent.indexOf(pageSettings.closingTag)) != -1) {
	    		       	this.pageContent = this.pageContent.replace(idx, idx +
	    		    		   pageSettings.closingTag.length(), "" + pageSettings.fileNameSuffix  + "");
	    		    }

	    		    while ((idx = this.pageContent.indexOf(pageSettings.fileSuffix)) != -1) {
	    		       	this.pageContent = this.pageContent.replace(idx, idx +
	    		    		   pageSettings.fileSuffix.length(), "" + pageSettings.fileNameSuffix  + "");
	    		       	final String filePath = "" + CustomApplication.getInstance().
	    	   		        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
	    	   		        + "" + pageSettings.fileNameSuffix  + "";
	    		    }
	    		    while ((idx = this.pageContent.indexOf(LocaleStrings.getInstance().prefixBuilder + LocaleStrings.getInstance().prefixPath)) != -1) {
	    		       	this.pageContent = this.pageContent.replace(idx, idx +
					    		       (LocaleStrings.getInstance().prefixBuilder + LocaleStrings.getInstance().prefixPath).length(), AppConstants.getInstance().fileScheme);

	    		   	}
	    		}
	    	} catch (Exception x) {
	    	    if (this.result ==  null) {
		    	this.result = ObfuscatedStrings.getInstance().decode("");
	    	    }
		    	this.result += ObfuscatedStrings.getInstance().decode("");
	    	}
			return this.result;
	  	}
	  	if (this.result ==  null) {
	  		this.result = ObfuscatedStrings.getInstance().decode("");
	  	}
	  	this.result += "";
	  	return this.result;
 }

	public String            loadInWebView(final CacheEntry     request, String url) {

		final Activity activity = CustomApplication.instance.activity;
	    owner().debugLog += "";
		owner().debugLog += "";
		final Runnable run = new Runnable() {
			@Override
            public void run() {
						if (webPage ==  null) {
							webPage = new WebPage();
						}
						webPage.pageRequest = request;
						try {
							if (webPage.webView ==  null) {
								webPage.webView = new WebView(CustomApplication.instance);
								webPage.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
								webPage.webView.getSettings().setJavaScriptEnabled(true);
								webPage.webView.getSettings().setAllowFileAccess(true);
								webPage.webView.getSettings().setDomStorageEnabled(true);
				          		webPage.webView.getSettings().setBlockNetworkImage(true);
				        		webPage.webView.getSettings().setGeolocationEnabled(false);
								webPage.webView.setWebChromeClient(webPage.chromeClient);
								webPage.webView.setWebViewClient(webPage.viewClient);

			                    webPage.webView.getSettings().setUserAgentString(pageSettings.getUserAgent());

							}
            		        owner().debugLog += ObfuscatedStrings.getInstance().decode("") + owner().useUrl + ObfuscatedStrings.getInstance().decode("");
			                if (owner().useUrl) {
                                if (owner().rewriteLinks) {
                                    // stop the previous local server
                                    if (pageWriter != null) {
                                        try {
                                            pageWriter.running = false;
                                            if (pageWriter.activeSocket != null) {
                                                try {
                                                    pageWriter.activeSocket.close();
                                                    pageWriter.activeSocket = null;
                                                } catch (Exception x) {
                                                }
                                            }
                                            pageWriter.closeOutput();
                                            pageWriter.serverSocket.close();
                                        } catch (Exception x) {
                                        }
                                    }
                                 	pageWriter = new YtLocalServer(pageContent.toString());
                                 	String rootPath = cacheDir + pageSettings.fileNameSuffix;
                                 	pageWriter.streamPrefix = settings.scriptFileName;
                                 	pageWriter.altPrefix = pageSettings.sourceKey;
                                 	pageWriter.filePrefix = pageSettings.sourceName;
                                 	pageWriter.mediaDir = new File(rootPath);
                                }
			                    final HashMap<String, String> extraHeaders = new HashMap<String, String>();
                                extraHeaders.put(pageSettings.timestampParam, String.valueOf(System.currentTimeMillis()));
    		                    webPage.webView.loadUrl(webPage.pageRequest.type, extraHeaders);
			                } else {
				                String baseUrl = AppConstants.getInstance().fileScheme + cacheDir    +  pageSettings.fileNameSuffix;
			                	webPage.webView.loadDataWithBaseURL(baseUrl   ,
			                			pageContent.toString(), LocaleStrings.getInstance().htmlMimeType, AppConstants.getInstance().charsetName, null);
			                }
							webPage.pageLoading = true;
						} catch (Exception x) {
							x.printStackTrace();
						}

            }
		};
		if (activity != null) {
			activity.runOnUiThread(run     );
		} else {
			 new Handler(Looper.getMainLooper()).postDelayed(run, 100);
		}
    	owner().debugLog += "";
        // wait until onPageFinished notifies
        if (this.result ==  null) {
        	synchronized (this) {
	            try {
	            	wait(30000);
	            } catch (Exception x) {
				    if (this.result ==  null) {
				    	this.result = ObfuscatedStrings.getInstance().decode("");
				    }
	            	this.result += ObfuscatedStrings.getInstance().decode("");
	            	this.result += settings.cancelledValue;
	            	owner().deleteDirectory(cacheDir    +  pageSettings.fileNameSuffix);
	            }
        	}
        }
    	owner().debugLog += "";
        if (owner().webPage != null) {
	    	owner().debugLog += "";
			 new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

				 @Override
				public void run() {

					webPage.reset();
				}
			 }, 50);

        }
        return this.result;
    }


	public final boolean fetchWithRetry(CacheEntry pageRequest) {
	    HttpURLConnection urlConnection = null;
	    InputStream  stream = null;
	    long length = 0;
	    String responseCode = "";
	    int retries = 0; final int maxRetries = 30;
	    while(true) {
            retries++;
		try {
            URL url = new URL(pageRequest.fallbackPath);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.addRequestProperty(LocaleStrings.getInstance().userAgentHeader,
		            pageSettings.getUserAgent());
            urlConnection.setInstanceFollowRedirects(true);
            String length_field = LocaleStrings.getInstance().contentLengthHeader;
            String headerValue = urlConnection.getHeaderField(length_field);
            if (headerValue ==  null) {
            	headerValue = urlConnection.getHeaderField(length_field.toLowerCase());
            }
            try {
            	responseCode = ObfuscatedStrings.getInstance().decode("") + urlConnection.getResponseCode() + ObfuscatedStrings.getInstance().decode("") + urlConnection.getResponseMessage() + ObfuscatedStrings.getInstance().decode("");
            } catch (Exception x) {
            }
            attempt: {
           try {
            	     length = Long.parseLong(headerValue);
            } catch (Exception x) {
            	synchronized (this) {
		            try {
		            	wait(1000);
		            } catch (Exception x2) {
		            }
            	}

            	     if (retries >= maxRetries) throw x;
            	     break attempt;
            }
            responseCode += ObfuscatedStrings.getInstance().decode("") + length + ObfuscatedStrings.getInstance().decode("");
            stream = wrapResponseStream(urlConnection, stream);
            // a short body holds the next url
            if (length < 2000) {
            	String pageContent = "";
            	int c; while ((c = stream.read()) >= 0) { pageContent += (char) c; }
		        pageRequest.fallbackPath = pageContent;
		        try {
		        	stream.close();
		        } catch (Exception x) {
		        }
            }
            }
		} catch (Exception x) {
	         try {
	        	 stream.close();
	         } catch (Exception x3) {
	         }
			 new StatsClient().logEvent(79, x.getClass()
			 		.getSimpleName() + ""
		    		+ x.getMessage() + "\n"
		    		+ responseCode
		    		+ "    " + retries
		    		+ "" + pageRequest.resolvePath());
            break;
		} finally {
			statusLog.append("").append(responseCode);
			if (stream != null) {
	        	 try {
	        		 stream.close();
	        	 } catch (Exception x3) {
	        	 }
		         try {
					urlConnection.disconnect();
		         } catch (Exception x3) {
		         }
			} else if (urlConnection != null) {
				urlConnection.disconnect();
			}
	    }
		if (length < 2000   &&   retries < maxRetries) {
			responseCode = null;
			continue;
		}
		break;
	}
            return length > 2000;
	}

    public final String         downloadToFile(final String url,
    		final CacheEntry request, final InputStream inputStream,
    		final BufferedReader bufferedReader, final PrintWriter writer,
    		final String fileName
    		) throws Exception {
if (this.cancelled) {
	if (this.result ==  null) {
		this.result = ObfuscatedStrings.getInstance().decode("");
	}
	this.result += settings.cancelledValue;
	return this.result;
}
		this.http.setRequest(new HttpClient.HttpHeader(HttpClient.GET, url));
		this.http.addHeader(LocaleStrings.getInstance().acceptHeader.toLowerCase(), LocaleStrings.getInstance().acceptValue);
		this.http.addHeader(LocaleStrings.getInstance().optionHeader.toLowerCase(), preferHttps ? LocaleStrings.getInstance().summaryText : LocaleStrings.getInstance().shortSummaryText);
		this.http.addHeader(LocaleStrings.getInstance().extraHeader.toLowerCase(), LocaleStrings.getInstance().extraHeaderValue);
		this.http.addHeader(LocaleStrings.getInstance().userAgentHeader.toLowerCase(), pageSettings.getUserAgent());
		this.http.addHeader(LocaleStrings.getInstance().refererHeader.toLowerCase(), request.type);
		this.http.body = null;
            this.http.execute();

        	InputStream urlPageStream = this.http.getInputStream();
        	BufferedReader urlPageReader = new BufferedReader(new InputStreamReader(urlPageStream));
    		String pageLine;
		    File   mediaDir = new File(cacheDir + "");
		    	mediaDir.mkdirs();
	        File   sourceFile = new File(mediaDir, fileName);
	        if (!sourceFile.exists()) {
	            sourceFile.createNewFile();
	        }
    		PrintWriter pageWriter = new PrintWriter(new FileWriter(sourceFile));

    		while ((pageLine = urlPageReader.readLine()) != null) {
    				if (this.cancelled) {
					    if (this.result ==  null) {
					    	this.result = ObfuscatedStrings.getInstance().decode("");
				    	}
				    	this.result += settings.cancelledValue;
				    	return this.result;
    				}
    				// the extension may transform each line
    				if (ExtensionBridge.getInstance().isAvailable()) {
    					ExtensionBridge bridge = ExtensionBridge.getInstance();
    					try {
    						pageLine = (String) bridge.bridgeClass.getMethod("", String.class, String.class).invoke(bridge.bridgeInstance, url, pageLine);
    					} catch (Exception x) {
    					}
    				} else if (url.contains(settings.scriptFileName) && pageLine.contains(pageSettings.bodyMarker)) {
    					pageLine = pageLine.substring(0, pageLine.indexOf(')')+1)+pageSettings.bodyReplacement;
    				}
    				pageWriter.println(pageLine);
    		}
   		    try {
   		        this.http.close();
   	   		} catch (Exception x) {
   	   		}
		    try {
                urlPageReader.close();
		 	} catch (Exception x) {
		 	}
		    try {
		    	pageWriter.close();
		    } catch (Exception x) {
		    }
		    return null;
    }

    @Override
    public void                   cancel() {
    	super.cancel();
    	if (this.webPage !=  null   &&   this.webPage.pageLoading ) {
    		this.webPage.reset();
    	}
    }


	public void deleteDirectory(String myFilePath) {
        File f = new File(myFilePath);
        if (f.exists() &&   f.isDirectory()) {
                String[] files = f.list();
                for (int i = 0; i < files.length; i++) {
                        new File(f, files[i]).delete();
                }
                f.delete();
        }
	}

	    @Override
	    public boolean checkUrl(CacheEntry request) {
	    	statusLog.append("");
	    	if (!request.resolvePath().contains(LocaleStrings.getInstance().primaryHost) && !request.resolvePath().contains(LocaleStrings.getInstance().secondaryHost)) {
	    		return false;
	    	}
	    	statusLog.append("");

	    	if (!owner().fetchWithRetry(request)) {
	    		return false;
	    	}

	    	statusLog.append("");
	    	HttpURLConnection     urlConnection = null;
	    	try {
                URL url = new URL(request.fallbackPath);
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.addRequestProperty(
	                    LocaleStrings.getInstance().userAgentHeader,
	                    pageSettings.getUserAgent());

                String length_field = LocaleStrings.getInstance().contentLengthHeader;
			    String  headerValue = urlConnection.getHeaderField(length_field);
	            if (headerValue ==  null) {
	            	headerValue = urlConnection.getHeaderField(length_field.toLowerCase());
	            }
	            try {
			    int  response = urlConnection.getResponseCode();
	            long length = Long.parseLong(headerValue);
                statusLog.append("").append(length).append("").append(response);
	            // this length asks for the base path's length to be put into the url
	            if (length == 10000000) {
	            	String basePath = request.fallbackPath.replace(pageSettings.baseDir, "");
	                try {
	                	urlConnection.getInputStream().close();
	 		        } catch (Exception x) {
	 		        }
	                try {
						urlConnection.disconnect();
			        } catch (Exception x) {
			        }
	                url = new URL(basePath);
	                urlConnection = (HttpURLConnection)
	                        url.openConnection();
                    urlConnection.addRequestProperty(
	                        LocaleStrings.getInstance().userAgentHeader,
	                        pageSettings.getUserAgent());

                    length_field = LocaleStrings.getInstance().contentLengthHeader;
                    headerValue = urlConnection.getHeaderField(length_field);
	                if (headerValue ==  null) {
	                	headerValue = urlConnection.getHeaderField(length_field.toLowerCase());
	                }
				    response = urlConnection.getResponseCode();
	                length = Long.parseLong(headerValue);
	                request.fallbackPath = request.fallbackPath.replace(pageSettings.baseDir, pageSettings.prefix + (length-1));
	            }
	            } catch (Exception ex) {
	                ex.printStackTrace();
	                statusLog.append("").append(ex.getMessage());
	            }
	    	} catch (Exception ex) {
	    		statusLog.append("").append(ex.getMessage());
	            ex.printStackTrace();
	    	} finally {
	    		if (urlConnection !=  null) {
	                try {
	                	urlConnection.getInputStream().close();
	 		        } catch (Exception x) {
	 		        }
	                try {
						urlConnection.disconnect();
			        } catch (Exception x) {
			        }
	    		}
	    	}
	    	return true;
		}

	    public final InputStream wrapResponseStream(HttpURLConnection     urlConnection, InputStream inputStream) throws Exception {
			// Determine the response-type and unzip the stream.

            String encoding = LocaleStrings.getInstance().contentEncodingHeader;
            String headerValue = urlConnection.getHeaderField(encoding);
            if (headerValue ==  null) {
            	headerValue = urlConnection.getHeaderField(encoding.toLowerCase());
            }
            if (headerValue != null && headerValue
	            		.equals(LocaleStrings.getInstance().deflateEncoding)) {
				return new InflaterInputStream(
					        urlConnection.getInputStream());
			} else if (headerValue != null && headerValue.equals(LocaleStrings.getInstance().gzipEncoding)) {
					return new GZIPInputStream(
					        urlConnection.getInputStream());
			} else {
				return urlConnection.getInputStream();
	        }
	}
}
