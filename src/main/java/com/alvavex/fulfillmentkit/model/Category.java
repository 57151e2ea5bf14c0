/*
 * One category of the categories response: its id, its name and the ids of the issues in it.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.List;

public class Category {
    private long id;
    private String name;
    private List<Long> issueIds;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Long> getIssueIds() {
        return issueIds;
    }
}
