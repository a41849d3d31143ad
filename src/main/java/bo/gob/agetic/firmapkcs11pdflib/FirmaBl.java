/*
 * Validates every digital signature embedded in a PDF and reports four checks for each signer
 * certificate: whether the certificate is signed by a bundled public key, whether it is within its
 * validity period now, whether it is revoked, and whether the document changed after signing.
 * validarArchivo drives the work. It reads the signer certificates and loads the key once, then
 * for each certificate it tries an OCSP responder first and falls back to the certificate's CRL
 * when OCSP gives no answer. Each check writes its flag and messages into a
 * ValidacionCertificadoVo, and a signature counts as valid only when both the identity and the
 * authenticity checks pass.
 */
package bo.gob.agetic.firmapkcs11pdflib;

import bo.gob.agetic.firmararchivolib.Cert;
import bo.gob.agetic.firmararchivolib.FirmaArchivoException;
import bo.gob.agetic.firmararchivolib.FirmaPDF;
import bo.gob.agetic.revocacionlib.CrlAdministrador;
import bo.gob.agetic.revocacionlib.EstadoRevocacion;
import bo.gob.agetic.revocacionlib.OcspAdministrador;
import bo.gob.agetic.revocacionlib.PropiedadesDeCertificado;
import bo.gob.agetic.revocacionlib.UtilidadeDeCertificado;
import bo.gob.agetic.tokenlib.Certificado;

import com.itextpdf.text.pdf.PdfReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;

/**
 * Clase de validacion de firmas digitales pdf.
 */
public class FirmaBl {

