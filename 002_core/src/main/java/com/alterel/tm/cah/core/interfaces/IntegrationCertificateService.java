package com.alterel.tm.cah.core.interfaces;

import com.alterel.tm.cah.core.cad.entity.Cad;
import com.alterel.tm.cah.core.cad.integration.service.CertificatesFromDevice;
import com.alterel.tm.common.kdh.KDHDataField;

/**
 * Взаимодействует ядром CAH и Устройствами ввода ПИН кода при получении сертификатов.
 */
public interface IntegrationCertificateService {
    /**
     * These processing codes tell certificate registration apart from a ping, so each code has to
     * stay unique.
     */
    int REGISTRATION_CERTIFICATE_PROCESSING_CODE = 997800;
    int PING_CAD_PROCESSING_CODE = 997600;

    /**
     * Builds the certificate set from a KDH data field.
     */
    CertificatesFromDevice marshallCertificates(KDHDataField data);

    /**
     * Запрос сертификатов от устройства
     */
    CertificatesFromDevice getCerfificateFromPhysicalDevice(Cad cad);

    /**
     * проверка цад на доступность (PingCad)
     */
    boolean pingCad(Cad cad);

}
