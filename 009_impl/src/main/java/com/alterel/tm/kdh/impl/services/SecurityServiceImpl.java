/*
 * Spring service that keeps the kdh_cert and crls tables and runs HSM key generation, key
 * translation and RSA signing through HsmService. Certificates form a chain by cert_type: type 0
 * holds top-level certificates, type 1 holds certificates issued by a type-0 row, and type 2 rows
 * hold HSM-generated RSA key pairs that move from bare key pair to request (CSR) to issued
 * certificate. generateCsr reuses or creates a type-2 key pair, builds a PKCS#10 request with
 * Bouncy Castle and has the HSM sign it through HsmContentSigner; importCertificate or
 * storeHostCertificate later attaches the issued certificate to that row. CRLs are checked against
 * an issuer certificate before storage, and deleteCertificate removes dependent rows down the
 * chain. LMK ids come from SecurityConfig, which afterPropertiesSet loads and applyConfigSettings
 * replaces.
 */
package com.alterel.tm.kdh.impl.services;

import com.alterel.tm.common.config.ConfigPropertyHolder;
import com.alterel.tm.common.config.ConfigSetSubgroup;
import com.alterel.tm.common.config.ConfigSettings;
import com.alterel.tm.common.config.ConfigurableModule;
import com.alterel.tm.common.config.IntConfigValue;
import com.alterel.tm.common.security.CertUtils;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.Order;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.exceptions.HsmException;
import com.alterel.tm.kdh.core.exceptions.KdhRuntimeException;
import com.alterel.tm.kdh.core.exceptions.RaptorImportException;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.KDHPrivateKey;
import com.alterel.tm.kdh.core.mc.KeyType;
import com.alterel.tm.kdh.core.mc.KeyUsage;
import com.alterel.tm.kdh.core.services.GeneralKdhException;
import com.alterel.tm.kdh.core.services.SecurityService;
import com.alterel.tm.kdh.impl.dao.DbConstants;
import com.alterel.tm.kdh.impl.hsm.HsmService;
import com.alterel.tm.kdh.impl.hsm.HsmUtils;
import com.alterel.tm.kdh.impl.hsm.commands.CreateRSASignature;
import com.alterel.tm.kdh.impl.hsm.commands.Generate3DESKeyCommand;
import com.alterel.tm.kdh.impl.hsm.commands.GenerateRSAKeyPairCommand;
import com.alterel.tm.kdh.impl.hsm.commands.keyblock.Generate3DESKeyKeyBlockCommand;
import com.alterel.tm.kdh.impl.hsm.commands.keyblock.TranslatePrivateKeyRSAToKeyBlockRSACommand;
import com.alterel.tm.kdh.impl.hsm.commands.keyblock.TranslateVariantKeyToKeyBlockCommand;
import com.alterel.tm.kdh.impl.hsm.responses.GenerateRSAKeyPairResponse;
import com.alterel.tm.kdh.impl.hsm.responses.RSASignatureResponse;
import com.alterel.tm.kdh.impl.hsm.responses.TranslatePrivateKeyRSAToKeyBlockRSAResponce;
import com.alterel.tm.kdh.impl.hsm.responses.TranslateVariantKeyToKeyBlockResponce;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.mina.util.Base64;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.operator.AlgorithmNameFinder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.evdebex.jump.buffer.HexUtils;

/**
 * Implementation of the <code>SecurityService</code>.
 */
@Service("securityService")
public class SecurityServiceImpl implements SecurityService, InitializingBean, DbConstants, ConfigurableModule {

    protected Logger logger = LoggerFactory.getLogger(SecurityServiceImpl.class);

    @Autowired
    protected AppDatabaseManager dbManager;
    @Autowired
    private HsmService hsmService;
    @Autowired
    private ConfigPropertyHolder configHolder;
    /**
     * Holds the LMK ids read by every HSM command built here. applyConfigSettings swaps in a new
     * instance rather than editing this one.
     */
    private SecurityConfig currentConfig;
    /**
     * Loaded once in afterPropertiesSet; applyConfigSettings ignores X509Config, so a change to it
     * takes effect only on restart.
     */
    private X509Config currentX509Config;

    /**
     * Set only by storeCLR after its signature check, and returned by getActualCRL when the
     * database lookup throws SQLException.
     */
    private X509CRL currentCRL;
    
    /**
     * Returns the same value as getLmkId: the variant LMK cell used for RSA key generation and
     * signing.
     */
    public int getMasterKdhLmkId() {
        return currentConfig.getLmkId();
    }

    public boolean isX509Extend() {
        return currentX509Config.isX509Extend();
    }

