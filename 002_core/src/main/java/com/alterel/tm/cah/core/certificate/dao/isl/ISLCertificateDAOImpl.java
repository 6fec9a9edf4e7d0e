/*
 * Reads and writes rows of the CAH_CAD_CERT_ISL table and turns them into CertificateISL objects.
 * Each public method opens its own connection from the injected AppDatabaseManager, and
 * try-with-resources closes it on exit. Single lookups accept only ISL_CAD and ISL_ROOT rows, and
 * every read goes through getISLCertsFromColunmValues, which also works out the days left before
 * expiry. The CAD lookup joins to CAH_CAD, then loads the parent certificates through findById and
 * returns them ahead of the CAD's own certificates. Writes are built by fillColumnValues and
 * committed explicitly, and each SQLException is rethrown as a CahRuntimeException.
 */
package com.alterel.tm.cah.core.certificate.dao.isl;

import com.alterel.tm.cah.core.certificate.entity.CertificateISL;
import com.alterel.tm.cah.core.certificate.entity.CertificateType;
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
 * DAO layer for a ISL Certificate
 * 
 * @see CertificateISL
 */
@Repository("islCertificateDAO")
public class ISLCertificateDAOImpl implements ISLCertificateDAO {

    /**
     * Column list shared by every read, so that each column getISLCertsFromColunmValues asks for
     * is fetched. It is wrapped unmodifiable so no caller can change it.
     */
    private static final List<ColumnRef> COLUMNS_CAH_CAD_CERT_ISL = Collections
            .unmodifiableList(new ArrayList<ColumnRef>() {
                {
                    add(new ColumnRef("CAH_CAD_CERT_ISL", "__id__"));
                    add(new ColumnRef("CAH_CAD_CERT_ISL", "CERT_TYPE"));
                    add(new ColumnRef("CAH_CAD_CERT_ISL", "PARENT_CERT_ISL_ID"));
                    add(new ColumnRef("CAH_CAD_CERT_ISL", "CERT_CONTENT"));
                    add(new ColumnRef("CAH_CAD_CERT_ISL", "SERIAL_NUMBER"));
                    add(new ColumnRef("CAH_CAD_CERT_ISL", "CREATION_DATE"));
                    add(new ColumnRef("CAH_CAD_CERT_ISL", "EXPIRY_DATE"));
                    add(new ColumnRef("CAH_CAD_CERT_ISL", "KEY_ID"));
                    add(new ColumnRef("CAH_CAD_CERT_ISL", "DEVICE_MODEL"));
                    add(new ColumnRef("CAH_CAD_CERT_ISL", "DEVICE_SERIAL_NUMBER"));
                    add(new ColumnRef("CAH_CAD_CERT_ISL", "ISSUER_ID"));
                }

            });
    
    /**
     * CERT_TYPE is stored as the enum name (see fillColumnValues), so the filter compares strings.
     * A row of any other type counts as not found in findById and findByKeyId.
     */
    private static final List<String> ISL_CERT_SUPPORTED_TYPES = Collections
            .unmodifiableList(new ArrayList<String>() {
                {
                    add(CertificateType.ISL_CAD.name());
                    add(CertificateType.ISL_ROOT.name());
                }

            });

    /**
     * Set by Spring injection, or by setDbManager when the class is wired by hand. Every method
     * needs it before use.
     */
    @Autowired
    private AppDatabaseManager dbManager;