    static {
        // Registers Bouncy Castle as a JCA provider when the class loads, before any method runs,
        // so that provider lookups made during PEM writing and certificate verification can
        // resolve it.
        java.security.Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Convierte un certificado cifrado a base64 con el encabezado {@code -----
     * BEGIN CERTIFICATE ----} y terminado con {@code ----- END CERTIFICATE -----}
     *
     * @param x509Cert a convertir a PEM base64
     * @return certificado cifrado a base64 con el encabezado {@code -----
     * BEGIN CERTIFICATE ----} y terminado con {@code ----- END CERTIFICATE -----}
     * @throws IOException por falla al convertir el certificado a formato PEM
     */
    public String convertToBase64PEMString(X509Certificate x509Cert) throws IOException {
        // PEMWriter wraps the StringWriter, and the try-with-resources closes it, which flushes
        // the buffered PEM text; the StringWriter is therefore read only after the block ends.
        StringWriter sw = new StringWriter();
        try (PEMWriter pw = new PEMWriter(sw)) {
            pw.writeObject(x509Cert);
        }
        return sw.toString();
    }

    /**
     * Realiza la validacion de la firma digital de un pdf.
     *
     * @param inputStream stream con el pdf.
     * @return la respuesta de la validación. Un objeto {@link RespuestaValidacionVo}
     * cuya propiedad lista contiene las firmas digitales encontrados en el pdf.
     * @throws IOException                                 significa que la lectura del archivo pdf no fue exitosa
     * @throws URISyntaxException                          todo lo referente a certificados
     * @throws CertificateException                        todo lo referente a certificados
     * @throws CRLException                                todo lo referente a certificados
     * @throws NoSuchProviderException                     problema con la libreria de recuperacion de las claves para desencriptar la firma digital
     * @throws InvalidNameException                        no pudo obtenerse el propietario de la firma digital
     * @throws FirmaArchivoException                       no se encontro el pdf a validar
     * @throws SignatureException                          significa que el archivo ha cambiado luego de la firma digital, es decir el documento ha sido modificado luego de la firma
     * @throws GeneralSecurityException                    no pudo validarse el contenido del pdf con la firma digital encontrada
     */
    public RespuestaValidacionVo validarArchivo(InputStream inputStream) throws IOException, URISyntaxException, CertificateException, NoSuchProviderException, CRLException, InvalidNameException, FirmaArchivoException, GeneralSecurityException {
        // estado is set only in the two early-out cases below; for a signed document the list is
        // filled instead.
        RespuestaValidacionVo respuestaValidacion = new RespuestaValidacionVo();
        if (inputStream != null) {
            FirmaPDF firmaPDF = new FirmaPDF();
            PdfReader pdfReader = new PdfReader(inputStream);

            // One Cert per signature found in the PDF; a null or empty list means the document
            // carries no signature.
            List<Cert> lista = firmaPDF.obtenerCertificados(pdfReader);
            if (null != lista && lista.size() > 0) {

                // The reference key is read from the classpath resource once, before the loop, and
                // reused to check every signer certificate.
                PublicKey publicKey = obtenerLlavePublica("clave_publica_adsib.pem");

                for (Cert cert : lista) {

                    ValidacionCertificadoVo validacionCertificadoVo = new ValidacionCertificadoVo();
                    boolean identidadCert;

                    validacionCertificadoVo.setSignDate(cert.getSignDate());

                    OcspAdministrador oa = null;
                    String msgCrlException = null;
                    try {
                        // Only element 0 of each signature's certificate array, the signer's own
                        // certificate, goes through the checks; the rest of the array is not
                        // examined here.
                        oa = obtenerOcspAdministrador((X509Certificate) cert.getCertificate()[0]);
                    } catch (OCSPException e) {
                        // An OCSP setup failure is not fatal: its message is kept in
                        // msgCrlException and control falls through to the CRL path below.
                        msgCrlException = e.getMessage();
                    }
                    // OCSP is used only when a responder was built and gave a definite answer; a
                    // null from isValid(), like an OCSP exception, sends the certificate to the
                    // CRL check instead.
                    if (oa != null && oa.isValid() != null) {
                        identidadCert = validarIdentidadCertificado(oa, publicKey, (X509Certificate) cert.getCertificate()[0], validacionCertificadoVo, msgCrlException);
                        // The revocation service data is stored for output; Main prints it under
                        // the "adsib" key.
                        validacionCertificadoVo.setRespParams(oa.toJson());
                    } else {
                        CrlAdministrador cm = null;
                        try {
                            // A 300 ms pause precedes the CRL lookup. If the thread is interrupted
                            // during it, cm stays null and the revocation status is reported as
                            // unknown, with the interruption message as detail.
                            Thread.sleep(300);
                            cm = obtenerCrlAdministrador((X509Certificate) cert.getCertificate()[0]);
                        } catch (InterruptedException | CRLException e) {
                            // A CRL failure overwrites any earlier OCSP message, so the detail
                            // shown for an unknown status is the CRL error.
                            msgCrlException = e.getMessage();
                        }
                        identidadCert = validarIdentidadCertificado(cm, publicKey, (X509Certificate) cert.getCertificate()[0], validacionCertificadoVo, msgCrlException);
                        if (cm != null) {
                            // respParams stays null when no CRL administrator could be built.
                            validacionCertificadoVo.setRespParams(cm.toJson());
                        }
                    }
                    // Authenticity is checked for every signature whatever the identity result, so
                    // every flag in the VO gets filled.
                    boolean autenticidadCert = validarAutenticidad(pdfReader, (X509Certificate) cert.getCertificate()[0], validacionCertificadoVo);

                    // Example: an owner CN of "Example" becomes "Example - Firma válida" only when
                    // both results are true; a single failed check gives "Example - Firma no
                    // válida".
                    if (identidadCert && autenticidadCert) {
                        validacionCertificadoVo.setPropietario(validacionCertificadoVo.getPropietario() + " - Firma válida");
                        validacionCertificadoVo.setValidacion(true);
                    } else {
                        validacionCertificadoVo.setPropietario(validacionCertificadoVo.getPropietario() + " - Firma no válida");
                        validacionCertificadoVo.setValidacion(false);
                    }
                    respuestaValidacion.getLista().add(validacionCertificadoVo);

                }
                pdfReader.close();
            } else {
                pdfReader.close();
                respuestaValidacion.setEstado("El documento no está firmado");
            }
        } else {
            respuestaValidacion.setEstado("No se pudo enviar el documento");
        }

        return respuestaValidacion;
    }

    /**
     * CRL variant of the identity check. It runs the trust-chain, validity and revocation checks
     * in that order, records each in valCert, and returns true only if all three pass. A null cm
     * means no CRL could be obtained; that counts as a failure, with status "Estado desconocido"
     * and msgCrlException as the detail, and revocado is left unset.
     */
    private boolean validarIdentidadCertificado(CrlAdministrador cm, PublicKey publicKey, X509Certificate cert, ValidacionCertificadoVo valCert, String msgCrlException) throws InvalidNameException {
        valCert.setPropietario(getPropietarioCertificado(cert));
        // The Certificado wrapper gets a null first argument plus the signer certificate; Main
        // later reads subject, issuer and validity fields from it.
        valCert.setCertificado(new Certificado(null, cert));
        boolean res = true;
        // Validar cadena de confianza
        valCert.setCadenaConfianzaMsg("Cadena de confianza");
        if (validarCadenaConfianzaCertificado(publicKey, cert)) {
            valCert.setCadenaConfianza(true);
            valCert.setCadenaConfianzaMsgDet("La cadena de confianza está bajo la Infraestructura de Clave Pública del Estado Plurinacional de Bolivia tiene valor legal");
        } else {
            res = false;
            valCert.setCadenaConfianza(false);
            valCert.setCadenaConfianzaMsgDet("La cadena de confianza no está bajo la Infraestructura de Clave Pública del Estado Plurinacional de Bolivia, y que por lo tanto no tiene valor legal");
        }
        // Validar vigencia
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        // The period is shown as dd/MM/yyyy in the default locale and is recorded even when the
        // check below fails.
        valCert.setVigenciaMsgDet("Vigencia : desde " + format.format(cert.getNotBefore()) + " hasta " + format.format(cert.getNotAfter()));
        if (validarVigenciaCertificado(cert)) {
            valCert.setVigencia(true);
            valCert.setVigenciaMsg("Certificado vigente");
        } else {
            res = false;
            valCert.setVigencia(false);
            valCert.setVigenciaMsg("Certificado no vigente");
        }
        if (null != cm) {
            // Validar revocado
            RespuestaValidarRevocadoCertificadoVo respuestaValidarRevocadoCertificadoVo = validarRevocadoCertificado(cm, cert);
            // Here isRevocado() true means no revocation entry was found (see
            // validarRevocadoCertificado), which is why it leads to "No revocado".
            if (respuestaValidarRevocadoCertificadoVo.isRevocado()) {
                valCert.setRevocado(true);
                valCert.setRevocadoMsg("No revocado");
                valCert.setRevocadoMsgDet("El certificado no esta revocado");
            } else {
                res = false;
                valCert.setRevocado(false);
                valCert.setRevocadoMsg("Certificado revocado");
                // The detail text is the revocation reason carried by the CRL entry.
                valCert.setRevocadoMsgDet(toStringEstadoRevocacion(respuestaValidarRevocadoCertificadoVo.getEstadoRevocacion()));
            }
        } else {
            res = false;
            valCert.setRevocadoMsg("Estado desconocido");
            valCert.setRevocadoMsgDet(msgCrlException);
        }
        return res;
    }

    /**
     * OCSP variant of the identity check. The trust-chain and validity steps are the same, but
     * revocation is read from the responder's isValid() result. validarArchivo calls it only after
     * checking that isValid() is not null, so the unboxing in the revocation step does not meet a
     * null on that path.
     */
    private boolean validarIdentidadCertificado(OcspAdministrador oa, PublicKey publicKey, X509Certificate cert, ValidacionCertificadoVo valCert, String msgCrlException) throws InvalidNameException {
        valCert.setPropietario(getPropietarioCertificado(cert));
        valCert.setCertificado(new Certificado(null, cert));
        boolean res = true;
        // Validar cadena de confianza
        valCert.setCadenaConfianzaMsg("Cadena de confianza");
        if (validarCadenaConfianzaCertificado(publicKey, cert)) {
            valCert.setCadenaConfianza(true);
            valCert.setCadenaConfianzaMsgDet("La cadena de confianza está bajo la Infraestructura de Clave Pública del Estado Plurinacional de Bolivia tiene valor legal");
        } else {
            res = false;
            valCert.setCadenaConfianza(false);
            valCert.setCadenaConfianzaMsgDet("La cadena de confianza no está bajo la Infraestructura de Clave Pública del Estado Plurinacional de Bolivia, y que por lo tanto no tiene valor legal");
        }
        // Validar vigencia
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        valCert.setVigenciaMsgDet("Vigencia : desde " + format.format(cert.getNotBefore()) + " hasta " + format.format(cert.getNotAfter()));
        if (validarVigenciaCertificado(cert)) {
            valCert.setVigencia(true);
            valCert.setVigenciaMsg("Certificado vigente");
        } else {
            res = false;
            valCert.setVigencia(false);
            valCert.setVigenciaMsg("Certificado no vigente");
        }
        if (null != oa) {
            // Validar revocado
            if (oa.isValid()) {
                valCert.setRevocado(true);
                valCert.setRevocadoMsg("No revocado");
                valCert.setRevocadoMsgDet("El certificado no esta revocado");
            } else {
                res = false;
                valCert.setRevocado(false);
                valCert.setRevocadoMsg("Certificado revocado");
                // When the certificate is revoked, the responder's status text and its revocation
                // time are both copied; revocationTime is set only in this branch.
                valCert.setRevocadoMsgDet(oa.getEstadoRevocacion());
                valCert.setRevocationTime(oa.getRevocationTime());
            }
        } else {
            res = false;
            valCert.setRevocadoMsg("Estado desconocido");
            valCert.setRevocadoMsgDet(msgCrlException);
        }
        return res;
    }

    /**
     * Trust is decided by a single signature check: the certificate must have been signed directly
     * by the private key matching publicKey. Any verification failure, including an unknown
     * provider name, yields false rather than an exception.
     */
    private boolean validarCadenaConfianzaCertificado(PublicKey publicKey, X509Certificate cert) {
        boolean esRamaAtt = true;

        try {
            cert.verify(publicKey, PropiedadesDeCertificado.BOUNCY_CASTLE_NAME_PROVIDER);
        } catch (InvalidKeyException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | SignatureException
                | CertificateException e) {
            esRamaAtt = false;
        }
        return esRamaAtt;
    }

    /**
     * Validity is checked against the current clock, not the signing date, so a certificate that
     * was valid when the document was signed but has since expired fails this check.
     */
    private boolean validarVigenciaCertificado(X509Certificate cert) {
        boolean respuesta = false;
        Date fechaActual = new Date();
        try {
            cert.checkValidity(fechaActual);
            respuesta = true;
        } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
            // fuera del periodo de vigencia: se responde false
        }
        return respuesta;
    }

