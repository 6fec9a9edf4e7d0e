/*
 * Mutable holder for values gathered from a POS request: ISO fields 48 and 61, device identity
 * strings, byte arrays named for CSRs, MACs, certificates and root-certificate hashes, plus the
 * parsed KDH field. It holds no logic beyond defaulting the device type to 0. The collections
 * start empty, and each setter stores the caller's reference rather than a copy, so changes made
 * through either reference show up in both.
 */
package com.alterel.tm.cah.core.cad.integration.endpoint;

import com.alterel.tm.common.iso.Field48;
import com.alterel.tm.common.iso.Field61;
import com.alterel.tm.common.kdh.KDHDataField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataFromPosRequest {
	private Field48 field48;
	private Field61 field61;

	private String serialNumber;
	private String vendor;
	private String model;
	private byte[] samSerialNumber;
	private byte[] deviceCSR;
	private byte[] csrMac;
	private byte[] sslCSR;
	private byte[] sslMac;
	/**
	 * Kept non-null: the constructor starts it at 0 and the setter turns null into 0, so callers
	 * can unbox getDeviceType() without a null check.
	 */
	private Integer deviceType;
	private	KDHDataField.EmvCSR emvCSR;
	private	byte[] emvCsrMac;

	private	byte[] reissueCertificate;

	/**
	 * HashSet of byte[] compares arrays by identity, not content, so two arrays holding the same
	 * hash bytes are both kept, and contains() only finds the exact array instance that was added.
	 */
	private Set<byte[]> islRootCertHash = new HashSet<byte[]>();
	private Set<byte[]> x509RootCertHash = new HashSet<byte[]>();
	private byte[] deviceTimeoutPos;

	/**
	 * These lists start empty, so reading them before any setter is called gives an empty list,
	 * not null; a setter given null replaces that.
	 */
	private List<byte[]> islCerts = new ArrayList<byte[]>();
	private List<byte[]> x509SSLCerts = new ArrayList<byte[]>();
	private List<byte[]> x509RKLCerts = new ArrayList<byte[]>();
	
	private KDHDataField kdhField;

	public DataFromPosRequest() {
		this.deviceType = 0;
	}

	public List<byte[]> getIslCerts() {
		return islCerts;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to it are visible here.
	 */
	public void setIslCerts(List<byte[]> islCerts) {
		this.islCerts = islCerts;
	}

	public List<byte[]> getX509SSLCerts() {
		return x509SSLCerts;
	}

	public void setX509SSLCerts(List<byte[]> x509sslCerts) {
		x509SSLCerts = x509sslCerts;
	}

	public List<byte[]> getX509RKLCerts() {
		return x509RKLCerts;
	}

	public void setX509RKLCerts(List<byte[]> x509rklCerts) {
		x509RKLCerts = x509rklCerts;
	}

	public byte[] getReissueCertificate() {
		return reissueCertificate;
	}

	public void setReissueCertificate(byte[] reissueCertificate) {
		this.reissueCertificate = reissueCertificate;
	}

	public Set<byte[]> getIslRootCertHash() {
		return islRootCertHash;
	}

	public void setIslRootCertHash(Set<byte[]> islRootCertHash) {
		this.islRootCertHash = islRootCertHash;
	}

	public Set<byte[]> getX509RootCertHash() {
		return x509RootCertHash;
	}

	public void setX509RootCertHash(Set<byte[]> x509RootCertHash) {
		this.x509RootCertHash = x509RootCertHash;
	}

	public byte[] getDeviceTimeoutPos() {
		return deviceTimeoutPos;
	}

	public void setDeviceTimeoutPos(byte[] deviceTimeoutPos) {
		this.deviceTimeoutPos = deviceTimeoutPos;
	}

	public Field48 getField48() {
		return field48;
	}
	
	public void setField48(Field48 field48) {
		this.field48 = field48;
	}
	
	public Field61 getField61() {
		return field61;
	}
	
	public void setField61(Field61 field61) {
		this.field61 = field61;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	public String getVendor() {
		return vendor;
	}
	
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getModel() {
		return model;
	}
	
	public void setModel(String model) {
		this.model = model;
	}
	
	public byte[] getSamSerialNumber() {
		return samSerialNumber;
	}
	
	public void setSamSerialNumber(byte[] samSerialNumber) {
		this.samSerialNumber = samSerialNumber;
	}
	
	public byte[] getDeviceCSR() {
		return deviceCSR;
	}
	
	public void setDeviceCSR(byte[] deviceCSR) {
		this.deviceCSR = deviceCSR;
	}
	
	public byte[] getCsrMac() {
		return csrMac;
	}
	
	public void setCsrMac(byte[] csrMac) {
		this.csrMac = csrMac;
	}

	public byte[] getSslCSR() {
		return sslCSR;
	}
	
	public void setSslCSR(byte[] sslCSR) {
		this.sslCSR = sslCSR;
	}
	
	public byte[] getSslMac() {
		return sslMac;
	}
	
	public void setSslMac(byte[] sslMac) {
		this.sslMac = sslMac;
	}
	
	public Integer getDeviceType() {
		return deviceType;
	}
	
	public void setDeviceType(Integer deviceType) {
		// Maps null to 0, the same default the constructor uses; for example, setDeviceType(null)
		// followed by getDeviceType() returns 0.
		if(deviceType == null) {
			this.deviceType = 0;
		} else {
			this.deviceType = deviceType;
		}
	}

	public KDHDataField.EmvCSR getEmvCSR() {
		return emvCSR;
	}

	public void setEmvCSR(KDHDataField.EmvCSR emvCSR) {
		this.emvCSR = emvCSR;
	}

	public byte[] getEmvCsrMac() {
		return emvCsrMac;
	}

	public void setEmvCsrMac(byte[] emvCsrMac) {
		this.emvCsrMac = emvCsrMac;
	}

	public KDHDataField getKdhField() {
		return kdhField;
	}
	
	public void setKdhField(KDHDataField kdhField) {
		this.kdhField = kdhField;
	}
	
}
