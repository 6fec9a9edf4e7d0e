/*
 * Re-encrypts each key of a device key task from its zone master key to the device's RSA public
 * key through HSM commands, signs the results according to the task's signature strategy, and
 * RSA-encrypts the session key for the device. processTask drives the work: it picks the key-block
 * or variant helper per key, collects cryptograms and signing input in a FifoBuffer, and signs
 * either per key or once after the loop. Any HSM or cipher failure reports response code "96" to
 * the task listener and stops without replying. On success the listener receives the keys, the
 * complex signature (or null) and the encrypted session key.
 */
package com.alterel.tm.kdh.impl.services.var;

import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.kdh.core.exceptions.HsmException;
import com.alterel.tm.kdh.core.exceptions.KdhRuntimeException;
import com.alterel.tm.kdh.core.keys.DeviceKey;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.KDHPrivateKey;
import com.alterel.tm.kdh.core.mc.KeyType;
import com.alterel.tm.kdh.impl.hsm.commands.CalculateCheckValueCommand;
import com.alterel.tm.kdh.impl.hsm.commands.ConvertTMKUnderLMKCommand;
import com.alterel.tm.kdh.impl.hsm.commands.CreateRSASignature;
import com.alterel.tm.kdh.impl.hsm.commands.ExportKeyFromLMKToRSA;
import com.alterel.tm.kdh.impl.hsm.commands.ImportRSAKey;
import com.alterel.tm.kdh.impl.hsm.commands.keyblock.CalculateZmkKcvKeyBlockCommand;
import com.alterel.tm.kdh.impl.hsm.commands.keyblock.ConvertTMKUnderLMKKeyBlockCommand;
import com.alterel.tm.kdh.impl.hsm.commands.keyblock.CreateRSASignatureKeyBlockCommand;
import com.alterel.tm.kdh.impl.hsm.commands.keyblock.ExportKeyFromLMKToRSAKeyBlockCommand;
import com.alterel.tm.kdh.impl.hsm.commands.keyblock.ImportRSAKeyBlockCommand;
import com.alterel.tm.kdh.impl.hsm.responses.ConvertTMKUnderLMKResponse;
import com.alterel.tm.kdh.impl.hsm.responses.ExportKeyUnderRSAResponse;
import com.alterel.tm.kdh.impl.hsm.responses.ImportPublicKeyResponse;
import com.alterel.tm.kdh.impl.hsm.responses.KeyCheckValueResponse;
import com.alterel.tm.kdh.impl.hsm.responses.RSASignatureResponse;
import com.alterel.tm.kdh.impl.services.BaseKdhServiceImpl;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.springframework.stereotype.Component;

import ru.evdebex.jump.buffer.FifoBuffer;

@Component
public class TempRSARecorderKdhService extends BaseKdhServiceImpl {