    /**
     * Builds the revocation answer from a CRL lookup by serial number. A null EstadoRevocacion
     * means the serial is not listed, and revocado is then set true, meaning not revoked. A
     * non-null status leaves revocado false and carries the entry.
     */
    private RespuestaValidarRevocadoCertificadoVo validarRevocadoCertificado(CrlAdministrador cm, X509Certificate certificate) {
        RespuestaValidarRevocadoCertificadoVo respuestaValidarRevocadoCertificadoVo = new RespuestaValidarRevocadoCertificadoVo();
        respuestaValidarRevocadoCertificadoVo.setRevocado(false);
        respuestaValidarRevocadoCertificadoVo.setEstadoRevocacion(cm.estaRevocado(certificate.getSerialNumber()));
        if (null == respuestaValidarRevocadoCertificadoVo.getEstadoRevocacion()) {
            respuestaValidarRevocadoCertificadoVo.setRevocado(true);
        }
        return respuestaValidarRevocadoCertificadoVo;
    }

    /**
     * Delegates the integrity check for this certificate's signature to FirmaPDF; a true result
     * from estaModificadoElDocumento marks the document as altered. Exceptions from that call
     * propagate out of validarArchivo.
     */
    private boolean validarAutenticidad(PdfReader pdfReader, X509Certificate cert, ValidacionCertificadoVo valCert) throws
            SignatureException, FirmaArchivoException, GeneralSecurityException {
        boolean res = false;
        FirmaPDF firmaPDF = new FirmaPDF();
        boolean modificado = firmaPDF.estaModificadoElDocumento(pdfReader, cert);
        if (modificado) {
            valCert.setAutenticidad(false);
            valCert.setAutenticidadMsg("El documento ha sido modificado");
            valCert.setAutenticidadMsgDet("El documento ha sido modificado después de la firma");
        } else {
            res = true;
            valCert.setAutenticidad(true);
            valCert.setAutenticidadMsg("Documento auténtico");
            valCert.setAutenticidadMsgDet("El documento no ha sido modificado después de la firma");
        }
        return res;
    }

