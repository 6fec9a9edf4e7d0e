/*
 * Declares outbound KDH operations towards a named host: certificate exchange returning X509
 * certificates, key status notification built from KeyStatusInfo records, and key re-encryption.
 * Re-encryption delivers its outcome through a KeyResultListener callback rather than a return
 * value. Each operation can fail with ProtocolException.ResponseCodeException.
 */
package com.alterel.tm.kdh.core.services;

import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.kdh.core.keys.DeviceKey;

import java.security.cert.X509Certificate;
import java.util.List;

public interface KdhService {
	
	/**
	 * Callback for performKeyRecryption. replyKeys delivers the device keys with lmk and kcv byte
	 * arrays, and reportError delivers a response-code failure.
	 */
	public interface KeyResultListener {
		public void replyKeys(List<DeviceKey> keys, byte[] lmk, byte[] kcv);
		public void reportError(ProtocolException.ResponseCodeException e);
	}
	
	public List<X509Certificate> performCertificateExchange(String hostName, String fiid, String schedule, List<X509Certificate> certificates) throws ProtocolException.ResponseCodeException;
	
	public void performKeyStatusNotification(String hostName, byte[] kcv, List<KeyStatusInfo> keyStatuses) throws ProtocolException.ResponseCodeException;
	
	/**
	 * 
	 * @param hostName customer name which controls the keys
	 * @param keySignatureStrategy response strategy
	 * @param listener interface with pushback action
	 */
	public void performKeyRecryption(String hostName, KDHDataField.KeySignatureStrategy.SignStrategy keySignatureStrategy, KeyResultListener listener) throws ProtocolException.ResponseCodeException;
	
	/**
	 * Key status information to report to host system.
	 */
	public class KeyStatusInfo {
		private int cell;
		private int level;
		/**
		 * The constructor stores the array and getKcv returns it without copying, so later changes
		 * to the caller's array show through getKcv.
		 */
		private byte[] kcv;
		
		public KeyStatusInfo(int cell, int level, byte[] kcv) {
			super();
			this.cell = cell;
			this.level = level;
			this.kcv = kcv;
		}
		
		public int getCell() {
			return cell;
		}

		public int getLevel() {
			return level;
		}

		public byte[] getKcv() {
			return kcv;
		}
	}

}
