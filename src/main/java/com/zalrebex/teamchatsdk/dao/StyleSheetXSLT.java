package com.zalrebex.teamchatsdk.dao;

import java.io.Serializable;

/**
 * Entity mapped to table STYLE_SHEET_XSLT: an XSLT stylesheet that renders smart messages, found
 * by its name (DatabaseManager.getXSLTString, getStyleSheet).
 */
public class StyleSheetXSLT implements Serializable {

    private Long id;
    private String name;
    private String data;

    public StyleSheetXSLT() {
    }

    public StyleSheetXSLT(Long id) {
        this.id = id;
    }

    public StyleSheetXSLT(Long id, String name, String data) {
        this.id = id;
        this.name = name;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

}
