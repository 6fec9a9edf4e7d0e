/*
 * Reads and writes rows of the CAH_CAD_HASHES table, each pairing a certificate hash and type with
 * a cad id. Every public method opens its own adapter from dbManager in try-with-resources, so the
 * connection closes on every path, and writes commit before returning; any SQLException is
 * rethrown as CahRuntimeException. Hashes are upper-cased when written and when read back, so
 * lookups match input of either case. findById and findCadHashesByCadID return only X509_ROOT and
 * ISL_ROOT rows.
 */
package com.alterel.tm.cah.core.certificate.dao.hashes;

import com.alterel.tm.cah.core.certificate.entity.CertificateType;
import com.alterel.tm.cah.core.certificate.entity.DeviceCertificateRootHash;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Restriction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("rootCertificateHashDAO")
public class RootCertificateHashDAOImpl implements RootCertificateHashDAO {

    /**
     * Full-row projection for the two reads that build objects; the mapper takes the id through
     * getId rather than by column name.
     */
    private static final List<ColumnRef> COLUMNS_CAH_CAD_HASHES = Collections.unmodifiableList(new ArrayList<ColumnRef>() {{
        add(new ColumnRef("CAH_CAD_HASHES", "__id__"));
        add(new ColumnRef("CAH_CAD_HASHES", "CERT_HASH"));
        add(new ColumnRef("CAH_CAD_HASHES", "CERT_TYPE"));
        add(new ColumnRef("CAH_CAD_HASHES", "CAD_ID"));
    }});
    /**
     * Stored CERT_TYPE values are enum names, since fillColumnValues writes name(), so these
     * strings compare directly against them.
     */
    private static final List<String> ROOT_CERT_SUPPORTED_TYPES = Collections.unmodifiableList(new ArrayList<String>() {{
        add(CertificateType.X509_ROOT.name());
        add(CertificateType.ISL_ROOT.name());
    }});

    /**
     * Field-injected by Spring; setDbManager at the end lets code outside the container supply it.
     */
    @Autowired
    private AppDatabaseManager dbManager;

    @Override
    public DeviceCertificateRootHash findById(Long id) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> hashColumnsList = adapter.search("CAH_CAD_HASHES",
                    Condition.and(Restriction.equal("__id__", id),
                            Restriction.in("CERT_TYPE", ROOT_CERT_SUPPORTED_TYPES)), null, null, COLUMNS_CAH_CAD_HASHES);

            // No match gives null, not an empty result, so callers must null-check.
            if (hashColumnsList.isEmpty()) {
                return null;
            } else if (hashColumnsList.size() > 1) {
                // A record id should match at most one row; two rows are treated as corrupt data
                // and fail the call.
                throw new CahRuntimeException(String.format("For id [%s] found more than one hash root certificate.", id));
            }

            // Exactly one row reaches here, so iterator().next() cannot run out.
            List<DeviceCertificateRootHash> cadRootCertHashes = getCadRootCertsHashesFromColunmValues(hashColumnsList);
            return cadRootCertHashes.iterator().next();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }

    }

    private List<DeviceCertificateRootHash> getCadRootCertsHashesFromColunmValues(List<ColumnValues> cvListResult) {
        List<DeviceCertificateRootHash> hashes = new ArrayList<>();
        for (ColumnValues record : cvListResult) {
            Long id = record.getId();
            // valueOf throws IllegalArgumentException if a stored type is not a CertificateType
            // constant, and the casts require CERT_TYPE and CERT_HASH to come back as String and
            // CAD_ID as Long.
            CertificateType certType = CertificateType.valueOf((String) record.getColumnValue("CERT_TYPE"));
            Long cadId = (Long) record.getColumnValue("CAD_ID");
            String hash = (String) record.getColumnValue("CERT_HASH");
            // Upper-cased again in case rows were written elsewhere in lower case; a null
            // CERT_HASH would throw NullPointerException here.
            DeviceCertificateRootHash hashCert = new DeviceCertificateRootHash(hash.toUpperCase(), certType);
            hashCert.setId(id);
            hashCert.setCadId(cadId);
            hashes.add(hashCert);
        }
        return hashes;
    }

    @Override
    public Collection<Long> findCadIdsByHash(DeviceCertificateRootHash rootHash) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Unlike the other lookups this applies no type filter, and it upper-cases the hash
            // so it matches the upper-cased stored values.
            List<ColumnValues> hashColumnsList = adapter.search("CAH_CAD_HASHES", Condition.and(
                            Restriction.equal("CERT_HASH", rootHash.getRootCertificateHash().toUpperCase()),
                            Restriction.equal("CERT_TYPE", rootHash.getCertificateType().name())),
                        null,
                        null,
                        Collections.singletonList(new ColumnRef("CAH_CAD_HASHES", "CAD_ID")));

            // The set drops duplicates: two rows with the same hash and type for cad 7 yield just
            // {7}. With no match this returns an empty set, not null.
            Set<Long> cadRootCertHashes = new HashSet<>();
            for (ColumnValues record : hashColumnsList) {
                cadRootCertHashes.add((Long) record.getColumnValue("CAD_ID"));
            }
            return cadRootCertHashes;
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }

    }

    @Override
    public List<DeviceCertificateRootHash> findCadHashesByCadID(Long cadId) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> hashColumnsList = adapter.search("CAH_CAD_HASHES",
                    Condition.and(
                            Restriction.equal("CAD_ID", cadId),
                            Restriction.in("CERT_TYPE", ROOT_CERT_SUPPORTED_TYPES)), null, null, COLUMNS_CAH_CAD_HASHES);

            // Returns null rather than an empty list when the cad has no root hashes.
            if (hashColumnsList.isEmpty()) {
                return null;
            }

            return getCadRootCertsHashesFromColunmValues(hashColumnsList);
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public Long save(DeviceCertificateRootHash cadRootCertHash) {
        Long id;

        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            ColumnValues cv = fillColumnValues(cadRootCertHash);
            // insert returns the generated key; the id is stored on the object only after commit
            // succeeds, so a failed commit leaves it unset.
            id = adapter.insert("CAH_CAD_HASHES", cv);
            adapter.commit();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
        // Mutates the caller's object as well as returning the id.
        cadRootCertHash.setId(id);
        return id;
    }

    @Override
    public void delete(Long id) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Deletes by id with no type filter, so it also removes rows that findById would not
            // return.
            adapter.delete("CAH_CAD_HASHES", id);
            adapter.commit();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteByCadId(Long cadId) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Removes every row for the cad, of any certificate type.
            Condition condition = Restriction.equal(new ColumnRef("CAH_CAD_HASHES", "CAD_ID"), cadId);
            adapter.delete("CAH_CAD_HASHES", condition);
            adapter.commit();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * No __id__ is added because insert generates it; the hash is upper-cased so lookups by hash
     * find it.
     */
    private ColumnValues fillColumnValues(DeviceCertificateRootHash cadRootHash) {
        ColumnValues cv = new ColumnValues();
        cv.addColumnValue("CERT_HASH", cadRootHash.getRootCertificateHash().toUpperCase());
        cv.addColumnValue("CERT_TYPE", cadRootHash.getCertificateType().name());
        cv.addColumnValue("CAD_ID", cadRootHash.getCadId());
        return cv;
    }


    public void setDbManager(AppDatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

}
