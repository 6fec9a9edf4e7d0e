/*
 * Maps rows of the CAH_CAD table to Cad objects and back through a DatabaseAdapter. Most public
 * methods open their own adapter in try-with-resources and run one search, insert, update or
 * delete. Writes are committed explicitly, and any SQLException is rethrown as
 * CahRuntimeException. Reads fetch the COLUMNS_CAH_CAD projection and turn every row into a Cad
 * through getCadsFromColunmValues, while full writes build their columns through fillColumnValues.
 * saveOrUpdate rejects an ip/port pair that another row already holds, then inserts a new row or
 * merges the incoming fields onto the stored one. The certificate lookups inner-join certificate
 * tables to CAH_CAD on its certificate-id columns.
 */
package com.alterel.tm.cah.core.cad.dao;

import com.alterel.tm.cah.core.cad.entity.Cad;
import com.alterel.tm.cah.core.cad.entity.CadState;
import com.alterel.tm.cah.core.cad.entity.CadStatus;
import com.alterel.tm.cah.core.certificate.entity.DeviceCertificateRootHash;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.JoinCondition;
import com.alterel.tm.dba.core.ManyToOneCondition;
import com.alterel.tm.dba.core.MultiTablesColumnValues;
import com.alterel.tm.dba.core.Order;
import com.alterel.tm.dba.core.Restriction;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("cadDAO")
public class CadDAOImpl implements CadDAO {

    /**
     * Columns fetched by every full read and by the joined lookups. getCadsFromColunmValues reads
     * each of these by name, so a column it maps must appear here, or the mapper gets no value for
     * it. The list is built once and wrapped as unmodifiable.
     */
    private static final List<ColumnRef> COLUMNS_CAH_CAD = Collections.unmodifiableList(new ArrayList<ColumnRef>() {{
        add(new ColumnRef("CAH_CAD", "__id__"));
        add(new ColumnRef("CAH_CAD", "IP_ADRESS"));
        add(new ColumnRef("CAH_CAD", "IP_PORT"));
        add(new ColumnRef("CAH_CAD", "CAD_STATUS"));
        add(new ColumnRef("CAH_CAD", "DEFAULT_CAD"));
        add(new ColumnRef("CAH_CAD", "LAST_SUCCESS_TIME_CONNECT"));
        add(new ColumnRef("CAH_CAD", "KCV_ZMK"));
        add(new ColumnRef("CAH_CAD", "ERROR_MESSAGE"));
        add(new ColumnRef("CAH_CAD", "STATE"));
        add(new ColumnRef("CAH_CAD", "CAD_CERT_X509_RKL_ID"));
        add(new ColumnRef("CAH_CAD", "CAD_CERT_X509_SSL_ID"));
        add(new ColumnRef("CAH_CAD", "CAD_CERT_ISL_ID"));
    }});

    /**
     * Injected by Spring through the field; setDbManager at the bottom sets the same field by
     * hand.
     */
    @Autowired
    private AppDatabaseManager dbManager;

