/*
 * Holds a category, duration, start time and comment as strings.
 */
package com.britevio.professional.Pojo;

public class RateCall {
    private String categoryName;
    private String callDuration;
    private String callStartTime;
    private String comment;
}
