/*
 * Turns ISL and X.509 certificates into a two-level tree of root nodes with their children, for a
 * tree view. Each certificate gets an icon from how close its expiry is and is then filed under
 * the root keyed by its parent id and root type. A root missing from the input gets a placeholder
 * node. Only root keys enter the map, so the returned collection holds top-level nodes in HashMap
 * order.
 */
package com.alterel.tm.cah.web.utils;

import com.alterel.tm.cah.core.certificate.entity.CertificateISL;
import com.alterel.tm.cah.core.certificate.entity.CertificateType;
import com.alterel.tm.cah.core.certificate.entity.CertificateX509;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.cah.web.model.dto.CertificateNodeDTO;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TreeHelper {

	/**
	 * minCountDayForExpariedCerts sets the warning window in days; currentDate is read once so
	 * every certificate is judged against the same instant.
	 */
	public static Collection<CertificateNodeDTO> buildTreeJson(Collection<CertificateISL> islCerts, Collection<CertificateX509> x509Certs, int minCountDayForExpariedCerts) {
		Map<String, CertificateNodeDTO> treeCerts = new HashMap<>();
        Date currentDate = new Date();
	    for(CertificateISL islCert : islCerts) {
	    	String icon = getIconByCertificateExpariedDate(minCountDayForExpariedCerts, currentDate, islCert.getExpiryDate());
	    	groupCertForTree(treeCerts, islCert.getType(), islCert.getId(), islCert.getParentId(), icon);
	    }
	    for(CertificateX509 x509Cert : x509Certs) {
	    	String icon = getIconByCertificateExpariedDate(minCountDayForExpariedCerts, currentDate, x509Cert.getValidDateTo()); 
	    	groupCertForTree(treeCerts, x509Cert.getType(), x509Cert.getId(), x509Cert.getParentId(), icon);
	    }
	    return treeCerts.values();
	}
	
	/**
	 * With a 30-day window, an expiry yesterday gives the fail icon, an expiry in ten days gives
	 * the warning icon, and an expiry in sixty days gives the normal icon.
	 */
	private static String getIconByCertificateExpariedDate(int minCountDayForExpariedCerts, Date currentDate, Date expariedCertificateDate) {
		Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        // Adding to DAY_OF_WEEK moves the date by whole days and rolls across week and month ends
        // as needed.
        cal.add(Calendar.DAY_OF_WEEK, minCountDayForExpariedCerts);
        Date currentDateAddCount = new Date(cal.getTime().getTime());
        if(expariedCertificateDate.before(currentDate)) {
        	return "/cah/resources/images/fail_cert.png";
        }
        if(expariedCertificateDate.before(currentDateAddCount)) {
        	return "/cah/resources/images/warning_cert.png";
        }
        return "/cah/resources/images/x509_certificate.png";
	}
	
	private static void groupCertForTree(Map<String,	CertificateNodeDTO> treeCerts, CertificateType certType, Long nodeId, Long parentNodeId, String iconPath) {
        // Node ids join the id and the type name, so 7 and X509_ROOT give "7_X509_ROOT", and ISL
        // and X.509 certificates with the same numeric id stay apart.
        CertificateNodeDTO node = new CertificateNodeDTO(String.format("%s_%s", nodeId, certType.name()), String.format("%s(id = %s)", certType.name(), nodeId));
        node.getA_attr().put("typeCert", certType.name());
        node.getA_attr().put("certId", String.valueOf(nodeId));
        node.setIcon(iconPath);
        
        if(certType != CertificateType.X509_ROOT && certType != CertificateType.ISL_ROOT) {
        	// Only ISL_CAD children go under an ISL root; every other non-root type is grouped
        	// under an X.509 root.
        	CertificateType rootType = CertificateType.ISL_CAD == certType ? CertificateType.ISL_ROOT : CertificateType.X509_ROOT;  
        	// группировка дочерних сертификатов по родительскому
            String rootId = String.format("%s_%s", parentNodeId, rootType.name());
            if(rootId == null) {
                throw new CahRuntimeException(String.format("Root ISL certificate not found for child islCertificate with id %s", nodeId));
            }
            if(treeCerts.get(rootId) == null) {
                // A child seen before its root creates this placeholder, which carries the child's
                // type and icon until a real root with the same key replaces it.
                CertificateNodeDTO rootCert = new CertificateNodeDTO(rootId, String.format("%s(id = %s)", rootType.name(), rootId));
                rootCert.getA_attr().put("typeCert", certType.name());
                rootCert.getA_attr().put("certId", rootId);
                rootCert.setIcon(iconPath);
                
                treeCerts.put(rootId, rootCert);
            }
            treeCerts.get(rootId).getChildren().add(node);
        } else {
            // если сертификат корневой то добавляем его автоматически в набор сертификатов
        	String rootId = String.format("%s_%s", nodeId, certType.name());
            // A placeholder made earlier by a child is replaced by the real root, which takes over
            // the placeholder's children.
            CertificateNodeDTO placeholder = treeCerts.get(rootId);
            if(placeholder != null) {
                node.getChildren().addAll(placeholder.getChildren());
            }
            treeCerts.put(rootId, node);
        }
    }
}
