package bo.gob.agetic.firmararchivolib;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.openssl.PEMReader;

/**
 * Lectura de las firmas digitales de un pdf.
 */
public class FirmaPDF {

    /**
     * Retorna una entrada por cada firma del documento; una lista vacía si no tiene ninguna.
     */
    public List<Cert> obtenerCertificados(PdfReader pdfReader) {
        AcroFields acroFields = pdfReader.getAcroFields();
        List<Cert> certificados = new ArrayList<>();
        // A document without signature fields gives no names, so the result is an empty list.
        for (String nombre : acroFields.getSignatureNames()) {
            PdfPKCS7 pkcs7 = acroFields.verifySignature(nombre);
            certificados.add(new Cert(pkcs7.getSignCertificateChain(), pkcs7.getSignDate()));
        }
        return certificados;
    }

    /**
     * Indica si el contenido firmado con el certificado dado ya no coincide con su firma.
     *
     * @throws FirmaArchivoException si el documento no tiene una firma de ese certificado
     */
    public boolean estaModificadoElDocumento(PdfReader pdfReader, X509Certificate certificado) throws GeneralSecurityException, FirmaArchivoException {
        AcroFields acroFields = pdfReader.getAcroFields();
        for (String nombre : acroFields.getSignatureNames()) {
            PdfPKCS7 pkcs7 = acroFields.verifySignature(nombre);
            // X509Certificate.equals compares encoded forms. Only the first signature by this
            // certificate is checked, and later ones by the same certificate are ignored.
            if (certificado.equals(pkcs7.getSigningCertificate())) {
                // verify() is false when the signed bytes no longer match the signature, so it is
                // negated to mean modified.
                return !pkcs7.verify();
            }
        }
        // BigInteger.toString puts the serial number in the message in decimal.
        throw new FirmaArchivoException("El documento no tiene una firma del certificado " + certificado.getSerialNumber());
    }

    /**
     * Lee una clave pública en formato PEM.
     *
     * @throws FirmaArchivoException si no hay flujo o no contiene una clave pública
     */
    public PublicKey cargarClavePublica(InputStream inputStream) throws FirmaArchivoException, IOException {
        // Checked before a reader is opened, so a null stream gives this message.
        if (inputStream == null) {
            throw new FirmaArchivoException("No se encontró la clave pública");
        }
        // Closing the reader also closes the given stream.
        try (PEMReader reader = new PEMReader(new InputStreamReader(inputStream))) {
            // Returns null when the stream holds no PEM object. A certificate gives a certificate
            // object, not a key, so both cases fail the check below.
            Object objeto = reader.readObject();
            if (!(objeto instanceof PublicKey)) {
                throw new FirmaArchivoException("El archivo no contiene una clave pública");
            }
            return (PublicKey) objeto;
        }
    }
}
