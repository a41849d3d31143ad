/*
 * Sustituto de los servidores de la autoridad certificadora (OCSP y CRL) y de la herramienta de
 * firma, para pruebas y uso local; no forma parte del programa. Usa la CA de prueba: su
 * certificado, el recurso firmadigital_bo.crt, y su clave privada, stubs/ca.key.
 *
 *   java -cp target/firmapkcs11pdflib-1.0.jar stubs/AutoridadCertificadora.java servir 8089 [serie revocada ...]
 *   java -cp target/firmapkcs11pdflib-1.0.jar stubs/AutoridadCertificadora.java firmar firmado.pdf 8089 1001 [crl]
 */
package stubs;

import bo.gob.agetic.revocacionlib.IOUtil;
import bo.gob.agetic.revocacionlib.PropiedadesDeCertificado;
import bo.gob.agetic.revocacionlib.UtilidadeDeCertificado;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * CA de prueba: responde OCSP y CRL en 127.0.0.1, emite certificados de firmante y firma pdf.
 */
public class AutoridadCertificadora {

    public static final String CN = "Juan Pérez Mamani";
    public static final String UID = "1234567";
    public static final String COMPLEMENTO = "1A";
    public static final String O = "Entidad de Prueba";
    public static final String OU = "Unidad de Sistemas";

    private final X509Certificate certificadoCa;
    private final PrivateKey claveCa;

