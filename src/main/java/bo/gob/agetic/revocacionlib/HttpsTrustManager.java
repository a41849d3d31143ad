package bo.gob.agetic.revocacionlib;

import java.net.HttpURLConnection;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Verificador del nombre del servidor en las conexiones HTTPS de IOUtil. Estas se conectan a la
 * dirección IP del servidor, con la que el nombre del certificado no coincide, así que se lo compara
 * con el host original de la URL. La cadena del certificado la valida el gestor de confianza
 * predeterminado de Java.
 */
public class HttpsTrustManager implements HostnameVerifier {

    private final String host;

    private HttpsTrustManager(String host) {
        this.host = host;
    }

    /**
     * Si la conexión es HTTPS, acepta el servidor solo si su certificado es del host dado.
     */
    public static void verificarNombre(HttpURLConnection conn, String host) {
        // Other connections are left as they are.
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setHostnameVerifier(new HttpsTrustManager(host));
        }
    }

    /**
     * Acepta si un nombre DNS del certificado es el host, o un comodín "*." que cubre su primera
     * etiqueta.
     */
    @Override
    public boolean verify(String direccion, SSLSession sesion) {
        try {
            // The first peer certificate is the server's own. The name JSSE passes in, direccion,
            // is not used; only the host given at creation is compared.
            Collection<List<?>> nombres = ((X509Certificate) sesion.getPeerCertificates()[0]).getSubjectAlternativeNames();
            // Without a subjectAltName extension the list is empty and the server is rejected; the
            // CN is never consulted.
            for (List<?> nombre : nombres == null ? Collections.<List<?>>emptyList() : nombres) {
                // Each entry holds the type at index 0 and the value at index 1; only dNSName
                // entries are compared.
                String dns = nombre.get(0).equals(GeneralName.dNSName) ? (String) nombre.get(1) : "";
                // "*.example.org" accepts "a.example.org" but not "example.org" or
                // "a.b.example.org". The index check needs a label before the first dot.
                if (dns.equalsIgnoreCase(host) || dns.startsWith("*.") && host.indexOf('.') > 0 && host.substring(host.indexOf('.') + 1).equalsIgnoreCase(dns.substring(2))) {
                    return true;
                }
            }
        } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
            // sin certificado legible no hay nombre que aceptar
        }
        return false;
    }
}
