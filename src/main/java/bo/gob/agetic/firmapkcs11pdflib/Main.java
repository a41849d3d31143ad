/*
 * Command-line entry point that validates the signatures of one PDF with FirmaBl and prints a
 * single JSON object to standard output. Every printed object has "finalizado" and "mensaje". On
 * success it also carries "data", with one entry per signature that combines certificate fields
 * from Certificado with the check flags from ValidacionCertificadoVo.
 */
package bo.gob.agetic.firmapkcs11pdflib;

import bo.gob.agetic.firmararchivolib.FirmaArchivoException;
import bo.gob.agetic.tokenlib.Certificado;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.naming.InvalidNameException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Punto de entrada para usar la validación de firmas como programa independiente;
 * el resultado se imprime en formato JSON.
 */
public class Main {

    /**
     * Valida las firmas del primer archivo pdf indicado en los parámetros.
     *
     * @param params parametros, uno de ellos la ruta al archivo pdf
     */
    public static void main(String[] params) throws GeneralSecurityException {
        // With no arguments a fixed default path is used instead.
        if (params.length == 0) {
            params = new String[]{"/home/usuario/Downloads/ejemploDocumentoErrorFirmador.pdf"};
        }
        String file = null;
        // The first argument ending in .pdf, ignoring case, is taken and the rest are ignored; for
        // example, {"-v", "a.PDF", "b.pdf"} gives file "a.PDF".
        for (String p : params) {
            if (p.toLowerCase().endsWith(".pdf")) {
                file = p;
                break;
            }
        }
        if (file == null) {
            JSONObject res = new JSONObject();
            res.put("finalizado", false);
            res.put("mensaje", "No se especificó el archivo pdf en los parámetros.");
            System.out.println(res.toString());
            return;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            SimpleDateFormat formatoFechaHora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            FirmaBl validarFirma = new FirmaBl();
            InputStream archivo = Files.newInputStream(Paths.get(file));
            RespuestaValidacionVo respuestaValidacion = validarFirma.validarArchivo(archivo);
            JSONArray data = new JSONArray();
            for (ValidacionCertificadoVo v : respuestaValidacion.getLista()) {
                Certificado c = v.getCertificado();
                JSONObject o = new JSONObject();
                o.put("numeroSerie", c.getNumeroSerie());
                o.put("nombreComunSubject", c.getNombreComunSubject());
                o.put("nombreComunSubjectIdentificador", c.getNombreComunSubjectIdentificador());
                o.put("nombreComunSubjectIdentificadorComplemento", c.getNombreComunSubjectIdentificadorComplemento());
                o.put("organizacionSubject", c.getOrganizacionSubject());
                o.put("unidadOrganizacionalSubject", c.getUnidadOrganizacionalSubject());
                o.put("inicioValidez", format.format(c.getInicioValidez()));
                o.put("finValidez", format.format(c.getFinValidez()));
                o.put("nombreComunIssuer", c.getNombreComunIssuer());
                o.put("organizacionIssuer", c.getOrganizacionIssuer());
                o.put("unidadOrganizacionalIssuer", c.getUnidadOrganizacionalIssuer());
                o.put("autenticidad", v.isAutenticidad());
                o.put("cadenaConfianza", v.isCadenaConfianza());
                o.put("vigencia", v.isVigencia());
                // no_revocado comes from isRevocado, which is true when the certificate is not
                // revoked and null when the status is unknown.
                o.put("no_revocado", v.isRevocado());
                o.put("valido", v.isValidacion());
                // getSignDate returns a Calendar, so getTime converts it to a Date for
                // date-and-time formatting.
                o.put("fechaFirma", formatoFechaHora.format(v.getSignDate().getTime()));
                // Revocation service data from OCSP or CRL; it is null when no CRL administrator
                // could be built.
                o.put("adsib", v.getRespParams());
                data.add(o);
            }
            JSONObject res = new JSONObject();
            res.put("data", data);
            res.put("finalizado", true);
            res.put("mensaje", "Finalizado correctamente");
            System.out.println(res.toString());
        } catch (FirmaArchivoException | IOException | URISyntaxException | NoSuchProviderException
                | SignatureException | CRLException | CertificateException | InvalidNameException e) {
            // The listed checked exceptions become a JSON failure carrying the exception message;
            // other GeneralSecurityException subclasses are not caught here and leave main as
            // declared.
            JSONObject res = new JSONObject();
            res.put("finalizado", false);
            res.put("mensaje", e.getMessage());
            System.out.println(res.toString());
        }
    }
}
