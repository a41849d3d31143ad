/*
 * Runs Main.main as the command line would and checks the JSON it prints. ejecutar swaps
 * System.out for an in-memory UTF-8 stream, restores it afterwards and parses what was printed.
 * The tests cover arguments that name no pdf or a missing file, and a pdf signed by the stub CA
 * whose OCSP server lists nothing as revoked.
 */
package bo.gob.agetic.firmapkcs11pdflib;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Collections;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.AutoridadCertificadora;

public class MainTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    private static JSONObject ejecutar(String... params) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // UTF-8 both here and when decoding below, so accented names in the output survive the
        // round trip.
        System.setOut(new PrintStream(salida, true, "UTF-8"));
        try {
            Main.main(params);
        } finally {
            // Restored in finally so a thrown exception does not leave later tests writing into
            // this buffer.
            System.setOut(original);
        }
        return (JSONObject) JSONValue.parse(salida.toString("UTF-8"));
    }

    @Test
    public void sinArchivoPdfOInexistenteNoFinaliza() throws Exception {
        // An argument without a pdf name is rejected with finalizado false and a message.
        JSONObject res = ejecutar("documento.txt");
        assertEquals(false, res.get("finalizado"));
        assertEquals("No se especificó el archivo pdf en los parámetros.", res.get("mensaje"));
        assertEquals(false, ejecutar(new File(carpeta.getRoot(), "no-existe.pdf").getPath()).get("finalizado"));
    }

    @Test
    public void documentoFirmadoConOcspBuenoEsValido() throws Exception {
        AutoridadCertificadora ca = new AutoridadCertificadora();
        // An empty revocation list makes the OCSP server answer GOOD for every serial.
        HttpServer servidor = ca.servir(0, Collections.<BigInteger>emptyList());
        File pdf = carpeta.newFile("firmado.pdf");
        try {
            Files.write(pdf.toPath(), ca.firmar(BigInteger.valueOf(1001), servidor.getAddress().getPort(), true));
            JSONObject res = ejecutar(pdf.getPath());
            assertEquals(true, res.get("finalizado"));
            // The "data" entry is a list with one object per signature; this pdf has one.
            JSONObject firma = (JSONObject) ((java.util.List<?>) res.get("data")).get(0);
            for (String campo : new String[]{"valido", "autenticidad", "cadenaConfianza", "vigencia", "no_revocado"}) {
                assertEquals(campo, true, firma.get(campo));
            }
            assertEquals("1001", firma.get("numeroSerie"));
            assertEquals(AutoridadCertificadora.CN, firma.get("nombreComunSubject"));
            assertEquals(AutoridadCertificadora.UID, firma.get("nombreComunSubjectIdentificador"));
            assertEquals(AutoridadCertificadora.COMPLEMENTO, firma.get("nombreComunSubjectIdentificadorComplemento"));
            assertEquals(AutoridadCertificadora.O, firma.get("organizacionSubject"));
            assertEquals(AutoridadCertificadora.OU, firma.get("unidadOrganizacionalSubject"));
            // Issuer CN and O come from the test CA certificate in the firmadigital_bo.crt
            // resource, not from AutoridadCertificadora's constants.
            assertEquals("Autoridad Certificadora de Prueba", firma.get("nombreComunIssuer"));
            assertEquals("Autoridad Certificadora de Prueba", firma.get("organizacionIssuer"));
            // The "adsib" entry holds the OCSP result for this signature.
            JSONObject ocsp = (JSONObject) firma.get("adsib");
            assertEquals(true, ocsp.get("valid"));
            assertEquals("El certificado no esta revocado", ocsp.get("status"));
        } finally {
            servidor.stop(0);
        }
    }
}
