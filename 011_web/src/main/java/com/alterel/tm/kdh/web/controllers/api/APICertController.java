/*
 * Certificate management API under /api/certs. It lists root, RKL and KDH certificates as a tree,
 * imports certificates and CRLs, creates and lists signing requests, exports and deletes stored
 * items by id, and regenerates the RSA key pair. Each handler hands one operation to
 * CertificateService or SecurityService. Results are wrapped in MessageResponse and serialized by
 * the JSONService inherited from APIBaseController. Write operations return 200 with an empty
 * body. GeneralKdhException from the services maps to 400 here; the base class maps the other
 * exception types.
 */
package com.alterel.tm.kdh.web.controllers.api;

import com.alterel.tm.kdh.core.certificate.CRL;
import com.alterel.tm.kdh.core.certificate.Certificate;
import com.alterel.tm.kdh.core.mc.services.CertificateService;
import com.alterel.tm.kdh.core.services.GeneralKdhException;
import com.alterel.tm.kdh.core.services.SecurityService;
import com.alterel.tm.kdh.web.exceptions.MessageResponse;
import com.alterel.tm.kdh.web.model.CertificateValueJSON;
import com.alterel.tm.kdh.web.service.JSONService;

import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/certs")
public class APICertController extends APIBaseController {

    private static final Logger logger = LoggerFactory.getLogger(APICertController.class);
    private final CertificateService certificateService;
    private final SecurityService securityService;

    @Autowired
    public APICertController(JSONService jsonService, CertificateService certificateService, SecurityService securityService) {
        super(jsonService);
        this.certificateService = certificateService;
        this.securityService = securityService;
    }

    @RequestMapping(value = "", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    String getCertificates() throws SQLException, GeneralSecurityException {
        // The four lists come from separate service calls. convertToTree treats a null list as
        // empty.
        List<Certificate> rootCertificateList = certificateService.getRootCertificateList();
        List<Certificate> rklCertificateList = certificateService.getRKLCertificateList();
        List<Certificate> kdhCertificateList = certificateService.getKDHCertificateList();
        List<CRL> crlList = certificateService.getCRLList();
        return jsonService.toJSON(convertToTree(rootCertificateList, rklCertificateList, kdhCertificateList, crlList));
    }

    @RequestMapping(value = "", method = RequestMethod.PUT, produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<String> importCertificate(@RequestParam("certificate") String certificate) throws SQLException, GeneralKdhException {
        // The certificate text arrives as a required request parameter. If it is missing, Spring
        // rejects the request before the service is called.
        certificateService.importCertificate(certificate);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/crl", method = RequestMethod.PUT, produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<String> importCrl(@RequestParam("crl") String crl) throws SQLException, GeneralKdhException {
        certificateService.importCRL(crl);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/csr", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    String getCsr() throws SQLException, GeneralSecurityException {
        return jsonService.toJSON(certificateService.getCSRList());
    }

    @RequestMapping(value = "/doKDHRequest", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<String> createHostCertificateRequest() throws SQLException, GeneralKdhException {
        // The value returned by generateCsr is sent as the message of a MessageResponse rather
        // than as a bare JSON string.
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(certificateService.generateCsr())), HttpStatus.OK);
    }

    @RequestMapping(value = "/doRegenRSA", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<String> regenerateRSAKeyPair() throws SQLException, GeneralKdhException {
        // Returns 200 with no body. A failure surfaces as GeneralKdhException (400) or
        // SQLException (500 through the base class).
        securityService.regenerateRSAKeyPair();
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/exportCertificate/{certificateId}", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<String> exportCerificate(@PathVariable("certificateId") long certificateId) throws SQLException, GeneralKdhException {
        // The export endpoints use POST and return the exported value wrapped in MessageResponse.
        // The id comes from the path and must parse as a long, or Spring rejects the request.
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(certificateService.exportCertificate(certificateId))), HttpStatus.OK);
    }