    /**
     * Runs once after injection. It loads both config objects, then creates an initial key pair
     * and certificate request when kdh_cert has no rows at all. The config must be loaded first
     * because generateCsr reads currentConfig for the LMK id.
     */
    public void afterPropertiesSet() throws Exception {
        currentConfig = (SecurityConfig) configHolder.getSettings(SecurityConfig.class, this);
        currentX509Config = (X509Config) configHolder.getSettings(X509Config.class, this);
        logger.info("X509 extended {}", currentX509Config.isX509Extend());

        boolean emptyDatabase;
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Any row of any cert_type counts, so a database holding only a root certificate or a
            // pending key pair gets no automatic request.
            emptyDatabase = adapter.count("kdh_cert") == 0;
        }
        if (emptyDatabase) {
            try {
                generateCsr();
            } catch (HsmException e) {
                logger.warn("Couldn't create initial certificate request", e);
            }
        }
    }

    /**
     * Returns a copy so callers can edit it and pass it back to applyConfigSettings without
     * changing the live settings in the meantime.
     */
    public ConfigSettings getConfigSettings() {
        return currentConfig.clone();
    }

    public String getComponentName() {
        return "com.alterel.tm.kdh";
    }

    /**
     * Only SecurityConfig is handled; any other ConfigSettings, including X509Config, is silently
     * ignored.
     */
    public void applyConfigSettings(ConfigSettings settings) {
        if (!(settings instanceof SecurityConfig)) {
            return;
        }
        // The clone is stored before saving, so the new LMK ids take effect in memory even when
        // the save below fails and only logs an error.
        currentConfig = (SecurityConfig) settings.clone();
        try {
            configHolder.save(currentConfig);
        } catch (IOException e) {
            logger.error("Error saving HSM security configuration", e);
        }
    }

    /**
     * Translates tmk key from variant format to keyBlock format.
     *
     * @param key TMK key in variant format.
     * @param keyUsage usage of key.
     * @return TMK key in keyBlock format.
     */
    @Override
    public byte[] translateVariantKeyToKeyBlock(byte[] key, KeyUsage keyUsage) {
        // HsmUtils.parseLmkKeyFormat works on the hex text of the key, so the raw bytes are
        // converted first.
        final String tmkKeyHex = HexUtils.toHex(key);

        try {
            LMKKeyFormat lmkKeyFormat = HsmUtils.parseLmkKeyFormat(tmkKeyHex, keyUsage);
            // A key that already parses as a key block is refused rather than sent to the HSM.
            // This KdhRuntimeException is not a RaptorImportException, so it passes through the
            // catch below unchanged.
            if (LMKKeyFormat.KEYBLOCK == lmkKeyFormat) {
                throw new KdhRuntimeException("Error translate tmk key variant to keyBlock format. Tmk key already in key block format");
            }

        } catch (RaptorImportException e) {
            // A key whose format cannot be parsed surfaces as the unchecked KdhRuntimeException,
            // keeping the original as the cause.
            throw new KdhRuntimeException(e.getMessage(), e);
        }

        try {
            // The result is wrapped under the key-block LMK (getKeyBlockLmkId), not the variant
            // LMK used for RSA key generation.
            TranslateVariantKeyToKeyBlockResponce defaultResponse = (TranslateVariantKeyToKeyBlockResponce) hsmService.sendMessage(new TranslateVariantKeyToKeyBlockCommand(key, keyUsage, getKeyBlockLmkId()));
            return defaultResponse.getKey();
        } catch (HsmException e) {
            throw new KdhRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Validates an LMK cell.
     *
     * @param lmkCellId ID of the cell.
     * @param lmkKeyFormat Tmk key format.
     * @throws HsmException Sending a command to an HSM failed with an error.
     */
    public void validateLmkCell(int lmkCellId, LMKKeyFormat lmkKeyFormat) throws HsmException {
        // The LMK cell is checked by asking the HSM to generate a throwaway TMK under it; the
        // generated key is discarded. A cell that is missing or of the wrong format makes the HSM
        // command fail.
        try {

            // The command family must match the cell's format: key-block cells get the key-block
            // generate command with a KeyUsage, variant cells the plain command with a KeyType.
            if (LMKKeyFormat.KEYBLOCK == lmkKeyFormat) {

                hsmService.sendMessage(new Generate3DESKeyKeyBlockCommand(KeyUsage.TMK, lmkCellId));
            } else {
                hsmService.sendMessage(new Generate3DESKeyCommand(KeyType.TMK, lmkCellId));
            }
        } catch (Exception e) {
            // Every failure, including runtime ones and casting problems, is reported as
            // HsmException with the original as cause.
            throw new HsmException(e.getMessage(), e);
        }
    }

    /**
     * Strings that are not "config." keys, or that have no entry in the bundle, come back
     * unchanged.
     */
    public String getTranslation(String id, Locale locale) {
        // For example "config.hsm.variant_lmk" is looked up in the "config" bundle, while
        // "hsm.lmk" is returned as given.
        if (!id.startsWith("config.")) {
            return id; // this is not an ID
        }

        try {
            return ResourceBundle.getBundle("config", locale).getString(id);
        } catch (MissingResourceException e) {
            return id;
        }
    }

    /**
     * Attaches an issued certificate to the pending type-2 key pair whose public key it carries.
     * The certificate must be signed by the type-1 certificate, and any earlier type-2 certificate
     * is removed first, so at most the rows matched here hold a host certificate afterwards.
     */
    @Override
    public void storeHostCertificate(String certificate) throws SQLException, GeneralKdhException {

        X509Certificate kdhCertificate;
        byte[] kdhPublicKey;
        try {
            kdhCertificate = CertUtils.readCertificate(certificate);
            // Takes the raw content of the SubjectPublicKeyInfo bit string, the same form as the
            // public_key bytes stored from the HSM response, so the two can be compared byte for
            // byte below.
            kdhPublicKey = org.bouncycastle.asn1.x509.Certificate.getInstance(kdhCertificate.getEncoded())
                    .getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        } catch (CertificateException e) {
            throw new GeneralKdhException("Incorrect PEM certificate specified", e);
        }

        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> cvList;
            // Only the first type-1 row with a certificate is used as the issuer, in whatever
            // order the adapter returns rows.
            cvList = adapter.search("kdh_cert",
                    Condition.and(Restriction.equal("cert_type", 1),
                            Restriction.isNotNull("certificate")
                    ),
                    null, null, ColumnRef.asList(new String[]{"certificate"}));
            if (cvList.isEmpty()) {
                throw new GeneralKdhException("No RKL certificate!");
            }
            X509Certificate rklCertificate;
            try {
                rklCertificate = CertUtils.readCertificate((String) cvList.get(0).getColumnValue("certificate"));
            } catch (CertificateException e) {
                throw new GeneralKdhException("Incorrect CA certificate in DB", e);
            }
            try {
                // Checks the certificate's signature against the type-1 public key; validity dates
                // are not checked here.
                kdhCertificate.verify(rklCertificate.getPublicKey());
            } catch (InvalidKeyException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
                throw new GeneralKdhException("KDH certificate doesn't correspond to existing CA certificate", e);
            }

            // Existing type-2 rows that already hold a certificate are removed before the new one
            // is assigned, so the previously issued host certificate and its key pair are dropped.
            adapter.delete("kdh_cert",
                    Condition.and(Restriction.equal("cert_type", 2),
                            Restriction.isNotNull("certificate")));
            // Candidates are type-2 rows still without a certificate; their request column is not
            // considered.
            cvList = adapter.search("kdh_cert",
                    Condition.and(Restriction.equal("cert_type", 2),
                            Restriction.isNull("certificate")
                    ),
                    null, null, ColumnRef.asList(new String[]{"__id__", "public_key"}));
            // Only pending type-2 rows whose public key matches the certificate receive it. That
            // includes rows holding only a key pair.
            boolean matched = false;
            for (ColumnValues cv : cvList) {
                if (Arrays.equals(kdhPublicKey, (byte[]) cv.getColumnValue("public_key"))) {
                    adapter.update("kdh_cert", cv.getId(), new ColumnValues("certificate", certificate));
                    matched = true;
                }
            }
            // No commit is reached when nothing matched, so the exception leaves the deletion
            // above uncommitted on this adapter.
            if (!matched) {
                throw new GeneralKdhException("KDH certificate doesn't correspond to any pending key pair");
            }
            adapter.commit();
        }
    }

    /**
     * Same flow as generateCsr, except that the newest type-2 row without a certificate is reused
     * even if a request was already written to it, and neither key_id nor csr_created is stored.
     * Rows created here therefore cannot be found by key_id in importCertificate.
     */
    @Deprecated
    @Override
    public String createHostCertificateRequest() throws HsmException, SQLException {
        byte[] privateKey = null;
        byte[] publicKey = null;
        long recordId = 0;

        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Rows come newest first by __id__, so index 0 is the key pair to reuse and every
            // older pending row is deleted.
            List<ColumnValues> cvList = adapter.search("kdh_cert",
                    Condition.and(new Restriction(new ColumnRef("certificate"), null, Restriction.Type.is_null),
                            new Restriction(new ColumnRef("cert_type"), 2, Restriction.Type.eq)
                    ),
                    Arrays.asList(new Order("__id__", Order.Type.desc)),
                    null,
                    Arrays.asList(new ColumnRef("__id__"), new ColumnRef("private_key"), new ColumnRef("public_key")));
            if (!cvList.isEmpty()) {
                privateKey = (byte[]) cvList.get(0).getColumnValue("private_key");
                publicKey = (byte[]) cvList.get(0).getColumnValue("public_key");
                recordId = cvList.get(0).getId();
                if (cvList.size() > 1) {
                    for (int i = 1; i < cvList.size(); i++) {
                        adapter.delete("kdh_cert", cvList.get(i).getId());
                    }
                    adapter.commit();
                }
            }
        } catch (SQLException e) {
            throw new SQLException("Error searching for CRT requests", e);
        }

        // A key pair is generated only when no reusable row exists or when either stored key
        // column is null.
        if (privateKey == null || publicKey == null) {
            logger.info("Generating new RSA key pair for KDH certificate");
            // Creates a 2048-bit signing-only RSA pair under the variant LMK; the private key
            // comes back encrypted by the HSM and is stored as received.
            GenerateRSAKeyPairResponse keyResponse = (GenerateRSAKeyPairResponse) hsmService.sendMessage(
                    new GenerateRSAKeyPairCommand(GenerateRSAKeyPairCommand.KeyType.SIGN_ONLY,
                            2048,
                            GenerateRSAKeyPairCommand.EncRule.TWO_COMPLEMENT,
                            currentConfig.getLmkId()));
            privateKey = keyResponse.getPrivateKey();
            publicKey = keyResponse.getPublicKey();
            try (DatabaseAdapter adapter = dbManager.openConnection()) {
                recordId = adapter.insert("kdh_cert", new ColumnValues("private_key", privateKey,
                        "public_key", publicKey,
                        "lmk_id", currentConfig.getLmkId(),
                        "cert_type", 2));
                adapter.commit();
            } catch (SQLException e) {
                throw new SQLException("Error storing key pair to DB", e);
            }
        }

        String name = "CN=KDH,O=Sample Org,OU=DRPP,L=Moscow,C=RU";
        try {
            AlgorithmNameFinder nameFinder = new DefaultAlgorithmNameFinder();
            // Guards that Bouncy Castle maps the rsaEncryption OID to "RSA" before the request is
            // built with it.
            if (!nameFinder.getAlgorithmName(PKCSObjectIdentifiers.rsaEncryption).contentEquals("RSA")) {
                throw new HsmException("Key Algorithm " + nameFinder.getAlgorithmName(PKCSObjectIdentifiers.rsaEncryption) + " not supported");
            }
            // The private key never leaves its HSM-encrypted form; signing is delegated to the HSM
            // when the builder calls getSignature.
            ContentSigner signer = new HsmContentSigner(privateKey);
            SubjectPublicKeyInfo subjPubKeyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), publicKey);

            ExtensionsGenerator extGen = new ExtensionsGenerator();
            extGen.addExtension(Extension.basicConstraints,
                    true,
                    new BasicConstraints(false));
            extGen.addExtension(Extension.keyUsage,
                    true,
                    new org.bouncycastle.asn1.x509.KeyUsage(org.bouncycastle.asn1.x509.KeyUsage.digitalSignature));
            // BcX509ExtensionUtils hashes the public key bit string with the supplied SHA-1
            // calculator to form the subject key identifier.
            BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils(new Sha1DigestCalculator());
            SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(subjPubKeyInfo);
            extGen.addExtension(Extension.subjectKeyIdentifier,
                    false,
                    subjectKeyIdentifier);
            // The extensions go into a PKCS#9 extensionRequest attribute so the issuing CA can
            // copy them: end-entity basic constraints, critical digitalSignature key usage, and
            // the subject key identifier.
            PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(new X500Name(name), subjPubKeyInfo)
                    .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());

            PKCS10CertificationRequest certRequest = b.build(signer);
            String pemCRR = "-----BEGIN CERTIFICATE REQUEST-----\r\n";
            // Chunked Base64 splits the DER into lines, so the END marker lands on its own line
            // after the encoded body.
            pemCRR += new String(Base64.encodeBase64(certRequest.getEncoded(), true));
            pemCRR += "-----END CERTIFICATE REQUEST-----";

            // Writes the PEM request onto the row that supplied or received the key pair, so
            // recordId must be set by one of the two branches above.
            try (DatabaseAdapter adapter = dbManager.openConnection()) {
                adapter.update("kdh_cert",
                        recordId,
                        new ColumnValues("request", pemCRR));
                adapter.commit();
            }

            return pemCRR;
        } catch (UncheckedHsmException e) {
            throw new HsmException("Error creating certificate request", e.getCause());
        } catch (IOException e) {
            throw new HsmException("Error creating certificate request", e);
        }
    }

    /**
     * Replaces unused key pairs with a fresh one. Only type-2 rows with neither request nor
     * certificate are deleted, so requests in progress and issued certificates keep their rows.
     */
    public void regenerateRSAKeyPair() throws SQLException, GeneralKdhException {
        logger.info("Generating new RSA key pair.");
        // The HSM call happens before the database is opened, so a failed generation leaves the
        // table unchanged.
        GenerateRSAKeyPairResponse keyResponse = (GenerateRSAKeyPairResponse) hsmService.sendMessage(
                new GenerateRSAKeyPairCommand(GenerateRSAKeyPairCommand.KeyType.SIGN_ONLY, 
                        2048, 
                        GenerateRSAKeyPairCommand.EncRule.TWO_COMPLEMENT, 
                        currentConfig.getLmkId()));
        try (DatabaseAdapter adapter = dbManager.openConnection()) {

            adapter.delete("kdh_cert", Condition.and(
                    Restriction.isNull(new ColumnRef("certificate")),
                    Restriction.isNull(new ColumnRef("request")),
                    Restriction.equal(new ColumnRef("cert_type"), 2)));

            adapter.insert("kdh_cert", new ColumnValues("private_key", keyResponse.getPrivateKey(),
                    "public_key", keyResponse.getPublicKey(),
                    "lmk_id", currentConfig.getLmkId(),
                    "cert_type", 2));
            adapter.commit();
        } catch (SQLException e) {
            throw new SQLException("Error storing key pair to DB", e);
        }
    }

    /**
     * Replaces every kdh_cert row of the given cert_type with one row holding the PEM text. The
     * certificate is only parsed, not verified, and key_id, issuer_key_id and validity columns
     * stay empty, so importCertificate and importCRL cannot find such rows by key_id.
     */
    private void doStoreCertificate(String certificate, int level) throws SQLException, GeneralKdhException {
        try {
            CertUtils.readCertificate(certificate);
        } catch (CertificateException e) {
            throw new GeneralKdhException("Incorrect certificate supplied", e);
        }

        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Deleting the whole level first keeps at most one row per level when certificates are
            // stored through this method.
            adapter.delete("kdh_cert",
                    Restriction.equal("cert_type", level));

            // lmk_id is 0 because these rows carry no HSM key.
            adapter.insert("kdh_cert",
                    new ColumnValues("certificate", certificate,
                            "lmk_id", 0,
                            "cert_type", level));
            adapter.commit();
        }
    }

    @Override
    public void storeRootCertificate(String certificate) throws SQLException, GeneralKdhException {
        doStoreCertificate(certificate, 0);
    }

    @Override
    public void storeRKLCertificate(String certificate) throws SQLException, GeneralKdhException {
        doStoreCertificate(certificate, 1);
    }

    /**
     * Returns the first type-0 row's certificate, or null when there is none; with several type-0
     * rows the one returned depends on the adapter's row order.
     */
    public String getRootCertificate() throws SQLException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> cvList;
            cvList = adapter.search("kdh_cert",
                    Restriction.equal("cert_type", 0),
                    null,
                    null,
                    ColumnRef.asList(new String[]{
                            "certificate"
                            }));
            if (cvList.isEmpty()) {
                return null;
            }
            return (String) cvList.get(0).getColumnValue("certificate");
        }
    }

    /**
     * Same lookup as getRootCertificate for cert_type 1; storeHostCertificate uses this level as
     * the issuer of the host certificate.
     */
    public String getRKLCertificate() throws SQLException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> cvList;
            cvList = adapter.search("kdh_cert",
                    Restriction.equal("cert_type", 1),
                    null,
                    null,
                    ColumnRef.asList(new String[]{
                            "certificate"
                            }));
            if (cvList.isEmpty()) {
                return null;
            }
            return (String) cvList.get(0).getColumnValue("certificate");
        }
    }

    public String getKDHCertificate() throws SQLException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> cvList;
            // Rows are not filtered on the certificate column, so the value may be null when the
            // first type-2 row is still a bare key pair or request.
            cvList = adapter.search("kdh_cert",
                    Restriction.equal("cert_type", 2),
                    null,
                    null,
                    ColumnRef.asList(new String[]{
                            "certificate"
                            }));
            if (cvList.isEmpty()) {
                return null;
            }
            return (String) cvList.get(0).getColumnValue("certificate");
        }
    }

    @Override
    public boolean isKDHCertificateRequestIssued() throws SQLException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Counts every type-2 row, so a bare key pair created by regenerateRSAKeyPair also
            // makes this true.
            return adapter.count("kdh_cert",
                    Restriction.equal("cert_type", 2)) > 0;
        }
    }

    /**
     * Returns the first CRL from getActualCRLList, or null when none is stored or none parses. The
     * cached currentCRL is used only when the search throws SQLException.
     */
    @Override
    public X509CRL getActualCRL() {
        try {
            List<X509CRL> crls = getActualCRLList();
            return (crls == null || crls.isEmpty()) ? null : crls.get(0);
        } catch (SQLException e) {
            logger.error("CRL search failed.", e);
            return currentCRL;
        }
    }

    /**
     * Looks up the CRL stored for one issuer key identifier. Returns null when there is no row,
     * when the stored text does not parse, on database errors, or when the CRL's nextUpdate has
     * passed; a CRL without nextUpdate never counts as expired here.
     */
    public X509CRL findCRL(String issuerKeyIdentifier) {
        X509CRL crl = null;
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> cvList = adapter.search("crls",
                    Restriction.equal("issuer_key_id", issuerKeyIdentifier), null, new Limit(1));
            if (!cvList.isEmpty()) {
                try {
                    crl = CertUtils.readCRL((String) cvList.get(0).getColumnValue("crl"));
                } catch (CRLException | CertificateException e) {
                    logger.error("CRL is incorrect!", e);
                }
            } else {
                logger.error("No CRL is set!");
            }
        } catch (SQLException e) {
            logger.error("CRL search failed.", e);
            return null;
        }
        if (crl != null) {
            if (crl.getNextUpdate() != null
                    && crl.getNextUpdate().before(new Date()))
                return null;
        }
        return crl;
    }

    /**
     * Returns null, not an empty list, when the crls table has no rows. Limit(1) reads one row, so
     * the list holds at most one CRL, and none if that row fails to parse. Expiry is not checked.
     */
    public List<X509CRL> getActualCRLList() throws SQLException {
        List<X509CRL> result = null;
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> cvList = adapter.search("crls",
                    (Condition) null, null, new Limit(1));
            if (!cvList.isEmpty()) {
                result = new ArrayList<>(cvList.size());
                for (ColumnValues cv : cvList) {
                    try {
                        X509CRL crl = CertUtils.readCRL((String) cv.getColumnValue("crl"));
                        result.add(crl);
                    } catch (CRLException | CertificateException e) {
                        logger.error("CRL is incorrect!", e);
                    }
                }
            } else {
                logger.error("No CRL is set!");
            }
        }
        return result;
    }

    /**
     * Resolves a device to its host signing key: the device row's kdh_key_id is matched against
     * key_id of a type-2 row that already has a certificate. Returns null when the device row is
     * missing or no certified key pair matches.
     */
    public KDHPrivateKey getKDHPrivateKey(Long deviceId) throws SQLException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            ColumnValues cv = adapter.getById("devices", deviceId, ColumnRef.asList(new String[]{
                    "kdh_key_id"
            }));
            if(cv == null){
                return null;
            }
                
            String kdhKeyId = (String) cv.getColumnValue("kdh_key_id");
            // A row that is only a request does not qualify, so a device bound to a key id gets a
            // key only after the certificate has been imported.
            List<ColumnValues> cvList = adapter.search("kdh_cert", 
                    (Condition) Condition.and(
                            Restriction.equal("cert_type", 2), 
                            Restriction.isNotNull("certificate"), 
                            Restriction.equal("key_id", kdhKeyId)), 
                    null, null, ColumnRef.asList(new String[]{
                                "private_key",
                                "private_key_keyblock",
                                "__id__"}));
            if (cvList.isEmpty()) {
                return null;
            }
            byte[] variantPrivateKey = (byte[]) cvList.get(0).getColumnValue("private_key");
            byte[] keyBlockPrivateKey = (byte[]) cvList.get(0).getColumnValue("private_key_keyblock");
            // The row id is returned with the keys so a caller can store a translated key block
            // via updateCertificateKeyBlockPrivateKey on the same row.
            Long certID = cvList.get(0).getId();
            return new KDHPrivateKey(variantPrivateKey, keyBlockPrivateKey, certID);
        }
    }
    
    /**
     * Re-wraps an HSM-encrypted RSA private key from the variant LMK into key-block form under
     * getKeyBlockLmkId; the result suits the private_key_keyblock column.
     */
    public byte[] translateRSAPrivateKeyToKeyBlock(byte[] privateKey) throws HsmException {
        TranslatePrivateKeyRSAToKeyBlockRSAResponce privateKeyRSAToKeyBlockRSAResponce =  (TranslatePrivateKeyRSAToKeyBlockRSAResponce)hsmService.sendMessage(
                new TranslatePrivateKeyRSAToKeyBlockRSACommand(privateKey,
                        getKeyBlockLmkId()));
        return privateKeyRSAToKeyBlockRSAResponce.getRsaPrivateKeyKeyBlock();
    }

    /**
     * Overwrites only private_key_keyblock on the given kdh_cert row; the variant private_key
     * stays in place.
     */
    public void updateCertificateKeyBlockPrivateKey(byte[] keyBlockPrivateKey, Long certificateID) throws SQLException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            adapter.update("kdh_cert", 
                    certificateID, 
                    new ColumnValues("private_key_keyblock", keyBlockPrivateKey));
            adapter.commit();
        }
    
    }

    @Override
    public int getLmkId() {
        return currentConfig.getLmkId();
    }

    @Override
    public int getKeyBlockLmkId() {
        return currentConfig.getKeyBlockLmkId();
    }

    //setters
    public void setDbManager(AppDatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    public void setHsmService(HsmService hsmService) {
        this.hsmService = hsmService;
    }

    /**
     * Validates a PEM CRL against the stored type-0 certificate's public key, then makes it the
     * only row in crls and caches it. Parsing and signature failures become GeneralKdhException.
     * Unlike importCRL, no issuer_key_id is stored, so findCRL cannot locate a CRL saved this way.
     */
    @Override
    public void storeCLR(String clr) throws SQLException, GeneralKdhException {
        X509CRL revocationList;
        try {
            revocationList = CertUtils.readCRL(clr);
            String rootCertificatePEM = getRootCertificate();
            if (null == rootCertificatePEM) {
                throw new GeneralKdhException("CA certificate was not set");
            }
            X509Certificate rootCertificate = CertUtils.readCertificate(rootCertificatePEM);
            // Only the signature is checked; a CRL whose nextUpdate has already passed is still
            // accepted.
            revocationList.verify(rootCertificate.getPublicKey());
            try (DatabaseAdapter adapter = dbManager.openConnection()) {
                // A null condition deletes every CRL row, including those stored per issuer by
                // importCRL.
                adapter.delete("crls", (Condition)null);
                adapter.insert("crls", new ColumnValues(
                        "crl", clr));
                adapter.commit();
            }
            // The cache is updated only after the commit succeeds, so a database error leaves the
            // previous cached CRL in place.
            currentCRL = revocationList;
        } catch (CRLException | CertificateException e) {
            throw new GeneralKdhException("Incorrect PEM CLR specified", e);
        } catch (GeneralSecurityException e) {
            throw new GeneralKdhException("CLR error", e);
        }
    }

    /**
     * Places a PEM certificate into the chain by its key identifiers. A certificate whose subject
     * and authority key ids are equal becomes a type-0 row; one issued by a type-0 row becomes a
     * type-1 row; one issued by a type-1 row is written onto the type-2 request row with the same
     * key_id. The certificate must be within its validity period, and its key id must not already
     * belong to a stored certificate.
     */
    @Override
    public void importCertificate(String certificate) throws SQLException, GeneralKdhException {
        X509Certificate cert = null;
        try {
            cert = CertUtils.readCertificate(certificate);
        } catch (CertificateException e) {
            throw new GeneralKdhException("Incorrect certificate supplied", e);
        }

        // The key id text from CertUtils is compared directly with key_id values, so it must have
        // the same form as the lowercase hex written by generateCsr.
        String subjectKeyIdentifier = CertUtils.getSubjectKeyIdentifier(cert);
        if (null == subjectKeyIdentifier) {
            throw new GeneralKdhException("Certificate hasn't Subject Key Identifier extension with oid 2.5.29.14");
        }
        String issuerKeyIdentifier = CertUtils.getAuthorityKeyIdentifier(cert);
        if (null == issuerKeyIdentifier) {
            throw new GeneralKdhException("Certificate hasn't Issuer Key Identifier extension with oid 2.5.29.35");
        }
        Date currDate = new Date();
        // For example a certificate valid from January to December is refused before January and
        // after December.
        if (currDate.before(cert.getNotBefore()) || currDate.after(cert.getNotAfter())) {
            throw new GeneralKdhException(String.format("Certificate has incorrect validity period from %s to %s", cert.getNotBefore(), cert.getNotAfter()));
        }

        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Counts rows of any type holding a certificate with this key id, so the same
            // certificate cannot be imported twice at different levels.
            int certCnt = adapter.count("kdh_cert",
                    Condition.and(
                            Restriction.isNotNull(new ColumnRef("certificate")),
                            Restriction.equal(new ColumnRef("key_id"), subjectKeyIdentifier)
                    ));
            if (certCnt > 0) {
                throw new GeneralKdhException("Certificate with Subject Key Identifier " + subjectKeyIdentifier + " exists");
            }
            // Equal identifiers are taken as a top-level certificate; its signature is not
            // verified, since there is no stored issuer to check it against.
            if (subjectKeyIdentifier.equals(issuerKeyIdentifier)) {
                adapter.insert("kdh_cert", new ColumnValues(
                        "certificate", certificate,
                        "lmk_id", 0,
                        "cert_type", 0,
                        "key_id", subjectKeyIdentifier,
                        "issuer_key_id", issuerKeyIdentifier,
                        "not_before", cert.getNotBefore().getTime(),
                        "not_after", cert.getNotAfter().getTime()
                ));
            } else {
                List<ColumnValues> cvList;
                // The issuer must be a type-0 or type-1 row with a certificate; type-2 host
                // certificates are never accepted as issuers.
                cvList = adapter.search("kdh_cert",
                        Condition.and(
                                Restriction.notEqual("cert_type", 2),
                                Restriction.isNotNull("certificate"),
                                Restriction.equal("key_id", issuerKeyIdentifier)
                        ),
                        null,
                        null,
                        ColumnRef.asList(new String[]{
                                "__id__",
                                "cert_type",
                                "certificate"}));
                if (cvList.isEmpty()) {
                    throw new GeneralKdhException("Parent certificate with Subject Key Identifier " + issuerKeyIdentifier + " not found.");
                }
                if (cvList.size() > 1) {
                    throw new GeneralKdhException("Multiple parent certificate with Subject Key Identifier " + issuerKeyIdentifier + " found.");
                }
                X509Certificate issuerCertificate;
                try {
                    issuerCertificate = CertUtils.readCertificate((String) cvList.get(0).getColumnValue("certificate"));
                } catch (CertificateException e) {
                    throw new GeneralKdhException("Incorrect issuer certificate in DB", e);
                }
                try {
                    // Signature check against the issuer's public key; a failure aborts before
                    // anything is written.
                    cert.verify(issuerCertificate.getPublicKey());
                } catch (InvalidKeyException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
                    throw new GeneralKdhException("Certificate doesn't correspond to existing issuer certificate", e);
                }

                // The issuer's level decides the new row: a type-0 issuer yields a new type-1 row,
                // any other issuer means this is a host certificate for an existing request.
                int type = (Integer) cvList.get(0).getColumnValue("cert_type");
                if (type == 0) {
                    adapter.insert("kdh_cert", new ColumnValues(
                            "certificate", certificate,
                            "lmk_id", 0,
                            "cert_type", 1,
                            "key_id", subjectKeyIdentifier,
                            "issuer_key_id", issuerKeyIdentifier,
                            "not_before", cert.getNotBefore().getTime(),
                            "not_after", cert.getNotAfter().getTime()
                    ));
                } else {
                    // The request row must carry both a request and the key_id written by
                    // generateCsr; rows from createHostCertificateRequest have no key_id and never
                    // match.
                    List<ColumnValues> reqList = adapter.search("kdh_cert",
                            Condition.and(
                                    Restriction.equal("cert_type", 2),
                                    Restriction.isNotNull("request"),
                                    Restriction.equal("key_id", subjectKeyIdentifier)
                            ),
                            null,
                            null,
                            ColumnRef.asList(new String[]{
                                    "__id__"
                            }));
                    if (reqList.isEmpty()) {
                        throw new GeneralKdhException("CSR with Subject Key Identifier " + subjectKeyIdentifier + " not found.");
                    }
                    if (reqList.size() > 1) {
                        throw new GeneralKdhException("Multiple CSR with Subject Key Identifier " + subjectKeyIdentifier + " found.");
                    }
                    // The certificate is added to the request row, so the HSM-encrypted key pair
                    // stays in the same row and getKDHPrivateKey can find it by key_id.
                    adapter.update("kdh_cert", reqList.get(0).getId(), new ColumnValues(
                            "certificate", certificate,
                            "issuer_key_id", issuerKeyIdentifier,
                            "not_before", cert.getNotBefore().getTime(),
                            "not_after", cert.getNotAfter().getTime()
                    ));
                }
            }
            adapter.commit();
        }
    }

    /**
     * Stores a PEM CRL for its issuer, keyed by the CRL's authority key identifier. The CRL must
     * not be past nextUpdate, and its signature must verify against exactly one stored type-0 or
     * type-1 certificate with that key id. An existing CRL from the same issuer is replaced,
     * otherwise a row is inserted. currentCRL is not updated here.
     */
    @Override
    public void importCRL(String crl) throws SQLException, GeneralKdhException {
        X509CRL c = null;
        try {
            c = CertUtils.readCRL(crl);
        } catch (CertificateException | CRLException e) {
            throw new GeneralKdhException("Incorrect CRL supplied", e);
        }
        String issuerKeyIdentifier = CertUtils.getAuthorityKeyIdentifier(c);
        if (null == issuerKeyIdentifier) {
            throw new GeneralKdhException("CRL hasn't Issuer Key Identifier extension with oid 2.5.29.35");
        }
        // A CRL without nextUpdate is accepted, matching the rule in findCRL.
        if (c.getNextUpdate() != null && c.getNextUpdate().before(new Date())) {
            throw new GeneralKdhException("CRL expired");
        }
        
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> issuerList = adapter.search("kdh_cert",
                    Condition.and(
                            Restriction.notEqual("cert_type", 2),
                            Restriction.isNotNull("certificate"),
                            Restriction.equal("key_id", issuerKeyIdentifier)
                    ),
                    null,
                    null,
                    ColumnRef.asList(new String[]{
                            "__id__",
                            "cert_type",
                            "certificate"}));
            if (issuerList.isEmpty()) {
                throw new GeneralKdhException("Issuer certificate with Subject Key Identifier " + issuerKeyIdentifier + " not found.");
            }
            if (issuerList.size() > 1) {
                throw new GeneralKdhException("Multiple issuer certificate with Subject Key Identifier " + issuerKeyIdentifier + " found.");
            }
            X509Certificate issuerCertificate;
            try {
                issuerCertificate = CertUtils.readCertificate((String) issuerList.get(0).getColumnValue("certificate"));
            } catch (CertificateException e) {
                throw new GeneralKdhException("Incorrect issuer certificate in DB", e);
            }
            try {
                c.verify(issuerCertificate.getPublicKey());
            } catch (CRLException | InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
                throw new GeneralKdhException("CRL doesn't correspond to existing issuer certificate", e);
            }

            // issuer_key_id keeps one CRL row per issuer; a second matching row means the table
            // breaks that rule, and the import stops.
            List<ColumnValues> crlList = adapter.search("crls",
                    Condition.and(
                            Restriction.equal("issuer_key_id", issuerKeyIdentifier)
                    ),
                    null,
                    null,
                    ColumnRef.asList(new String[]{
                            "__id__",
                    }));
            if (crlList.size() > 1) {
                throw new GeneralKdhException("Multiple CRL with Issuer Key Identifier " + issuerKeyIdentifier + " found.");
            }
            if (crlList.isEmpty()) {
                adapter.insert("crls", new ColumnValues(
                        "crl", crl,
                        "issuer_key_id", issuerKeyIdentifier));
            } else {
                adapter.update("crls", crlList.get(0).getId(), new ColumnValues(
                        "crl", crl));
            }
            adapter.commit();
        }
    }

    /**
     * Returns the stored PEM text of one kdh_cert row; the value is null when that row holds only
     * a key pair or request.
     */
    @Override
    public String exportCertificate(Long certificateId) throws SQLException, GeneralKdhException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {

            ColumnValues certValues = adapter.getById("kdh_cert", certificateId, ColumnRef.asList(new String[]{
                        "certificate"
                    }));

            return (String) certValues.getColumnValue("certificate");
        }
    }

    @Override
    public String exportCRL(Long clrId) throws SQLException, GeneralKdhException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {

            ColumnValues crlValues = adapter.getById("crls", clrId, ColumnRef.asList(new String[]{
                        "crl"
                    }));

            return (String) crlValues.getColumnValue("crl");
        }
    }

    /**
     * Deletes a certificate row along with what depends on it. Deleting a type-1 row also removes
     * the issued host certificate rows and CRLs keyed to its key_id. Deleting a type-0 row does
     * that for each type-1 child, removes those children, then removes the root's own CRLs.
     * Pending type-2 rows without a certificate are never removed here.
     */
    @Override
    public void deleteCertificate(Long certificateId) throws SQLException, GeneralKdhException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {

            ColumnValues certValues = adapter.getById("kdh_cert", certificateId, ColumnRef.asList(new String[]{
                        "cert_type",
                        "key_id"
                    }));

            // The Object column value is unboxed with an int cast, so cert_type must come back as
            // an Integer.
            if (1 == (int) certValues.getColumnValue("cert_type")) {
                adapter.delete("kdh_cert",
                    Condition.and(
                        Restriction.equal("cert_type", 2),
                        Restriction.isNotNull("certificate"),
                        Restriction.equal("issuer_key_id", certValues.getColumnValue("key_id"))));
                adapter.delete("crls",
                    Condition.and(
                        Restriction.equal("issuer_key_id", certValues.getColumnValue("key_id"))));
            } else if (0 == (int) certValues.getColumnValue("cert_type")) {
                // Only type-1 children with a certificate whose issuer_key_id equals the root's
                // key_id are found; rows stored through doStoreCertificate have no issuer_key_id
                // and are left in place.
                List<ColumnValues> rklCertList = adapter.search("kdh_cert",
                        Condition.and(
                                Restriction.equal("cert_type", 1),
                                Restriction.isNotNull("certificate"),
                                Restriction.equal("issuer_key_id", certValues.getColumnValue("key_id"))
                        ),
                        null,
                        null,
                        ColumnRef.asList(new String[]{
                                "__id__",
                                "key_id",
                        }));
                // Each child's host certificates and CRLs are removed before the child itself, all
                // in one commit with the root deletion.
                for (ColumnValues rklCert : rklCertList) {
                    adapter.delete("kdh_cert",
                        Condition.and(
                            Restriction.equal("cert_type", 2),
                            Restriction.isNotNull("certificate"),
                            Restriction.equal("issuer_key_id", rklCert.getColumnValue("key_id"))));
                    adapter.delete("crls",
                        Condition.and(
                            Restriction.equal("issuer_key_id", rklCert.getColumnValue("key_id"))));
                    adapter.delete("kdh_cert", rklCert.getId());
                }
                adapter.delete("crls",
                    Condition.and(
                        Restriction.equal("issuer_key_id", certValues.getColumnValue("key_id"))));
            }            
            // The row itself is deleted whatever its type, after any dependent rows.
            adapter.delete("kdh_cert", certificateId);

            adapter.commit();
        }
    }

    /**
     * Creates a certificate request for the host key. It reuses the newest type-2 row that has
     * neither request nor certificate, or generates a new HSM key pair, then builds and HSM-signs
     * a PKCS#10 request. The PEM request, the hex subject key identifier as key_id and the
     * creation time are written to that row, which is how importCertificate later finds it.
     */
    @Override
    public String generateCsr() throws SQLException, GeneralKdhException {
        byte[] privateKey = null;
        byte[] publicKey = null;
        long recordId = 0;

        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Rows already holding a request are excluded, so each call produces a request on a
            // different key pair unless regenerateRSAKeyPair supplied a bare one.
            List<ColumnValues> cvList = adapter.search("kdh_cert",
                    Condition.and(
                            Restriction.isNull(new ColumnRef("certificate")),
                            Restriction.isNull(new ColumnRef("request")),
                            Restriction.equal(new ColumnRef("cert_type"), 2)
                    ),
                    Arrays.asList(new Order("__id__", Order.Type.desc)),
                    null,
                    Arrays.asList(new ColumnRef("__id__"), new ColumnRef("private_key"), new ColumnRef("public_key")));
            if (!cvList.isEmpty()) {
                privateKey = (byte[]) cvList.get(0).getColumnValue("private_key");
                publicKey = (byte[]) cvList.get(0).getColumnValue("public_key");
                recordId = cvList.get(0).getId();
                // Only the newest bare key pair is kept; older ones are deleted and committed
                // before any HSM work starts.
                if (cvList.size() > 1) {
                    for (int i = 1; i < cvList.size(); i++) {
                        adapter.delete("kdh_cert", cvList.get(i).getId());
                    }
                    adapter.commit();
                }
            }
        } catch (SQLException e) {
            throw new SQLException("Error searching for CRT requests", e);
        }

        // Either stored key being null leads to a fresh pair, while the reused row id is kept in
        // recordId only for a full pair.
        if (privateKey == null || publicKey == null) {
            logger.info("Generating new RSA key pair for KDH certificate");
            GenerateRSAKeyPairResponse keyResponse = (GenerateRSAKeyPairResponse) hsmService.sendMessage(
                    new GenerateRSAKeyPairCommand(GenerateRSAKeyPairCommand.KeyType.SIGN_ONLY, 
                            2048, 
                            GenerateRSAKeyPairCommand.EncRule.TWO_COMPLEMENT, 
                            currentConfig.getLmkId()));
            privateKey = keyResponse.getPrivateKey();
            publicKey = keyResponse.getPublicKey();
            try (DatabaseAdapter adapter = dbManager.openConnection()) {
                recordId = adapter.insert("kdh_cert", new ColumnValues("private_key", privateKey,
                        "public_key", publicKey,
                        "lmk_id", currentConfig.getLmkId(),
                        "cert_type", 2));
                adapter.commit();
            } catch (SQLException e) {
                throw new SQLException("Error storing key pair to DB", e);
            }
        }

        String name = "CN=KDH,O=Sample Org,OU=DRPP,L=Moscow,C=RU";
        try {
            AlgorithmNameFinder nameFinder = new DefaultAlgorithmNameFinder();
            if (!nameFinder.getAlgorithmName(PKCSObjectIdentifiers.rsaEncryption).contentEquals("RSA")) {
                throw new HsmException("Key Algorithm " + nameFinder.getAlgorithmName(PKCSObjectIdentifiers.rsaEncryption) + " not supported");
            }
            // A new signer per call means its buffer holds only this request's bytes when
            // getSignature runs.
            ContentSigner signer = new HsmContentSigner(privateKey);
            SubjectPublicKeyInfo subjPubKeyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), publicKey);
            ExtensionsGenerator extGen = new ExtensionsGenerator();
            extGen.addExtension(Extension.basicConstraints,
                    true,
                    new BasicConstraints(false));
            extGen.addExtension(Extension.keyUsage,
                    true,
                    new org.bouncycastle.asn1.x509.KeyUsage(org.bouncycastle.asn1.x509.KeyUsage.digitalSignature));
            // The subject key identifier is computed once here and used both in the request
            // extension and as key_id below, so the stored key_id equals the identifier the CA is
            // asked to copy.
            BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils(new Sha1DigestCalculator());
            SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(subjPubKeyInfo);
            extGen.addExtension(Extension.subjectKeyIdentifier,
                    false,
                    subjectKeyIdentifier);
            PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(new X500Name(name), subjPubKeyInfo)
                    .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());

            PKCS10CertificationRequest certRequest = b.build(signer);
            String pemCRR = "-----BEGIN CERTIFICATE REQUEST-----\r\n";
            pemCRR += new String(Base64.encodeBase64(certRequest.getEncoded(), true));
            pemCRR += "-----END CERTIFICATE REQUEST-----";
            // Hex.encode yields lowercase hex, e.g. bytes 0x0A 0xFF become "0aff";
            // importCertificate compares key ids as text.
            byte[] keyIdentifier = subjectKeyIdentifier.getKeyIdentifier();
            String key = new String(Hex.encode(keyIdentifier));
            
            // The row update runs only after the request is built and signed, so a failed HSM
            // signature leaves the row as a bare key pair that the next call will reuse.
            try (DatabaseAdapter adapter = dbManager.openConnection()) {
                adapter.update("kdh_cert",
                        recordId,
                        new ColumnValues("request", pemCRR,
                                "key_id", key,
                                "csr_created", new Date()));
                adapter.commit();
            }

            return pemCRR;
        } catch (UncheckedHsmException e) {
            throw new HsmException("Error creating certificate request", e.getCause());
        } catch (IOException e) {
            throw new HsmException("Error creating certificate request", e);
        }
    }
    
    /**
     * Returns the PEM request text of one kdh_cert row, or null when that row has no request.
     */
    @Override
    public String exportCsr(Long csrId) throws SQLException, GeneralKdhException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {

            ColumnValues csrValue = adapter.getById("kdh_cert", csrId, ColumnRef.asList(new String[]{
                        "request"
                    }));

            return (String) csrValue.getColumnValue("request");
        }
    }
    
    /**
     * Removes a request row only while no certificate has been attached to it; the HSM key pair in
     * that row is deleted along with it.
     */
    @Override
    public void deleteCsr(Long csrId) throws SQLException, GeneralKdhException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {

            ColumnValues csrValue = adapter.getById("kdh_cert", csrId);

            // getById is called without a column list here, so the certificate column is read from
            // the full row.
            if (null != csrValue.getColumnValue("certificate")) {
                throw new GeneralKdhException("Certificate for CSR has been imported. Operation to delete CSR forbidden");
            }
            adapter.delete("kdh_cert", csrId);
            adapter.commit();
        }
    }
    
    /**
     * Content signer that buffers the data and has it signed by an HSM.
     */
    private class HsmContentSigner implements ContentSigner {

        /**
         * HSM-encrypted private key under the variant LMK; the HSM decrypts it internally for each
         * signature.
         */
        private byte[] privateKey;
        /**
         * Bouncy Castle writes the encoded request body here before calling getSignature; it is
         * never reset, so one instance signs one request.
         */
        private ByteArrayOutputStream buf = new ByteArrayOutputStream();

        public HsmContentSigner(byte[] privateKey) {
            this.privateKey = privateKey;
        }

        /**
         * Declares SHA-256 with RSA in the request; CreateRSASignature gets no algorithm argument
         * here, so its output must be that kind of signature for the request to verify.
         */
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
        }

        public OutputStream getOutputStream() {
            return buf;
        }

        /**
         * Sends buffered data to an HSM for signing.
         *
         * @return The RSA signature.
         */
        public byte[] getSignature() {
            RSASignatureResponse response;
            try {
                // The whole buffered body is sent, and the HSM uses the LMK id current at signing
                // time, which must be the one the key pair was generated under.
                response = (RSASignatureResponse) hsmService.sendMessage(new CreateRSASignature(buf.toByteArray(), privateKey,
                        currentConfig.getLmkId()));
            } catch (HsmException e) {
                // ContentSigner.getSignature cannot throw checked exceptions, so the HsmException
                // is wrapped; generateCsr and createHostCertificateRequest unwrap it.
                throw new UncheckedHsmException("Error calculating RSA signature", e);
            }
            return response.getSignature();
        }
    }

    /**
     * Calculates a digest of the incoming data with SHA1.
     */
    private static class Sha1DigestCalculator implements DigestCalculator {

        /**
         * Collects the data BcX509ExtensionUtils writes; in this class that is the public key bits
         * hashed into the subject key identifier.
         */
        private ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
        }

        /**
         * Produces the 20-byte SHA-1 of everything written since the last call.
         */
        public byte[] getDigest() {
            byte[] bytes = bOut.toByteArray();
            // Resetting lets the same calculator compute further digests without earlier data
            // mixed in.
            bOut.reset();

            Digest sha1 = new SHA1Digest();
            sha1.update(bytes, 0, bytes.length);
            byte[] digest = new byte[sha1.getDigestSize()];
            sha1.doFinal(digest, 0);
            return digest;
        }

        public OutputStream getOutputStream() {
            return bOut;
        }
    }

    /**
     * Carries an HSM failure out of Bouncy Castle callbacks that allow only unchecked exceptions;
     * the cause holds the original HsmException.
     */
    public static class UncheckedHsmException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public UncheckedHsmException(String message, Throwable cause) {
            super(message, cause);
        }

        public UncheckedHsmException(String message) {
            super(message);
        }
    }

    /**
     * HSM settings with a single subgroup holding two integer values: the variant LMK id and the
     * key-block LMK id. The getters rely on HSMGroup being item 0 and cast the stored values to
     * Integer.
     */
    public static class SecurityConfig extends ConfigSettings {

        public SecurityConfig() {
            super("config.group.hsm", null, new ArrayList<>());
            items.add(new HSMGroup());
        }

        /**
         * Used for RSA key generation, CSR signing and the LMK id recorded in type-2 rows.
         */
        public int getLmkId() {
            return (Integer) ((IntConfigValue) ((ConfigSetSubgroup) items.get(0)).getConfigItem("hsm.lmk")).getValue();
        }

        /**
         * Used when translating keys into key-block form and for translateVariantKeyToKeyBlock.
         */
        public int getKeyBlockLmkId() {
            return (Integer) ((IntConfigValue) ((ConfigSetSubgroup) items.get(0)).getConfigItem("hsm.lmk.keyblock")).getValue();
        }

        public static class HSMGroup extends ConfigSetSubgroup {

            public HSMGroup() {
                super("config.group.hsm", "config.group.hsm.common", new ArrayList<>());
                values.add(new IntConfigValue("hsm.lmk", "config.hsm.variant_lmk", null, 0, 0, 0x10));
                values.add(new IntConfigValue("hsm.lmk.keyblock", "config.hsm.keyblock_lmk", null, 0, 0, 0x10));
            }
        }
    }

    /**
     * X.509 settings with one subgroup holding the single integer value read by isX509Extend.
     */
    public static class X509Config extends ConfigSettings {
        public X509Config() {
            super("config.group.x509", null, new ArrayList<>());
            items.add(new X509Group());
        }

        /**
         * Reads the first value of the first subgroup and treats only 1 as true; the value is
         * declared with bounds 0 and 1, so 0 means false.
         */
        public boolean isX509Extend() {
            return ((Integer) (((IntConfigValue)((ConfigSetSubgroup) items.get(0)).getValues().get(0)).getValue())) == 1;
        }

        public static class X509Group extends ConfigSetSubgroup {

            public X509Group() {
                super("config.group.x509", "config.group.x509.common", new ArrayList<>());
                values.add(new IntConfigValue("x509.extend", "config.x509.extend", null, 0, 0, 1));
            }
        }
    }
}
