/*
 * Declares the persistence operations for Cad records: lookups by id, by kcvZMK and by
 * default/active flag, plus saving, updating and deleting records, and targeted updates of the
 * error message, status and last successful connect time. It also has queries that link cads to
 * root certificates, in X509 and ISL variants. These return Cad lists when given a certificate id
 * and id sets when given a DeviceCertificateRootHash.
 */
package com.alterel.tm.cah.core.cad.dao;

import com.alterel.tm.cah.core.cad.entity.Cad;
import com.alterel.tm.cah.core.cad.entity.CadStatus;
import com.alterel.tm.cah.core.certificate.entity.DeviceCertificateRootHash;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface CadDAO {

  public Cad loadById(Long id);

  public Cad findById(Long Id);
  
  public Collection<Cad> findDefaultActiveCads();

  public List<Cad> findCadByKCVZMK(String kcvZMK);

  public List<Cad> findAll();

  /**
   * Returns a Long, which a caller can use as the record's id after the insert or update.
   */
  public Long saveOrUpdate(Cad cad);

  public Long save(Cad cad);

  public void update(Cad cad);
    
  public void updateErrorMessage(Long cadId, String message);

  public void updateStatus(Long cadId, CadStatus state);

  public void delete(Long cadId);
  
  public void updateLastSuccessConnectTime(Cad cad);
  
  public List<Cad> findDevicesCadByRootCertificatesX509(Long certificateId);
  public List<Cad> findDevicesCadRootCertificatesISL(Long certificateId);
  
  /**
   * The result is a Set of ids, so a cad matched more than once still appears once.
   */
  public Set<Long> findDevicesCadByRootHashX509(DeviceCertificateRootHash hash);
  public Set<Long> findDevicesCadRootRootHashISL(DeviceCertificateRootHash hash);
  

}
