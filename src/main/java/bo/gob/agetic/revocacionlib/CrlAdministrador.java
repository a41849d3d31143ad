package bo.gob.agetic.revocacionlib;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.simple.JSONObject;

/**
 * Descarga la lista de certificados revocados (CRL) de un punto de distribución y consulta en
 * ella el estado de un certificado.
 */
public class CrlAdministrador {

    private final X509CRL crl;

    /**
     * A failed download, parse or signature check throws here, so no instance ever holds a CRL
     * that is not verified.
     */
    public CrlAdministrador(String url) throws CertificateException, NoSuchProviderException, CRLException {
        String pem = IOUtil.conectarSslYLeerCertificado(url);
        CertificateFactory factory = CertificateFactory.getInstance(PropiedadesDeCertificado.CERTIFICATE_TYPE, PropiedadesDeCertificado.BOUNCY_CASTLE_NAME_PROVIDER);
        crl = (X509CRL) factory.generateCRL(IOUtil.stringAInputStream(pem));
        // Solo se acepta la CRL firmada por el emisor
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("firmadigital_bo.crt")) {
            // The issuer key comes from the bundled certificate, not from the downloaded data.
            crl.verify(factory.generateCertificate(is).getPublicKey(), PropiedadesDeCertificado.BOUNCY_CASTLE_NAME_PROVIDER);
        } catch (IOException | GeneralSecurityException e) {
            // I/O and signature errors both become CRLException, with the url in the message and
            // the cause kept.
            throw new CRLException("La CRL no está firmada por el emisor [" + url + "]", e);
        }
    }

    /**
     * Retorna el estado de revocación del certificado con ese número de serie, o null si la CRL
     * no lo lista.
     */
    public EstadoRevocacion estaRevocado(BigInteger serie) {
        // Lookup by serial alone; null means the CRL does not list it.
        X509CRLEntry entrada = crl.getRevokedCertificate(serie);
        if (entrada == null) {
            return null;
        }
        // The reason may be null when the entry has none; EstadoRevocacion then uses UNSPECIFIED.
        return new EstadoRevocacion(entrada.getRevocationDate(), entrada.getRevocationReason());
    }

    public JSONObject toJson() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. Day first, 24-hour
        // clock, JVM default time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        JSONObject res = new JSONObject();
        res.put("issuer", crl.getIssuerX500Principal().getName());
        res.put("thisUpdate", format.format(crl.getThisUpdate()));
        // nextUpdate is optional in a CRL; without it the key is left out of the JSON.
        if (crl.getNextUpdate() != null) {
            res.put("nextUpdate", format.format(crl.getNextUpdate()));
        }
        return res;
    }
}
