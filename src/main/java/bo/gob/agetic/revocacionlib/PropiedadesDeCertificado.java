/*
 * Shared constants naming the Bouncy Castle provider, RSA key size and algorithm, signature
 * algorithm and certificate type.
 */
package bo.gob.agetic.revocacionlib;

/**
 * 
 * Propiedade de os certificados
 */
public interface PropiedadesDeCertificado {

    static final String BOUNCY_CASTLE_NAME_PROVIDER = "BC";
    static final int KEY_SIZE = 2048;
    static final String ENCODER_NAME = "SHA256withRSA";
    static final String CERTIFICATE_TYPE = "X.509";
    static final String ALGORITHM = "RSA";

}
