package bo.gob.agetic.firmararchivolib;

import java.security.cert.Certificate;
import java.util.Calendar;

/**
 * Una firma encontrada en un documento: la cadena de certificados, con el del firmante primero,
 * y la fecha de la firma.
 */
public class Cert {

    private final Certificate[] certificate;
    private final Calendar signDate;

    /**
     * The array is stored and returned as passed, not copied, so changes made by a caller show
     * here.
     */
    public Cert(Certificate[] certificate, Calendar signDate) {
        this.certificate = certificate;
        this.signDate = signDate;
    }

    public Certificate[] getCertificate() {
        return certificate;
    }

    public Calendar getSignDate() {
        return signDate;
    }
}
