package com.alterel.tm.kdh.impl.hsm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alterel.tm.common.config.ConfigSetSubgroup;
import com.alterel.tm.common.config.ConfigurableModule;
import com.alterel.tm.common.config.IntConfigValue;
import com.alterel.tm.kdh.core.exceptions.HsmException;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.KeyType;
import com.alterel.tm.kdh.core.mc.OnlineFileImportResult;
import com.alterel.tm.kdh.core.mc.services.ZMKService;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.core.services.SecurityService;
import com.alterel.tm.kdh.impl.hsm.commands.ConvertTMKUnderLMKCommand;
import com.alterel.tm.kdh.impl.hsm.commands.Generate3DESKeyCommand;
import com.alterel.tm.kdh.impl.hsm.responses.ConvertTMKUnderLMKResponse;
import com.alterel.tm.kdh.impl.hsm.responses.Generate3DESKeyResponse;
import com.alterel.tm.kdh.impl.services.SecurityServiceImpl;
import com.alterel.tm.kdh.impl.testapp.KdhTestApplication;
import com.alterel.tm.stubs.hsm.HsmStandIn;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The HSM-backed jobs of KDH through its own services, with PayShield9000 configured from a
 * settings file as the programs configure it, against the HSM stand-in on a free port.
 */
@SpringBootTest(classes = KdhTestApplication.class)
class PayShield9000JobsTest {

    /**
     * Upper case, so formatted check values match the form the stored kcv is compared with.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static HsmStandIn hsm;
    private static Path securityFile;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws IOException {
        hsm = new HsmStandIn(0, 2);
        Path dir = Files.createTempDirectory("kdh-hsm-test");
        securityFile = dir.resolve("security.properties");
        // Starts with LMK id 0. The LMK test switches to 1 and restores 0 in its finally block.
        Files.writeString(securityFile, "hsm.lmk=0\n");
        Path hsmFile = dir.resolve("hsm.properties");
        Files.writeString(hsmFile, "hsm.responseTimeout=10\nhsms.1.host=127.0.0.1\nhsms.1.port=" + hsm.getPort() + "\nhsms.1.pool=2\n");
        // The last four entries are paths in the temp directory that this method never writes.
        String[][] files = {
                {SecurityServiceImpl.SecurityConfig.class.getName(), securityFile.toUri().toString()},
                {PayShield9000.HsmConfig.class.getName(), hsmFile.toUri().toString()},
                {"com.alterel.tm.kdh.impl.services.SecurityServiceImpl$X509Config", dir.resolve("x509.properties").toUri().toString()},
                {"com.alterel.tm.kdh.impl.propertyconfig.TWOConfigBean$TwoSettings", dir.resolve("two.properties").toUri().toString()},
                {"com.alterel.tm.kdh.impl.propertyconfig.KeyCountConfig$FreeKeyLimitSettings", dir.resolve("keylimit.properties").toUri().toString()},
                {"com.alterel.tm.kdh.impl.keyupdater.KeyExpireExecutor$KeyExpireConfig", dir.resolve("expire.properties").toUri().toString()}};
        for (String[] file : files) {
            // Each entry becomes a key of the form cnf.configFiles[class name], and each lambda
            // captures its own array.
            registry.add("cnf.configFiles[" + file[0] + "]", () -> file[1]);
        }
    }

    @AfterAll
    static void stopHsm() throws IOException {
        hsm.close();
    }

    @Autowired
    private HsmService hsmService;
    @Autowired
    private SecurityService securityService;
    @Autowired
    private ZMKService zmkService;
    @Autowired
    @Qualifier("tmkKeyImporter")
    private OnlineFileImporter raptorImporter;
    @Autowired
    private JdbcTemplate jdbc;

    /** A ZMK under the LMK in use, as an HSM console hands it to the operator. */
    private Generate3DESKeyResponse newZmk() throws HsmException {
        // Uses whatever LMK id is current, which is 1 during the LMK change test.
        return hsmService.sendMessage(new Generate3DESKeyCommand(KeyType.ZMK, securityService.getLmkId()));
    }

    /** Generated a day ago unless it is to be the newest ZMK of host 1, which Raptor files use. */
    private long addZmk(Generate3DESKeyResponse zmk, String kcv, boolean newest) throws Exception {
        // A random id from 1,000,000 up to, but not including, Integer.MAX_VALUE.
        long id = ThreadLocalRandom.current().nextLong(1_000_000, Integer.MAX_VALUE);
        // 86,400,000 ms is one day back, so a ZMK added with newest set is later than any added
        // without it.
        Date generated = new Date(System.currentTimeMillis() - (newest ? 0 : 86_400_000L));
        // 1L is host 1, the host whose newest ZMK the key-file import uses.
        return zmkService.addZMK(id, HEX.formatHex(zmk.getKey()), kcv, 1L, null, generated, null, LMKKeyFormat.VARIANT);
    }

