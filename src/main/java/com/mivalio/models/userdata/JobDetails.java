package com.mivalio.models.userdata;

import java.io.Serializable;

/**
 * Job details kept in the preferences under "job_details"; no field of it is read in the app.
 */
public class JobDetails implements Serializable {
}
