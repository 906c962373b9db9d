/*
 * A plain holder that CrowdDAO.getCrowd fills from one crowd row, with members appended from the
 * member table when they are asked for.
 */
package com.motorola.ptt.crowd;

import java.util.ArrayList;
import java.util.List;

/** A crowd (a group of users with its own address), as the crowd table holds it. */
public class Crowd {

    private long id;
    private String address;
    private String alias;
    private String ownerAddress;
    /**
     * True when the row's IS_ACTIVE value is nonzero.
     */
    private boolean active;
    /**
     * Final and without a setter: getMembers returns this live list, which CrowdDAO appends to, so
     * all callers see and can change the same instance.
     */
    private final List<String> members = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getOwnerAddress() {
        return ownerAddress;
    }

    public void setOwnerAddress(String ownerAddress) {
        this.ownerAddress = ownerAddress;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Member addresses; filled only when the crowd was read with its members. */
    public List<String> getMembers() {
        return members;
    }
}
