package bo.gob.agetic.revocacionlib;

import java.io.Serializable;
import java.security.cert.CRLReason;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fecha y razón de la revocación de un certificado según una entrada de la CRL.
 */
public class EstadoRevocacion implements Serializable {

    private final Date fechaRevocacion;
    private final CRLReason razonRevocacion;

    /**
     * @param razonRevocacion razón de la entrada; null cuando la entrada no la indica
     */
    public EstadoRevocacion(Date fechaRevocacion, CRLReason razonRevocacion) {
        this.fechaRevocacion = fechaRevocacion;
        // Null becomes UNSPECIFIED, so the detail never prints "null" as the reason.
        this.razonRevocacion = razonRevocacion == null ? CRLReason.UNSPECIFIED : razonRevocacion;
    }

    public String getDetalleRazonRevocacion() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        // The reason prints as its enum name, for example "razón: KEY_COMPROMISE".
        return "Certificado revocado el " + format.format(fechaRevocacion) + ", razón: " + razonRevocacion;
    }
}