    @Override
    public CertificateISL findById(Long islCertId) {
        try (DatabaseAdapter adapter = this.dbManager.openConnection()) {

            List<ColumnValues> islCertsColumnsList = adapter.search("CAH_CAD_CERT_ISL",
                    Condition.and(
                            Restriction.equal("__id__", islCertId),
                            Restriction.in("CERT_TYPE", ISL_CERT_SUPPORTED_TYPES)),
                    null, null, COLUMNS_CAH_CAD_CERT_ISL);

            // No row, or a row whose type is outside the ISL set, yields null rather than an
            // exception.
            if (islCertsColumnsList.isEmpty()) {
                return null;
            }
            // An id should match one row, so a second match is treated as a data error rather than
            // silently picking one.
            if (islCertsColumnsList.size() > 1) {
                throw new CahRuntimeException(String.format(
                        "For id [%s] found more than one ISL certificate.", islCertId));
            }

            // Exactly one row reaches this point, so the mapped list has exactly one element.
            List<CertificateISL> islCert = getISLCertsFromColunmValues(islCertsColumnsList);
            return islCert.iterator().next();

        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public CertificateISL findByKeyId(String islKeyId) {
        try (DatabaseAdapter adapter = this.dbManager.openConnection()) {

            // Key ids are stored upper-cased, so the lookup value is upper-cased too; for example
            // "ab12" finds the row stored as "AB12". A null key is passed through as null.
            List<ColumnValues> islCertsColumnsList = adapter.search("CAH_CAD_CERT_ISL",
                    Condition.and(
                            Restriction.equal("KEY_ID", islKeyId == null ? null : islKeyId.toUpperCase()),
                            Restriction.in("CERT_TYPE", ISL_CERT_SUPPORTED_TYPES)),
                    null, null, COLUMNS_CAH_CAD_CERT_ISL);

            if (islCertsColumnsList.isEmpty()) {
                return null;
            }
            if (islCertsColumnsList.size() > 1) {
                throw new CahRuntimeException(String.format(
                        "For keyId [%s] found more than one ISL certificate.", islKeyId));
            }

            List<CertificateISL> islCert = getISLCertsFromColunmValues(islCertsColumnsList);
            return islCert.iterator().next();

        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public List<CertificateISL> findISLCertificatesByCadID(Long cadId) {
        try (DatabaseAdapter adapter = this.dbManager.openConnection()) {
            // Filters on the CAD's id; unlike the single lookups, no CERT_TYPE restriction is
            // applied here.
            Condition condition = Restriction.equal(new ColumnRef("CAH_CAD", "__id__"), cadId);

            // Inner join: only certificates referenced by a CAH_CAD row through CAD_CERT_ISL_ID
            // are returned.
            List<JoinCondition> joins = Arrays.asList(new JoinCondition(JoinCondition.Type.inner, "CAH_CAD",
                    Restriction.equal(new ColumnRef("CAH_CAD_CERT_ISL", "__id__"),
                            new ColumnRef("CAH_CAD", "CAD_CERT_ISL_ID"))));

            List<MultiTablesColumnValues> cvList = adapter
                    .searchWithOneToManyJoins(
                            new ManyToOneCondition("CAH_CAD_CERT_ISL", condition, joins,
                                    COLUMNS_CAH_CAD_CERT_ISL),
                            null, null);
            // Get the content
            List<CertificateISL> certsByCad = new ArrayList<>();
            // A set, so a parent shared by several certificates is loaded only once.
            Set<Long> rootIds = new HashSet<>();
            for (MultiTablesColumnValues cv : cvList) {
                rootIds.add(
                        (Long) cv.getColumnValue("CAH_CAD_CERT_ISL", "PARENT_CERT_ISL_ID"));

                // Each joined row is cut down to its certificate columns before mapping, one row
                // at a time.
                List<CertificateISL> oneRecord = getISLCertsFromColunmValues(
                        Collections.singletonList(cv.getTableColumnValues("CAH_CAD_CERT_ISL")));
                certsByCad.addAll(oneRecord);
            }

            // With no linked certificate the empty list is returned, and no parent lookup is made.
            if (certsByCad.isEmpty()) {
                return certsByCad;
            }

            // Parents are loaded through findById, which opens a second connection while this one
            // is still open.
            List<CertificateISL> rootCerts = this.findISLRootsByids(rootIds);
            // Fails only when none of the parent ids resolved; parent ids that resolve to nothing
            // are dropped silently.
            if (rootCerts.isEmpty()) {
                throw new CahRuntimeException(
                        String.format("Root ISL Certificate not found for Cad with id %s", cadId));
            }
            // Parents come first in the result; for example, root R with CAD certificates A and B
            // gives [R, A, B].
            rootCerts.addAll(certsByCad);
            return rootCerts;

        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Resolves each parent id and rejects any resolved certificate that is not ISL_ROOT. The
     * result follows HashSet iteration order, so with several roots their order is not fixed.
     */
    private List<CertificateISL> findISLRootsByids(Set<Long> rootIds) {
        List<CertificateISL> rootCerts = new ArrayList<>();
        for (Long rootCertId : rootIds) {
            CertificateISL rootCert = this.findById(rootCertId);
            if (rootCert != null && CertificateType.ISL_ROOT != rootCert.getType()) {
                throw new CahRuntimeException(
                        String.format("Certificate with id %s not a ROOT certificate", rootCertId));
            }
            if (rootCert != null) {
                rootCerts.add(rootCert);
            }
        }
        return rootCerts;
    }

    @Override
    public Long save(CertificateISL certISL) {
        // The insert omits __id__; the adapter returns the generated id.
        try (DatabaseAdapter adapter = this.dbManager.openConnection()) {

            ColumnValues cv = fillColumnValues(certISL);
            Long id = adapter.insert("CAH_CAD_CERT_ISL", cv);
            // The generated id is written back onto the caller's object before commit, so it stays
            // set even if commit then fails.
            certISL.setId(id);
            adapter.commit();
            return id;

        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void delete(Long certificateId) {
        try (DatabaseAdapter adapter = this.dbManager.openConnection()) {

            // Deletes by primary key alone, with no CERT_TYPE check.
            adapter.delete("CAH_CAD_CERT_ISL", certificateId);
            adapter.commit();

        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    private ColumnValues fillColumnValues(CertificateISL islcert) {
        ColumnValues cv = new ColumnValues();
        // Writes the enum name, which is the same string form that ISL_CERT_SUPPORTED_TYPES
        // filters on. A null type throws here.
        cv.addColumnValue("CERT_TYPE", islcert.getType().name());
        cv.addColumnValue("PARENT_CERT_ISL_ID", islcert.getParentId());
        cv.addColumnValue("CERT_CONTENT", islcert.getContent());
        cv.addColumnValue("SERIAL_NUMBER", islcert.getSerialNumber());
        cv.addColumnValue("CREATION_DATE", islcert.getCreateDate());
        cv.addColumnValue("EXPIRY_DATE", islcert.getExpiryDate());
        // Key ids are stored upper-cased, and upper-cased again on read; findByKeyId upper-cases
        // its lookup value to match. A null key id throws here.
        cv.addColumnValue("KEY_ID", islcert.getKeyId().toUpperCase());
        cv.addColumnValue("DEVICE_MODEL", islcert.getDeviceModel());
        cv.addColumnValue("DEVICE_SERIAL_NUMBER", islcert.getDeviceSerialNumber());
        cv.addColumnValue("ISSUER_ID", islcert.getIssuerId());

        return cv;
    }

    /**
     * Maps raw rows into certificates; each row needs non-null CERT_TYPE, EXPIRY_DATE and KEY_ID
     * or mapping throws.
     */
    private List<CertificateISL> getISLCertsFromColunmValues(List<ColumnValues> cvListResult) {

        List<CertificateISL> islCerts = new ArrayList<>();
        for (ColumnValues record : cvListResult) {
            Long id = record.getId();
            CertificateType certType = CertificateType.valueOf((String) record.getColumnValue("CERT_TYPE"));
            Long parentId = (Long) record.getColumnValue("PARENT_CERT_ISL_ID");
            String certContent = (String) record.getColumnValue("CERT_CONTENT");
            String serialNumber = (String) record.getColumnValue("SERIAL_NUMBER");
            Date creationDate = (Date) record.getColumnValue("CREATION_DATE");
            Date expiryDate = (Date) record.getColumnValue("EXPIRY_DATE");
            String keyId = (String) record.getColumnValue("KEY_ID");
            String deviceModel = (String) record.getColumnValue("DEVICE_MODEL");
            String deviceSerialNumber = (String) record.getColumnValue("DEVICE_SERIAL_NUMBER");
            String issuerId = (String) record.getColumnValue("ISSUER_ID");

            // A root must have no parent, so roots never chain to another certificate.
            if (CertificateType.ISL_ROOT == certType && parentId != null) {
                throw new CahRuntimeException(String.format("The root ISL certificate with id [%s] should not have a root ISL certificate. Current root id =%s", id, parentId));
            }
            int days;
            Long timeToExparie;

            // The remaining time is measured against the clock at mapping time, so the same row
            // read later gives a smaller value.
            Date currentDate = new Date();
            // An expired certificate is clamped to zero rather than shown as negative time.
            if (currentDate.after(expiryDate)) {
                timeToExparie = 0L;
            } else {
                timeToExparie = expiryDate.getTime() - currentDate.getTime();
            } 

            // Integer division truncates: 36 hours left is 129,600,000 ms / 86,400,000 = 1 day,
            // and anything under a day gives 0, the same as expired.
            days = (int) (timeToExparie / (1000 * 60 * 60 * 24));

            CertificateISL islCert = new CertificateISL(certType, certContent);
            islCert.setId(id);
            islCert.setParentId(parentId);
            islCert.setSerialNumber(serialNumber);
            islCert.setCreateDate(creationDate);
            islCert.setExpiryDate(expiryDate);
            // Upper-cased again on read, so rows written without fillColumnValues still match
            // findByKeyId's upper-cased key.
            islCert.setKeyId(keyId.toUpperCase());
            islCert.setDeviceModel(deviceModel);
            islCert.setDeviceSerialNumber(deviceSerialNumber);
            islCert.setIssuerId(issuerId);
            // Stored as a decimal string of whole days, for example "1".
            islCert.setTimeToExpiration(String.format("%s", days));

            islCerts.add(islCert);

        }

        return islCerts;
    }

    public void setDbManager(AppDatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

}
