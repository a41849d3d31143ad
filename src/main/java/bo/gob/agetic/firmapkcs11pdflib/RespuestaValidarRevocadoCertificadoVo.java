/*
 * Holds the result of a CRL lookup for one serial number: revocado is true when no revocation
 * entry was found, and otherwise estadoRevocacion holds the entry.
 */
package bo.gob.agetic.firmapkcs11pdflib;

import bo.gob.agetic.revocacionlib.EstadoRevocacion;

import java.io.Serializable;

public class RespuestaValidarRevocadoCertificadoVo implements Serializable {

    private boolean revocado;
    private EstadoRevocacion estadoRevocacion;

    public boolean isRevocado() {
        return revocado;
    }

    public void setRevocado(boolean revocado) {
        this.revocado = revocado;
    }

    public EstadoRevocacion getEstadoRevocacion() {
        return estadoRevocacion;
    }

    public void setEstadoRevocacion(EstadoRevocacion estadoRevocacion) {
        this.estadoRevocacion = estadoRevocacion;
    }
}
