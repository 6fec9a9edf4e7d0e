/*
 * Sends a key-assignment list to a remote HTTP server and maps its HTTP status to a result. The
 * constructor stores the endpoint and Basic credentials and builds one JAXB marshaller for
 * PSPAssignments. request marshals the assignments to XML, POSTs them and returns normally on 200.
 * It throws IOException for 503 and 504 and TWOException for any other status, logging the error
 * body when one is available. The marshaller is shared by every call on the instance.
 */
package com.alterel.tm.kdh.impl.psp;

import com.alterel.tm.kdh.impl.mc.fimi.TWOException;
import com.alterel.tm.kdh.impl.psp.jaxb.PSPAssignments;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.mina.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSPBroker {

  private Logger logger = LoggerFactory.getLogger(getClass());

  private static final Charset CHARSET = Charset.forName("UTF-8");
  private static final Charset ASCII = Charset.forName("ASCII");

  private String clerk;
  private String password;
  private String hostUrl;
  private Marshaller marshaller;

  public PSPBroker(String hostUrl, String clerk, String password) throws TWOException, IOException {
    this.clerk = clerk;
    this.password = password;
    this.hostUrl = hostUrl;
    try {
      // The context is built once here. A JAXB failure becomes TWOException, so a broker never
      // exists without a marshaller.
      this.marshaller = JAXBContext.newInstance(PSPAssignments.class).createMarshaller();
    } catch (JAXBException e) {
      throw new TWOException("JAXB error", e);
    }
  }

  public void request(PSPAssignments assignedKeys) throws TWOException, IOException {
    StringWriter requestBuf = new StringWriter();
    try {
      marshaller.marshal(assignedKeys, requestBuf);
    } catch (JAXBException e) {
      throw new TWOException("Error marshalling request", e);
    }

    logger.debug("Request to TWO {}:\n{}", hostUrl, requestBuf);

    // The body is encoded as UTF-8, and its byte count, not its character count, goes into
    // Content-length; "é" is one character but two bytes.
    byte[] requestBytes = requestBuf.toString().getBytes(CHARSET);

    HttpURLConnection connection = (HttpURLConnection)new URL(hostUrl).openConnection();

    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setRequestProperty("Content-type", "application/xml");
      // Basic credentials are the clerk and password joined by a colon, then UTF-8 and Base64
      // encoded; "a:b" becomes "YTpi".
      String encoded = new String(Base64.encodeBase64((clerk+":"+password).getBytes(StandardCharsets.UTF_8)));
      connection.setRequestProperty("Authorization", "Basic "+encoded);
      connection.setRequestProperty("Content-length", Integer.toString(requestBytes.length));
      connection.getOutputStream().write(requestBytes);

      int responseCode = connection.getResponseCode();
      logger.debug("Response from TWO {}:\n{}", hostUrl, responseCode);

      switch (responseCode) {
      case HttpURLConnection.HTTP_OK:
             return; //ok
           case HttpURLConnection.HTTP_UNAVAILABLE:
             logger.warn("HTTP_UNAVAILABLE error received from TWO {}\n", hostUrl);
             throw new IOException("PSP Server returned HTTP_UNAVAILABLE error");
           case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
             logger.warn("HTTP_GATEWAY_TIMEOUT error received from TWO {}\n", hostUrl);
             throw new IOException("PSP Server returned HTTP_GATEWAY_TIMEOUT error");
           default: {
        logger.warn("HTTP error code {} received from TWO {}\n", responseCode, hostUrl);
        throw new TWOException("PSP Server returned error HTTP "+responseCode);
          }
        }
    } catch (IOException e) {
      // The IOExceptions thrown above for 503 and 504 land here, as do connection failures. When
      // an error stream exists, its text is logged; 503 and 504 are then rethrown unchanged and
      // any other code is wrapped in TWOException. Without an error stream the original exception
      // propagates.
      if (connection.getErrorStream()!=null) {
        String error = readIn(connection.getErrorStream());
        logger.warn("Error received from TWO {}:\n{}", hostUrl, error);
        int code = connection.getResponseCode();
        if (code==HttpURLConnection.HTTP_UNAVAILABLE || code==HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
          throw e;
        }
        throw new TWOException("Server returned error HTTP "+connection.getResponseCode(), e);
      } else {
        throw e;
      }
    }
  }

  /**
   * Reads byte by byte to the end of the stream, then decodes the collected bytes as UTF-8. The
   * stream is not closed here.
   */
  private String readIn(InputStream in) throws IOException {
    ByteArrayOutputStream inBuf = new ByteArrayOutputStream();
    int b;
    while((b = in.read())!=-1) inBuf.write(b);
    return new String(inBuf.toByteArray(), CHARSET);
  }


}