    @Test
    void zmkIsAddedWithItsCheckValueAndRefusedWithAnother() throws Exception {
        Generate3DESKeyResponse zmk = newZmk();
        String kcv = HEX.formatHex(zmk.getKcv());
        String wrongKcv = HEX.formatHex(newZmk().getKcv());

        assertThatThrownBy(() -> addZmk(zmk, wrongKcv, false)).isInstanceOf(KeyException.class).hasMessage("KCV is incorrect");
        long id = addZmk(zmk, kcv.toLowerCase(), false);

        assertThat(jdbc.queryForObject("select kcv from zmks where __id__ = ?", String.class, id)).isEqualTo(kcv);
        assertThat(jdbc.queryForObject("select count(*) from zmks where kcv = ?", Integer.class, wrongKcv)).isZero();
    }

    @Test
    void raptorTmksAreImportedUnderTheLoadedZmk() throws Exception {
        Generate3DESKeyResponse zmk = newZmk();
        // Added as newest so the import below uses this ZMK.
        addZmk(zmk, HEX.formatHex(zmk.getKcv()), true);
        // create_time is kept to the second: let it fall behind the import time
        Thread.sleep(1100);
        // TMKs under that ZMK, as the host's key file carries them, with the check value of the first
        byte[] good = new byte[16];
        byte[] other = new byte[16];
        new SecureRandom().nextBytes(good);
        new SecureRandom().nextBytes(other);
        // The HSM returns the check value of the good TMK. Both file entries carry that value, so
        // only the good key matches it.
        ConvertTMKUnderLMKResponse check = hsmService.sendMessage(
                new ConvertTMKUnderLMKCommand(KeyType.TMK, good, zmk.getKey(), securityService.getLmkId()));
        String kcv = HEX.formatHex(check.getKcv());
        // The upper bound is exclusive, so keynum is at most 999,999,997 and keynum + 1 at most
        // 999,999,998, both nine digits.
        int keynum = ThreadLocalRandom.current().nextInt(100_000_000, 999_999_998);
        String xml = "<keyprofile xmlns=\"http://tempuri.org/3desTEST.xsd\">"
                + key(keynum, good, kcv) + key(keynum + 1, other, kcv) + "</keyprofile>";

        OnlineFileImportResult result = raptorImporter.importFile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);

        // Only the good key is added, and the other is logged with the KCV mismatch.
        assertThat(result.getAdded()).isEqualTo(1);
        assertThat(result.getLog()).contains("KCV in file and that was returned by HSM are different");
        assertThat(jdbc.queryForObject("select kcv from tmks where key_id = ?", String.class, String.valueOf(keynum)))
                .isEqualTo(kcv);
    }

    private static String key(int keynum, byte[] underZmk, String kcv) {
        // keyval holds the random bytes in hex, standing for the key under the ZMK.
        return String.format("<key keynum=\"%d\" keyval=\"%s\" checksum=\"%s\" type=\"TMK\"/>", keynum, HEX.formatHex(underZmk), kcv);
    }

    @Test
    void regeneratedKeyPairSignsAVerifiableCsr() throws Exception {
        securityService.regenerateRSAKeyPair();
        // Takes the newest public key row with no request or certificate yet, which the
        // regeneration just created.
        byte[] publicKey = jdbc.queryForObject("select public_key from kdh_cert where cert_type = 2 and request is null"
                + " and certificate is null order by __id__ desc limit 1", byte[].class);

        String pem = securityService.generateCsr();

        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject();
        // The CSR must carry exactly the stored public key bits.
        assertThat(csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()).isEqualTo(publicKey);
        // Verifying with the key taken from the CSR itself shows that the private key of that same
        // pair signed it.
        assertThat(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))).isTrue();
    }

    @Test
    void lmkChangeIsCheckedOnTheHsmBeforeItIsSaved() throws Exception {
        ConfigurableModule module = (ConfigurableModule) securityService;
        // The HSM refuses cell 5, and its response code appears in the exception message.
        assertThatThrownBy(() -> securityService.validateLmkCell(5, LMKKeyFormat.VARIANT))
                .isInstanceOf(HsmException.class).hasMessageContaining("HSM response code: 13");

        securityService.validateLmkCell(1, LMKKeyFormat.VARIANT);
        SecurityServiceImpl.SecurityConfig settings = (SecurityServiceImpl.SecurityConfig) module.getConfigSettings();
        ((IntConfigValue) ((ConfigSetSubgroup) settings.getItems().get(0)).getConfigItem("hsm.lmk")).setValue(1);
        module.applyConfigSettings(settings);
        try {
            assertThat(securityService.getLmkId()).isEqualTo(1);
            Properties saved = new Properties();
            try (FileInputStream in = new FileInputStream(securityFile.toFile())) {
                saved.load(in);
            }
            assertThat(saved.getProperty("hsm.lmk")).isEqualTo("1");
            Generate3DESKeyResponse zmk = newZmk();
            long id = addZmk(zmk, HEX.formatHex(zmk.getKcv()), false);
            // A ZMK generated after the change is stored with lmk_id 1.
            assertThat(jdbc.queryForObject("select lmk_id from zmks where __id__ = ?", Integer.class, id)).isEqualTo(1);
        } finally {
            ((IntConfigValue) ((ConfigSetSubgroup) settings.getItems().get(0)).getConfigItem("hsm.lmk")).setValue(0);
            module.applyConfigSettings(settings);
        }
    }
}
