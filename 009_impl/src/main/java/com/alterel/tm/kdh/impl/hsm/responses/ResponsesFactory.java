/*
 * Chooses a response class by the two-character command at the start of a raw HSM reply and builds
 * it through its public byte[] constructor. The static map is filled once when the class loads and
 * is only read after that. Commands that are not in the map fall back to DefaultResponse, so an
 * unknown reply is still split into command, code and payload.
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.kdh.core.exceptions.HsmException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class ResponsesFactory {

    private static Map<String, Class<? extends DefaultResponse>> responseClasses = new HashMap<>();

    static {
        responseClasses.put("NP", HsmStatusResponse.class);
        responseClasses.put("EJ", GenerateRSAKeyPairResponse.class);
        responseClasses.put("A1", Generate3DESKeyResponse.class);
        responseClasses.put("M1", EncryptResponse.class);
        responseClasses.put("M3", DecryptResponse.class);
        responseClasses.put("EX", RSASignatureResponse.class);
        responseClasses.put("BV", KeyCheckValueResponse.class);
        responseClasses.put("A7", ConvertTMKUnderLMKResponse.class);
        responseClasses.put("EP", ImportPublicKeyResponse.class);
        responseClasses.put("GL", ExportKeyUnderRSAResponse.class);
        responseClasses.put("A9", ExportKeyUnderDESResponse.class);
        responseClasses.put("BX", TranslateVariantKeyToKeyBlockResponce.class);
        responseClasses.put("EN", TranslatePrivateKeyRSAToKeyBlockRSAResponce.class);
    }

    public static DefaultResponse createResponse(byte[] responseBody) throws InstantiationException, HsmException {
        // A body shorter than 2 bytes throws IllegalArgumentException here, before the try block,
        // so it is not wrapped.
        String command = DefaultResponse.getCommandFromArray(responseBody);
        Class<? extends DefaultResponse> clazz = DefaultResponse.class;
        if (responseClasses.containsKey(command)) {
            clazz = responseClasses.get(command);
        }
        try {
            // Every mapped class needs a public constructor taking byte[]; without one,
            // NoSuchMethodException becomes InstantiationException.
            return clazz.getConstructor(byte[].class).newInstance(responseBody);
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException | SecurityException e) {
            throw new InstantiationException(e.getMessage());
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof HsmException) {
                throw (HsmException)e.getCause();
            } else {
                throw new HsmException(e.getMessage(), e);
            }
        }
    }

}
