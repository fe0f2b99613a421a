package com.mivalio.models;

import java.io.Serializable;

/**
 * Upload keys kept with Paper under "aws_keys"; no field of it is read in the app.
 */
public class AWS implements Serializable {
}
