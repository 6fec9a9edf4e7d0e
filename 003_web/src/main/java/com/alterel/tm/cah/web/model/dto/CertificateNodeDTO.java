package com.alterel.tm.cah.web.model.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of the certificate tree sent to the certs page: id, text, icon, link attributes and
 * child nodes.
 */
public class CertificateNodeDTO {

    private final String id;
    private final String text;
    private String icon;
    private final Map<String, String> a_attr = new HashMap<>();
    private final List<CertificateNodeDTO> children = new ArrayList<>();

    public CertificateNodeDTO(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Map<String, String> getA_attr() {
        return a_attr;
    }

    public List<CertificateNodeDTO> getChildren() {
        return children;
    }
}
