package bo.gob.agetic.revocacionlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.Test;

import stubs.AutoridadCertificadora;

public class UtilidadeDeCertificadoTest {

    @Test
    public void urlsDeCrlYOcspDelCertificado() throws Exception {
        AutoridadCertificadora ca = new AutoridadCertificadora();
        KeyPair par = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate conOcsp = ca.emitir(par.getPrivate(), par.getPublic(), BigInteger.ONE, 8089, true);
        assertEquals(Collections.singletonList(new URL("http://127.0.0.1:8089/crl")), UtilidadeDeCertificado.getCrlURLs(conOcsp));
        assertEquals(Collections.singletonList(new URL("http://127.0.0.1:8089/ocsp")), UtilidadeDeCertificado.getAuthorityInformationAccessOcspUrl(conOcsp));

        X509Certificate soloCrl = ca.emitir(par.getPrivate(), par.getPublic(), BigInteger.ONE, 8089, false);
        assertTrue(UtilidadeDeCertificado.getAuthorityInformationAccessOcspUrl(soloCrl).isEmpty());
    }
}