	@Override
	protected void processTask(final DeviceKeyTask task) {
		List<DeviceKey> resultKeys = new ArrayList<>();
		FifoBuffer signBuffer = new FifoBuffer();
		// The variant LMK id is read once for the whole task, while the key-block LMK id is read
		// per key only when a key-block key appears.
		int lmkVariantId = securityService.getMasterKdhLmkId();
		// Set once any key uses the key-block format; it later decides which private key signs the
		// complex signature.
		boolean exitsKeyBlockKey = false;

		for (DeviceKey key : task.getKeys()) {
			try {
				byte[] recryptKey;
				LMKKeyFormat lmkKeyFormat = key.getLmkKeyFormat();
				if (LMKKeyFormat.KEYBLOCK == lmkKeyFormat) {
					// KdhRuntimeException is not an HsmException, so this escapes the catch below
					// and leaves processTask without reporting to the listener.
					if (!appFeatureService.isKeyBlockSupported()) {
						throw new KdhRuntimeException("keyBlock doesn't support");
					}
					int lmkKeyBlockId = securityService.getKeyBlockLmkId();
					recryptKey = buildTmkKeyBlockCryptogramm(key, task.getDevicePublicKey(), lmkKeyBlockId);
					exitsKeyBlockKey = true;
				} else {
					recryptKey = buildTmkVaraintCryptogramm(key, task.getDevicePublicKey(), lmkVariantId);
				}

				// The complex strategy accumulates all keys into one buffer signed after the loop
				if (task.getSignStrategy() != KDHDataField.KeySignatureStrategy.SignStrategy.COMPLEX_WITH_PARAMETERS) {
					signBuffer = new FifoBuffer();
				}

				signBuffer.push(recryptKey);
				// Only SINGLE_KEY_ONLY signs the bare cryptogram; the other strategies append the
				// key type in ASCII and four parameter bytes after it.
				if (task.getSignStrategy() != KDHDataField.KeySignatureStrategy.SignStrategy.SINGLE_KEY_ONLY) {
					signBuffer.push(key.getKeyType().getBytes(ASCII));
					// The casts keep only the low 8 bits, so an index of 300 is pushed as 44.
					signBuffer.push((byte) key.getKeyIndex());
					signBuffer.push((byte) key.getKeyLevel());
					signBuffer.push((byte) key.getDerivIndex());
					signBuffer.push((byte) key.getDerivLevel());
				}


				DeviceKey resultKey;
				// Per-key signatures are made only for the two single strategies; any other
				// strategy gets the cryptogram alone, and only the complex strategy is signed
				// after the loop.
				if (task.getSignStrategy() != KDHDataField.KeySignatureStrategy.SignStrategy.SINGLE_KEY_ONLY && task.getSignStrategy() != KDHDataField.KeySignatureStrategy.SignStrategy.SINGLE_WITH_PARAMETERS) {
					resultKey = new DeviceKey.Builder(key).setCryptogramm(recryptKey).build();
				} else {
					// The per-key signature uses the private key matching this key's own LMK
					// format.
					byte[] rsaSignature = createRSASignature(signBuffer.toByteArray(), lmkKeyFormat, task.getKdhPrivateKey());
					resultKey = new DeviceKey.Builder(key).setSignature(rsaSignature).setCryptogramm(recryptKey).build();
				}

				resultKeys.add(resultKey);
			} catch (HsmException e) {
				logger.warn(String.format("Error processing key #%d for %s: %s", key.getId(), task.getSn(), e.getMessage()), e);
				task.getListener().reportError(new ProtocolException.ResponseCodeException("96"));
				// One failing key aborts the whole task, and the keys already processed are
				// dropped without a reply.
				return;
			}
		}

		byte[] complexSignature = null;
		if (task.getSignStrategy() == KDHDataField.KeySignatureStrategy.SignStrategy.COMPLEX_WITH_PARAMETERS) {
			try {
				LMKKeyFormat rsaSignatureLmkFormat;
				// A mix of formats is signed with the key-block private key: with one key-block
				// key and two variant keys, the flag is true and KEYBLOCK is used.
				if (exitsKeyBlockKey) {
					rsaSignatureLmkFormat = LMKKeyFormat.KEYBLOCK;
				} else {
					rsaSignatureLmkFormat = LMKKeyFormat.VARIANT;
				}
				complexSignature = createRSASignature(signBuffer.toByteArray(), rsaSignatureLmkFormat, task.getKdhPrivateKey());
			} catch (HsmException e) {
				logger.warn(String.format("Error calculating complex signature while processing key request from %s: %s", task.getSn(), e.getMessage()), e);
				task.getListener().reportError(new ProtocolException.ResponseCodeException("96"));
				return;
			}
		}
		byte[] encryptedSessionKey;
		try {
			// The session key is encrypted in software with the same device public key that the
			// HSM used for the key cryptograms.
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, task.getDevicePublicKey());
			encryptedSessionKey = cipher.doFinal(task.getSessionKey());
		} catch (GeneralSecurityException e) {
			logger.warn("Error encrypting session key", e);
			task.getListener().reportError(new ProtocolException.ResponseCodeException("96"));
			return;
		}

