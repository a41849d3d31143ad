/*
 * Carries the outcome of validating one signature. For each of four checks (trust chain, validity
 * period, revocation, authenticity) it holds a flag plus a short and a detailed message. It also
 * holds the signer's certificate, the owner name, the signing date and the revocation service
 * data. FirmaBl fills it and Main turns it into JSON.
 */
package bo.gob.agetic.firmapkcs11pdflib;

import bo.gob.agetic.tokenlib.Certificado;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.json.simple.JSONObject;

/**
 * Información de un certificado digital.
 */
public class ValidacionCertificadoVo
        implements Serializable {

    /**
     * Indica si la firma es valida.
     */
    private boolean validacion;
    /**
     * Nombre del dueño del certificado.
     */
    private String propietario;
    /**
     * Wrapper around the signer's X509 certificate, set by FirmaBl's identity checks; Main reads
     * subject, issuer and validity fields from it.
     */
    private Certificado certificado;
    /**
     * True when the certificate verifies directly against the bundled public key.
     */
    private boolean cadenaConfianza;
    private String cadenaConfianzaMsg;
    private String cadenaConfianzaMsgDet;

    /**
     * Reflects the certificate period checked against the current time; vigenciaMsgDet gives the
     * two dates as dd/MM/yyyy.
     */
    private boolean vigencia;
    private String vigenciaMsg;
    private String vigenciaMsgDet;

    /**
     * Boxed so it can stay null when the revocation status could not be determined; true means the
     * certificate was found not revoked and false means revoked.
     */
    private Boolean revocado = null;
    private String revocadoMsg;
    private String revocadoMsgDet;

    /**
     * True when FirmaPDF found no change to the document after this signature.
     */
    private boolean autenticidad;
    private String autenticidadMsg;
    private String autenticidadMsgDet;
    /**
     * Signing time reported by the PDF signature, copied from Cert before any check runs.
     */
    private Calendar signDate;
    /**
     * Set only when an OCSP responder reports the certificate revoked; otherwise it stays null.
     */
    private Date revocationTime;
    /**
     * JSON form of the OCSP or CRL administrator's data; null when no CRL administrator could be
     * built.
     */
    private JSONObject respParams;

    public boolean isCadenaConfianza() {
        return cadenaConfianza;
    }

    public void setCadenaConfianza(boolean cadenaConfianza) {
        this.cadenaConfianza = cadenaConfianza;
    }

    public String getCadenaConfianzaMsg() {
        return cadenaConfianzaMsg;
    }

    public void setCadenaConfianzaMsg(String cadenaConfianzaMsg) {
        this.cadenaConfianzaMsg = cadenaConfianzaMsg;
    }

    public boolean isVigencia() {
        return vigencia;
    }

    public void setVigencia(boolean vigencia) {
        this.vigencia = vigencia;
    }

    public String getVigenciaMsg() {
        return vigenciaMsg;
    }

    public void setVigenciaMsg(String vigenciaMsg) {
        this.vigenciaMsg = vigenciaMsg;
    }

    /**
     * Returns a Boolean, so a caller that unboxes it must handle the null of the unknown-status
     * case.
     */
    public Boolean isRevocado() {
        return revocado;
    }

    public void setRevocado(Boolean revocado) {
        this.revocado = revocado;
    }

    public String getRevocadoMsg() {
        return revocadoMsg;
    }

    public void setRevocadoMsg(String revocadoMsg) {
        this.revocadoMsg = revocadoMsg;
    }

    public String getPropietario() {
        return propietario;
    }

    public void setPropietario(String propietario) {
        this.propietario = propietario;
    }

    public String getRevocadoMsgDet() {
        return revocadoMsgDet;
    }

    public void setRevocadoMsgDet(String revocadoMsgDet) {
        this.revocadoMsgDet = revocadoMsgDet;
    }

    public boolean isAutenticidad() {
        return autenticidad;
    }

    public void setAutenticidad(boolean autenticidad) {
        this.autenticidad = autenticidad;
    }

    public String getAutenticidadMsg() {
        return autenticidadMsg;
    }

    public void setAutenticidadMsg(String autenticidadMsg) {
        this.autenticidadMsg = autenticidadMsg;
    }

    public boolean isValidacion() {
        return validacion;
    }

    public void setValidacion(boolean validacion) {
        this.validacion = validacion;
    }

    public String getCadenaConfianzaMsgDet() {
        return cadenaConfianzaMsgDet;
    }

    public void setCadenaConfianzaMsgDet(String cadenaConfianzaMsgDet) {
        this.cadenaConfianzaMsgDet = cadenaConfianzaMsgDet;
    }

    public String getVigenciaMsgDet() {
        return vigenciaMsgDet;
    }

    public void setVigenciaMsgDet(String vigenciaMsgDet) {
        this.vigenciaMsgDet = vigenciaMsgDet;
    }

    public String getAutenticidadMsgDet() {
        return autenticidadMsgDet;
    }

    public void setAutenticidadMsgDet(String autenticidadMsgDet) {
        this.autenticidadMsgDet = autenticidadMsgDet;
    }

    public Certificado getCertificado() {
        return certificado;
    }

    public void setCertificado(Certificado certificado) {
        this.certificado = certificado;
    }

    public Calendar getSignDate() {
        return signDate;
    }

    public void setSignDate(Calendar signDate) {
        this.signDate = signDate;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    public void setRevocationTime(Date revocationTime) {
        this.revocationTime = revocationTime;
    }

    public JSONObject getRespParams() {
        return respParams;
    }

    public void setRespParams(JSONObject respParams) {
        this.respParams = respParams;
    }
}
