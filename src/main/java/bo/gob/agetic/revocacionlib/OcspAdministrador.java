/*
 * Checks one certificate's revocation status over OCSP and exposes the answer. The constructor
 * loads the issuer certificate from the classpath and builds a request with a nonce for the given
 * serial number. It sends the request through IOUtil and keeps the reply only if
 * esRespuestaAutentica accepts its signature, certificate IDs and nonce; otherwise it throws.
 * Construction is the only network step. The status accessors then read just the first single
 * response of the stored reply.
 */
package bo.gob.agetic.revocacionlib;

import com.itextpdf.text.pdf.PdfEncryption;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CRLReason;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.json.simple.JSONObject;

/**
 * Clase que actua como parser de la respuesta OCSP, envia las solicitudes y analiza las respuestas obtenidas desde el servidor.
 * 
 */
public class OcspAdministrador {

    /**
     * Assigned once, at the end of the constructor, and only after the reply passed
     * authentication; every accessor reads it.
     */
    private BasicOCSPResp ocspRes;

    public OcspAdministrador(String url, BigInteger serialNumber) throws OCSPException, CertificateException, NoSuchProviderException {
        // The issuer certificate comes from a PEM resource on the classpath. Its first object
        // serves as the issuer both for building the request and for verifying the reply.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("firmadigital_bo.crt");
        PEMReader reader = new PEMReader(new InputStreamReader(is));
        try {
            //Obtenemos el certificado emisor desde el lector
            X509Certificate issuerCert = (X509Certificate) reader.readObject();
            //Generamos solicitud ocsp
            OCSPReq ocspReq = generateOCSPRequest(issuerCert, serialNumber);
            //Enviamos la solicitud al servidor ocsp
            BasicOCSPResp respuesta = IOUtil.conectarSslEnviarYLeerOCSP(url, ocspReq);
            // The nonce passed here is the one generateOCSPRequest put into the request, so it is
            // always present for the comparison.
            if (!esRespuestaAutentica(respuesta, issuerCert, serialNumber, ocspReq.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce))) {
                throw new OCSPException("La respuesta OCSP no está firmada por el emisor o no corresponde a la solicitud");
            }
            // Assigned only after the check, so a constructed object never holds a reply that
            // failed it.
            ocspRes = respuesta;
        } catch (IOException | CertificateEncodingException | OperatorException | CertException ex) {
            // Parsing, encoding, operator and certificate errors are rethrown as OCSPException
            // with the same message and the original as cause.
            throw new OCSPException(ex.getMessage(), ex);
        }
    }

    /**
     * Una respuesta OCSP es auténtica si la firma el emisor, o un respondedor con un certificado
     * vigente que el emisor firmó para firmar OCSP; si cada estado es del certificado consultado y si
     * su nonce, cuando lo trae, es el de la solicitud.
     */
    private boolean esRespuestaAutentica(BasicOCSPResp respuesta, X509Certificate issuerCert, BigInteger serialNumber, Extension nonce)
            throws OCSPException, OperatorException, CertException, CertificateException {
        // A null reply, as when the responder returned no response bytes, is never authentic.
        if (respuesta == null) {
            return false;
        }
        JcaX509CertificateHolder emisor = new JcaX509CertificateHolder(issuerCert);
        JcaContentVerifierProviderBuilder verificadores = new JcaContentVerifierProviderBuilder();
        ContentVerifierProvider verificadorEmisor = verificadores.build(emisor);
        // The first accepted case is a reply signed directly with the issuer's key.
        boolean firmada = respuesta.isSignatureValid(verificadorEmisor);
        for (X509CertificateHolder respondedor : respuesta.getCerts()) {
            ExtendedKeyUsage usos = respondedor.hasExtensions() ? ExtendedKeyUsage.fromExtensions(respondedor.getExtensions()) : null;
            // Otherwise an embedded certificate may vouch for the reply. Because && binds tighter
            // than ||, it must carry the OCSP-signing extended key usage, be valid now, be signed
            // by the issuer, and have signed the reply. Once firmada is true the || short-circuits
            // and later certificates are not checked. Certificates without extensions never
            // qualify.
            firmada = firmada || usos != null && usos.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning) && respondedor.isValidOn(new Date())
                    && respondedor.isSignatureValid(verificadorEmisor) && respuesta.isSignatureValid(verificadores.build(respondedor));
        }
        for (SingleResp resp : respuesta.getResponses()) {
            // Every single response must name the requested serial and the same issuer, whose name
            // and key hashes are recomputed with the algorithm in its CertificateID. An empty list
            // passes this loop, and isValid then reports null.
            if (!resp.getCertID().getSerialNumber().equals(serialNumber) || !resp.getCertID().matchesIssuer(emisor, new JcaDigestCalculatorProviderBuilder().build())) {
                return false;
            }
        }
        // A reply without a nonce is accepted; one with a nonce must echo the request's extension
        // value byte for byte.
        Extension nonceRespuesta = respuesta.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        return firmada && (nonceRespuesta == null || nonceRespuesta.getExtnValue().equals(nonce.getExtnValue()));
    }

    /**
     * Genera una solicitud OCSP de un certificado
     *
     * @param issuerCert Certificado emisor del certificado de usuario
     * @param serialNumber Numero de serie del certificado de usuario
     * @return OCSP objecto
     * @throws OCSPException
     * @throws IOException
     * @throws OperatorException
     * @throws CertificateEncodingException
     */
    public OCSPReq generateOCSPRequest(X509Certificate issuerCert, BigInteger serialNumber) throws OCSPException, IOException,
            OperatorException, CertificateEncodingException {

        // Registers Bouncy Castle on every call. Security.addProvider returns -1 and changes
        // nothing when a provider of that name is already installed.
        Security.addProvider(new BouncyCastleProvider());

        // Generando el identificador del certificado
        CertificateID id = new CertificateID(
                new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new JcaX509CertificateHolder(issuerCert), serialNumber);

        // Creacion del request solicitando el estado del certificado
        OCSPReqBuilder gen = new OCSPReqBuilder();
        // The CertificateID holds SHA-1 hashes of the issuer's name and public key plus the serial
        // number. These are the fields esRespuestaAutentica later checks in each single response.
        gen.addRequest(id);

        // Creacion del nonce para la seguridad del request
        Extension ext = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(new DEROctetString(PdfEncryption.createDocumentId()).getEncoded()));

        // The nonce is non-critical and the only request extension. Its value is the DER encoding
        // of an octet string wrapping the bytes from PdfEncryption.createDocumentId(), itself
        // wrapped again as the extension's octet string.
        gen.setRequestExtensions(new Extensions(new Extension[]{ext}));
        // The request is built without a signature or requestor name.
        return gen.build();
    }

    /**
     * Retorna si es valido o no
     */
    public Boolean isValid() {
        // Gives a three-way answer: null when the reply holds no single responses or the status is
        // unknown, false when revoked, and true otherwise.
        SingleResp[] responses = ocspRes.getResponses();
        if (responses.length == 0) {
            return null;
        }

        // Only the first single response counts; the constructor already required all of them to
        // name the requested certificate.
        SingleResp resp = responses[0];
        // Bouncy Castle reports a good status as a null CertificateStatus, which matches neither
        // instanceof test and so falls through to true.
        CertificateStatus status = resp.getCertStatus();

        if (status instanceof RevokedStatus) {
            return false;
        } else if (status instanceof UnknownStatus) {
            return null;
        }
        return true;
    }

    /**
     * Retorna la razon de la revocación, como texto.
     */
    public String getEstadoRevocacion() {
        SingleResp[] responses = ocspRes.getResponses();
        // Reads the first response without a length check, so it relies on the reply holding at
        // least one.
        SingleResp resp = responses[0];
        CertificateStatus status = resp.getCertStatus();
        if (status instanceof RevokedStatus) {
            // The numeric reason indexes CRLReason.values(), whose constants follow reason-code
            // order: code 1 gives KEY_COMPROMISE and code 6 gives CERTIFICATE_HOLD. A revocation
            // without a reason is treated as UNSPECIFIED.
            switch (((RevokedStatus) status).hasRevocationReason() ? CRLReason.values()[((RevokedStatus) status).getRevocationReason()] : CRLReason.UNSPECIFIED) {
                case AA_COMPROMISE:
                    return "Esta razón indica que se sabe o se sospecha que la clave privada del sujeto del certificado se ha visto comprometida.";
                case AFFILIATION_CHANGED:
                    return "Esta razón indica que el nombre u otra información del sujeto ha cambiado";
                case CA_COMPROMISE:
                    return "Esta razón indica que se sabe o se sospecha que la clave privada del sujeto del certificado se ha visto comprometida.";
                case CERTIFICATE_HOLD:
                    return "Esta razón indica que el certificado ha sido puesto en espera.";
                case CESSATION_OF_OPERATION:
                    return "Esta razón indica que el certificado ya no es necesaria.";
                case KEY_COMPROMISE:
                    return "Esta razón indica que se sabe o se sospecha que la clave privada del sujeto del certificado se ha visto comprometida.";
                case PRIVILEGE_WITHDRAWN:
                    return "Esta razón indica que las atribuciones otorgadas al titular del certificado han sido retiradas.";
                case REMOVE_FROM_CRL:
                    return "Esta razón indica que el certificado era previamente en espera y se debe quitar de la CRL.";
                case SUPERSEDED:
                    return "Esta razón indica que el certificado ha sido superada.";
                // UNSPECIFIED and any constant without its own case, such as UNUSED, share this
                // text.
                case UNSPECIFIED: default:
                    return "Esta razón indica que no está especificado en cuanto a porqué el certificado ha sido revocado.";
            }
        } else if (status instanceof UnknownStatus) {
            return "Se desconoce el estado del certificado.";
        }
        // Reached for a good status, which arrives as a null CertificateStatus.
        return "El certificado es válido.";
    }
    
    /**
     * Retorna la hora del momento de la revocación del certificado
     */
    public Date getRevocationTime()
    {
        SingleResp[] responses = ocspRes.getResponses();
        // Like getEstadoRevocacion, this expects at least one single response; good and unknown
        // statuses give null.
        SingleResp resp = responses[0];
        CertificateStatus status = resp.getCertStatus();
        if (status instanceof RevokedStatus) {
            return ((RevokedStatus)status).getRevocationTime();
        }
        return null;
    }

    public JSONObject toJson() {
        
        // Uses the default locale and serves only producedAt.
        SimpleDateFormat format =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

        JSONObject res = new JSONObject();
        // The constructor either assigns ocspRes or throws, so this branch yields just
        // valid=false.
        if (ocspRes == null) {
            res.put("valid", false);
        } else {
            res.put("responderId", ocspRes.getResponderId().toString());
            res.put("producedAt", format.format(ocspRes.getProducedAt()));
            res.put("version", ocspRes.getVersion());
            res.put("signatureAlgOID", ocspRes.getSignatureAlgOID().toString());
            // The raw signature bytes are Base64-encoded; the resulting characters are all ASCII,
            // so the default charset decodes them unchanged.
            res.put("signature", new String(Base64.getEncoder().encode(ocspRes.getSignature())));
            int criticalCount = ocspRes.getCriticalExtensionOIDs().size();
            // criticalExtensionOIDs appears only when the reply has at least one critical
            // extension.
            if (criticalCount > 0) {
                res.put("criticalExtensionOIDs", ocspRes.getCriticalExtensionOIDs().toArray(new String[criticalCount]));
            }

            SingleResp[] responses = ocspRes.getResponses();
            SingleResp resp = responses[0];
            CertificateStatus status = resp.getCertStatus();

            if (status instanceof RevokedStatus) {
                // revocationTime comes from Date.toString(), not from the dd/MM/yyyy pattern used
                // for producedAt.
                res.put("revocationTime", "" + ((RevokedStatus) status).getRevocationTime());
                res.put("valid", false);
                res.put("status", "Certificador revocado.");
            } else if (status instanceof UnknownStatus) {
                // valid mirrors isValid: null for unknown, false for revoked, and true for a good
                // status.
                res.put("valid", null);
                res.put("status", "Estado desconocido");
            } else {
                res.put("valid", true);
                res.put("status", "El certificado no esta revocado");
            }
        }
        return res;
    }
}
