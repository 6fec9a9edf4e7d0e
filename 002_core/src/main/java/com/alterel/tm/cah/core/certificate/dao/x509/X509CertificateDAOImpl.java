/*
 * Reads, inserts and deletes X.509 certificate rows in the CAH_CAD_CERT_X509 table, opening one
 * connection from the injected database manager per public call. Single-row lookups keep only the
 * root, SSL and RKL types, map rows to CertificateX509 in getX509CertsFromColunmValues, and treat
 * more than one match as an error. Lookup by CAD joins the table to CAH_CAD through the CAD's SSL
 * and RKL certificate columns, then loads their parents through findById and returns those parents
 * ahead of the CAD's own certificates. Each SQLException is rethrown wrapped in
 * CahRuntimeException.
 */
package com.alterel.tm.cah.core.certificate.dao.x509;

import com.alterel.tm.cah.core.certificate.entity.CertificateType;
import com.alterel.tm.cah.core.certificate.entity.CertificateX509;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.JoinCondition;
import com.alterel.tm.dba.core.ManyToOneCondition;
import com.alterel.tm.dba.core.MultiTablesColumnValues;
import com.alterel.tm.dba.core.Restriction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Registered under the bean name x509CertificateDAO; the class keeps no per-call state, only the
 * shared manager and two constant lists.
 */
@Repository("x509CertificateDAO")
public class X509CertificateDAOImpl implements X509CertificateDAO {

    /* Initialization of Columns for CAH_CAD_CERT_X509 Table */
    private static final List<ColumnRef> COLUMNS_CAH_CAD_CERT_X509 = Collections
        .unmodifiableList(new ArrayList<ColumnRef>() {{
            // Columns fetched by every search; a column read in getX509CertsFromColunmValues must
            // also be listed here.
            add(new ColumnRef("CAH_CAD_CERT_X509", "__id__"));
            add(new ColumnRef("CAH_CAD_CERT_X509", "CERT_TYPE"));
            add(new ColumnRef("CAH_CAD_CERT_X509", "PARENT_CERT_X509_ID"));
            add(new ColumnRef("CAH_CAD_CERT_X509", "CERT_CONTENT"));
            add(new ColumnRef("CAH_CAD_CERT_X509", "SUBJECT"));
            add(new ColumnRef("CAH_CAD_CERT_X509", "ISSUER"));
            add(new ColumnRef("CAH_CAD_CERT_X509", "SERIAL_NUMBER"));
            add(new ColumnRef("CAH_CAD_CERT_X509", "VALID_DATE_FROM"));
            add(new ColumnRef("CAH_CAD_CERT_X509", "VALID_DATE_TO"));
            add(new ColumnRef("CAH_CAD_CERT_X509", "PUBLIC_KEY_ALGORITM"));
            add(new ColumnRef("CAH_CAD_CERT_X509", "SUBJECT_KEY_ID"));
            add(new ColumnRef("CAH_CAD_CERT_X509", "ISSUER_KEY_ID"));
        }});

    /**
     * Type filter for the single-row lookups, so a row whose CERT_TYPE is any other value is
     * treated as not found.
     */
    private static final List<String> X509_CERT_SUPPORTED_TYPES = Collections
            .unmodifiableList(new ArrayList<String>() {{
                add(CertificateType.X509_ROOT.name());
                add(CertificateType.X509_SSL.name());
                add(CertificateType.X509_RKL.name());
            }});

    @Autowired
    private AppDatabaseManager dbManager;


