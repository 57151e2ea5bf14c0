/*
 * Holds the list that a categories response is read into.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.List;

public class Categories {
    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }
}
