package eu.seldevex.photoprints.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NetworkUtil {
    public static final String TAG = NetworkUtil.class.getSimpleName();

    /**
     * The print server's address on the shop's Wi-Fi. The system property photoprints.server
     * (e.g. http://127.0.0.1:8181) points it elsewhere.
     */
    public static final String SERVER_ADDRESS = "http://192.168.43.1";

    /**
     * The host that CheckInternetService pings. The system property photoprints.ping overrides it.
     */
    public static final String PING_ADDRESS = "8.8.8.8";

    public static String getServerAddress() {
        return System.getProperty("photoprints.server", SERVER_ADDRESS);
    }

    public static String getPingAddress() {
        return System.getProperty("photoprints.ping", PING_ADDRESS);
    }

    /**
     * A read or write failure is logged and thrown on, so no partial data passes as a whole answer.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int len;

            while ((len = input.read(buffer, 0, 1024)) != -1) {
                output.write(buffer, 0, len);
            }
        } catch (Exception e) {
            Log.e(NetworkUtil.class.getName(),"Error copyStream");
            throw e;
        }
    }

    /*
     *
     * Convert the server response to a string format
     *
     * */
    public static String convertStreamToString(InputStream is) throws IOException {
        // Null in gives null out. Bytes are decoded with the platform default charset. The input
        // stream is never closed here; the caller owns it.
        String responseAsString = null;
        if (is == null) {
            responseAsString = null;
        } else {
            ByteArrayOutputStream oas = new ByteArrayOutputStream();
            copyStream(is, oas);
            responseAsString = oas.toString();
            try {
                oas.close();
            } catch (IOException e) {
                Log.e(NetworkUtil.class.getName(),"Error closing ByteArrayOutputStream" + e.toString());
            }
        }
        return responseAsString;
    }
}
