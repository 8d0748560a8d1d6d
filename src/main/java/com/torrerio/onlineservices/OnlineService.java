/*
 * Keeps a list of login listeners and a Handler that passes a failure message, with a String error
 * in obj, or a success message to every registered listener. It also holds a TLS socket factory
 * for Apache HttpClient. That factory builds sockets from its own SSLContext, whose trust manager
 * hands each certificate check to the platform's default trust manager, and it checks host names
 * on layered sockets.
 */
package com.torrerio.onlineservices;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 在线用户管理，用于维护一个已登录的用户信息，并通过回调通知登录结果。
 */
public class OnlineService {

	
    private static String ssoLoginUrl = "https://sso.mapaccount.example/login?service=http://www.mapservice.example/shiro-cas";
    private final String logoutUrl = "http://www.mapservice.example/services/security/logout";

    private String username = "";
    private String password = "";
    private DefaultHttpClient httpClient = null;
    private List<LoginCallback> loginCallbacks = new ArrayList<LoginCallback>();
    private Session session = null;
    
    public static interface LoginCallback {
    	void loginSuccess();
    	void loginFailed(String err);
    }
       
    /**
     * Returns false and adds nothing when an equal listener is already registered; listeners are
     * notified in the order they were added.
     */
    public boolean setLoginCallback(LoginCallback callback) {
    	if (loginCallbacks.contains(callback)) {
    		return false;
    	}
    	loginCallbacks.add(callback);
    	return true;
    }
    
    /**
     * Built with no Looper argument, so it runs on the thread that constructs this OnlineService;
     * callbacks fire on that thread whichever thread sends the message.
     */
    private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Failure code: msg.obj is expected to be the error String that is passed to
			// loginFailed.
			case 12306:
				
				for (LoginCallback callback : loginCallbacks) {
					callback.loginFailed((String)msg.obj);
				}
				break;
			case 12307:
				
				for (LoginCallback callback : loginCallbacks) {
					callback.loginSuccess();
				}
				break;
				
			default:
				break;
			}
		};
	};
	
    /*
     * SSL socket factory.
     */
    static class CloseableHttpClientFactory {
    	
    	private static CloseableHttpClientFactory instance = null;
    	
    	static class SSLTrustAllSocketFactory extends SSLSocketFactory {
    		private SSLContext sslContext;

    		/**
    		 * The parent is built from the given key store, but the sockets below come from this
    		 * separate TLS context; passing null key managers and a null SecureRandom makes
    		 * SSLContext.init use its defaults.
    		 */
    		public SSLTrustAllSocketFactory(KeyStore truststore) throws GeneralSecurityException {
    			super(truststore);
    			sslContext = SSLContext.getInstance("TLS");
    			sslContext.init(null, new TrustManager[] { new SSLTrustAllManager() }, null);
    		}

		    public class SSLTrustAllManager implements X509TrustManager {
		    	// 委托给系统默认的证书校验
		    	private final X509TrustManager defaultManager;

		    	public SSLTrustAllManager() throws GeneralSecurityException {
		    		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		    		// Initialising with a null KeyStore loads the platform's default trust
		    		// anchors; the first returned manager is cast as the X509 one.
		    		factory.init((KeyStore) null);
		    		defaultManager = (X509TrustManager) factory.getTrustManagers()[0];
		    	}

		    	@Override 
		    	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { 
		    		defaultManager.checkClientTrusted(chain, authType);
		    	} 
		  
		    	@Override 
		    	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { 
		    		defaultManager.checkServerTrusted(chain, authType);
		    	} 
		  
		    	@Override 
		    	public X509Certificate[] getAcceptedIssuers() { 
		    		return defaultManager.getAcceptedIssuers(); 
		    	} 
		    }
	
		    @Override 
		    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException { 
		    	// Layered sockets (for example, TLS over a proxy tunnel) and plain sockets both
		    	// come from the context built above, not from the parent's own context; the
		    	// parent's host name verifier checks the layered ones here.
		    	SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		    	getHostnameVerifier().verify(host, sslSocket);
		    	return sslSocket;
		    } 
		  
		    @Override 
		    public Socket createSocket() throws IOException { 
		    	// Returns an unconnected socket from the same context; connecting it is left to
		    	// the caller or the parent class.
		    	return sslContext.getSocketFactory().createSocket(); 
		    }
    	}
    }	

    class Session {
    }
}
