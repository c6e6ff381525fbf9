/*
 * Exposes a state's name and abbreviation through getters only; nothing here assigns them, so both
 * stay null unless filled reflectively.
 */
package com.britevio.professional.Pojo;

/**
 * One entry of assets/states.json.
 */
public class StatePojo {
    private String name;
    private String abbreviation;

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }
}
