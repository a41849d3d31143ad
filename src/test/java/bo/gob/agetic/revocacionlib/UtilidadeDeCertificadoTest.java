/*
 * Checks two static helpers of UtilidadeDeCertificado: reading the CRL and OCSP URLs out of
 * certificate extensions, and parsing a PEM certificate from a stream. The first test builds
 * certificates with the stub CA and by hand, and only reads their extensions, so no server is
 * started and port 8089 appears only inside URLs. The second converts the bundled test CA
 * certificate to PEM and reads it back through a stream that delivers the text in two parts.
 */
package bo.gob.agetic.revocacionlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import stubs.AutoridadCertificadora;

public class UtilidadeDeCertificadoTest {

    @Test
    public void urlsDeCrlYOcspDelCertificado() throws Exception {
        AutoridadCertificadora ca = new AutoridadCertificadora();
        KeyPair par = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Signed with the subject's own key rather than the CA's; only the extensions are read, so
        // the signature is never checked.
        X509Certificate conOcsp = ca.emitir(par.getPrivate(), par.getPublic(), BigInteger.ONE, 8089, true);
        assertEquals(Collections.singletonList(new URL("http://127.0.0.1:8089/crl")), UtilidadeDeCertificado.getCrlURLs(conOcsp));
        assertEquals(Collections.singletonList(new URL("http://127.0.0.1:8089/ocsp")), UtilidadeDeCertificado.getAuthorityInformationAccessOcspUrl(conOcsp));

        X509Certificate soloCrl = ca.emitir(par.getPrivate(), par.getPublic(), BigInteger.ONE, 8089, false);
        // A certificate without an authority information access extension gives an empty list, not
        // null.
        assertTrue(UtilidadeDeCertificado.getAuthorityInformationAccessOcspUrl(soloCrl).isEmpty());

        // El método de acceso, no el texto de la URL, dice cuál es la del respondedor OCSP
        JcaX509v3CertificateBuilder constructor = new JcaX509v3CertificateBuilder(new X500Name("CN=Prueba"), BigInteger.ONE, new Date(), new Date(), new X500Name("CN=Prueba"), par.getPublic());
        // The caIssuers entry comes first and its path also contains "ocsp", so the assertion
        // below fails if the lookup goes by position or by URL text.
        constructor.addExtension(Extension.authorityInfoAccess, false, new DERSequence(new ASN1Encodable[]{
            new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:8089/ocsp-ca.crt")),
            new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:8089/estado"))}));
        // Start and end dates are both now; validity plays no part in reading extensions.
        X509Certificate otraRuta = new JcaX509CertificateConverter().getCertificate(constructor.build(new JcaContentSignerBuilder("SHA256withRSA").build(par.getPrivate())));
        assertEquals(Collections.singletonList(new URL("http://127.0.0.1:8089/estado")), UtilidadeDeCertificado.getAuthorityInformationAccessOcspUrl(otraRuta));
    }

    @Test
    public void pemDelCertificadoSeLeeDeUnFlujoPorPartes() throws Exception {
        X509Certificate certificado;
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("firmadigital_bo.crt")) {
            certificado = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
        }
        // US-ASCII suffices because PEM text is only header lines and base64.
        byte[] pem = new UtilidadeDeCertificado().convertToPEMFormat(certificado).getBytes(StandardCharsets.US_ASCII);
        // como un flujo de red, entrega el texto en dos partes
        InputStream partes = new SequenceInputStream(new ByteArrayInputStream(pem, 0, 100), new ByteArrayInputStream(pem, 100, pem.length - 100));
        // The split falls at byte 100, past the header line and inside the base64 body, so the
        // parse succeeds only if both parts are read.
        assertEquals(certificado, UtilidadeDeCertificado.parseCertificatePem(partes));
    }
}