    @RequestMapping(value = "/exportCrl/{crlId}", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<String> exportCrl(@PathVariable("crlId") long crlId) throws SQLException, GeneralKdhException {
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(certificateService.exportCRL(crlId))), HttpStatus.OK);
    }

    @RequestMapping(value = "/exportCsr/{csrId}", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<String> exportCsr(@PathVariable("csrId") long csrId) throws SQLException, GeneralKdhException {
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(certificateService.exportCsr(csrId))), HttpStatus.OK);
    }

    @RequestMapping(value = "/deleteCertificate/{certificateId}", method = RequestMethod.DELETE, produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<String> deleteCertificate(@PathVariable("certificateId") long certificateId) throws SQLException, GeneralKdhException {
        // Returns 200 with no body. What happens for an id that does not exist is decided by the
        // service.
        certificateService.deleteCertificate(certificateId);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/deleteCsr/{csrId}", method = RequestMethod.DELETE, produces = "application/json; charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<String> deleteCsr(@PathVariable("csrId") long csrId) throws SQLException, GeneralKdhException {
        certificateService.deleteCsr(csrId);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Unlike the generic base handlers, this one returns the service's own message, with status
     * 400. It is more specific than the base catch-all for Exception, so Spring uses it for
     * GeneralKdhException.
     */
    @ExceptionHandler(GeneralKdhException.class)
    public ResponseEntity<String> generalKdhExceptionsHandler(GeneralKdhException exception) {
        getLogger().warn(exception.getMessage(), exception);
        return new ResponseEntity<>(jsonService.toJSON(new MessageResponse(exception.getMessage(), exception, -1)), HttpStatus.BAD_REQUEST);
    }

    // Builds root -> RKL -> KDH certificate tree by matching issuer to subject key identifiers; CRLs attach to their issuing root.
    private List<CertificateValueJSON> convertToTree(List<Certificate> rootCertificateList, List<Certificate> rklCertificateList, List<Certificate> kdhCertificateList, List<CRL> crlList) {
        // Root nodes get a mutable child list so RKL nodes can be appended below them. The order
        // of rootList follows rootCertificateList.
        List<CertificateValueJSON> rootList = new ArrayList<>();
        if (rootCertificateList != null) {
            for (Certificate c : rootCertificateList) {
                rootList.add(new CertificateValueJSON(c, new ArrayList<CertificateValueJSON>(), null));
            }
        }
        if (rklCertificateList != null) {
            for (Certificate c : rklCertificateList) {
                // An RKL certificate is attached under every root whose subject key identifier
                // equals its issuer key identifier, as a separate node each time. An RKL
                // certificate that matches no root is left out of the result.
                for (CertificateValueJSON root : rootList) {
                    if (root.getData().getSubjectKeyIdentifier().equals(c.getIssuerKeyIdentifier()))
                        root.getChildCertificates().add(new CertificateValueJSON(c, new ArrayList<CertificateValueJSON>(), null));
                }
            }
        }
        if (kdhCertificateList != null) {
            // KDH certificates are matched only against RKL nodes already placed in the tree. A
            // KDH certificate issued directly by a root, or by an RKL certificate that matched no
            // root, does not appear. Example: root A with subject id 1, RKL B issued by 1 with
            // subject id 2, and KDH C issued by 2 give A -> B -> C.
            for (Certificate c : kdhCertificateList) {
                for (CertificateValueJSON root : rootList) {
                    if (!root.getChildCertificates().isEmpty()) {
                        for (CertificateValueJSON rklCert : root.getChildCertificates()) {
                            if (rklCert.getData().getSubjectKeyIdentifier().equals(c.getIssuerKeyIdentifier()))
                                rklCert.getChildCertificates().add(new CertificateValueJSON(c, null, null));
                        }
                    }
                }
            }
        }
        if (crlList != null) {
            for (CRL crl : crlList) {
                for (CertificateValueJSON root : rootList) {
                    // If several CRLs match the same root, each setCrl call overwrites the
                    // previous one, so the last match in crlList stays.
                    if (root.getData().getSubjectKeyIdentifier().equals(crl.getIssuerKeyIdentifier()))
                        root.setCrl(crl);
                }
            }
        }
        return rootList;
    }

}
