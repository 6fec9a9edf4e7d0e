/*
 * Holds one cad endpoint: its IPv4 address and port, status, health state, default flag, kcvZMK,
 * last error, last successful connect time and linked certificate ids. Of the code shown, only the
 * constructor validates: it rejects an ip that is not dotted IPv4 and a port outside 1..65535,
 * while the setters store values as given. equals and hashCode compare ip and port alone, so
 * records that differ only in id or status count as the same cad.
 */
package com.alterel.tm.cah.core.cad.entity;

import com.alterel.tm.cah.core.exceptions.CahRuntimeException;

import java.sql.Timestamp;
import java.util.regex.Pattern;

public class Cad {

  private static final Pattern PATTERN = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

  /**
   * Inclusive bounds for the constructor check, so ports 0 and 65536 are both rejected.
   */
  public final static Long IP_PORT_MIN_VALUE = 1L;
  public final static Long IP_PORT_MAX_VALUE = 65535L;

  private Long id;
  private String ip;
  private Long port;
  private CadStatus status;
  private boolean defaultCad;
  private CadState state;
  private String kcvZMK;
  private String lastErrorMessage;
  private Timestamp lastSuccessTimeConnect;
  private Long sslCertId;
  private Long rklCertId;
  private Long islCertId;
  private String cadCertificateRootHashes;
  private String timeToExpiration;
  
  public Cad(String ip, Long port) {
    // A null ip fails inside Pattern.matcher with NullPointerException before this message can be
    // built.
    if(!PATTERN.matcher(ip).matches()) {
      throw new CahRuntimeException(String.format("Ip adress [%s] does not match the ipv4-address  patten ", ip));
    }
    // Comparing Long values unboxes port, so a null port throws NullPointerException rather than
    // CahRuntimeException.
    if(port < IP_PORT_MIN_VALUE || port > IP_PORT_MAX_VALUE) {
      throw new CahRuntimeException(String.format("Port [%s]  must be in between %s and %s", port, IP_PORT_MIN_VALUE, IP_PORT_MAX_VALUE));
    }
    this.ip = ip;
    this.port = port;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public CadStatus getStatus() {
    return status;
  }

  public void setStatus(CadStatus status) {
    this.status = status;
  }

  public Timestamp getLastSuccessTimeConnect() {
    return lastSuccessTimeConnect;
  }

  public void setLastSuccessTimeConnect(Timestamp lastSuccessTimeConnect) {
    this.lastSuccessTimeConnect = lastSuccessTimeConnect;
  }

  public Long getSslCertId() {
    return sslCertId;
  }

  public void setSslCertId(Long sslCertId) {
    this.sslCertId = sslCertId;
  }

  public Long getRklCertId() {
    return rklCertId;
  }

  public void setRklCertId(Long rklCertId) {
    this.rklCertId = rklCertId;
  }

  public Long getIslCertId() {
    return islCertId;
  }

  public void setIslCertId(Long islCertId) {
    this.islCertId = islCertId;
  }

  public String getIp() {
    return ip;
  }

  public Long getPort() {
    return port;
  }

  /**
   * setIp and setPort skip the constructor's checks, and changing either changes equals and
   * hashCode, so a Cad already stored in a HashSet or used as a map key must not be altered this
   * way.
   */
  public void setIp(String ip) {
    this.ip = ip;
  }

  public void setPort(Long port) {
    this.port = port;
  }

  public boolean isDefaultCad() {
    return defaultCad;
  }

  public void setDefaultCad(boolean defaultCad) {
    this.defaultCad = defaultCad;
  }

  public CadState getState() {
    return state;
  }

  public void setState(CadState state) {
    this.state = state;
  }

  public String getKcvZMK() {
    return kcvZMK;
  }

  public void setKcvZMK(String kcvZMK) {
    this.kcvZMK = kcvZMK;
  }

  public String getLastErrorMessage() {
    return lastErrorMessage;
  }

  public void setLastErrorMessage(String lastErrorMessage) {
    this.lastErrorMessage = lastErrorMessage;
  }

  public String getCadCertificateRootHashes() {
    return cadCertificateRootHashes;
  }

  public void setCadCertificateRootHashes(String cadCertificateRootHashes) {
    this.cadCertificateRootHashes = cadCertificateRootHashes;
  }

  // identity is defined by ip and port only
  @Override
  public int hashCode() {
    // Computes 31*(31 + ipHash) + portHash, and a null field contributes 0, which matches the null
    // handling in equals.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((ip == null) ? 0 : ip.hashCode());
    result = prime * result + ((port == null) ? 0 : port.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Because the classes are compared exactly, a subclass instance never equals a Cad, even with
    // the same ip and port.
    if (getClass() != obj.getClass()) {
      return false;
    }
    Cad other = (Cad) obj;
    if (ip == null) {
      if (other.ip != null) {
        return false;
      }
    } else if (!ip.equals(other.ip)) {
      return false;
    }
    if (port == null) {
      if (other.port != null) {
        return false;
      }
    } else if (!port.equals(other.port)) {
      return false;
    }
    return true;
  }

}
