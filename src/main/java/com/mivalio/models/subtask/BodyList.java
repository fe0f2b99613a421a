package com.mivalio.models.subtask;

import java.util.ArrayList;

/**
 * One row of a table custom field: one Body per column, in column order.
 */
public class BodyList extends ArrayList<Body> {
}