    public AutoridadCertificadora() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        try (InputStream is = AutoridadCertificadora.class.getClassLoader().getResourceAsStream("firmadigital_bo.crt")) {
            certificadoCa = (X509Certificate) CertificateFactory.getInstance(PropiedadesDeCertificado.CERTIFICATE_TYPE).generateCertificate(is);
        }
        claveCa = UtilidadeDeCertificado.getPrivateKey("stubs/ca.key");
    }

    public static void main(String[] args) throws Exception {
        AutoridadCertificadora ca = new AutoridadCertificadora();
        if (args.length >= 2 && args[0].equals("servir")) {
            List<BigInteger> revocados = new ArrayList<>();
            for (int i = 2; i < args.length; i++) {
                revocados.add(new BigInteger(args[i]));
            }
            ca.servir(Integer.parseInt(args[1]), revocados);
            System.out.println("OCSP en http://127.0.0.1:" + args[1] + "/ocsp y CRL en http://127.0.0.1:" + args[1] + "/crl; revocados: " + revocados);
        } else if (args.length >= 4 && args[0].equals("firmar")) {
            boolean conOcsp = !(args.length > 4 && args[4].equals("crl"));
            Files.write(Paths.get(args[1]), ca.firmar(new BigInteger(args[3]), Integer.parseInt(args[2]), conOcsp));
            System.out.println("Firmado " + args[1] + " con el certificado " + args[3] + (conOcsp ? " (OCSP y CRL)" : " (solo CRL)"));
        } else {
            System.out.println("Uso: servir <puerto> [serie revocada ...] | firmar <archivo.pdf> <puerto> <serie> [crl]");
        }
    }

    /**
     * Inicia los servidores OCSP (POST /ocsp) y CRL (GET /crl) en 127.0.0.1; con puerto 0 se toma
     * uno libre. Los números de serie dados constan como revocados desde este momento, por clave
     * comprometida.
     */
    public HttpServer servir(int puerto, Collection<BigInteger> revocados) throws IOException {
        return servir(puerto, revocados, CRLReason.keyCompromise);
    }

    /**
     * Como servir(puerto, revocados), con la razón de revocación dada, o sin razón si es null.
     */
    public HttpServer servir(int puerto, Collection<BigInteger> revocados, Integer razon) throws IOException {
        Set<BigInteger> series = new HashSet<>(revocados);
        Date fechaRevocacion = new Date();
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/ocsp", intercambio -> {
            try {
                OCSPReq solicitud = new OCSPReq(IOUtil.inputStreamAByteArray(intercambio.getRequestBody()));
                BasicOCSPRespBuilder respuesta = new JcaBasicOCSPRespBuilder(certificadoCa.getPublicKey(), new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1));
                for (Req req : solicitud.getRequestList()) {
                    CertificateID id = req.getCertID();
                    respuesta.addResponse(id, series.contains(id.getSerialNumber())
                            ? new RevokedStatus(new RevokedInfo(new ASN1GeneralizedTime(fechaRevocacion), razon == null ? null : CRLReason.lookup(razon))) : CertificateStatus.GOOD);
                }
                Extension nonce = solicitud.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
                if (nonce != null) {
                    respuesta.setResponseExtensions(new Extensions(nonce));
                }
                BasicOCSPResp basica = respuesta.build(firmante(), new X509CertificateHolder[]{new JcaX509CertificateHolder(certificadoCa)}, new Date());
                responder(intercambio, new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basica).getEncoded());
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        servidor.createContext("/crl", intercambio -> {
            X509v2CRLBuilder crl = new X509v2CRLBuilder(X500Name.getInstance(certificadoCa.getSubjectX500Principal().getEncoded()), new Date());
            crl.setNextUpdate(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
            for (BigInteger serie : series) {
                crl.addCRLEntry(serie, fechaRevocacion, razon == null ? CRLReason.unspecified : razon);
            }
            StringWriter pem = new StringWriter();
            try (PemWriter escritor = new PemWriter(pem)) {
                escritor.writeObject(new PemObject("X509 CRL", crl.build(firmante()).getEncoded()));
            }
            responder(intercambio, pem.toString().getBytes(StandardCharsets.US_ASCII));
        });
        servidor.start();
        return servidor;
    }

    /**
     * Emite un certificado de firmante a nombre de CN, UID, COMPLEMENTO, O y OU, firmado con
     * claveEmisora (la de la CA, u otra para uno fuera de la cadena de confianza). Lleva la URL de
     * la CRL y, si conOcsp, la del OCSP, ambas en 127.0.0.1 y el puerto dado.
     */
    public X509Certificate emitir(PrivateKey claveEmisora, PublicKey clave, BigInteger serie, int puerto, boolean conOcsp) throws Exception {
        X500Name sujeto = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, CN).addRDN(BCStyle.UID, UID).addRDN(new ASN1ObjectIdentifier("1.3.6.1.1.1.1.0"), COMPLEMENTO)
                .addRDN(BCStyle.O, O).addRDN(BCStyle.OU, OU).build();
        Date inicio = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        Date fin = new Date(inicio.getTime() + 365 * 24 * 3600 * 1000L);
        JcaX509v3CertificateBuilder constructor = new JcaX509v3CertificateBuilder(certificadoCa, serie, inicio, fin, sujeto, clave);
        String url = "http://127.0.0.1:" + puerto;
        GeneralName crl = new GeneralName(GeneralName.uniformResourceIdentifier, url + "/crl");
        constructor.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
            new DistributionPoint(new DistributionPointName(new GeneralNames(crl)), null, null)}));
        if (conOcsp) {
            constructor.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, url + "/ocsp")));
        }
        return new JcaX509CertificateConverter().getCertificate(constructor.build(new JcaContentSignerBuilder(PropiedadesDeCertificado.ENCODER_NAME).build(claveEmisora)));
    }

    /**
     * Emite con la clave de la CA un certificado para un par de claves nuevo y firma con él un pdf.
     */
    public byte[] firmar(BigInteger serie, int puerto, boolean conOcsp) throws Exception {
        KeyPair par = KeyPairGenerator.getInstance(PropiedadesDeCertificado.ALGORITHM).generateKeyPair();
        return firmar(emitir(claveCa, par.getPublic(), serie, puerto, conOcsp), par.getPrivate());
    }

    /**
     * Crea un pdf de una página y lo firma con el certificado y su clave privada.
     */
    public byte[] firmar(X509Certificate certificado, PrivateKey clave) throws Exception {
        ByteArrayOutputStream firmado = new ByteArrayOutputStream();
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(crearPdf()), firmado, '\0');
        stamper.getSignatureAppearance().setReason("Prueba");
        MakeSignature.signDetached(stamper.getSignatureAppearance(), new BouncyCastleDigest(), new PrivateKeySignature(clave, DigestAlgorithms.SHA256, null),
                new Certificate[]{certificado, certificadoCa}, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
        return firmado.toByteArray();
    }

    /**
     * Pdf de una página, sin comprimir, con el texto "Documento de prueba".
     */
    public static byte[] crearPdf() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document documento = new Document();
        PdfWriter.getInstance(documento, pdf).setCompressionLevel(PdfStream.NO_COMPRESSION);
        documento.open();
        documento.add(new Paragraph("Documento de prueba"));
        documento.close();
        return pdf.toByteArray();
    }

    private ContentSigner firmante() throws IOException {
        try {
            return new JcaContentSignerBuilder(PropiedadesDeCertificado.ENCODER_NAME).build(claveCa);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void responder(HttpExchange intercambio, byte[] cuerpo) throws IOException {
        intercambio.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