    @Override
    public Cad loadById(Long cadId) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> cadColumnsList = adapter.search("CAH_CAD",
                    new Restriction(new ColumnRef("__id__"), cadId, Restriction.Type.eq),
                    null, null, COLUMNS_CAH_CAD);
            if (cadColumnsList.isEmpty()) {
                throw new CahRuntimeException(String.format("For id [%s] device not found.", cadId));
            }
            if (cadColumnsList.size() > 1) {
                throw new CahRuntimeException(String.format("For id [%s] found more than one device.", cadId));
            }
            List<Cad> cads = getCadsFromColunmValues(cadColumnsList);
            // Exactly one row passed the checks above, so the single mapped Cad is the result.
            return cads.iterator().next();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public Collection<Cad> findDefaultActiveCads() {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            Condition condition = Condition.and(
                    Restriction.equal("DEFAULT_CAD", 1),
                    Restriction.equal("CAD_STATUS", CadStatus.ACTIVE.name()));
            final List<ColumnValues> cvListResult = adapter.search("CAH_CAD",
                    condition, Order.asList(new Order("LAST_SUCCESS_TIME_CONNECT", Order.Type.asc)), null,
                    COLUMNS_CAH_CAD);
            return getCadsFromColunmValues(cvListResult);
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public Cad findById(Long cadId) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> cadColumnsList = adapter.search("CAH_CAD",
                    new Restriction(new ColumnRef("__id__"), cadId, Restriction.Type.eq),
                    null, null, COLUMNS_CAH_CAD);
            if (cadColumnsList.isEmpty()) {
                return null;
            }
            if (cadColumnsList.size() > 1) {
                throw new CahRuntimeException(String.format("For id [%s] found more than one device.", cadId));
            }
            List<Cad> cads = getCadsFromColunmValues(cadColumnsList);
            return cads.iterator().next();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public List<Cad> findCadByKCVZMK(String kcvZMK) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            List<ColumnValues> cadColumnsList = adapter.search("CAH_CAD",
                    new Restriction(new ColumnRef("KCV_ZMK"), kcvZMK.toUpperCase(), Restriction.Type.eq),
                    null, null, COLUMNS_CAH_CAD);
            if (cadColumnsList.isEmpty()) {
                return new ArrayList<>();
            }
            return getCadsFromColunmValues(cadColumnsList);
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public Long saveOrUpdate(Cad cad) {
        if (findDuplicates(cad)) {
            throw new CahRuntimeException(String.format("Cad with ip = [%s] and port = [%s] already exist", cad.getIp(), cad.getPort()));
        }
        if (cad.getId() == null) {
            return save(cad);
        } else {
            Cad cadFromDB = findById(cad.getId());
            cadFromDB.setIp(cad.getIp());
            cadFromDB.setPort(cad.getPort());
            cadFromDB.setStatus(cad.getStatus());
            cadFromDB.setDefaultCad(cad.isDefaultCad());
            cadFromDB.setLastErrorMessage(cad.getLastErrorMessage());
            cadFromDB.setKcvZMK(cad.getKcvZMK());
            // Certificate ids are taken from the incoming Cad only when it is ACTIVE; for any
            // other status the stored certificate ids are kept.
            if (CadStatus.ACTIVE == cad.getStatus()) {
                cadFromDB.setIslCertId(cad.getIslCertId());
                cadFromDB.setRklCertId(cad.getRklCertId());
                cadFromDB.setSslCertId(cad.getSslCertId());
            }
            // update rewrites every mapped column from cadFromDB, so the untouched fields are
            // written back with the values just read.
            update(cadFromDB);
            return cad.getId();
        }
    }

    @Override
    public Long save(Cad cad) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            ColumnValues cv = fillColumnValues(cad);
            Long id = adapter.insert("CAH_CAD", cv);
            adapter.commit();
            return id;
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void update(Cad cad) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            ColumnValues cv = fillColumnValues(cad);
            adapter.update("CAH_CAD",
                    Restriction.equal("__id__", cad.getId()), cv);
            adapter.commit();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void updateErrorMessage(Long cadId, String message) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            ColumnValues cv = new ColumnValues();
            cv.addColumnValue("ERROR_MESSAGE", message);
            adapter.update("CAH_CAD",
                    Restriction.equal("__id__", cadId), cv);
            adapter.commit();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void updateLastSuccessConnectTime(Cad cad) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            ColumnValues cv = new ColumnValues();
            Timestamp lastSuccessTimeConnect = new Timestamp(new Date().getTime());
            cad.setLastSuccessTimeConnect(lastSuccessTimeConnect);
            cv.addColumnValue("LAST_SUCCESS_TIME_CONNECT", lastSuccessTimeConnect);
            adapter.update("CAH_CAD", Restriction.equal("__id__", cad.getId()), cv);
            adapter.commit();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Builds the column set for insert and full update. __id__ is left out, so an insert lets the
     * adapter assign it and an update never changes it. The status must be non-null because its
     * name() is taken directly. The default flag is stored as 1 or 0, state as its enum name or
     * null, and KCV uppercased.
     */
    private ColumnValues fillColumnValues(Cad cad) {
        ColumnValues cv = new ColumnValues();
        cv.addColumnValue("IP_ADRESS", cad.getIp());
        cv.addColumnValue("IP_PORT", cad.getPort());
        cv.addColumnValue("CAD_STATUS", cad.getStatus().name());
        cv.addColumnValue("DEFAULT_CAD", cad.isDefaultCad() ? 1 : 0);
        cv.addColumnValue("LAST_SUCCESS_TIME_CONNECT", cad.getLastSuccessTimeConnect());
        cv.addColumnValue("STATE", cad.getState() == null ? null : cad.getState().name());
        cv.addColumnValue("ERROR_MESSAGE", cad.getLastErrorMessage());
        cv.addColumnValue("KCV_ZMK", cad.getKcvZMK() != null ? cad.getKcvZMK().toUpperCase() : null);
        cv.addColumnValue("CAD_CERT_X509_RKL_ID", cad.getRklCertId());
        cv.addColumnValue("CAD_CERT_X509_SSL_ID", cad.getSslCertId());
        cv.addColumnValue("CAD_CERT_ISL_ID", cad.getIslCertId());
        return cv;
    }

    private boolean findDuplicates(Cad cad) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            Condition condition;
            if (cad.getId() == null) {
                condition = Condition.and(Restriction.equal("IP_ADRESS", cad.getIp()),
                        Restriction.equal("IP_PORT", cad.getPort()));
            } else {
                // an existing record must not count as its own duplicate
                condition = Condition.and(Restriction.equal("IP_ADRESS", cad.getIp()),
                        Restriction.equal("IP_PORT", cad.getPort()),
                        Restriction.notEqual("__id__", cad.getId()));
            }
            // Only whether any row matches matters here, so no column list is passed.
            List<ColumnValues> cvList = adapter.search("CAH_CAD", condition, null, null);
            return !cvList.isEmpty();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public List<Cad> findAll() {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            final List<ColumnValues> cvListResult = adapter.search("CAH_CAD", null, null, null, COLUMNS_CAH_CAD);
            return getCadsFromColunmValues(cvListResult);
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }


    /**
     * Turns each row into one Cad, keeping the row order. The casts expect IP_PORT and the
     * certificate ids as Long, the status and state as enum names, and LAST_SUCCESS_TIME_CONNECT
     * as Timestamp. An empty input gives an empty list.
     */
    private List<Cad> getCadsFromColunmValues(List<ColumnValues> cvListResult) {
        List<Cad> cads = new ArrayList<>();
        for (ColumnValues record : cvListResult) {
            Long id = record.getId();
            String ipAdress = (String) record.getColumnValue("IP_ADRESS");
            Long ipPort = (Long) record.getColumnValue("IP_PORT");
            CadStatus cadStasus = CadStatus.valueOf((String) record.getColumnValue("CAD_STATUS"));
            // The column must hold a non-null integer: 1 maps to true, and 0 or any other value
            // maps to false.
            boolean defaultCad = (int) (record.getColumnValue("DEFAULT_CAD")) == 1;
            // A null STATE stays null; any other text must match a CadState name or valueOf
            // throws.
            CadState cadState = (record.getColumnValue("STATE") == null)
                    ? null
                    : CadState.valueOf((String) record.getColumnValue("STATE"));
            String kcvZMK = (String) record.getColumnValue("KCV_ZMK");
            String errorMessage = (String) record.getColumnValue("ERROR_MESSAGE");
            Timestamp lastSuccessConnectTime = (Timestamp) record.getColumnValue("LAST_SUCCESS_TIME_CONNECT");

            Long idRKL = (Long) record.getColumnValue("CAD_CERT_X509_RKL_ID");
            Long idSSL = (Long) record.getColumnValue("CAD_CERT_X509_SSL_ID");
            Long idISL = (Long) record.getColumnValue("CAD_CERT_ISL_ID");

            Cad cad = new Cad(ipAdress, ipPort);
            cad.setId(id);
            cad.setStatus(cadStasus);
            cad.setLastSuccessTimeConnect(lastSuccessConnectTime);
            cad.setRklCertId(idRKL);
            cad.setSslCertId(idSSL);
            cad.setIslCertId(idISL);
            cad.setDefaultCad(defaultCad);
            cad.setState(cadState);
            // KCV is uppercased on read as well, so the Cad holds uppercase even for rows written
            // outside fillColumnValues.
            cad.setKcvZMK(kcvZMK != null ? kcvZMK.toUpperCase() : null);
            cad.setLastErrorMessage(errorMessage);
            cads.add(cad);
        }
        return cads;
    }

    /**
     * Collects only the row ids, in row order, for the hash lookups that return id sets.
     */
    private List<Long> getCadsIdsFromColunmValues(List<ColumnValues> cvListResult) {
        List<Long> cads = new ArrayList<>();
        for (ColumnValues record : cvListResult) {
            Long id = record.getId();
            cads.add(id);
        }
        return cads;
    }


    @Override
    public void updateStatus(Long cadId, CadStatus cadStatus) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            ColumnValues cv = new ColumnValues();
            cv.addColumnValue("CAD_STATUS", cadStatus.name());
            adapter.update("CAH_CAD", Restriction.equal("__id__", cadId), cv);
            adapter.commit();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void delete(Long cadId) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            adapter.delete("CAH_CAD", Collections.singletonList(cadId));
            adapter.commit();
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public List<Cad> findDevicesCadByRootCertificatesX509(Long x509RootID) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            Condition condition = Restriction.equal(new ColumnRef("CAH_CAD_CERT_X509", "PARENT_CERT_X509_ID"), x509RootID);
            // a CAD matches when either its RKL or its SSL certificate is the joined X509 certificate
            List<JoinCondition> joins = Arrays.asList(
                    new JoinCondition(JoinCondition.Type.inner, "CAH_CAD",
                            Condition.or(
                                    Restriction.equal(new ColumnRef("CAH_CAD_CERT_X509", "__id__"), new ColumnRef("CAH_CAD", "CAD_CERT_X509_RKL_ID")),
                                    Restriction.equal(new ColumnRef("CAH_CAD_CERT_X509", "__id__"), new ColumnRef("CAH_CAD", "CAD_CERT_X509_SSL_ID"))
                            )));

            // COLUMNS_CAH_CAD is passed so the CAH_CAD part of each joined row carries every
            // column the mapper reads.
            List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins(
                    new ManyToOneCondition("CAH_CAD_CERT_X509", condition, joins, COLUMNS_CAH_CAD), null, null);
            List<Cad> cadsByCert = new ArrayList<>();
            Set<Long> seenIds = new HashSet<>();
            for (MultiTablesColumnValues cv : cvList) {
                List<Cad> oneCad = getCadsFromColunmValues(Collections.singletonList(cv.getTableColumnValues("CAH_CAD")));
                for (Cad cad : oneCad) {
                    if (seenIds.add(cad.getId())) {
                        cadsByCert.add(cad);
                    }
                }
            }
            return cadsByCert;
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public List<Cad> findDevicesCadRootCertificatesISL(Long islRootID) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            Condition condition = Restriction.equal(new ColumnRef("CAH_CAD_CERT_ISL", "PARENT_CERT_ISL_ID"), islRootID);
            List<JoinCondition> joins = Arrays.asList(
                    new JoinCondition(JoinCondition.Type.inner, "CAH_CAD",
                            Restriction.equal(new ColumnRef("CAH_CAD_CERT_ISL", "__id__"), new ColumnRef("CAH_CAD", "CAD_CERT_ISL_ID"))));
            List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins(
                    new ManyToOneCondition("CAH_CAD_CERT_ISL", condition, joins, COLUMNS_CAH_CAD), null, null);
            List<Cad> cadsByCert = new ArrayList<>();
            for (MultiTablesColumnValues cv : cvList) {
                List<Cad> oneCad = getCadsFromColunmValues(Collections.singletonList(cv.getTableColumnValues("CAH_CAD")));
                cadsByCert.addAll(oneCad);
            }
            return cadsByCert;
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public Set<Long> findDevicesCadByRootHashX509(DeviceCertificateRootHash hash) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            Condition condition = Restriction.equal(new ColumnRef("CAH_CAD_CERT_X509", "SUBJECT_KEY_ID"), hash.getRootCertificateHash());
            List<JoinCondition> joins = Arrays.asList(
                    new JoinCondition(JoinCondition.Type.inner, "CAH_CAD",
                            Condition.or(
                                    Restriction.equal(new ColumnRef("CAH_CAD_CERT_X509", "__id__"), new ColumnRef("CAH_CAD", "CAD_CERT_X509_RKL_ID")),
                                    Restriction.equal(new ColumnRef("CAH_CAD_CERT_X509", "__id__"), new ColumnRef("CAH_CAD", "CAD_CERT_X509_SSL_ID"))
                            )));

            List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins(
                    new ManyToOneCondition("CAH_CAD_CERT_X509", condition, joins, COLUMNS_CAH_CAD), null, null);
            Set<Long> cadsByCert = new HashSet<>();
            for (MultiTablesColumnValues cv : cvList) {
                cadsByCert.addAll(getCadsIdsFromColunmValues(Collections.singletonList(cv.getTableColumnValues("CAH_CAD"))));
            }
            return cadsByCert;
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public Set<Long> findDevicesCadRootRootHashISL(DeviceCertificateRootHash hash) {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            Condition condition = Restriction.equal(new ColumnRef("CAH_CAD_CERT_ISL", "KEY_ID"), hash.getRootCertificateHash());
            List<JoinCondition> joins = Arrays.asList(
                    new JoinCondition(JoinCondition.Type.inner, "CAH_CAD",
                            Restriction.equal(new ColumnRef("CAH_CAD_CERT_ISL", "__id__"), new ColumnRef("CAH_CAD", "CAD_CERT_ISL_ID"))));
            List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins(
                    new ManyToOneCondition("CAH_CAD_CERT_ISL", condition, joins, COLUMNS_CAH_CAD), null, null);
            Set<Long> cadsByCert = new HashSet<>();
            for (MultiTablesColumnValues cv : cvList) {
                cadsByCert.addAll(getCadsIdsFromColunmValues(Collections.singletonList(cv.getTableColumnValues("CAH_CAD"))));
            }
            return cadsByCert;
        } catch (SQLException e) {
            throw new CahRuntimeException(e.getMessage(), e);
        }
    }


    /**
     * Sets the database manager without Spring field injection; it must be set before any other
     * method runs.
     */
    public void setDbManager(AppDatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

}
