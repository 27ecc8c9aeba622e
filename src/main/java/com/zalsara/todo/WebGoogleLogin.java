/*
 * Signs in to a Google account by email and password through the ClientLogin HTTPS endpoint and
 * returns the Auth token from the reply. The request is a form-encoded POST with Email, Passwd, a
 * fixed source and the requested service. The reply body is scanned line by line for the token,
 * and any failure turns into a null result. Every connection uses the static hostname verifier,
 * which accepts only the host named in the URL and still requires the platform's default check to
 * pass.
 */
package com.zalsara.todo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class WebGoogleLogin {

    /**
     * Both conditions must hold, so a certificate valid for some other host still fails the
     * handshake.
     */
    private static final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return "www.google.com".equals(hostname)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Login with ClientLogin and get an authentication token.
     * Returns null if the authentication fails or an error occurs.
     * 
     * @param email
     *            : Input User's google account email
     * @param passwd
     *            : Input User's google account password
     * @return : Google's Authentication token
     */
    public static String getAuthToken(String email, String passwd,
            String service) {
        Log.d("gbaTodoA",
                "SyncGoogleAccount.getTokenLogin " + service + " " + email);

        String authToken = null;

        try {
            URL url = new URL("https://www.google.com/accounts/ClientLogin");
            Log.d("gbaTodoA", "POST " + url.toString());

            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setHostnameVerifier(HOSTNAME_VERIFIER);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            con.setUseCaches(false);

            // write parameters
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    con.getOutputStream()));
            // Each name and value is URL-encoded in UTF-8 and pairs are joined with '&'; for
            // example a '+' in the email is sent as %2B so it is not read as a space.
            String data = URLEncoder.encode("Email", "UTF-8") + "="
                    + URLEncoder.encode(email, "UTF-8") + "&"
                    + URLEncoder.encode("Passwd", "UTF-8") + "="
                    + URLEncoder.encode(passwd, "UTF-8") + "&"
                    + URLEncoder.encode("source", "UTF-8") + "="
                    + URLEncoder.encode("gbaTodo", "UTF-8") + "&"
                    + URLEncoder.encode("service", "UTF-8") + "="
                    + URLEncoder.encode(service, "UTF-8");

            writer.write(data);
            writer.flush();
            // Closing the writer ends the request body before getResponseCode waits for the
            // server's reply.
            writer.close();

            // Read response from server
            int responseCode = con.getResponseCode();

            // A 403 means the credentials were refused and null is returned at once; other error
            // codes make getInputStream throw, which the catch also turns into null.
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                Log.d("gbaTodoA", "authentication failed");
                return null;
            }

            BufferedReader rd = new BufferedReader(new InputStreamReader(con
                    .getInputStream()));
            String line;

            // Each line starting with "Auth=" overwrites the token with the text after its
            // five-character prefix, so the last such line wins and none leaves null.
            while ((line = rd.readLine()) != null) {
                if (line.startsWith("Auth=")) {
                    authToken = line.substring(5);

                    Log.d("gbaTodoA", "authToken received");
                }
            }

            rd.close();
        } catch (Throwable t) {
            Log.e("gbaTodoA", t.toString());
            t.printStackTrace();
            // Discards a token already read if a later read or close throws.
            authToken = null;
        }

        return authToken;
    }
}
