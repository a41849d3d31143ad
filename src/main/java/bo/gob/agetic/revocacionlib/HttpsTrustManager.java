package bo.gob.agetic.revocacionlib;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Gestor de confianza que acepta cualquier certificado de servidor. IOUtil se conecta a la
 * dirección IP del servidor, con la que el nombre del certificado nunca coincidiría.
 */
public class HttpsTrustManager implements X509TrustManager {

    /**
     * Establece como predeterminados de HttpsURLConnection un contexto SSL que confía en todo
     * certificado y un verificador que acepta todo nombre de host.
     */
    public static void allowAllSSL() {
        HttpsURLConnection.setDefaultHostnameVerifier((nombre, sesion) -> true);
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new HttpsTrustManager()}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
