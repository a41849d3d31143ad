/*
 * Exercises FirmaBl.validarArchivo end to end against the test CA in stubs. Class setup starts one
 * OCSP and CRL server on a free loopback port that lists serial 1002 as revoked. Each test signs a
 * fresh pdf with a certificate whose revocation URLs point at a chosen port, validates it and
 * checks the flags and messages of the single resulting signature. In these tests isRevocado() is
 * true for a certificate the CA does not list, false for a listed one and null when no status
 * could be obtained, and isValidacion() is true only when every check passed.
 */
package bo.gob.agetic.firmapkcs11pdflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bo.gob.agetic.revocacionlib.IOUtil;
import bo.gob.agetic.revocacionlib.UtilidadeDeCertificado;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AutoridadCertificadora;

public class FirmaBlTest {

    private static final BigInteger VIGENTE = BigInteger.valueOf(1001);
    private static final BigInteger REVOCADO = BigInteger.valueOf(1002);

    private static AutoridadCertificadora ca;
    private static HttpServer servidor;
    private static int puerto;

    @BeforeClass
    public static void iniciarAutoridad() throws Exception {
        ca = new AutoridadCertificadora();
        // Port 0 lets the server take any free port; REVOCADO is listed with reason keyCompromise,
        // the default of servir.
        servidor = ca.servir(0, Collections.singletonList(REVOCADO));
        // The real port is read back because every certificate issued later must carry it in its
        // CRL and OCSP URLs.
        puerto = servidor.getAddress().getPort();
    }

    @AfterClass
    public static void detenerAutoridad() {
        servidor.stop(0);
    }

    private static ValidacionCertificadoVo validar(byte[] pdf) throws Exception {
        RespuestaValidacionVo respuesta = new FirmaBl().validarArchivo(new ByteArrayInputStream(pdf));
        // Each pdf signed by the stub carries exactly one signature, so any other count is a
        // failure here.
        assertEquals(1, respuesta.getLista().size());
        return respuesta.getLista().get(0);
    }

    @Test
    public void sinDocumentoOSinFirmas() throws Exception {
        RespuestaValidacionVo respuesta = new FirmaBl().validarArchivo(null);
        assertEquals("No se pudo enviar el documento", respuesta.getEstado());
        assertTrue(respuesta.getLista().isEmpty());

        // A well-formed pdf with no signature gives a different state than a missing stream, and
        // neither yields list entries.
        respuesta = new FirmaBl().validarArchivo(new ByteArrayInputStream(AutoridadCertificadora.crearPdf()));
        assertEquals("El documento no está firmado", respuesta.getEstado());
        assertTrue(respuesta.getLista().isEmpty());
    }

    @Test
    public void certificadoPemSeLeeIgual() throws Exception {
        X509Certificate certificado;
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("firmadigital_bo.crt")) {
            certificado = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
        }
        String pem = new FirmaBl().convertToBase64PEMString(certificado);
        assertEquals(certificado, UtilidadeDeCertificado.parseCertificatePem(IOUtil.stringAInputStream(pem)));
    }

    @Test
    public void revocadoPorOcsp() throws Exception {
        // With conOcsp true the certificate carries an OCSP URL, so the revoked status and its
        // reason come from the OCSP answer.
        ValidacionCertificadoVo firma = validar(ca.firmar(REVOCADO, puerto, true));
        assertFalse(firma.isRevocado());
        assertFalse(firma.isValidacion());
        assertEquals("Certificado revocado", firma.getRevocadoMsg());
        assertTrue(firma.getRevocadoMsgDet(), firma.getRevocadoMsgDet().contains("clave privada del sujeto del certificado se ha visto comprometida"));
        assertNotNull(firma.getRevocationTime());

        // A second server whose revocation carries no reason, to check how an absent reason is
        // reported.
        HttpServer sinRazon = ca.servir(0, Collections.singletonList(REVOCADO), null);
        try {
            firma = validar(ca.firmar(REVOCADO, sinRazon.getAddress().getPort(), true));
            assertEquals("Certificado revocado", firma.getRevocadoMsg());
            assertTrue(firma.getRevocadoMsgDet(), firma.getRevocadoMsgDet().contains("no está especificado"));
        } finally {
            sinRazon.stop(0);
        }
    }

    @Test
    public void soloCrlListadoYNoListado() throws Exception {
        // With conOcsp false the certificate only names the CRL, so status comes from the
        // downloaded CRL; respParams then holds an issuer entry.
        ValidacionCertificadoVo firma = validar(ca.firmar(VIGENTE, puerto, false));
        assertTrue(firma.isRevocado());
        assertTrue(firma.isValidacion());
        assertEquals("No revocado", firma.getRevocadoMsg());
        assertNotNull(firma.getRespParams().get("issuer"));

        firma = validar(ca.firmar(REVOCADO, puerto, false));
        assertFalse(firma.isRevocado());
        assertFalse(firma.isValidacion());
        assertEquals("Certificado revocado", firma.getRevocadoMsg());
        // The detail follows the format of EstadoRevocacion.getDetalleRazonRevocacion, where the
        // reason is the CRLReason constant name.
        assertTrue(firma.getRevocadoMsgDet(), firma.getRevocadoMsgDet().matches("Certificado revocado el .*, razón: KEY_COMPROMISE"));
    }

    @Test
    public void sinRespuestaDeOcspNiCrl() throws Exception {
        int libre;
        // Opening and closing a socket yields a port with nothing listening, so neither OCSP nor
        // CRL can be reached.
        try (ServerSocket socket = new ServerSocket(0)) {
            libre = socket.getLocalPort();
        }
        ValidacionCertificadoVo firma = validar(ca.firmar(VIGENTE, libre, true));
        assertEquals("Estado desconocido", firma.getRevocadoMsg());
        assertEquals("Error interno al verificar el certificado por CRL u OCSP", firma.getRevocadoMsgDet());
        assertNull(firma.isRevocado());
        assertNull(firma.getRespParams());
        assertFalse(firma.isValidacion());
    }

    @Test
    public void documentoModificadoDespuesDeFirmar() throws Exception {
        // ISO-8859-1 maps every byte to one char and back, so the pdf bytes survive the String
        // round trip; crearPdf writes uncompressed, so the text appears literally.
        String pdf = new String(ca.firmar(VIGENTE, puerto, true), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.contains("(Documento de prueba)"));
        // Changing one letter keeps the length, so the signed byte ranges stay in place but their
        // digest no longer matches the signature.
        ValidacionCertificadoVo firma = validar(pdf.replace("(Documento de prueba)", "(Documento de pruebo)").getBytes(StandardCharsets.ISO_8859_1));
        assertFalse(firma.isAutenticidad());
        assertEquals("El documento ha sido modificado", firma.getAutenticidadMsg());
        assertTrue(firma.isRevocado());
        assertFalse(firma.isValidacion());
    }

    @Test
    public void certificadoFueraDeLaCadenaDeConfianza() throws Exception {
        KeyPair emisor = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        KeyPair firmante = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate certificado = ca.emitir(emisor.getPrivate(), firmante.getPublic(), VIGENTE, puerto, true);
        // The signature is mathematically valid for this certificate, so authenticity holds while
        // the chain to the test CA fails.
        ValidacionCertificadoVo firma = validar(ca.firmar(certificado, firmante.getPrivate()));
        assertFalse(firma.isCadenaConfianza());
        assertTrue(firma.isAutenticidad());
        assertFalse(firma.isValidacion());
    }
}
