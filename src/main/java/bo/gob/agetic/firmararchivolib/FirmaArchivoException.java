package bo.gob.agetic.firmararchivolib;

/**
 * Error al leer o validar las firmas de un archivo.
 */
public class FirmaArchivoException extends Exception {

    /**
     * Checked, so every caller must catch or declare it.
     */
    public FirmaArchivoException(String mensaje) {
        super(mensaje);
    }
}
