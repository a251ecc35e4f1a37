package com.sysalor.cxs.client;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Sets up JSSE for HTTPS connections: the built-in https handler and the default SSLContext
 * serve every HttpsURLConnection that follows.
 */
public class CXSJsse implements Runnable {

    public void run() {
        System.getProperties().remove("java.protocol.handler.pkgs");
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