    @Override
    public CertificateX509 findById(Long x509CertId) {
        // Try-with-resources closes the connection on every path, including the early return and
        // the duplicate-row exception.
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> x509CertsColumnsList = adapter
                    .search("CAH_CAD_CERT_X509",
                            Condition.and(
                                    Restriction.equal("__id__", x509CertId),
                                    Restriction.in("CERT_TYPE", X509_CERT_SUPPORTED_TYPES)),
                            null, null, COLUMNS_CAH_CAD_CERT_X509);
            if (x509CertsColumnsList.isEmpty()) {
                return null;
            }
            // Two or more rows fail rather than returning an arbitrary one.
            if (x509CertsColumnsList.size() > 1) {
                throw new CahRuntimeException(
                    String.format("For id [%s] found more than one X509 certificate.", x509CertId));
            }
            List<CertificateX509> x509Cert = getX509CertsFromColunmValues(x509CertsColumnsList);
            return x509Cert.iterator().next();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public CertificateX509 findBySubjectKeyId(String subjectKeyId) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Key ids are written upper-cased by save, but the argument is compared exactly as
            // passed, so a lower-case key matches only if the database comparison ignores case.
            List<ColumnValues> x509CertsColumnsList = adapter
                    .search("CAH_CAD_CERT_X509",
                            Condition.and(
                                    Restriction.equal("SUBJECT_KEY_ID", subjectKeyId),
                                    Restriction.in("CERT_TYPE", X509_CERT_SUPPORTED_TYPES)),
                            null, null, COLUMNS_CAH_CAD_CERT_X509);
            if (x509CertsColumnsList.isEmpty()) {
                return null;
            }
            if (x509CertsColumnsList.size() > 1) {
                throw new CahRuntimeException(
                   String.format("For subjectKeyId [%s] found more than one X509 certificate.", subjectKeyId));
            }
            List<CertificateX509> x509Cert = getX509CertsFromColunmValues(x509CertsColumnsList);
            return x509Cert.iterator().next();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public List<CertificateX509> findX509CertificatesByCadID(Long cadId) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {

            // Filters on the CAD's own id, so only certificates referenced by that one CAD row
            // pass the join.
            Condition condition = Restriction.equal(new ColumnRef("CAH_CAD", "__id__"), cadId);

            // Inner join: a certificate row survives when its id equals either the CAD's RKL
            // certificate id or its SSL certificate id, giving at most two rows for the CAD.
            List<JoinCondition> joins = Arrays.asList(
                    new JoinCondition(
                            JoinCondition.Type.inner,
                            "CAH_CAD",
                            Condition.or(
                                    Restriction.equal(new ColumnRef("CAH_CAD_CERT_X509", "__id__"),
                                            new ColumnRef("CAH_CAD", "CAD_CERT_X509_RKL_ID")),
                                    Restriction.equal(new ColumnRef("CAH_CAD_CERT_X509", "__id__"),
                                            new ColumnRef("CAH_CAD", "CAD_CERT_X509_SSL_ID"))
                            )
                    ));
            List<MultiTablesColumnValues> cvList = adapter
                    .searchWithOneToManyJoins(new ManyToOneCondition("CAH_CAD_CERT_X509", condition,
                            joins, COLUMNS_CAH_CAD_CERT_X509), null, null);
            List<CertificateX509> certsByCad = new ArrayList<>();

            // A set, so when the SSL and RKL certificates share one parent that parent is loaded
            // once; its iteration order is unspecified, so several roots come back in no fixed
            // order.
            Set<Long> rootIds = new HashSet<>();
            for (MultiTablesColumnValues cv : cvList) {
                rootIds.add((Long) cv.getColumnValue("CAH_CAD_CERT_X509", "PARENT_CERT_X509_ID"));
                List<CertificateX509> oneRecord = getX509CertsFromColunmValues(
                        Collections.singletonList(cv.getTableColumnValues("CAH_CAD_CERT_X509")));
                certsByCad.addAll(oneRecord);
            }

            // A CAD with no certificate, or no such CAD, returns the empty list without any root
            // lookup.
            if (certsByCad.isEmpty()) {
                return certsByCad;
            }
            // Roots are loaded through findById, which opens its own connection while this one is
            // still open.
            List<CertificateX509> rootCerts = findX509RootsByids(rootIds);
            // Fails only when no parent at all was found; a single missing parent among several is
            // skipped by findX509RootsByids.
            if (rootCerts.isEmpty()) {
                throw new CahRuntimeException(
                        String.format("Root Certificate not found for Cad with id %s", cadId));
            }
            // Roots come first, then the CAD's certificates in the order the join returned them;
            // one root plus SSL and RKL certificates gives a list of three with the root at index
            // 0.
            rootCerts.addAll(certsByCad);
            return rootCerts;
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Ids with no row of a supported type are skipped, while a found row of type SSL or RKL fails,
     * since a parent must be a root.
     */
    private List<CertificateX509> findX509RootsByids(Set<Long> rootIds) {
        List<CertificateX509> rootCerts = new ArrayList<>();
        for (Long rootCertId : rootIds) {
            CertificateX509 rootCert = findById(rootCertId);
            if (rootCert != null && CertificateType.X509_ROOT != rootCert.getType()) {
                throw new CahRuntimeException(String.format("Certificate with id %s not a ROOT certificate", rootCertId));
            }
            if (rootCert != null) {
                rootCerts.add(rootCert);
            }
        }
        return rootCerts;
    }

    @Override
    public Long save(CertificateX509 certX509) {
        Long id;
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            ColumnValues cv = fillColumnValues(certX509);
            // The row id comes back from the insert, as the column values carry no __id__.
            id = adapter.insert("CAH_CAD_CERT_X509", cv);
            // Commits explicitly before the connection is closed by the try block.
            adapter.commit();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
        // The id is written to the entity only after the commit succeeds; on failure the entity
        // keeps its previous id.
        certX509.setId(id);
        return id;
    }

    @Override
    public void delete(Long certificateId) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Deletes by id with no type filter, unlike the lookups, so any row in the table can
            // be removed.
            adapter.delete("CAH_CAD_CERT_X509", certificateId);
            adapter.commit();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The type is stored by enum name, the same names used in X509_CERT_SUPPORTED_TYPES and parsed
     * back with valueOf on read.
     */
    private ColumnValues fillColumnValues(CertificateX509 x509Cert) {
        ColumnValues cv = new ColumnValues();
        cv.addColumnValue("CERT_TYPE", x509Cert.getType().name());
        cv.addColumnValue("PARENT_CERT_X509_ID", x509Cert.getParentId());
        cv.addColumnValue("CERT_CONTENT", x509Cert.getContent());
        cv.addColumnValue("SUBJECT", x509Cert.getSubject());
        cv.addColumnValue("ISSUER", x509Cert.getIssuer());
        cv.addColumnValue("SERIAL_NUMBER", x509Cert.getSerialNumber());
        cv.addColumnValue("VALID_DATE_FROM", x509Cert.getValidDateFrom());
        cv.addColumnValue("VALID_DATE_TO", x509Cert.getValidDateTo());
        cv.addColumnValue("PUBLIC_KEY_ALGORITM", x509Cert.getPublicKeyAlgoritm());
        // Key ids are stored upper-cased and upper-cased again when read, so a key saved as ab12
        // reads back as AB12.
        cv.addColumnValue("SUBJECT_KEY_ID", x509Cert.getSubjectKeyId().toUpperCase());
        cv.addColumnValue("ISSUER_KEY_ID", x509Cert.getIssuerKeyId().toUpperCase());
        return cv;
    }

    /**
     * Keeps row order; the CERT_TYPE text must be an exact CertificateType name or valueOf throws
     * IllegalArgumentException.
     */
    private List<CertificateX509> getX509CertsFromColunmValues(List<ColumnValues> cvListResult) {

        List<CertificateX509> x509Certs = new ArrayList<>();
        for (ColumnValues record : cvListResult) {
            Long id = record.getId();
            CertificateType certType = CertificateType.valueOf((String) record.getColumnValue("CERT_TYPE"));
            Long parentId = (Long) record.getColumnValue("PARENT_CERT_X509_ID");
            String certContent = (String) record.getColumnValue("CERT_CONTENT");
            String subject = (String) record.getColumnValue("SUBJECT");
            String issuer = (String) record.getColumnValue("ISSUER");
            String serialNumber = (String) record.getColumnValue("SERIAL_NUMBER");
            Date validDateFrom = (Date) record.getColumnValue("VALID_DATE_FROM");
            Date validDateTo = (Date) record.getColumnValue("VALID_DATE_TO");
            String publicKeyAlgoritm = (String) record.getColumnValue("PUBLIC_KEY_ALGORITM");
            String subjectKeyId = (String) record.getColumnValue("SUBJECT_KEY_ID");
            String issuerKeyId = (String) record.getColumnValue("ISSUER_KEY_ID");

            // A root must have no parent, so a root row carrying a parent id is rejected rather
            // than returned.
            if (CertificateType.X509_ROOT == certType && parentId != null) {
                throw new CahRuntimeException(String
                        .format("The root X509 certificate with id [%s] should not have a root X509 certificate. Current root id = %s", id, parentId));
            }

            // Remaining lifetime is measured from the moment of each read, so the same row gives a
            // smaller count on later days.
            Date currentDate = new Date();
            Long timeToExparie;
            // An expired certificate gets zero rather than a negative count.
            if (currentDate.after(validDateTo)) {
                timeToExparie = 0L;
            } else {
                timeToExparie = (validDateTo.getTime() - currentDate.getTime());
            }
            // Milliseconds become whole days, truncated: 36 hours left is 129,600,000 ms, which
            // divided by 86,400,000 gives 1.
            int days = (int) (timeToExparie / (1000 * 60 * 60 * 24));

            CertificateX509 x509Cert = new CertificateX509(certType, certContent);
            x509Cert.setId(id);
            x509Cert.setParentId(parentId);
            x509Cert.setSubject(subject);
            x509Cert.setIssuer(issuer);
            x509Cert.setSerialNumber(serialNumber);
            x509Cert.setValidDateFrom(validDateFrom);
            x509Cert.setValidDateTo(validDateTo);
            x509Cert.setPublicKeyAlgoritm(publicKeyAlgoritm);
            x509Cert.setSubjectKeyId(subjectKeyId.toUpperCase());
            x509Cert.setIssuerKeyId(issuerKeyId.toUpperCase());
            // Stored as the day count in decimal text, for example "1".
            x509Cert.setTimeToExpiration(String.format("%s",days));
            x509Certs.add(x509Cert);
        }
        return x509Certs;
    }

    /**
     * Lets the manager be supplied directly instead of through field injection.
     */
    public void setDbManager(AppDatabaseManager dbManager) {
        this.dbManager = dbManager;
    }
}
