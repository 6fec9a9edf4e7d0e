/*
 * Sends requests to the host's web service over HTTP and turns each reply into a typed response
 * object or an exception. logon has to run first: it takes the session id from the init-session
 * reply and keeps it in the session field. From then on every call stamps the clerk and that
 * session on its request. call wraps the marshalled request in a SOAP envelope and POSTs it. It
 * then reads the reply up to its Body element, unmarshals the payload, and checks for a fault and
 * for a non-zero response code, in that order.
 */
package com.alterel.tm.kdh.impl.mc.fimi;

import com.alterel.tm.kdh.impl.mc.fimi.jaxb.XmlAssignKeyRequest;
import com.alterel.tm.kdh.impl.mc.fimi.jaxb.XmlBaseRequest;
import com.alterel.tm.kdh.impl.mc.fimi.jaxb.XmlBaseResponse;
import com.alterel.tm.kdh.impl.mc.fimi.jaxb.XmlChangeKeyStatusRequest;
import com.alterel.tm.kdh.impl.mc.fimi.jaxb.XmlFaultResponse;
import com.alterel.tm.kdh.impl.mc.fimi.jaxb.XmlGetTermListRequest;
import com.alterel.tm.kdh.impl.mc.fimi.jaxb.XmlGetTermListResponse;
import com.alterel.tm.kdh.impl.mc.fimi.jaxb.XmlInitSessionRequest;
import com.alterel.tm.kdh.impl.mc.fimi.jaxb.XmlInitSessionResponse;
import com.alterel.tm.kdh.impl.mc.fimi.jaxb.XmlLogoffRequest;
import com.alterel.tm.kdh.impl.mc.fimi.jaxb.XmlLogonRequest;
import com.alterel.tm.kdh.impl.mc.fimi.jaxb.XmlRequestBody;
import com.alterel.tm.kdh.impl.mc.fimi.jaxb.XmlResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the TWO FIMI web service: each request goes in a SOAP 1.2 envelope, POSTed to the
 * host URL. A Fault, or a Response code other than 0, becomes TWOException; transport errors stay
 * IOException, so callers can retry them. One broker serves one session and is not thread-safe.
 */
public class FIMIBroker {

    /**
     * Used both to write the envelope and Body tags and to find Body in the reply. A reply whose
     * Body uses another namespace is never matched.
     */
    private static final String NS_SOAP = "http://www.w3.org/2003/05/soap-envelope";
    // Request and reply payload classes share type names, so each side has its own context.
    private static final JAXBContext REQUEST_CONTEXT;
    private static final JAXBContext RESPONSE_CONTEXT;