		// complexSignature stays null unless the strategy is COMPLEX_WITH_PARAMETERS.
		task.getListener().replyKeys(resultKeys, complexSignature, encryptedSessionKey);
	}

	/**
	 * Picks the private key and LMK id from the format, and turns a non-OK HSM response code into
	 * an HsmException that carries the code.
	 */
	private byte[] createRSASignature(byte[] data, LMKKeyFormat lmkKeyFormat, KDHPrivateKey kdhPrivateKey) throws HsmException {
		RSASignatureResponse signResponse;
		if (LMKKeyFormat.KEYBLOCK == lmkKeyFormat) {
			signResponse = hsmService.sendMessage(new CreateRSASignatureKeyBlockCommand(data, kdhPrivateKey.getKeyBlockPrivateKey(), securityService.getKeyBlockLmkId()));
		} else {
			signResponse = hsmService.sendMessage(new CreateRSASignature(data, kdhPrivateKey.getVariantPrivateKey(), securityService.getMasterKdhLmkId()));
		}
		if (!signResponse.isResponseOk()) {
			throw new HsmException("Error calculating signature, error " + signResponse.getResponseCode());
		}
		return signResponse.getSignature();
	}

	private byte[] buildTmkKeyBlockCryptogramm(DeviceKey key, PublicKey devicePublicKey, int lmkKeyBlockId) throws HsmException {
		try {
			// The device key must be imported first, because the export step needs its key-block
			// form from this response.
			ImportPublicKeyResponse importResponse = hsmService.sendMessage(new ImportRSAKeyBlockCommand(devicePublicKey, lmkKeyBlockId));

			ConvertTMKUnderLMKResponse toLmkConvertResponse = hsmService.sendMessage(new ConvertTMKUnderLMKKeyBlockCommand(key.getCryptogramm(), key.getZmkKeyBlock(), lmkKeyBlockId));
			final byte[] openTMKLMK = toLmkConvertResponse.getKey();
			// The check value is computed on the key now under the LMK, and passed along with it
			// to the export.
			KeyCheckValueResponse kcvResponse = hsmService.sendMessage(new CalculateZmkKcvKeyBlockCommand(openTMKLMK, lmkKeyBlockId));

			ExportKeyUnderRSAResponse recryptResponse = hsmService.sendMessage(new ExportKeyFromLMKToRSAKeyBlockCommand(openTMKLMK, kcvResponse.getKcv(), importResponse.getPublicKeyInKeyBlockFormat(), lmkKeyBlockId));
			return recryptResponse.getCryptogramm();
		} catch (HsmException e) {
			// Wraps the failure in a new HsmException with the same message and the original as
			// cause.
			throw new HsmException(e.getMessage(), e);
		}
	}

	private byte[] buildTmkVaraintCryptogramm(DeviceKey key, PublicKey devicePublicKey, int lmkVariantId) throws HsmException {
		try {
			ImportPublicKeyResponse importResponse = hsmService.sendMessage(new ImportRSAKey(devicePublicKey, lmkVariantId));

			// The variant path converts the key from the ZMK to the LMK as a TAK, and computes its
			// check value with the same key type.
			ConvertTMKUnderLMKResponse toLmkConvertResponse = hsmService.sendMessage(new ConvertTMKUnderLMKCommand(KeyType.TAK, key.getCryptogramm(), key.getZmk(), lmkVariantId));
			final byte[] openTMKLMK = toLmkConvertResponse.getKey();
			KeyCheckValueResponse kcvResponse = hsmService.sendMessage(new CalculateCheckValueCommand(KeyType.TAK, openTMKLMK, lmkVariantId));

			// Unlike the key-block path, the export takes the MAC from the import response
			// together with the raw device public key.
			ExportKeyUnderRSAResponse recryptResponse = hsmService.sendMessage(new ExportKeyFromLMKToRSA(ExportKeyFromLMKToRSA.RSAOption.T1600, openTMKLMK, kcvResponse.getKcv(), importResponse.getMac(), devicePublicKey, lmkVariantId));
			return recryptResponse.getCryptogramm();
		} catch (HsmException e) {
			throw new HsmException(e.getMessage(), e);
		}
	}

}