    /**
     * Returns the value of the first CN attribute met while walking the subject's RDNs, which
     * LdapName lists starting from the rightmost one. A subject without a CN gives an empty
     * string, and a malformed subject name throws InvalidNameException.
     */
    private String getPropietarioCertificado(X509Certificate cert) throws InvalidNameException {
        String subjectCN = "";
        LdapName ldapDNSubject = new LdapName(cert.getSubjectDN().getName());
        for (Rdn rdn : ldapDNSubject.getRdns()) {
            if (rdn.getType().equals("CN")) {
                subjectCN = String.valueOf(rdn.getValue());
                break;
            }
        }
        return subjectCN;
    }

    private String toStringEstadoRevocacion(EstadoRevocacion estadoRevocacion) {
        return estadoRevocacion.getDetalleRazonRevocacion();
    }

    /**
     * Loads the reference public key from a classpath resource; the stream is null if the resource
     * is absent, and cargarClavePublica decides how that is handled.
     */
    private PublicKey obtenerLlavePublica(String ruta) throws FirmaArchivoException, IOException {
        InputStream is = getClass().getClassLoader().getResourceAsStream(ruta);
        FirmaPDF firmaPDF = new FirmaPDF();
        return firmaPDF.cargarClavePublica(is);
    }

    private CrlAdministrador obtenerCrlAdministrador(X509Certificate cert) throws CRLException {
        CrlAdministrador cm = null;
        try {
            // CRL distribution point URLs are read from the certificate itself; finding none is
            // turned into a CRLException.
            List<URL> urls = UtilidadeDeCertificado.getCrlURLs(cert);

            if (urls == null || urls.size() <= 0) {

                throw new CRLException("Error interno al verificar el certificado por CRL u OCSP");
            }

            // Each URL replaces cm, so the administrator returned is the one for the last URL; if
            // building any of them fails, the whole lookup fails.
            for (URL url : urls) {
                cm = new CrlAdministrador(url.toURI().toString());
            }
        } catch (
                NoSuchFieldError
                        | URISyntaxException
                        | NoSuchProviderException
                        | CRLException
                        | CertificateException e) {

            // Every failure, a NoSuchFieldError included, is rethrown as a CRLException with one
            // generic message, which validarArchivo shows as the unknown-status detail.
            throw new CRLException("Error interno al verificar el certificado por CRL u OCSP");
        }
        return cm;
    }

    /**
     * Mirrors obtenerCrlAdministrador for OCSP. Responder URLs come from the certificate's
     * Authority Information Access extension, the serial number is passed to each
     * OcspAdministrador, and the last URL wins. Every failure becomes one OCSPException with a
     * generic message.
     */
    private OcspAdministrador obtenerOcspAdministrador(X509Certificate cert) throws OCSPException {
        OcspAdministrador oa = null;
        try {
            List<URL> urls = UtilidadeDeCertificado.getAuthorityInformationAccessOcspUrl(cert);

            if (urls == null || urls.size() <= 0) {

                throw new OCSPException("Error interno al verificar el certificado por CRL u OCSP");
            }

            for (URL url : urls) {
                oa = new OcspAdministrador(url.toURI().toString(), cert.getSerialNumber());
            }
        } catch (
                NoSuchFieldError
                        | URISyntaxException
                        | NoSuchProviderException
                        | CertificateException
                        | OCSPException e) {

            throw new OCSPException("Error interno al verificar el certificado por CRL u OCSP");
        }
        return oa;
    }

}