    static {
        try {
            REQUEST_CONTEXT = JAXBContext.newInstance(XmlRequestBody.class);
            RESPONSE_CONTEXT = JAXBContext.newInstance(XmlResponseBody.class);
        } catch (JAXBException e) {
            // A failure here fails class initialization, so no broker can be created or used
            // afterwards.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Logger logger = LoggerFactory.getLogger(getClass());

    private final String hostUrl;
    private final String clerk;
    private final String password;
    /**
     * Stays 0 until logon stores an id. It goes out on every request, including the first
     * init-session request.
     */
    private long session;

    public FIMIBroker(String hostUrl, String clerk, String password) {
        this.hostUrl = hostUrl;
        this.clerk = clerk;
        this.password = password;
    }

    /**
     * Opens a session and logs the clerk on to it.
     */
    public void logon() throws TWOException, IOException {
        // The init request is sent with the session held so far. The new id is stored before the
        // logon request is built, so that request carries it.
        XmlInitSessionResponse init = call(new XmlInitSessionRequest());
        session = init.getSessionId();
        XmlLogonRequest logon = new XmlLogonRequest();
        logon.setPassword(password);
        // The logon reply is not read: success or an exception is all that matters.
        call(logon);
    }

    /**
     * Ends the session; errors are only logged, as nothing is left to undo.
     */
    public void logoff() {
        try {
            // Only checked errors are caught here. An unchecked one still reaches the caller.
            call(new XmlLogoffRequest());
        } catch (TWOException | IOException e) {
            logger.warn("Error logging off TWO " + hostUrl, e);
        }
    }

    /**
     * @return the TWO id of the terminal with that name
     */
    public long getTerminalId(String terminalName) throws TWOException, IOException {
        // The request searches by terminal name. A null row from getSingleTerminal, whatever its
        // cause, is reported as not found.
        XmlGetTermListResponse response = call(new XmlGetTermListRequest(new XmlGetTermListRequest.TermListPayload(terminalName, 1, null)));
        XmlGetTermListResponse.TerminalRow row = response.getSingleTerminal();
        if (row == null) {
            throw new TWOException("Terminal " + terminalName + " not found in TWO");
        }
        return row.getId();
    }

    public void assignKey(String externalKeyId, long terminalId, int keyType) throws TWOException, IOException {
        call(new XmlAssignKeyRequest(new XmlAssignKeyRequest.AssignKeyPayload(externalKeyId, terminalId, keyType)));
    }

    public void changeKeyStatus(String externalKeyId, int status) throws TWOException, IOException {
        call(new XmlChangeKeyStatusRequest(externalKeyId, status));
    }

    /**
     * T is chosen by the caller's assignment. If the reply is of another type, the
     * ClassCastException is raised in the caller, not here.
     */
    @SuppressWarnings("unchecked")
    private <T extends XmlBaseResponse> T call(XmlBaseRequest<?> request) throws TWOException, IOException {
        // Any clerk or session already set on the request is overwritten.
        request.setClerk(clerk);
        request.setSession(session);

        StringWriter requestBuf = new StringWriter();
        // The envelope is written as plain text around a Body marshalled as a fragment, with no
        // XML declaration, so together they form one document.
        requestBuf.write("<env:Envelope xmlns:env=\"" + NS_SOAP + "\">");
        try {
            Marshaller marshaller = REQUEST_CONTEXT.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            // The QName puts Body in the SOAP namespace, and the request object is the element's
            // content.
            marshaller.marshal(new JAXBElement<>(new QName(NS_SOAP, "Body"), XmlRequestBody.class, new XmlRequestBody(request)), requestBuf);
        } catch (JAXBException e) {
            throw new TWOException("Error marshalling request", e);
        }
        requestBuf.write("</env:Envelope>");
        // Encoded as UTF-8 to match the charset declared in the Content-type header.
        byte[] requestBytes = requestBuf.toString().getBytes(StandardCharsets.UTF_8);

        // A new connection is opened for each call. The cast requires hostUrl to be an http or
        // https URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(hostUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-type", "application/soap+xml; charset=utf-8");
        connection.getOutputStream().write(requestBytes);

        // Reading the status completes the request and gives the code that selects which stream to
        // read.
        int responseCode = connection.getResponseCode();
        // A SOAP fault comes with an error status; its body is read like any reply.
        InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            // An error status with no body counts as a transport failure, so callers can retry it
            // like any other IOException.
            throw new IOException("TWO " + hostUrl + " returned HTTP " + responseCode);
        }

        XmlBaseResponse response;
        try (InputStream body = in) {
            XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(body);
            // The loop skips events until the start tag of the SOAP Body. Unmarshalling from there
            // reads Body's content as XmlResponseBody, whatever the element is named.
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamConstants.START_ELEMENT && "Body".equals(reader.getLocalName())
                        && NS_SOAP.equals(reader.getNamespaceURI())) {
                    break;
                }
            }
            response = RESPONSE_CONTEXT.createUnmarshaller().unmarshal(reader, XmlResponseBody.class).getValue().getResponse();
        } catch (XMLStreamException | JAXBException e) {
            // Unreadable XML becomes TWOException, which callers do not retry. The HTTP code is
            // kept in the message.
            throw new TWOException("Unreadable reply (HTTP " + responseCode + ") from TWO " + hostUrl, e);
        }

        if (response == null) {
            throw new TWOException("Empty reply (HTTP " + responseCode + ") from TWO " + hostUrl);
        }
        // Checked before the response code because a fault has no Response payload to read it
        // from.
        if (response instanceof XmlFaultResponse) {
            XmlFaultResponse fault = (XmlFaultResponse) response;
            throw new TWOException("TWO fault " + fault.getCode() + ": " + fault.getReason());
        }
        // A reply with code 0 is returned. Any other code, for example 5, becomes TWOException
        // carrying that code.
        if (response.getResponseCode() != 0) {
            throw new TWOException("TWO declined request with code " + response.getResponseCode());
        }
        return (T) response;
    }
}
