package com.mivalio.listener;

import com.mivalio.models.userdata.Item;

/**
 * A screen that holds custom fields: which field is being worked on, and deleting one of its documents.
 */
public interface CustomFieldListener {
    /**
     * Called with the item whose custom field the screen is now working on.
     */
    void setCustomFieldPosition(Item item);

    /**
     * Position of the document to delete within the current custom field.
     */
    void deleteCustomFieldDocument(int position);
}
