/*
 * Exposes a category code and name through getters only; nothing here assigns the fields, so they
 * stay null unless filled reflectively.
 */
package com.britevio.professional.Pojo;

/**
 * One entry of assets/category.json.
 */
public class Skills {
    private String categoryCode;
    private String categoryName;

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
