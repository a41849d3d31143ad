/*
 * Certificate helpers: load an RSA private key from a PKCS#8 DER file, parse a PEM certificate,
 * write one back to PEM, and pull CRL and OCSP URLs out of certificate extensions. The parsing
 * methods rely on IOUtil to drain streams and on PropiedadesDeCertificado for the key algorithm
 * and certificate type. Both URL extractors return an empty list when their extension is absent.
 * If an IOException interrupts parsing, they return whatever they had already gathered.
 */
package bo.gob.agetic.revocacionlib;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Esta clase es una clase de utilidad que internamente gestiona lsa lecturas de la informacion de 
 * los certificados revocados
 */
public final class UtilidadeDeCertificado {
    
    public static PrivateKey getPrivateKey(String filename) throws Exception {
        
        File f = new File(filename);
        FileInputStream fis = new FileInputStream(f);
        DataInputStream dis = new DataInputStream(fis);
        // The buffer is sized to the file length cast to int. readFully fills it exactly and
        // throws EOFException if the file turns out shorter. The bytes must be a DER PKCS#8 key,
        // not PEM text.
        byte[] keyBytes = new byte[(int) f.length()];
        dis.readFully(keyBytes);
        dis.close();
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        // The factory is for RSA, so other key types make generatePrivate throw
        // InvalidKeySpecException.
        KeyFactory kf = KeyFactory.getInstance(PropiedadesDeCertificado.ALGORITHM);
        return kf.generatePrivate(spec);
    }

    public static X509Certificate parseCertificatePem(InputStream inputStream) throws CertificateException, FileNotFoundException, IOException {
        // The whole stream is read and left open; its bytes become text in the default charset.
        byte[] data = IOUtil.inputStreamAByteArray(inputStream);
        String certStr = new String(data);
        // Removing the armor lines leaves Base64 text with line breaks, which the Bouncy Castle
        // decoder skips as whitespace.
        byte[] decoded = Base64.decode(certStr.replaceAll("-----BEGIN CERTIFICATE-----", "").replaceAll("-----END CERTIFICATE-----", ""));
        return (X509Certificate) CertificateFactory.getInstance(PropiedadesDeCertificado.CERTIFICATE_TYPE).generateCertificate(new ByteArrayInputStream(decoded));
    }

    /**
     * Unlike the other helpers, this is an instance method. Encoding or writing failures become an
     * unchecked RuntimeException.
     */
    public String convertToPEMFormat(X509Certificate certificate) {
        try {
            StringWriter stringWriter = new StringWriter();
            PemWriter pemWriter = new PemWriter(stringWriter);
            pemWriter.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
            // PemWriter buffers its output, so it must be flushed before the StringWriter holds
            // the full block: header, 64-character Base64 lines and footer.
            pemWriter.flush();
            return stringWriter.toString();
        } catch (IOException e) {
            throw new RuntimeException("Cannot format certificate to PEM format", e);
        } catch (CertificateEncodingException e) {
            throw new RuntimeException("Cannot format certificate to PEM format", e);
        }
    }

    public static List<URL> getCrlURLs(X509Certificate cert) {
        LinkedList<URL> urls = new LinkedList<>();
        // getExtensionValue returns the value still wrapped in an OCTET STRING, which
        // fromExtensionValue unwraps before CRLDistPoint parses it.
        byte[] cdp = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
        if (cdp != null) {
            try {
                CRLDistPoint crldp = CRLDistPoint.getInstance(X509ExtensionUtil.
                        fromExtensionValue(cdp));
                for (DistributionPoint dp : crldp.getDistributionPoints()) {
                    // The point's name is cast to GeneralNames, the full-name form.
                    GeneralNames gns = (GeneralNames) dp.
                            getDistributionPoint().getName();
                    for (GeneralName gn : gns.getNames()) {
                        // Only URI entries are kept. A malformed one throws MalformedURLException,
                        // an IOException, which ends parsing with the URLs already collected.
                        if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                            DERIA5String uri = (DERIA5String) gn.getName();
                            urls.add(new URL(uri.getString()));
                        }
                    }
                }
            } catch (IOException e) {
            }
        }
        // Empty when the certificate has no CRL distribution points extension.
        return urls;
    }

    public static List<URL> getAuthorityInformationAccessOcspUrl(X509Certificate x509Certificate) {
        ASN1InputStream extensionAsn1InputStream = null;
        ASN1InputStream octetAsn1InputStream = null;
        List<URL> ocspUrls = new ArrayList<>();
        try {
            byte[] extBytes = x509Certificate.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
            if (extBytes != null) {
                extensionAsn1InputStream = new ASN1InputStream(extBytes);
                // The extension value is unwrapped by hand here. The first stream yields the outer
                // OCTET STRING; the second parses its contents as AuthorityInformationAccess.
                ASN1OctetString asn1OctetString = (ASN1OctetString) extensionAsn1InputStream.readObject();

                byte[] octetsBytes = asn1OctetString.getOctets();
                octetAsn1InputStream = new ASN1InputStream(octetsBytes);
                ASN1Primitive asn1Primitive = octetAsn1InputStream.readObject();
                AuthorityInformationAccess auth = AuthorityInformationAccess.getInstance(asn1Primitive);
                AccessDescription[] accessDescriptionArray = auth.getAccessDescriptions();
                for (AccessDescription accessDescription : accessDescriptionArray) {
                    GeneralName generalName = accessDescription.getAccessLocation();
                    // toString() antepone la etiqueta ("6: "), que se descarta
                    String url = generalName.toString();
                    // A length above 3 keeps substring(3) from returning empty text.
                    if (url.length() > 3) {
                        // Entries for other access methods, such as the CA issuers location, are
                        // skipped.
                        if (accessDescription.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
                            ocspUrls.add(new URL(url.substring(3)));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Read and URL errors are printed, not rethrown, and the URLs found before the error
            // are returned.
            e.printStackTrace();
        } finally {
            // Both streams are closed here whether or not parsing succeeded; close errors are only
            // printed.
            if (extensionAsn1InputStream != null) {
                try {
                    extensionAsn1InputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (octetAsn1InputStream != null) {
                try {
                    octetAsn1InputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ocspUrls;
    }
    
}
