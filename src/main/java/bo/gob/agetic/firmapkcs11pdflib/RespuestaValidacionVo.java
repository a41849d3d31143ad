package bo.gob.agetic.firmapkcs11pdflib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Respuesta de la validación de un documento: las firmas encontradas y, cuando no se pudo
 * validar ninguna, el estado que lo explica.
 */
public class RespuestaValidacionVo implements Serializable {

    /**
     * The getter returns this same list; entries are added through it, and the final field is
     * never replaced.
     */
    private final List<ValidacionCertificadoVo> lista = new ArrayList<>();
    private String estado;

    public List<ValidacionCertificadoVo> getLista() {
        return lista;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }
}
