/*
 * Handles processing code 997200. It picks a key signature strategy from the optional KDH tag and
 * asks the KDH service to re-encrypt the device's keys, passing a listener bound to the session.
 * The service answers through that listener: replyKeys builds the reply in key order and sends it,
 * and reportError records the failure and sends code 96. History entries and the reply come from
 * the listener, not from handleClientRequest itself.
 */
package com.alterel.tm.kdh.iop.endpoints;

import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.kdh.KDHKeyDataField;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.utils.HexUtils;
import com.alterel.tm.kdh.core.keys.DeviceKey;
import com.alterel.tm.kdh.core.services.KdhService;
import com.alterel.tm.kdh.core.services.RequestType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Тип сообщения - запрос ключей устройства
 *
 * Обработка 997200: Загрузка ключей устройства:
 *     - на входе необязательный тэг KeySignatureStrategy, упакованный в ISO8583-поле 61
 *     - на выходе ключи устройства (KDHKeyDataField) и ключ аутентификации, упакованные в ISO8583-поле 61
 */

public class KeyRequestEndpoint extends BaseKDHEndpoint {

    /**
     * Shadows the inherited logger, so messages from this class and its listener are logged under
     * the concrete class name.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public int getProcessingCode() {
        return 997200;
    }

    @Override
    public int getMessageType() {
        return 0;
    }

    @Override
    protected RequestType getRequestType() {
        return RequestType.keyRequest;
    }

    @Override
    public void handleResponseProcess(IoSession session, int blocksSent, int blocksTotal) {
    }

    @Override
    protected void handleClientRequest(IoSession session, KDHDataField kdhField) throws ProtocolException
            .ResponseCodeException {
        String serialNumber = getSerialNumber(session);
        logger.info("Device {}/{} (S/N {}) requested keys", getDeviceModel(session), getDeviceVendor(session),
                serialNumber);
        KDHDataField.KeySignatureStrategy.SignStrategy signStrategy = KDHDataField.KeySignatureStrategy
                .SignStrategy.COMPLEX_WITH_PARAMETERS; // стратегия подписи ключа
        // A null field means no field 61 was sent, which keeps the COMPLEX_WITH_PARAMETERS
        // default. With several KeySignatureStrategy tags the last one wins, because the loop does
        // not stop early.
        if (kdhField != null) {
            for (Object o : kdhField.tags) {
                if (o instanceof KDHDataField.KeySignatureStrategy) {
                    signStrategy = ((KDHDataField.KeySignatureStrategy) o).strategy;
                }
            }
        }
        kdhService.performKeyRecryption(serialNumber, signStrategy, new ResultListener(session));
    }

    /**
     * Keeps the request's session so the callback can reply on it and read its device identity
     * attributes.
     */
    private class ResultListener implements KdhService.KeyResultListener {
        private IoSession session;

        public ResultListener(IoSession session) {
            this.session = session;
        }

        @Override
        public void replyKeys(List<DeviceKey> deviceKeys, byte[] complexSignature, byte[] encryptedSessionKey) {
            // Sorts the given list in place, ascending by derivation level, then key level, then
            // key index. For example, keys with (deriv, level, index) of (1,0,2), (0,1,0) and
            // (0,0,5) come out as (0,0,5), (0,1,0), (1,0,2).
            Collections.sort(deviceKeys, new Comparator<DeviceKey>() {
                @Override
                public int compare(DeviceKey o1, DeviceKey o2) {
                    if (o1.getDerivLevel() != o2.getDerivLevel()) {
                        return Short.compare(o1.getDerivLevel(), o2.getDerivLevel());
                    }
                    if (o1.getKeyLevel() != o2.getKeyLevel()) {
                        return Short.compare(o1.getKeyLevel(), o2.getKeyLevel());
                    }
                    return Short.compare(o1.getKeyIndex(), o2.getKeyIndex());
                }
            });
            // Tag order in the reply: the complex signature first if there is one, then one key
            // field per sorted key, then the device authentication key last.
            KDHDataField kdhField = new KDHDataField();
            if (complexSignature != null) {
                kdhField.tags.add(new KDHDataField.PKKeysSignature(complexSignature));
            }
            StringBuilder keyDescription = new StringBuilder();
            for (DeviceKey k : deviceKeys) {
                KDHKeyDataField keyField = new KDHKeyDataField();
                keyField.tags.add(new KDHKeyDataField.PKEncryptedKey(k.getCryptogramm()));
                // A per-key signature tag is added only when the key has a signature; the other
                // key tags are always present.
                if (k.getSignature() != null) {
                    keyField.tags.add(new KDHKeyDataField.PKEncryptedKeySignature(k.getSignature()));
                }
                keyField.tags.add(new KDHKeyDataField.KeyDerivationIndex(k.getDerivIndex()));
                keyField.tags.add(new KDHKeyDataField.KeyDerivationLevel(k.getDerivLevel()));
                keyField.tags.add(new KDHKeyDataField.KeyType(k.getKeyType()));
                keyField.tags.add(new KDHKeyDataField.TMKKeyKCV(k.getKcv()));
                keyField.tags.add(new KDHKeyDataField.KeyDestLevel(k.getKeyLevel()));
                keyField.tags.add(new KDHKeyDataField.KeyDestIndex(k.getKeyIndex()));
                kdhField.tags.add(keyField);

                // Builds the history description as items of the form type(kcv in hex), joined by
                // ", ".
                if (keyDescription.length() > 0) {
                    keyDescription.append(", ");
                }
                keyDescription.append(k.getKeyType()).append("(").append(HexUtils.toHex(k.getKcv())).append(")");
            }
            kdhField.tags.add(new KDHDataField.DeviceAuthKey(encryptedSessionKey));
            // The success entry is recorded before the reply is sent and does not depend on
            // whether sendResponse returns true.
            addSuccessLogEntry(session, keyDescription.toString());
            sendResponse(session, kdhField);

            for (DeviceKey k : deviceKeys) {
                logger.info("Successfully sent key '{}'L{}({}) cryptogramm to {}/{} (S/N {})", k.getKeyType(),
                        k.getKeyLevel(), k.getKeyIndex(),
                        getDeviceModel(session), getDeviceVendor(session), getSerialNumber(session));
            }
        }

        @Override
        public void reportError(ProtocolException.ResponseCodeException e) {
            // Whatever code the exception carries, the device receives 96; the exception's message
            // goes to history.
            logger.info("Key request is unsuccessfull", e);
            addErrorLogEntry(session, e.getMessage());
            sendError(session, "96");
        }
    }
}
