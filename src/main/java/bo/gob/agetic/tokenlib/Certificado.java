/*
 * Wraps one X.509 certificate, with the alias it had in a token or null, and exposes its serial
 * number, its validity dates and some subject and issuer name attributes. Every name getter goes
 * through atributo, which re-reads the principal's DER encoding as a Bouncy Castle X500Name and
 * returns the value of the first relative distinguished name of the requested type. Instances hold
 * no other state, so each call reads the certificate afresh.
 */
package bo.gob.agetic.tokenlib;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Certificado de un token con los datos de su titular y de su emisor. Un atributo que el
 * certificado no tiene se retorna como null.
 */
public class Certificado implements Serializable {

    /**
     * Complemento del documento de identidad del titular.
     */
    private static final ASN1ObjectIdentifier COMPLEMENTO = new ASN1ObjectIdentifier("1.3.6.1.1.1.1.0");

    /**
     * Nombre del certificado en el token; null si no proviene de uno.
     */
    private final String alias;
    private final X509Certificate certificado;

    public Certificado(String alias, X509Certificate certificado) {
        this.alias = alias;
        this.certificado = certificado;
    }

    public String getNumeroSerie() {
        // Decimal form of the BigInteger: serial 1001 gives "1001", as MainTest expects.
        return certificado.getSerialNumber().toString();
    }

    public String getNombreComunSubject() {
        return atributo(certificado.getSubjectX500Principal(), BCStyle.CN);
    }

    /**
     * Número del documento de identidad del titular (UID).
     */
    public String getNombreComunSubjectIdentificador() {
        return atributo(certificado.getSubjectX500Principal(), BCStyle.UID);
    }

    public String getNombreComunSubjectIdentificadorComplemento() {
        // The attribute is looked up by its object identifier, so it is found even though BCStyle
        // has no name for it.
        return atributo(certificado.getSubjectX500Principal(), COMPLEMENTO);
    }

    public String getOrganizacionSubject() {
        return atributo(certificado.getSubjectX500Principal(), BCStyle.O);
    }

    public String getUnidadOrganizacionalSubject() {
        return atributo(certificado.getSubjectX500Principal(), BCStyle.OU);
    }

    public Date getInicioValidez() {
        return certificado.getNotBefore();
    }

    public Date getFinValidez() {
        return certificado.getNotAfter();
    }

    public String getNombreComunIssuer() {
        return atributo(certificado.getIssuerX500Principal(), BCStyle.CN);
    }

    public String getOrganizacionIssuer() {
        return atributo(certificado.getIssuerX500Principal(), BCStyle.O);
    }

    public String getUnidadOrganizacionalIssuer() {
        return atributo(certificado.getIssuerX500Principal(), BCStyle.OU);
    }

    private static String atributo(X500Principal nombre, ASN1ObjectIdentifier tipo) {
        // Decoding the encoded bytes keeps each attribute under its object identifier, so getRDNs
        // matches by OID; a name with no RDN of that type yields an empty array.
        RDN[] rdns = X500Name.getInstance(nombre.getEncoded()).getRDNs(tipo);
        if (rdns.length == 0) {
            return null;
        }
        // When the name has several RDNs of this type, only the first in encoding order is read.
        ASN1Encodable valor = rdns[0].getFirst().getValue();
        // String types such as UTF8String or PrintableString give their plain text; any other
        // ASN.1 value falls back to its toString form.
        return valor instanceof ASN1String ? ((ASN1String) valor).getString() : valor.toString();
    }
}
