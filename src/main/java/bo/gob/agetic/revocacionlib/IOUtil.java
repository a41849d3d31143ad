/*
 * Stream helpers and the HTTP transport for revocation checks. Small converters turn strings and
 * files into input streams and drain streams into byte arrays. The two network methods share one
 * pattern: resolve every address of the URL's host, rebuild the URL around each address in turn,
 * and configure and connect until one succeeds. They then read the body and turn URL and I/O
 * errors into their caller's checked exception (CRLException for plain downloads, OCSPException
 * for OCSP exchanges), disconnecting in a finally block.
 */
package bo.gob.agetic.revocacionlib;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CRLException;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * Holds only static methods and keeps no fields, so no call depends on an earlier one.
 */
public final class IOUtil {

    /**
     * Transformar String a InputStream
     */
    public static InputStream stringAInputStream(String strData) {
        // getBytes() encodes with the platform default charset, so non-ASCII text can give
        // different bytes on differently configured machines; a null argument fails here.
        return new ByteArrayInputStream(strData.getBytes());
    }

    /**
     * Transformar File (Archivo) a InputStream
     *
     * @param file archivo a transformar a InputStream
     * @return flujo de lectura de bytes
     * @throws FileNotFoundException cuando no localiza al archivo.
     */
    public static InputStream deArchivoAInputStream(File file) throws FileNotFoundException {
        // The returned stream is open on the file and belongs to the caller, who must close it.
        return new FileInputStream(file);
    }

    /**
     * Transformar InputStream a array de bytes
     *
     * @throws java.io.IOException lanzado cuando ocurre un error al leer el flujo de entrada.
     */
    public static byte[] inputStreamAByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        // read may return fewer bytes than requested, so only the count it reports is copied on
        // each pass. For a 2500-byte source with full reads that is 1024, 1024, then 452, and -1
        // ends the loop. The stream is left open for the caller.
        while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, read);
        }
        baos.flush();
        return baos.toByteArray();
    }

    /**
     * Conecta con el servidor seguro (SSL) y lee los datos enviados para retornarlos transformados en un String.
     */
    public static String conectarSslYLeerCertificado(String url) throws CRLException {
        // Declared outside the try so the finally block can disconnect whichever connection was
        // opened last.
        HttpURLConnection conn = null;

        try {
            // A malformed string makes new URL throw, reported as a format error. An unknown host
            // makes getAllByName throw UnknownHostException, an IOException, reported as a stream
            // error.
            URL resourceUrl = new URL(url);
            // Se prueba cada direccion IP del host hasta lograr conectar
            for (InetAddress address : InetAddress.getAllByName(resourceUrl.getHost())) {
                // getPort() is -1 when the URL names no port, which this constructor takes as the
                // protocol's default. The rebuilt URL keeps the protocol and path but puts the
                // literal address where the host was.
                URL resource = new URL(resourceUrl.getProtocol(), address.getHostAddress(), resourceUrl.getPort(), resourceUrl.getPath());
                conn = (HttpURLConnection) resource.openConnection();
                // The URL now carries only the address, so the original host name is handed over
                // separately, before the connection is opened.
                HttpsTrustManager.verificarNombre(conn, resourceUrl.getHost());
                conn.setUseCaches(false);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Redirects are not followed automatically; a redirecting reply comes back to this
                // code as is.
                conn.setInstanceFollowRedirects(false);
                try {
                    // A failed connect moves on to the next address, and the first success ends
                    // the loop. If every address fails, conn is the last one tried, and
                    // getInputStream below tries to connect it again, so its error surfaces as
                    // CRLException.
                    conn.connect();
                    break;
                } catch (IOException ex) {
                }
            }
            InputStream inputStream = conn.getInputStream();
            // InputStreamReader decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = reader.readLine();
            StringBuilder builder = new StringBuilder();
            // Each line is re-terminated with a newline, so line endings are normalised and the
            // result ends with one. A body "a\r\nb" becomes "a\nb\n"; an empty body gives an empty
            // string.
            while (line != null) {
                builder.append(line);
                builder.append("\n");
                line = reader.readLine();
            }
            return builder.toString();
        } catch (MalformedURLException ex) {
            throw new CRLException("El formato de la url esta incorrecto [" + url + "]", ex);
        } catch (IOException ex) {
            throw new CRLException("Error al obtener los flujos de entrada y salida de la conexion [" + url + "]", ex);
        } finally {
            // Disconnect failures are swallowed so they cannot replace the returned text or the
            // exception already in flight.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                }
            }
        }
    }
    
    /**
     * Conecta con el servidor seguro (SSL), envia la solicitud OCSP y retorna la respuesta OCSP basica.
     */
    public static BasicOCSPResp conectarSslEnviarYLeerOCSP(String url, OCSPReq ocspReq) throws OCSPException {
        // Declared outside the try so the finally block can disconnect the connection chosen
        // below.
        HttpURLConnection conn = null;
        try {
            URL resourceUrl = new URL(url);
            // Se prueba cada direccion IP del host hasta lograr conectar
            for (InetAddress address : InetAddress.getAllByName(resourceUrl.getHost())) {
                URL resource = new URL(resourceUrl.getProtocol(), address.getHostAddress(), resourceUrl.getPort(), resourceUrl.getPath());
                conn = (HttpURLConnection) resource.openConnection();
                HttpsTrustManager.verificarNombre(conn, resourceUrl.getHost());
                conn.setUseCaches(false);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                // The request goes out as a POST whose body is the DER-encoded OCSP request,
                // labelled with the OCSP request media type.
                conn.setRequestProperty("Content-Type", "application/ocsp-request");
                conn.setRequestMethod("POST");
                conn.setInstanceFollowRedirects(false);
                
                // Output must be enabled before connecting, otherwise getOutputStream below
                // throws.
                conn.setDoOutput(true);
                try {
                    conn.connect();
                    // As in the CRL download, a failed connect tries the next address. If all
                    // fail, the last connection is used and its error becomes OCSPException.
                    break;
                } catch (IOException ex) {
                }
            }
            byte[] breq = ocspReq.getEncoded();
            // The output stream is closed by try-with-resources before getInputStream, so the
            // whole request body is complete when the response is requested.
            try (OutputStream outputStream = conn.getOutputStream()) {
                outputStream.write(breq);
                outputStream.flush();
            }
            
            try (InputStream inputStream = conn.getInputStream()) {
                byte[] resp;
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    // The response is drained in 16 KiB chunks, keeping only the bytes each read
                    // reports.
                    byte[] buffer = new byte[1024 * 16];
                    int read;
                    while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        baos.write(buffer, 0, read);
                    }
                    baos.flush();
                    resp = baos.toByteArray();
                }
                // OCSPResp parses the DER reply. getResponseObject returns null when the responder
                // sent no response bytes, and esRespuestaAutentica rejects a null reply.
                OCSPResp ocspResponse = new OCSPResp(resp);
                return (BasicOCSPResp) ocspResponse.getResponseObject();
            }
            
        } catch (MalformedURLException ex) {
            throw new OCSPException("El formato de la url esta incorrecto [" + url + "]", ex);
        } catch (IOException ex) {
            throw new OCSPException("Error al obtener los flujos de entrada y salida de la conexion [" + url + "]", ex);
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                }
            }
        }
    }
}
